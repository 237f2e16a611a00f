/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public static final class Builder {
        public Builder setBufferDurationsMs(int minMs, int maxMs, int playMs, int rebufferMs) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
