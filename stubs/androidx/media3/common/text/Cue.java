/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.common.text;

/** A subtitle line; the stand-in produces none. */
public final class Cue {}
