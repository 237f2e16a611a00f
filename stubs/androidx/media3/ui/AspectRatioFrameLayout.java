/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** Measures itself to the aspect ratio set: FIT letterboxes inside the given box, ZOOM covers it, FILL takes it. */
public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0, RESIZE_MODE_FILL = 3, RESIZE_MODE_ZOOM = 4;
    private int mode = RESIZE_MODE_FIT;
    private float ratio;

    public AspectRatioFrameLayout(Context context) { super(context); }

    public void setResizeMode(int m) { if (m != mode) { mode = m; requestLayout(); } }
    public void setAspectRatio(float r) { if (r != ratio) { ratio = r; requestLayout(); } }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        if (ratio <= 0 || mode == RESIZE_MODE_FILL || w == 0 || h == 0) return;
        boolean wider = ratio > (float) w / h;              // the video is wider than the box
        if (wider == (mode == RESIZE_MODE_FIT)) h = Math.round(w / ratio); else w = Math.round(h * ratio);
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }
}
