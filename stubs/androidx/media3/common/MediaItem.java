/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /**
     * Real MediaItem keeps uri and mimeType in localConfiguration, not here.
     */
    public final Uri uri;
    public final String mimeType;

    private MediaItem(Uri uri, String mimeType) { this.uri = uri; this.mimeType = mimeType; }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        public Builder setUri(Uri uri) { this.uri = uri; return this; }
        public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
        public MediaItem build() { return new MediaItem(uri, mimeType); }
    }
}
