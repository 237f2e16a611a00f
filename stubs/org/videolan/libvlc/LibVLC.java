/* Stand-in for org.videolan.libvlc, whose native libraries cannot run here: only what MainActivity calls. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {}

    public void release() {}
}
