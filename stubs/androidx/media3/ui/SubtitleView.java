/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.ui;

import android.content.Context;
import android.view.View;

import androidx.media3.common.text.Cue;

import java.util.List;

/** Keeps what it is given; draws nothing. */
public class SubtitleView extends View {
    private List<Cue> cues = List.of();
    private float textSize, bottomPadding;

    public SubtitleView(Context context) { super(context); }

    public void setUserDefaultStyle() {}
    public void setFractionalTextSize(float f) { textSize = f; }
    public void setBottomPaddingFraction(float f) { bottomPadding = f; }
    public void setCues(List<Cue> c) { cues = c; }
}
