/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.common;

public class PlaybackException extends Exception {
    /**
     * Real media3 error codes are ints; these are their names.
     */
    public static final String ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
    public static final String ERROR_CODE_IO_BAD_HTTP_STATUS = "ERROR_CODE_IO_BAD_HTTP_STATUS";
    public static final String ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
    private final String code;

    public PlaybackException(String code) { super(code); this.code = code; }

    public String getErrorCodeName() { return code; }
}
