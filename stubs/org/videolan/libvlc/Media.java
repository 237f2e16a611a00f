/* Stand-in for org.videolan.libvlc, whose native libraries cannot run here: only what MainActivity calls. */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final Uri uri;
    private final List<String> options = new ArrayList<>();

    public Media(LibVLC vlc, Uri uri) { this.uri = uri; }

    public void addOption(String option) { options.add(option); }
    /** The player that it was given to keeps it. */
    public void release() {}

    String option(String prefix) {
        for (String o : options) if (o.startsWith(prefix)) return o.substring(prefix.length());
        return null;
    }
}
