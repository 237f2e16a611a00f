/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.extractor;

public final class DefaultExtractorsFactory {
    public DefaultExtractorsFactory setTsExtractorFlags(int flags) { return this; }
}
