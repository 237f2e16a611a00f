/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.datasource;

public final class DefaultHttpDataSource {
    /** What the player's reads use: user agent, timeouts, redirects. */
    public static final class Factory {
        public String userAgent;
        public int connectTimeoutMs = 8000, readTimeoutMs = 8000;
        public boolean allowCrossProtocolRedirects;

        public Factory setUserAgent(String ua) { userAgent = ua; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean on) { allowCrossProtocolRedirects = on; return this; }
        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }
    }
}
