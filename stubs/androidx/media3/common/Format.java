/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.common;

public final class Format {
    public final String language, label;
    public final int channelCount;              // -1: not known

    /**
     * Real media3 builds Formats only through Format.Builder.
     */
    public Format(String language, String label, int channelCount) {
        this.language = language; this.label = label; this.channelCount = channelCount;
    }
}
