/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.datasource;

import android.content.Context;

public final class DefaultDataSource {
    /** Reads http(s) through the given HTTP factory; file and other URLs through java.net.URL. */
    public static final class Factory {
        public final DefaultHttpDataSource.Factory http;

        public Factory(Context context, DefaultHttpDataSource.Factory http) { this.http = http; }
    }
}
