/* Stand-in for org.videolan.libvlc, whose native libraries cannot run here: only what MainActivity calls. */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.util.VLCVideoLayout;

import standin.Feed;

/** Opens the media on its own thread and plays whatever it can read, on the Android clock. Nothing is drawn. */
public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 259, Playing = 260, EndReached = 265, EncounteredError = 266,
            TimeChanged = 267, Vout = 274;                 // libVLC's own event numbers
        public final int type;
        private final float arg;

        Event(int type, float arg) { this.type = type; this.arg = arg; }
        public int getVoutCount() { return (int) arg; }
        public float getBuffering() { return arg; }
    }
    public interface EventListener { void onEvent(Event event); }
    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }
    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    private static final int TIMEOUT_MS = 10_000, TICK_MS = 250;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private EventListener listener;
    private Media media;
    private Feed feed;                                  // what play() opened; null until then
    private VLCVideoLayout views;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;
    private int load, audio = -1, spu = -1;             // load: the open in flight; older ones are dropped
    private boolean playing;
    private long time, since;                           // time at uptime 'since' while playing

    public MediaPlayer(LibVLC vlc) {}

    public void setEventListener(EventListener l) { listener = l; }
    /**
     * Only the layout is kept, and setVideoScale only stores its value; libVLC places video
     * surfaces in the layout and scales them.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) { views = layout; }
    public void detachViews() { views = null; }
    public void setVideoScale(ScaleType s) { scale = s; }
    public ScaleType getVideoScale() { return scale; }
    public void setMedia(Media m) { stop(); media = m; }
    public Media getMedia() { return media; }

    public void play() {
        if (media == null || playing) return;
        if (feed != null) { start(); return; }       // paused: go on
        int gen = ++load;
        String uri = media.uri.toString(), ua = media.option(":http-user-agent=");
        new Thread(() -> {
            Feed f;
            try { f = Feed.read(uri, ua, TIMEOUT_MS, TIMEOUT_MS, true); } catch (RuntimeException e) { f = null; }
            Feed r = f;
            main.post(() -> { if (gen == load) opened(r); });
        }, "VLC:Open").start();
    }
    private void opened(Feed f) {
        if (f == null || f.failed()) { event(Event.EncounteredError, 0); return; }
        if (f.head.length == 0) { event(Event.EndReached, 0); return; }
        feed = f;
        audio = getAudioTracks() != null ? 0 : -1;
        spu = -1;
        start();
        // Always one output, even for audio-only streams; libVLC reports how many video outputs it
        // really opened.
        event(Event.Vout, 1);
    }
    private void start() {
        playing = true;
        since = SystemClock.uptimeMillis();
        event(Event.Playing, 0);
        main.postDelayed(tick, TICK_MS);
    }
    private void tick() {
        long len = getLength();
        if (len > 0 && getTime() >= len) { pause(); time = len; event(Event.EndReached, 0); return; }
        event(Event.TimeChanged, 0);
        main.postDelayed(tick, TICK_MS);
    }
    private void event(int type, float arg) {
        main.post(() -> { if (listener != null) listener.onEvent(new Event(type, arg)); });
    }

    public void pause() {
        time = getTime();
        // No Paused event is sent here, nor a Stopped one by stop(); libVLC reports both to the
        // listener.
        playing = false;
        main.removeCallbacks(tick);
    }
    public void stop() {
        pause();
        load++;
        feed = null;
        time = 0;
        audio = spu = -1;
    }
    public void release() { stop(); media = null; listener = null; views = null; }
    public boolean isPlaying() { return playing; }
    public long getTime() { return time + (playing ? SystemClock.uptimeMillis() - since : 0); }
    /** Sum of an ended HLS playlist's segments; 0 for live and other content. */
    public long getLength() { return feed == null || feed.durationMs < 0 ? 0 : feed.durationMs; }
    public long setTime(long t) {
        time = t;
        since = SystemClock.uptimeMillis();
        event(Event.Buffering, 0);
        event(Event.Buffering, 100);
        return t;
    }

    /** -1 "disable" first, then the playlist's tracks from 0; null when there are none. */
    public TrackDescription[] getAudioTracks() { return tracks("AUDIO"); }
    public TrackDescription[] getSpuTracks() { return tracks("SUBTITLES"); }
    public int getAudioTrack() { return audio; }
    public int getSpuTrack() { return spu; }
    /**
     * This and setSpuTrack store any id and answer true; libVLC answers whether the native player
     * accepted the track.
     */
    public boolean setAudioTrack(int id) { audio = id; return true; }
    public boolean setSpuTrack(int id) { spu = id; return true; }

    private TrackDescription[] tracks(String type) {
        if (feed == null) return null;
        List<TrackDescription> out = new ArrayList<>();
        out.add(new TrackDescription(-1, "Disable"));
        for (Map<String, String> m : feed.media)
            if (type.equals(m.get("TYPE"))) out.add(new TrackDescription(out.size() - 1, m.get("NAME")));
        return out.size() > 1 ? out.toArray(new TrackDescription[0]) : null;
    }
}
