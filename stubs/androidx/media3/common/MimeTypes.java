/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";
}
