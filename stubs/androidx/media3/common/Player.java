/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int state) {}
        default void onCues(CueGroup cues) {}
        default void onVideoSizeChanged(VideoSize size) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
