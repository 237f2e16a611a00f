package eu.valnevel.tv;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The jobs that play through ExoPlayer. */
public class ExoTest extends Harness {
    @Test public void hlsIsHintedFromTheUrl() throws Exception {
        start(false);
        // The path /live has no playlist extension, so the ?output=hls query is the only hint; no
        // recover event means ExoPlayer played it without the VLC fallback. HttpServer matches
        // contexts on the path alone, so the query does not change which handler answers.
        play(serve("/live", 200, VOD) + "?output=hls");
        assertEquals(0, count("__avEvent('recover')"));
        assertEquals(View.VISIBLE, video().getVisibility());
        // Two 4 s segments give 8000 ms.
        assertEquals(8000.0, call("getDuration"));
    }

    @Test public void playPauseEndAndLifecycle() throws Exception {
        start(true);
        play(serve("/v.m3u8", 200, VOD));
        advance(1000);
        assertEquals(0, count("__avEvent('time',"));   // prepared, not playing
        assertPlayPauseAndLifecycle();
        // The helper leaves the position near 2000 ms; 6000 ms more reach the 8000 ms end.
        advance(6000);
        await("__avEvent('ended')");
        call("close");
        assertEquals(View.INVISIBLE, video().getVisibility());
    }

    /**
     * prepare has already answered with __avCb(1), so the 404 on the segments after the seek
     * reaches the page as an error event, not as a prepare callback.
     */
    @Test public void failedSeekReadAfterReadyIsAnError() throws Exception {
        start(true);
        play(serve("/v.m3u8", 200, VOD));                // its segments are not served
        call("seekTo", 5000);
        await("__avEvent('bufstart')");
        assertEquals("__avEvent('error','ERROR_CODE_IO_BAD_HTTP_STATUS')", await("__avEvent('error'"));
    }

    @Test public void seekJumpAndDuration() throws Exception {
        start(true);
        serve("/seg", 200, "segment");
        // Rewriting seg0 and seg1 to seg/0 and seg/1 puts both segments under the /seg context,
        // which answers every path below it.
        play(serve("/v.m3u8", 200, VOD.replace("seg0", "seg/0").replace("seg1", "seg/1")));
        assertEquals(8000.0, call("getDuration"));
        call("play");
        call("seekTo", 5000);
        await("__avEvent('bufstart')");
        await("__avEvent('bufend')");
        advance(500);
        assertEquals(5500, lastTime(), 499);   // at the last 500 ms tick
        // Trace: the seek plus 500 ms gives about 5500; jumping -10000 clamps to 0, so 500 ms
        // later it reads 500; jumping +2000 gives 2500, and 500 ms later 3000.
        call("jump", -10000);                           // never below 0
        await("__avEvent('bufend')");
        advance(500);
        assertEquals(500, lastTime(), 499);   // at the last 500 ms tick
        call("jump", 2000);
        await("__avEvent('bufend')");
        advance(500);
        assertEquals(3000, lastTime(), 499);   // at the last 500 ms tick

        call("stop");
        call("open", serve("/live.m3u8", 200, LIVE));
        // Without #EXT-X-ENDLIST the playlist is live, and a live stream reports duration 0.
        call("prepare", 3, 4);
        await("__avCb(3)");
        assertEquals(0.0, call("getDuration"));
        // PT1M2.5S is 60 s plus 2.5 s, so the static MPD reports 62500 ms.
        call("open", serve("/vod.mpd", 200, "<MPD type=\"static\" mediaPresentationDuration=\"PT1M2.5S\"></MPD>"));
        call("prepare", 5, 6);
        await("__avCb(5)");
        assertEquals(62500.0, call("getDuration"));
    }

    @Test public void rectAndModeLayTheVideoOut() throws Exception {
        start(true);
        // Page rects are in a 1920×1080 space scaled to fit the WebView and shifted down by oy; a
        // 960×540 WebView, for example, gives s 0.5 and oy 0, making the rect below 480×270 at
        // (480, 270).
        float s = Math.min(web.getWidth() / 1920f, web.getHeight() / 1080f);
        int oy = Math.round((web.getHeight() - 1080 * s) / 2);
        call("setRect", 960, 540, 960, 540);              // the lower right quarter
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video().getLayoutParams();
        assertEquals(Math.round(960 * s), lp.width);
        assertEquals(Math.round(540 * s), lp.height);
        assertEquals(Math.round(960 * s), lp.leftMargin);
        assertEquals(oy + Math.round(540 * s), lp.topMargin);

        serve("/v.m3u8", 200, VOD);
        play(serve("/m.m3u8", 200, MASTER));              // 1280×720
        // In a 400×400 box a 1280×720 picture fits as 400×225 (400·720/1280); zoom covers the box
        // as 711×400 (400·1280/720, truncated); fill stretches it to 400×400.
        assertEquals("400x225", measure());             // fits
        call("setMode", "PLAYER_DISPLAY_MODE_ZOOM");
        assertEquals("711x400", measure());
        call("setFill", true);
        assertEquals("400x400", measure());
        call("setFill", false);
        assertEquals("400x225", measure());
    }

    @Test public void fullScreenRectFillsAPhone() {
        start(false);
        // Only the full 1920×1080 rect becomes MATCH_PARENT on a phone; a smaller rect gets pixel
        // sizes.
        call("setRect", 0, 0, 1920, 1080);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video().getLayoutParams().width);
        call("setRect", 0, 0, 960, 540);
        assertNotEquals(ViewGroup.LayoutParams.MATCH_PARENT, video().getLayoutParams().width);
    }

    @Test public void tracksSelectAndSubsOff() throws Exception {
        start(true);
        serve("/v.m3u8", 200, VOD);
        play(serve("/m.m3u8", 200, MASTER));
        // Two audio renditions and one subtitle rendition give three entries; index counts within
        // each type, and extra_info holds a JSON string of its own.
        JSONArray t = tracks();
        assertEquals(3, t.length());
        JSONObject de = t.getJSONObject(1), e = new JSONObject(de.getString("extra_info"));
        assertEquals("AUDIO", de.getString("type"));
        assertEquals(1, de.getInt("index"));
        assertEquals("de", e.getString("language"));
        assertEquals("Deutsch", e.getString("label"));
        assertEquals(6, e.getInt("channels"));
        assertEquals("TEXT", t.getJSONObject(2).getString("type"));
        assertEquals(0, t.getJSONObject(2).getInt("index"));

        // An index past the end is ignored, and subsOff hides text without forgetting TEXT0, which
        // returns once subsOff is cleared.
        assertEquals("AUDIO0", picks());                // text starts off
        call("selectTrack", "AUDIO", 1);
        assertEquals("AUDIO1", picks());
        call("selectTrack", "AUDIO", 2);                // out of range
        assertEquals("AUDIO1", picks());
        call("selectTrack", "TEXT", 0);
        assertEquals("AUDIO1 TEXT0", picks());
        call("subsOff", true);
        assertEquals("AUDIO1", picks());
        call("subsOff", false);
        assertEquals("AUDIO1 TEXT0", picks());
    }

    /**
     * An exact 400×400 box leaves only the view's own scaling visible in its measured size.
     */
    private String measure() {
        View v = video();
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                  View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }
}
