/*
 * Sends streams that ExoPlayer rejects or leaves unanswered to the VLC fallback and checks what
 * the page sees next: the recover event, the callbacks, the visible view, timing, scale modes and
 * tracks. playInVlc() is the shared setup: the master playlist sits at a URL with no extension, so
 * it falls back, while its variant v.m3u8 is served so VLC can play it.
 */
package eu.valnevel.tv;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.videolan.libvlc.MediaPlayer;

/** The VLC fallback and the jobs that play through VLC. */
public class VlcTest extends Harness {
    /** An HLS playlist at a URL with no hint: ExoPlayer reads it as a progressive stream and rejects it. */
    private void playInVlc() throws Exception {
        start(true);
        serve("/v.m3u8", 200, VOD);
        call("open", serve("/feed", 200, MASTER));
        call("prepare", 1, 2);
        // The recover event comes first, then VLC's ready callback.
        await("__avEvent('recover')");
        await("__avCb(1)");
    }

    /**
     * After one fallback the URL is remembered: later opens skip ExoPlayer, even after the
     * activity is destroyed and built again, so recover is counted once.
     */
    @Test public void rejectedStreamRecoversInVlcAndIsRemembered() throws Exception {
        start(false);
        String feed = serve("/feed", 200, "neither a playlist nor MPEG-TS");
        call("open", feed);
        call("prepare", 1, 2);
        await("__avEvent('recover')");
        await("__avCb(1)");
        assertEquals(View.VISIBLE, vlcView().getVisibility());
        assertEquals(View.INVISIBLE, video().getVisibility());

        call("stop");
        call("open", feed);                             // straight to VLC
        call("prepare", 3, 4);
        await("__avCb(3)");
        ctl.pause().stop().destroy();
        start(false);                                   // and after a restart
        call("open", feed);
        call("prepare", 5, 6);
        await("__avCb(5)");
        assertEquals(1, count("__avEvent('recover')"));
        assertEquals(View.VISIBLE, vlcView().getVisibility());
    }

    @Test public void silentServerIsHandedToVlcAfter7s() throws Exception {
        server.createContext("/slow", ex -> {           // answers VLC only
            // Any other client gets its reply only after 3 s.
            try { if (!ex.getRequestHeaders().getFirst("User-Agent").startsWith("VLC/")) Thread.sleep(3000); }
            catch (InterruptedException e) { return; }
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("data".getBytes());
            ex.close();
        });
        start(true);
        call("open", url("/slow"));
        call("prepare", 1, 2);
        call("stop");                                   // cancels the fallback
        advance(8000);
        call("open", url("/slow"));
        call("prepare", 1, 2);
        advance(6900);
        // No recover came in the 8000 ms after the stopped attempt, nor in the second attempt's
        // first 6900 ms; it arrives at 7000.
        assertEquals(0, count("__avEvent('recover')"));
        advance(100);
        await("__avEvent('recover')");
        await("__avCb(1)");
    }

    @Test public void vlcFailuresReachTheFailCallback() throws Exception {
        start(true);
        call("open", serve("/gone", 404, "gone"));
        call("prepare", 1, 2);
        await("__avEvent('recover')");
        // A 404 fails in VLC too, through fail id 2 with VLC_CANNOT_OPEN; an empty 200 body ends
        // at once, giving STREAM_ENDED on fail id 4.
        assertEquals("__avCb(2,'VLC_CANNOT_OPEN')", await("__avCb("));
        call("open", serve("/empty", 200, ""));
        call("prepare", 3, 4);
        assertEquals("__avCb(4,'STREAM_ENDED')", await("__avCb("));
    }

    @Test public void playbackInVlc() throws Exception {
        playInVlc();
        assertEquals(8000.0, call("getDuration"));
        assertPlayPauseAndLifecycle();
        call("seekTo", 5000);
        await("__avEvent('bufstart')");
        await("__avEvent('bufend')");
        // Jumping -10000 from near 5000 clamps to 0, so 500 ms later the time reads about 500;
        // 8000 ms more pass the 8000 ms end.
        call("jump", -10000);
        advance(500);
        assertEquals(500, lastTime(), 499);
        advance(8000);
        await("__avEvent('ended')");
    }

    @Test public void modeAndFillSetTheVideoScale() throws Exception {
        playInVlc();
        MediaPlayer vlc = (MediaPlayer) field("vlc");
        // AUTO gives best fit, CROPPED gives fit screen and fill gives fill; AUTO set while fill
        // is still on gives best fit again.
        assertEquals(MediaPlayer.ScaleType.SURFACE_BEST_FIT, vlc.getVideoScale());
        call("setMode", "PLAYER_DISPLAY_MODE_CROPPED");
        assertEquals(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN, vlc.getVideoScale());
        call("setFill", true);
        assertEquals(MediaPlayer.ScaleType.SURFACE_FILL, vlc.getVideoScale());
        call("setMode", "PLAYER_DISPLAY_MODE_AUTO");
        assertEquals(MediaPlayer.ScaleType.SURFACE_BEST_FIT, vlc.getVideoScale());
    }

    @Test public void tracksInVlc() throws Exception {
        playInVlc();
        assertEquals(3, tracks().length());
        assertEquals("Deutsch", new org.json.JSONObject(tracks().getJSONObject(1).getString("extra_info")).getString("label"));
        assertEquals("AUDIO0", picks());
        call("selectTrack", "AUDIO", 1);
        call("selectTrack", "TEXT", 0);
        assertEquals("AUDIO1 TEXT0", picks());
        call("selectTrack", "TEXT", 1);                 // out of range
        assertEquals("AUDIO1 TEXT0", picks());
        call("subsOff", true);
        assertEquals("AUDIO1", picks());
    }
}
