/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.exoplayer;

public final class SeekParameters {
    public static final SeekParameters CLOSEST_SYNC = new SeekParameters();
}
