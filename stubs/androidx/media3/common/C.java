/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.common;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_TEXT = 3;
}
