/*
 * Runs a web UI from the packaged assets in a transparent WebView and plays video natively beneath
 * it. ExoPlayer is tried first, and LibVLC takes over when ExoPlayer errors or is not ready within
 * seven seconds. Script drives playback through Bridge methods, which post their work to the
 * main-thread handler; results return as calls to __avCb and __avEvent, and remote keys return as
 * __key calls. The expected order is open(url), then prepare(ready, fail), then play, seek and
 * track calls; prepared, readyCb/failCb, useVlc and curUrl tie both engines' listeners to that
 * sequence. Feeds that needed VLC are remembered in preferences, so later opens skip ExoPlayer.
 */
package eu.valnevel.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Apart from durMs, the mutable fields are read and written on the main thread: bridge calls reach
 * them only through posts to ui, or through onUi.
 */
public class MainActivity extends Activity {

    /**
     * UA is appended to the WebView's own user agent and sent by ExoPlayer's HTTP source; VLC
     * requests carry VLC_UA per media instead.
     */
    private static final String UA = "YourIPTVPlayer/1.9 (Android)";
    private static final String VLC_UA = "VLC/3.0.20 LibVLC/3.0.20";

    private WebView web;

    // Native video layer: TextureView under the (transparent) WebView; SubtitleView on top of the video
    private AspectRatioFrameLayout pv;
    private TextureView texture;
    private SubtitleView subs;
    private ExoPlayer player;

    // VLC fallback engine for streams ExoPlayer rejects. Its view sits under the (transparent) WebView.
    // Attached lazily on first fallback use.
    private VLCVideoLayout vlcView;
    private LibVLC libVlc;
    private MediaPlayer vlc;
    private boolean vlcAttached = false;
    private boolean vlcBuf = false;                                    // mirrors ExoPlayer's bufstart/bufend edges for VLC’s jittery Buffering ticks

    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile long durMs = 0;               // duration (ms) of the current item; 0 = live. Read by js bridge on non-UI threads
    /**
     * prepared turns true on the first ready report for the current item and is cleared by open()
     * and stop(). resumeOnStart is written in onPause and read in onResume.
     */
    private boolean prepared = false, resumeOnStart = false;
    /**
     * -1 means none pending. Whichever of ready or fail fires first clears both, so script gets
     * exactly one of the two per prepare().
     */
    private int readyCb = -1, failCb = -1;         // pending prepare() callbacks
    private boolean useVlc = false;                // false: player engine = ExoPlayer; true: current item plays in VLC
    /**
     * mode keeps the last string from setMode or setFill, so applyVlcScale can rebuild VLC's scale
     * when VLC starts later.
     */
    private String curUrl = null, mode = "";

    // If ExoPlayer has not become ready in time, hand the item to VLC.
    private final Runnable fallback = () -> { if (!prepared && !useVlc && curUrl != null) switchToVlc(); };
    /**
     * prepare() posts the fallback; READY, an ExoPlayer error, open() and stop() remove it. Its
     * own checks cover a run after the item became ready or moved to VLC anyway.
     */
    private static final int FALLBACK_MS = 7000;

    // {x, y, w, h} in the 1920×1080 design space the WebView page is authored in
    private final int[] rect = {0, 0, 1920, 1080};

    // vk key code -> synthetic js keyCode the web UI already switches on
    private static final SparseIntArray KEYS = new SparseIntArray();
    static {
        // Keys absent from this table read back as 0 in dispatchKeyEvent and go through normal
        // dispatch, so D-pad and digit keys still reach the page as ordinary key events.
        KEYS.put(KeyEvent.KEYCODE_BACK, 10009);
        KEYS.put(KeyEvent.KEYCODE_PROG_RED, 403);
        KEYS.put(KeyEvent.KEYCODE_PROG_GREEN, 404);
        KEYS.put(KeyEvent.KEYCODE_PROG_YELLOW, 405);
        KEYS.put(KeyEvent.KEYCODE_PROG_BLUE, 406);
        // MENU shares the yellow key's code, so both keys reach the same handler in the page.
        KEYS.put(KeyEvent.KEYCODE_MENU, 405);
        KEYS.put(KeyEvent.KEYCODE_CHANNEL_UP, 427);
        KEYS.put(KeyEvent.KEYCODE_CHANNEL_DOWN, 428);
        // The page keys reuse the channel up and down codes.
        KEYS.put(KeyEvent.KEYCODE_PAGE_UP, 427);
        KEYS.put(KeyEvent.KEYCODE_PAGE_DOWN, 428);
        KEYS.put(KeyEvent.KEYCODE_LAST_CHANNEL, 10190);
        KEYS.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 10252);
        KEYS.put(KeyEvent.KEYCODE_MEDIA_PLAY, 415);
        KEYS.put(KeyEvent.KEYCODE_MEDIA_PAUSE, 19);
        KEYS.put(KeyEvent.KEYCODE_MEDIA_STOP, 413);
        KEYS.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 417);
        KEYS.put(KeyEvent.KEYCODE_MEDIA_REWIND, 412);
    }

    /** Run on UI thread and wait briefly for a value — no main-thread reads from JS bridge calls. */
    private <T> T onUi(java.util.concurrent.Callable<T> c, T fallback) {
        // The callable runs on the main thread while the calling bridge thread waits up to 1500
        // ms. A timeout, an interruption or an exception thrown by the callable all return
        // fallback. From the main thread itself the posted task could not run during the wait.
        java.util.concurrent.FutureTask<T> t = new java.util.concurrent.FutureTask<>(c);
        ui.post(t);
        try { return t.get(1500, java.util.concurrent.TimeUnit.MILLISECONDS); }
        catch (Exception e) { return fallback; }
    }
    /**
     * The default true holds only until onCreate replaces it. The value then picks the page, the
     * window flags, the subtitle size and the phone-only layout branches.
     */
    private boolean isTv = true;        // decided at runtime from the device, not the APK
    /**
     * The checks run in order: television UI mode, then the leanback feature or a
     * platform-specific TV feature, and finally the absence of a touchscreen.
     */
    private boolean detectTv() {
        UiModeManager m = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (m != null && m.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
         || pm.hasSystemFeature("amazon.hardware.fire_tv")) return true;
        return !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);   // no touch = TV-ish
    }
    /**
     * Hiding uses sticky immersive mode, so a swipe shows the bars only briefly. Showing clears
     * every flag at once.
     */
    private void applyImmersive(boolean hide) {
        View d = getWindow().getDecorView();
        if (hide) d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        else d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Must run before the window flags, the subtitle size and the page URL below, because all
        // of them depend on it.
        isTv = detectTv();
        if (isTv) getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // TV: fullscreen and never sleep
        else {
            // Phones keep the screen on but leave the status bar visible, unlike the TV branch.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // adjustResize + system-bar padding: the WebView shrinks as a unit — above the open keyboard
            // AND clear of the gesture bar/status bar.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // From API 35 the app is edge-to-edge and these bar colors no longer apply — only paint them below it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                getWindow().setStatusBarColor(Color.parseColor("#0b1315"));
                getWindow().setNavigationBarColor(Color.parseColor("#0b1315"));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)   // draw into the short-edge display cutout
                getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Children are stacked in the order they are added: pv, then vlcView, then web. The
        // WebView therefore draws over both video layers, which show only where the page is
        // transparent.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        pv = new AspectRatioFrameLayout(this);
        pv.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);          // contain — letterbox inside the box
        texture = new TextureView(this);
        pv.addView(texture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        subs = new SubtitleView(this);
        subs.setUserDefaultStyle();
        // The size is a fraction of the view height: 5.5% on TV and 6.5% on phones. The bottom
        // padding is also a fraction, 6% of the height.
        subs.setFractionalTextSize(isTv ? 0.055f : 0.065f);
        subs.setBottomPaddingFraction(0.06f);
        pv.addView(subs, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Hidden until an item is opened
        pv.setVisibility(View.INVISIBLE);
        // Starts full-window; layoutRect later swaps these params for the box that the page
        // requests.
        root.addView(pv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        // VLC layer, hidden until VLC plays an item
        vlcView = new VLCVideoLayout(this);
        vlcView.setVisibility(View.GONE);
        root.addView(vlcView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        // Added last, so it sits on top and keeps keyboard focus.
        web = new WebView(this);
        // Transparent so the native video beneath paints through
        web.setBackgroundColor(Color.TRANSPARENT);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(false);            // script in a file:// page reads no other file
        ws.setAllowUniversalAccessFromFileURLs(false);
        // Lets media in the page start without a tap, which a remote-driven UI cannot supply.
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Allow mixed http/https content
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Fixing text zoom at 100 keeps the system font scale from reflowing a layout authored for
        // 1920×1080.
        ws.setTextZoom(100);
        ws.setUserAgentString(ws.getUserAgentString() + " " + UA);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // the bridge stays with the app's own pages: no other page loads here
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Returning true cancels the navigation. An http or https link followed inside the
                // page is ignored rather than loaded with the bridge attached; openUrl is the
                // route to an external browser.
                return !url.startsWith("file:///android_asset/www/");
            }
        });
        // Script reaches the Bridge instance as window.AndroidBridge.
        web.addJavascriptInterface(new Bridge(), "AndroidBridge");
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        // Any WebView size change re-runs layoutRect, so the video box keeps tracking the page.
        // Rotation, keyboard resize and inset padding all count.
        web.addOnLayoutChangeListener((v, a, b, c, d, oa, ob, oc, od) -> layoutRect());
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Edge-to-edge (API 35+ on phones): pad the content root by the system-bar and keyboard insets
        // so everything renders inside the safe area, and consume those insets.
        if (!isTv && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The padding on root shrinks every child, including the WebView. Returning the insets
            // as consumed keeps the children from applying them a second time.
            root.setOnApplyWindowInsetsListener((v, ins) -> {
                int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.ime();
                Insets sb = ins.getInsets(mask);
                v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
                return new WindowInsets.Builder(ins).setInsets(mask, Insets.NONE).build();
            });
        }
        setContentView(root);
        // TV devices load index.html; every other device loads mobile.html.
        web.loadUrl(isTv ? "file:///android_asset/www/index.html" : "file:///android_asset/www/mobile.html");
        web.setBackgroundColor(Color.TRANSPARENT);
        if (web.getBackground() != null) web.getBackground().setAlpha(0);
        web.requestFocus();
        // Starts the position ticker. It reposts itself until onDestroy removes every callback.
        ui.post(tick);
    }

    /**
     * Built on the first open() that uses ExoPlayer; later calls return at once and reuse the same
     * player and listener.
     */
    private void ensurePlayer() {
        if (player != null) return;
        // Connect and read timeouts are 15 s and 20 s. Cross-protocol redirects are allowed, so an
        // http URL redirecting to https is still followed.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent(UA).setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000);
        // Non-IDR keyframes count as sync points, and access units are detected from the payload.
        // Both flags help transport streams that lack the usual markers.
        DefaultExtractorsFactory ext = new DefaultExtractorsFactory()
            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        // Buffering targets at least 15 s and at most 50 s of media. Playback starts after 2.5 s
        // is buffered, or 5 s after a rebuffer.
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 50_000, 2_500, 5_000).build();
        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(this, http), ext))
            .setLoadControl(lc).build();
        // Seek to the nearest keyframe
        player.setSeekParameters(androidx.media3.exoplayer.SeekParameters.CLOSEST_SYNC);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int st) {
                // No bufstart is sent before the first ready report, so the initial load raises no
                // buffering events.
                if (st == Player.STATE_BUFFERING) { if (prepared) js("__avEvent('bufstart')"); }
                else if (st == Player.STATE_READY) {
                   // A late READY from an item that VLC already took over is ignored.
                   if (useVlc) return;
                   ui.removeCallbacks(fallback);
                   long d = player.getDuration();
                   // An unset duration, or a live item, is stored as 0, which getDuration passes
                   // to the page as live. A VOD item keeps its length in ms.
                   durMs = (d == C.TIME_UNSET || player.isCurrentMediaItemLive()) ? 0 : d;
                   if (prepared) js("__avEvent('bufend')");
                   else {                         // first READY after prepare(): report it playable
                       prepared = true;
                       // Both callbacks are cleared before the ready callback is invoked. Later
                       // READY states after rebuffering take the bufend branch instead.
                       int cb = readyCb; readyCb = -1; failCb = -1;
                       if (cb >= 0) js("__avCb(" + cb + ")");
                   } }
                else if (st == Player.STATE_ENDED) js("__avEvent('ended')"); }
            @Override public void onCues(androidx.media3.common.text.CueGroup cues) {
                // There is no PlayerView, so cues must be pushed into the SubtitleView by hand.
                if (subs != null) subs.setCues(cues.cues); }
            @Override public void onVideoSizeChanged(VideoSize s) {
                // The aspect ratio is width times pixel ratio over height. For example, 1440×1080
                // with a pixel ratio of 4/3 gives 1920/1080, about 1.78.
                if (s.width > 0 && s.height > 0) pv.setAspectRatio(s.width * s.pixelWidthHeightRatio / s.height); }
            @Override public void onPlayerError(PlaybackException e) {
                if (useVlc) return;   // VLC owns the current item
                // An item that won't initialize gets ONE more chance in VLC instead of a hard error.
                if (!prepared && curUrl != null) { ui.removeCallbacks(fallback); switchToVlc(); return; }
                // Only letters, digits and underscores are kept, so the code can sit inside a
                // single-quoted JS string literal.
                String code = e.getErrorCodeName().replaceAll("[^A-Za-z0-9_]", "");
                // An unprepared item with a URL already moved to VLC above. Errors after readiness
                // go out as an 'error' event carrying the code.
                if (!prepared && failCb >= 0) {
                    int cb = failCb; failCb = -1; readyCb = -1;
                    js("__avCb(" + cb + ",'" + code + "')");
                } else js("__avEvent('error','" + code + "')"); }
        });
        // Frames render into the TextureView inside pv, beneath the transparent WebView.
        player.setVideoTextureView(texture);

    }

    /** VLC fallback for streams ExoPlayer cannot open. Same prepare→__avCb(ready|fail) contract the JS
     *  side already consumes. */
    private void ensureVlc() {
        // Created on first VLC use and reused afterwards. startVlc calls it before touching vlc.
        if (vlc != null) return;
        ArrayList<String> o = new ArrayList<>();
        // The options set 2000 ms of network caching, reconnect dropped HTTP connections, and
        // time-stretch audio.
        o.add("--network-caching=2000");
        o.add("--http-reconnect");
        o.add("--audio-time-stretch");
        libVlc = new LibVLC(this, o);
        vlc = new MediaPlayer(libVlc);
        // attached to vlcView lazily on first use in startVlc()
        vlc.setEventListener(e -> {
            if (!useVlc) return;                       // stale events that beat stop() through the queue
            switch (e.type) {
                case MediaPlayer.Event.Playing:
                // Playing and TimeChanged both call vlcStarted. Only the first call per item fires
                // the ready callback; later calls just refresh durMs.
                case MediaPlayer.Event.TimeChanged:    vlcStarted(); break;
                case MediaPlayer.Event.Vout:           // video is really out
                    if (e.getVoutCount() > 0) vlcStarted(); break;
                // vlcBuf turns the percentage ticks into edges. For example, ticks of 20, 60, 100
                // and 40 send bufstart, bufend, bufstart.
                case MediaPlayer.Event.Buffering:
                    if (!prepared) break;
                    if (e.getBuffering() < 100f && !vlcBuf) { vlcBuf = true; js("__avEvent('bufstart')"); }
                    else if (e.getBuffering() >= 100f && vlcBuf) { vlcBuf = false; js("__avEvent('bufend')"); }
                    break;
                case MediaPlayer.Event.EndReached:
                    // Reaching the end before readiness means the stream closed without playing,
                    // so it is reported as a fail with STREAM_ENDED.
                    if (!prepared) vlcFail("STREAM_ENDED");
                    else js("__avEvent('ended')");
                    break;
                // VLC is the last engine, so its errors are reported with no further fallback.
                case MediaPlayer.Event.EncounteredError: vlcFail("VLC_CANNOT_OPEN"); break;
            }
        });
    }
    private void vlcStarted() {
        // Only a positive length replaces durMs, so live streams keep the 0 that open() set.
        long l = vlc.getLength();
        if (l > 0) durMs = l;
        if (!prepared) {
            prepared = true;
            int cb = readyCb; readyCb = -1; failCb = -1;
            // Re-applies the current display mode once video is out.
            applyVlcScale();
            if (cb >= 0) js("__avCb(" + cb + ")");
        }
    }
    private void vlcFail(String code) {
        // Same reporting rule as ExoPlayer's listener: the fail callback before readiness, an
        // 'error' event after it.
        if (!prepared && failCb >= 0) {
            int cb = failCb; failCb = -1; readyCb = -1;
            js("__avCb(" + cb + ",'" + code + "')");
        } else js("__avEvent('error','" + code + "')");
    }
    /** Map the current display mode onto VLC's scale type */
    private void applyVlcScale() {
        // FULL_SCREEN is tested first, so a mode string containing both FULL_SCREEN and ZOOM
        // fills. The mapping matches the resize modes that setMode gives pv.
        if (vlc == null) return;
        MediaPlayer.ScaleType s = MediaPlayer.ScaleType.SURFACE_BEST_FIT;
        if (mode.contains("FULL_SCREEN")) s = MediaPlayer.ScaleType.SURFACE_FILL;
        else if (mode.contains("CROPPED") || mode.contains("ZOOM")) s = MediaPlayer.ScaleType.SURFACE_FIT_SCREEN;
        vlc.setVideoScale(s);
    }
    /**
     * Needs curUrl to be set; it is reached from prepare() for a remembered feed and from
     * switchToVlc.
     */
    private void startVlc() {
        ensureVlc();
        // useVlc is set before ExoPlayer is stopped, so its listener ignores any callbacks the
        // stop causes.
        useVlc = true;
        vlcBuf = false;
        if (player != null) { player.stop(); player.clearMediaItems(); }
        pv.setVisibility(View.INVISIBLE);
        vlcView.setVisibility(View.VISIBLE);
        // Views are attached once per activity. onDestroy detaches them only if this ran.
        if (!vlcAttached) { vlc.attachViews(vlcView, null, true, false); vlcAttached = true; }
        Media m = new Media(libVlc, Uri.parse(curUrl));
        m.addOption(":http-user-agent=" + VLC_UA);
        m.addOption(":network-caching=2000");
        vlc.setMedia(m);
        // The local reference is released once the player has been handed the media.
        m.release();
        applyVlcScale();
        vlc.play();     // ready/fail reported asynchronously through the event listener
    }
    private void stopVlc() {
        Media held = vlc != null ? vlc.getMedia() : null;     // getMedia retains it
        if (held != null) held.release();
        // Stopping only when something is playing or loaded skips a needless stop of an idle
        // player. When vlc was never created, this only hides its view.
        if (vlc != null && (vlc.isPlaying() || held != null)) vlc.stop();
        if (vlcView != null) vlcView.setVisibility(View.GONE);
    }
    /** ExoPlayer could not start this item — re-open it in VLC */
    private void switchToVlc() {
        // remember which feeds VLC had to rescue, across restarts — a second open of the
        // same feed goes straight to VLC
        android.content.SharedPreferences sp = getSharedPreferences("yp", MODE_PRIVATE);
        // The stored set is copied before it is changed. Past 500 entries the whole set is cleared
        // before the new key is added, so at most 501 keys are kept.
        java.util.Set<String> kept = new java.util.HashSet<>(sp.getStringSet("vlc", new java.util.HashSet<>()));
        if (kept.size() > 500) kept.clear();
        kept.add(vlcKey(curUrl));
        sp.edit().putStringSet("vlc", kept).apply();
        startVlc();
        // Tells the page the item moved to VLC. readyCb and failCb are still pending and are
        // answered by VLC's listener.
        js("__avEvent('recover')");
    }
    private boolean vlcRemembered(String url) {
        // Checked by open() to send a feed straight to VLC.
        return getSharedPreferences("yp", MODE_PRIVATE).getStringSet("vlc", new java.util.HashSet<>()).contains(vlcKey(url));
    }
    /**
     * The key is the hex of the URL's hashCode. For example, the URL "a" hashes to 97 and gives
     * "61"; null gives "0".
     */
    private String vlcKey(String url) { return Integer.toHexString(url == null ? 0 : url.hashCode()); }

    /** VLC track ids in order, skipping the -1 "disable" pseudo-track */
    private ArrayList<Integer> vlcIds(MediaPlayer.TrackDescription[] ds) {
        // A track's position in this list is the index that getTracks reports and that selectTrack
        // accepts.
        ArrayList<Integer> ids = new ArrayList<>();
        if (ds != null) for (MediaPlayer.TrackDescription d : ds) if (d.id >= 0) ids.add(d.id);
        return ids;
    }

    /**
     * Twice a second, while the active engine is playing, sends the position in ms. Paused,
     * buffering or idle engines send nothing.
     */
    private final Runnable tick = new Runnable() { @Override public void run() {
        if (useVlc) {
            if (vlc != null && vlc.isPlaying()) js("__avEvent('time'," + vlc.getTime() + ")");
        } else if (player != null && player.isPlaying()) js("__avEvent('time'," + player.getCurrentPosition() + ")");
        ui.postDelayed(this, 500); }};

    /**
     * Example: a 1280×800 WebView gives s = min(0.667, 0.741) = 0.667, ox = 0 and oy = round((800
     * − 720) / 2) = 40. A rect of {100, 50, 960, 540} then maps to a 640×360 box at left 67 and
     * top 73.
     */
    private void layoutRect() {
        int vw = web.getWidth(), vh = web.getHeight();
        // Before the first layout the size is 0. The layout listener calls this again once real
        // sizes exist.
        if (vw == 0 || vh == 0) return;
        // The 1920×1080 design space is scaled uniformly and centered inside the WebView.
        float s = Math.min(vw / 1920f, vh / 1080f);
        int ox = Math.round((vw - 1920f * s) / 2f), oy = Math.round((vh - 1080f * s) / 2f);
        // Phone with a full-screen rect: the video fills the whole window.
        if (!isTv && rect[0] == 0 && rect[1] == 0 && rect[2] >= 1920 && rect[3] >= 1080) {
            // The full window is used here rather than the scaled box, which would leave letterbox
            // bars where the window's shape differs from 16:9.
            pv.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
            if (vlcView != null) vlcView.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
            return;
        }
        pv.setLayoutParams(rectParams(s, ox, oy));
        if (vlcView != null) vlcView.setLayoutParams(rectParams(s, ox, oy));
    }
    /**
     * Scales the design-space rect and offsets it by the centering margins. The box is pinned
     * top-left, so the margins place it exactly.
     */
    private FrameLayout.LayoutParams rectParams(float s, int ox, int oy) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            Math.round(rect[2] * s), Math.round(rect[3] * s));
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.leftMargin = ox + Math.round(rect[0] * s);
        lp.topMargin = oy + Math.round(rect[1] * s);
        return lp;
    }

    /**
     * Posted to the main thread from any caller, and run in post order. After onDestroy web is
     * null and queued calls do nothing.
     */
    private void js(String code) {
        ui.post(() -> { if (web != null) web.evaluateJavascript(code, null); });
    }

    /** Determined MAC: derived from ANDROID_ID (stable per install), locally-administered bit set.
     *  Android never exposes the real hardware MAC. */
    private String fakeMac() {
        // Computed once and cached in preferences; later calls return the stored string.
        android.content.SharedPreferences sp = getSharedPreferences("yp", MODE_PRIVATE);
        String m = sp.getString("mac", null);
        if (m != null) return m;
        String androidId = android.provider.Settings.Secure.getString(
            getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID, or one shorter than 4 characters, is replaced by a random UUID.
        // The cached result keeps that value stable afterwards.
        if (androidId == null || androidId.length() < 4) androidId = UUID.randomUUID().toString();
        try {
            // The first six bytes of the SHA-1 of the prefixed id become the six octets.
            byte[] h = MessageDigest.getInstance("SHA-1").digest(("valnevel:" + androidId).getBytes("UTF-8"));
            // Example: a first byte of 0xA7 becomes (0xA7 & 0xFC) | 0x02 = 0xA6.
            h[0] = (byte) ((h[0] & 0xFC) | 0x02);   // clear multicast, set locally-administered
            StringBuilder sb = new StringBuilder();
            // Gives uppercase hex pairs joined by colons, in the form XX:XX:XX:XX:XX:XX.
            for (int i = 0; i < 6; i++) { if (i > 0) sb.append(':'); sb.append(String.format(java.util.Locale.US, "%02X", h[i] & 0xFF)); }
            m = sb.toString();
        } catch (Exception e) { m = "02:00:00:00:00:01"; }
        // A digest failure stores the fixed value too, so that value also stays stable.
        sp.edit().putString("mac", m).apply();
        return m;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        // Mapped keys are consumed on both down and up, but only down events reach script.
        // Auto-repeat downs from a held key send again.
        int k = KEYS.get(ev.getKeyCode(), 0);
        if (k != 0) { if (ev.getAction() == KeyEvent.ACTION_DOWN) js("__key(" + k + ")"); return true; }
        return super.dispatchKeyEvent(ev);
    }

    @Override protected void onPause() {
        super.onPause();
        // Records whether the active engine was playing so onResume restarts only what was
        // running.
        if (useVlc) { resumeOnStart = vlc != null && vlc.isPlaying(); if (vlc != null) vlc.pause(); }
        else {
            // getPlayWhenReady is read rather than isPlaying, so an item paused while buffering
            // for playback is still resumed.
            resumeOnStart = player != null && player.getPlayWhenReady();
            if (player != null) player.pause();
        }
        web.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        web.onResume();
        // Only the engine that owned the item when the activity paused is restarted.
        if (resumeOnStart) { if (useVlc) { if (vlc != null) vlc.play(); } else if (player != null) player.play(); }
    }

    @Override protected void onDestroy() {
        // Drops the ticker, the fallback and queued bridge work first, so none of them runs
        // against released players.
        ui.removeCallbacksAndMessages(null);
        // Release VLC only after detaching its views
        if (vlc != null) {
            // The order is stop, detach views, then release. The LibVLC instance is released only
            // after the player created from it.
            vlc.stop();
            if (vlcAttached) vlc.detachViews();
            vlc.release();
            vlc = null;
        }
        if (libVlc != null) { libVlc.release(); libVlc = null; }
        if (player != null) { player.release(); player = null; }
        if (web != null) {
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /** The whole native surface, as seen from script. Calls arrive on the JS thread. */
    private class Bridge {

        /** Loads the item without buffering it; prepare() starts loading and reports ready or fail. */
        @JavascriptInterface public void open(String url) {
            // Resets every per-item field on the main thread, including cancelling a fallback
            // still pending from the previous item.
            ui.post(() -> {
                ui.removeCallbacks(fallback);
                prepared = false; durMs = 0; readyCb = -1; failCb = -1;
                curUrl = url;
                // Ends any VLC item from the previous open, whatever the new feed uses.
                stopVlc();
                useVlc = vlcRemembered(url);
                // A remembered feed does no ExoPlayer work at all. prepare() will start VLC
                // directly.
                if (useVlc) {   // this feed needed VLC before — it starts in VLC on prepare()
                    if (player != null) { player.stop(); player.clearMediaItems(); }
                    pv.setVisibility(View.INVISIBLE);
                    return; }
                ensurePlayer();
                MediaItem.Builder b = new MediaItem.Builder().setUri(Uri.parse(url));
                String u = url.toLowerCase(java.util.Locale.US);
                // Examples: ".../live.m3u8?t=1" and "...&output=hls" are hinted as HLS, and
                // ".../a.mpd" as DASH. Other URLs carry no hint, and the m3u8 checks win when both
                // patterns match.
                if (u.contains(".m3u8") || u.contains("output=hls") || u.contains("type=m3u8"))
                    b.setMimeType(MimeTypes.APPLICATION_M3U8);       // hint HLS / DASH from the URL
                else if (u.contains(".mpd")) b.setMimeType(MimeTypes.APPLICATION_MPD);
                // prepare() then buffers without starting; play() is what starts output.
                player.setPlayWhenReady(false);
                // Text tracks start disabled; overrides from the previous item are cleared
                player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).clearOverrides().build());
                // Clears subtitle lines left over from the previous item.
                if (subs != null) subs.setCues(java.util.Collections.emptyList());
                player.setMediaItem(b.build());
                pv.setVisibility(View.VISIBLE);
            });
        }

        /** Buffer now; __avCb(ready) once playable — or __avCb(fail, error code). Both one-shot. */
        @JavascriptInterface public void prepare(int ready, int fail) {
            ui.post(() -> {
                // Stored before either engine starts, so early ready or fail reports find them.
                readyCb = ready; failCb = fail;
                if (useVlc) { startVlc(); return; }       // ready/fail come from the event listener
                // Without an earlier open() there is no player, and neither callback is ever sent.
                if (player == null) return;
                player.prepare();
                // hand the item to VLC if ExoPlayer isn't ready in time
                ui.postDelayed(fallback, FALLBACK_MS);
            });
        }
        @JavascriptInterface public void play() { ui.post(() -> {
            // VLC's play is skipped while it is already playing.
            if (useVlc) { if (vlc != null && !vlc.isPlaying()) vlc.play(); }
            else if (player != null) player.play(); });
        }
        @JavascriptInterface public void pause() { ui.post(() -> {
            if (useVlc) { if (vlc != null) vlc.pause(); }
            else if (player != null) player.pause(); });
        }

        /** Stop both engines, including the pending VLC fallback timer. */
        @JavascriptInterface public void stop() {
            ui.post(() -> {
                // Cancels the fallback so a stopped item is not reopened in VLC. useVlc is left as
                // is, so play and pause keep addressing VLC until the next open().
                ui.removeCallbacks(fallback);
                if (player != null) { player.stop(); player.clearMediaItems(); }
                stopVlc();
                prepared = false; durMs = 0;
            });
        }
        @JavascriptInterface public void close() {
            // Hides both video layers without stopping either engine; stop() does that.
            ui.post(() -> { pv.setVisibility(View.INVISIBLE);
                            if (vlcView != null) vlcView.setVisibility(View.GONE); });
        }
        @JavascriptInterface public void seekTo(double ms) {
            ui.post(() -> {
                // Negative targets clamp to 0 and fractional ms are truncated. ExoPlayer lands on
                // the nearest keyframe because of CLOSEST_SYNC.
                if (useVlc) { if (vlc != null) vlc.setTime((long) Math.max(0, ms)); return; }
                if (player != null) player.seekTo((long) Math.max(0, ms));
            });
        }
        /** Relative seek from the player's own current position. */
        @JavascriptInterface public void jump(double delta) {
            ui.post(() -> {
                // Example: at 10000 ms, a delta of −30000 seeks to 0.
                if (useVlc) { if (vlc != null) vlc.setTime(Math.max(0, vlc.getTime() + (long) delta)); return; }
                if (player != null) player.seekTo(Math.max(0, player.getCurrentPosition() + (long) delta));
            });
        }
        /**
         * Reads the volatile field directly, without waiting on the main thread. 0 means live or
         * not yet known.
         */
        @JavascriptInterface public double getDuration() { return durMs; }

        /** Video box in the page's 1920×1080 design space. */
        @JavascriptInterface public void setRect(double x, double y, double w, double h) {
            // Coordinates are truncated to int, and the box is laid out again at once.
            ui.post(() -> { rect[0] = (int) x; rect[1] = (int) y; rect[2] = (int) w; rect[3] = (int) h; layoutRect(); });
        }
        /** Display mode: FULL_SCREEN fills, CROPPED/ZOOM zooms, anything else fits. */
        @JavascriptInterface public void setMode(String m) {
            ui.post(() -> {
                // A null mode becomes "". The checks below are substring tests, so any name
                // containing FULL_SCREEN fills.
                mode = (m == null) ? "" : m;
                int rm;
                if (mode.contains("FULL_SCREEN")) rm = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                else rm = (mode.contains("CROPPED") || mode.contains("ZOOM"))
                    ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    : AspectRatioFrameLayout.RESIZE_MODE_FIT;
                pv.setResizeMode(rm);
                applyVlcScale();
            });
        }
        /** Tracks as one JSON array: {index, type, selected, extra_info:{language,label,channels}},
         *  index being the ordinal within its type. Read on the UI thread, waiting briefly for the result. */
        @JavascriptInterface public String getTracks() {
            // Waits up to 1.5 s on the main thread; on a timeout or an exception script gets "[]".
            return onUi(() -> {
                JSONArray out = new JSONArray();
                if (useVlc) {
                    if (vlc == null) return "[]";
                    // audio tracks first, text second, stable indices per type
                    for (String kind : new String[]{"AUDIO", "TEXT"}) {
                        MediaPlayer.TrackDescription[] ds = "AUDIO".equals(kind)
                            ? vlc.getAudioTracks() : vlc.getSpuTracks();
                        // VLC's disable pseudo-track is never listed, so with subtitles off no
                        // TEXT entry is marked selected.
                        int sel = "AUDIO".equals(kind) ? vlc.getAudioTrack() : vlc.getSpuTrack();
                        int local = 0;
                        if (ds != null) for (MediaPlayer.TrackDescription d : ds) {
                            if (d.id < 0) continue;            // -1 is VLC's "disable" pseudo-track
                            JSONObject j = new JSONObject();
                            JSONObject e = new JSONObject();
                            // VLC gives no language here, and the name fills the label. extra_info
                            // is stored as a JSON string rather than an object, so the page parses
                            // it separately.
                            e.put("language", "");
                            e.put("label", d.name == null ? "" : d.name);
                            j.put("index", local++).put("type", kind)
                             .put("selected", d.id == sel)
                             .put("extra_info", e.toString());
                            out.put(j);
                        }
                    }
                    return out.toString();
                }
                if (player == null) return "[]";
                // audio and text each count their own indices from 0, matching selectTrack()
                int ai = 0, ti = 0;
                for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
                    int ty = g.getType();
                    // Video and other group types are skipped and take no index.
                    if (ty != C.TRACK_TYPE_TEXT && ty != C.TRACK_TYPE_AUDIO) continue;
                    for (int i = 0; i < g.length; i++) {
                        // Unsupported tracks are skipped here and in selectTrack alike, so the
                        // indices of the two methods agree.
                        if (!g.isTrackSupported(i)) continue;
                        androidx.media3.common.Format f = g.getTrackFormat(i);
                        JSONObject j = new JSONObject();
                        JSONObject e = new JSONObject();
                        e.put("language", f.language == null ? "" : f.language);
                        e.put("label", f.label == null ? "" : f.label);
                        e.put("channels", f.channelCount);
                        int idx = (ty == C.TRACK_TYPE_TEXT) ? ti++ : ai++;
                        j.put("index", idx)
                         .put("type", ty == C.TRACK_TYPE_TEXT ? "TEXT" : "AUDIO")
                         .put("selected", g.isTrackSelected(i)
                             && !(ty == C.TRACK_TYPE_TEXT
                                && player.getTrackSelectionParameters()
                                   .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)))
                         .put("extra_info", e.toString());
                        out.put(j);
                    }
                }
                return out.toString();
            }, "[]");
        }
        /** type = "AUDIO" | "TEXT", index = ordinal within that type (what getTracks lists).
         *  An out-of-range index changes nothing. */
        @JavascriptInterface public void selectTrack(String type, int index) {
            ui.post(() -> {
                if (useVlc) {
                    if (vlc == null) return;
                    boolean audio = "AUDIO".equals(type);
                    java.util.ArrayList<Integer> ids =
                        vlcIds(audio ? vlc.getAudioTracks() : vlc.getSpuTracks());
                    // Out-of-range indices change nothing. Any type other than "AUDIO" addresses
                    // subtitles.
                    if (index < 0 || index >= ids.size()) return;
                    if (audio) vlc.setAudioTrack(ids.get(index)); else vlc.setSpuTrack(ids.get(index));
                    return;
                }
                if (player == null) return;
                // Any type other than "AUDIO" is treated as TEXT.
                int ty = "AUDIO".equals(type) ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
                int ai = 0, ti = 0;
                for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
                    if (g.getType() != ty) continue;
                    for (int i = 0; i < g.length; i++) {
                        if (!g.isTrackSupported(i)) continue;
                        // Counts only supported tracks of the asked type. For example, audio
                        // tracks [en, fr (unsupported), de] make index 1 select de.
                        if ((ty == C.TRACK_TYPE_TEXT ? ti++ : ai++) == index) {
                            // setOverrideForType replaces any earlier override of the same type,
                            // so one track per type stays forced.
                            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                                .buildUpon()
                                .setTrackTypeDisabled(ty, false)   // chose a real track → type re-enabled
                                .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), i))
                                .build());
                            return;
                        }
                    }
                }
            });
        }

        /** true: subtitles off (text tracks disabled, cues cleared); false: text tracks enabled again. */
        @JavascriptInterface public void subsOff(boolean off) {
            ui.post(() -> {
                if (useVlc) { if (vlc != null && off) vlc.setSpuTrack(-1); return; }   // VLC: only "off" is handled
                if (player == null) return;
                // Disabling the type stops text rendering. Enabling it again restores the override
                // that selectTrack set, if any.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, off)
                    .build());
                // clear the lines already on the SubtitleView
                if (off && subs != null) subs.setCues(java.util.Collections.emptyList());
            });
        }
        /** Fill toggle: FULL_SCREEN mode fills, otherwise fits. */
        @JavascriptInterface public void setFill(boolean on) {
            // Setting a mode containing FULL_SCREEN lets applyVlcScale fill as well; off resets
            // the mode so both engines fit.
            ui.post(() -> { mode = on ? "PLAYER_DISPLAY_MODE_FULL_SCREEN" : "";
                pv.setResizeMode(on ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                                    : AspectRatioFrameLayout.RESIZE_MODE_FIT);
                applyVlcScale(); });
        }

        /**
         * Runs on the bridge thread; preferences are read there directly.
         */
        @JavascriptInterface public String mac() { return fakeMac(); }
        @JavascriptInterface public boolean isTv() { return isTv; }
        /** Hide or show the system bars (phones only). */
        @JavascriptInterface public void setImmersive(boolean on) {
            // Ignored on TV, which stays fullscreen from its window flags.
            ui.post(() -> { if (!isTv) applyImmersive(on); });
        }
        /** Open a link in the device's browser */
        @JavascriptInterface public void openUrl(String url) {
            // With no app to handle the intent, the page's own toast shows a message instead of
            // the activity failing.
            ui.post(() -> {
                try {
                    startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) { js("U.toast('No browser found on this device')"); }
            });
        }
        /** 0..1 — the window's own brightness if set, else the system setting */
        @JavascriptInterface public double getBrightness() {
            // A negative window value means no override, so the system value is used instead. For
            // example, a system value of 128 gives about 0.502; an unreadable setting gives 0.5.
            float b = getWindow().getAttributes().screenBrightness;
            if (b >= 0f) return b;
            try { return android.provider.Settings.System.getInt(getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255.0; }
            catch (Exception e) { return 0.5; }
        }
        /**
         * Only this window changes, not the system setting. Values clamp to 0.02..1, so 0 gives
         * 0.02 and the screen never goes fully dark.
         */
        @JavascriptInterface public void setBrightness(double v) {
            ui.post(() -> { android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.screenBrightness = (float) Math.max(0.02, Math.min(1.0, v));
                            getWindow().setAttributes(lp); });
        }
        /** 0..1 of the music stream */
        @JavascriptInterface public double getVolume() {
            // The maximum is floored at 1 to avoid dividing by zero. For example, 7 of 15 gives
            // about 0.467.
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return 0.5;
            return (double) am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
                 / Math.max(1, am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC));
        }
        /**
         * Runs on the bridge thread and sets the volume with no flags, so no system volume UI
         * appears. Example: 0.5 × 15 = 7.5, rounded to 8.
         */
        @JavascriptInterface public void setVolume(double v) {
            android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
            am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                (int) Math.round(Math.max(0, Math.min(1, v)) * max), 0);
        }
        @JavascriptInterface public String model() {
            return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL; }
        /**
         * Finishing leads to onDestroy, which releases both engines and the WebView.
         */
        @JavascriptInterface public void exit() { ui.post(MainActivity.this::finish); }

        /** Focus the WebView and show the soft keyboard */
        @JavascriptInterface public void showKeyboard() {
            // Waits 150 ms, then focuses the WebView and asks for the keyboard.
            ui.postDelayed(() -> {
                web.requestFocus();
                android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(web, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }, 150);
        }
        @JavascriptInterface public void hideKeyboard() {
            // Hides the keyboard and takes focus back for the WebView.
            ui.post(() -> {
                android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(web.getWindowToken(), 0);
                web.requestFocus();   // keyboard away → hardware keys back to DPAD dispatch
            });
        }
    }
}
