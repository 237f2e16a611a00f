/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class DefaultMediaSourceFactory {
    public final DefaultDataSource.Factory dataSource;

    public DefaultMediaSourceFactory(DefaultDataSource.Factory dataSource, DefaultExtractorsFactory extractors) {
        this.dataSource = dataSource;
    }
}
