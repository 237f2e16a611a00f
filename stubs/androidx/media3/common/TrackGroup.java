/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.common;

public final class TrackGroup {
    public final int type;
    public final Format[] formats;

    /**
     * Real TrackGroup takes its type from its formats' MIME types.
     */
    public TrackGroup(int type, Format... formats) { this.type = type; this.formats = formats; }
}
