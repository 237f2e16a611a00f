/* Stand-in for androidx.media3 (ExoPlayer), served by no registry reached here: only what MainActivity calls. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Feed;

/** Reads the start of an item on its own thread and plays HLS, DASH and MPEG-TS on the Android clock.
 *  Nothing is decoded or drawn. */
public class ExoPlayer implements Player {
    private static final Pattern DASH_DURATION =
        Pattern.compile("mediaPresentationDuration=\"PT(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?\"");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final DefaultHttpDataSource.Factory http;
    private final List<TrackGroup> groups = new ArrayList<>();
    private final Runnable end = this::ended;
    private TrackSelectionParameters params = new TrackSelectionParameters.Builder().build();
    private MediaItem item;
    private Feed feed;                                  // what prepare() read; null until then
    private int state = STATE_IDLE, load;               // load: the read in flight; older ones are dropped
    private boolean playWhenReady, live;
    private long duration = C.TIME_UNSET, position, since;   // position at uptime 'since' while playing

    private ExoPlayer(Builder b) { http = b.sources.dataSource.http; }

    public static final class Builder {
        private DefaultMediaSourceFactory sources;

        public Builder(Context context) {}
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory f) { sources = f; return this; }
        /**
         * The load control is dropped, so buffer durations have no effect here; ExoPlayer buffers
         * by them.
         */
        public Builder setLoadControl(DefaultLoadControl lc) { return this; }
        public ExoPlayer build() { return new ExoPlayer(this); }
    }

    public void addListener(Listener l) { listeners.add(l); }
    /**
     * Ignored; ExoPlayer uses seek parameters to decide where a seek lands, such as on a nearby
     * sync frame.
     */
    public void setSeekParameters(SeekParameters p) {}
    /**
     * Ignored, since nothing is drawn; ExoPlayer renders video onto the given view.
     */
    public void setVideoTextureView(TextureView v) {}

    public void setMediaItem(MediaItem m) {
        stop();
        item = m; feed = null; groups.clear();
        position = 0; duration = C.TIME_UNSET; live = false;
    }
    public void clearMediaItems() { setMediaItem(null); }
    public void prepare() { if (item != null) read(item.uri.toString(), true); }
    public void stop() { hold(); load++; state = STATE_IDLE; }
    public void release() { stop(); listeners.clear(); }

    /** Reads again what plays at ms: the HLS segment that holds it, else the item. */
    public void seekTo(long ms) {
        hold();
        position = ms;
        if (feed == null) return;
        String seg = feed.segmentAt(ms);
        read(seg != null ? seg : item.uri.toString(), false);
    }

    public void setPlayWhenReady(boolean on) { hold(); playWhenReady = on; run(); }
    public boolean getPlayWhenReady() { return playWhenReady; }
    public void play() { setPlayWhenReady(true); }
    public void pause() { setPlayWhenReady(false); }
    public boolean isPlaying() { return state == STATE_READY && playWhenReady; }
    public long getCurrentPosition() { return position + (isPlaying() ? SystemClock.uptimeMillis() - since : 0); }
    public long getDuration() { return duration; }
    public boolean isCurrentMediaItemLive() { return live; }

    public TrackSelectionParameters getTrackSelectionParameters() { return params; }
    /**
     * Only stored for getCurrentTracks; ExoPlayer also re-selects tracks and tells listeners,
     * while no listener hears of it here.
     */
    public void setTrackSelectionParameters(TrackSelectionParameters p) { params = p; }

    /** In each type the track that an override names, else the first; none of a disabled type. */
    public Tracks getCurrentTracks() {
        List<Tracks.Group> out = new ArrayList<>();
        for (TrackGroup g : groups) {
            boolean[] sel = new boolean[g.formats.length];
            TrackSelectionOverride o = params.overrides.get(g.type);
            if (!params.disabledTrackTypes.contains(g.type))
                sel[o != null && o.mediaTrackGroup == g ? o.trackIndex : 0] = true;
            out.add(new Tracks.Group(g, sel));
        }
        return new Tracks(out);
    }

    /** Stops the clock where it is. */
    private void hold() {
        position = getCurrentPosition();
        main.removeCallbacks(end);
    }
    /** Starts the clock if playing; a finite item ends at its duration. */
    private void run() {
        if (!isPlaying()) return;
        since = SystemClock.uptimeMillis();
        if (!live && duration != C.TIME_UNSET) main.postDelayed(end, Math.max(0, duration - position));
    }
    private void ended() {
        position = duration;
        setState(STATE_ENDED);
    }
    private void setState(int s) {
        state = s;
        // Fires even when the state is unchanged, for example READY again after a seek; ExoPlayer
        // reports only real changes.
        for (Listener l : new ArrayList<>(listeners)) l.onPlaybackStateChanged(s);
    }

    private void read(String uri, boolean first) {
        int gen = ++load;
        setState(STATE_BUFFERING);
        DefaultHttpDataSource.Factory h = http;
        new Thread(() -> {
            Feed f;
            try {
                f = first ? Feed.read(uri, h.userAgent, h.connectTimeoutMs, h.readTimeoutMs, h.allowCrossProtocolRedirects)
                          : Feed.fetch(uri, h.userAgent, h.connectTimeoutMs, h.readTimeoutMs, h.allowCrossProtocolRedirects);
            } catch (RuntimeException e) { f = null; }   // a malformed playlist
            Feed r = f;
            main.post(() -> { if (gen == load) loaded(r, first); });
        }, "ExoPlayer:Loader").start();
    }

    private void loaded(Feed f, boolean first) {
        if (f == null) { fail(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED); return; }
        if (f.failed()) {
            fail(f.status == Feed.NO_CONNECTION ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                                                : PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            return;
        }
        if (first) {
            String type = item.mimeType;
            String path = String.valueOf(item.uri.getPath()).toLowerCase(Locale.US);
            if (type == null) type = path.endsWith(".m3u8") ? MimeTypes.APPLICATION_M3U8
                                   : path.endsWith(".mpd") ? MimeTypes.APPLICATION_MPD : "";
            boolean ok;
            if (type.equals(MimeTypes.APPLICATION_M3U8)) {
                ok = f.hls();
                live = f.durationMs < 0;
                if (!live) duration = f.durationMs;
                groups.clear();
                addGroup(f, C.TRACK_TYPE_AUDIO, "AUDIO");
                // Subtitle tracks are listed, but onCues is never called here; ExoPlayer sends
                // cues from a selected text track.
                addGroup(f, C.TRACK_TYPE_TEXT, "SUBTITLES");
            } else if (type.equals(MimeTypes.APPLICATION_MPD)) {
                ok = f.text.contains("<MPD");
                live = f.text.contains("type=\"dynamic\"");
                Matcher m = DASH_DURATION.matcher(f.text);
                if (!live && m.find()) duration = Math.round(1000 * (3600 * num(m.group(1)) + 60 * num(m.group(2)) + num(m.group(3))));
            } else ok = ts(f.head);
            if (!ok) { fail(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED); return; }
            feed = f;
            if (f.width > 0 && f.height > 0)
                for (Listener l : new ArrayList<>(listeners)) l.onVideoSizeChanged(new VideoSize(f.width, f.height));
        }
        setState(STATE_READY);
        run();
    }

    private void fail(String code) {
        hold();
        // The state drops to IDLE without onPlaybackStateChanged, unlike ExoPlayer, which also
        // reports the move to IDLE on an error.
        state = STATE_IDLE;
        PlaybackException e = new PlaybackException(code);
        for (Listener l : new ArrayList<>(listeners)) l.onPlayerError(e);
    }

    private void addGroup(Feed f, int trackType, String hlsType) {
        List<Format> fs = new ArrayList<>();
        for (Map<String, String> m : f.media) {
            if (!hlsType.equals(m.get("TYPE"))) continue;
            String ch = m.get("CHANNELS");
            fs.add(new Format(m.get("LANGUAGE"), m.get("NAME"),
                ch != null && ch.matches("\\d+.*") ? Integer.parseInt(ch.replaceAll("\\D.*", "")) : -1));
        }
        if (!fs.isEmpty()) groups.add(new TrackGroup(trackType, fs.toArray(new Format[0])));
    }

    private static double num(String s) { return s == null ? 0 : Double.parseDouble(s); }

    /** MPEG-TS: the sync byte every 188 bytes. */
    private static boolean ts(byte[] b) {
        if (b.length < 188) return false;
        for (int i = 0; i < b.length; i += 188) if (b[i] != 0x47) return false;
        return true;
    }
}
