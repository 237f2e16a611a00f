/* Stand-in for org.videolan.libvlc, whose native libraries cannot run here: only what MainActivity calls. */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) { super(context); }
}
