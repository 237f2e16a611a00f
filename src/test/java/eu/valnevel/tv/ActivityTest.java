/*
 * Starts MainActivity through Harness as a phone or as a TV and checks the window setup, the first
 * page, the values the bridge reports, the keys forwarded to the page, the phone services and the
 * teardown. Every check takes the page's own path: call() invokes an AndroidBridge method and
 * idles the main looper, and results come back as return values or as scripts that PageShadow
 * records. Each test calls start() first, because root, web and the bridge exist only after it.
 */
package eu.valnevel.tv;

import static org.junit.Assert.*;
import static android.view.WindowManager.LayoutParams.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

public class ActivityTest extends Harness {
    @Test public void startsAsPhone() throws Exception {
        start(false);
        assertStartedOn("mobile.html");
        WindowManager.LayoutParams w = act.getWindow().getAttributes();
        // Phones resize the layout for the keyboard, keep the screen on and stay out of full
        // screen; each mask keeps only the bits under test, so other flags may also be set.
        assertEquals(SOFT_INPUT_ADJUST_RESIZE, w.softInputMode & SOFT_INPUT_MASK_ADJUST);
        assertEquals(FLAG_KEEP_SCREEN_ON, w.flags & (FLAG_KEEP_SCREEN_ON | FLAG_FULLSCREEN));
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, w.layoutInDisplayCutoutMode);
        // Worked case: system-bar insets of 24 on top and 48 at the bottom must come back as
        // paddingTop 24 and paddingBottom 48.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()       // API 35: bars and keyboard as padding
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(List.of(24, 48), List.of(root.getPaddingTop(), root.getPaddingBottom()));
        // Pages loaded from file URLs may read neither other files nor other origins.
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs() || web.getSettings().getAllowUniversalAccessFromFileURLs());
        WebViewClient c = shadowOf(web).getWebViewClient();             // the bridge stays with the app's pages
        // false lets the WebView load the asset page itself; true means the activity takes the
        // loopback URL away from the WebView.
        assertEquals(List.of(false, true), List.of(c.shouldOverrideUrlLoading(web, "file:///android_asset/www/index.html"),
            c.shouldOverrideUrlLoading(web, "http://127.0.0.1/page.html")));
    }

    @Test public void startsAsTv() throws Exception {
        start(true);
        assertStartedOn("index.html");
        int f = FLAG_KEEP_SCREEN_ON | FLAG_FULLSCREEN;
        assertEquals(f, act.getWindow().getAttributes().flags & f);
        assertEquals(true, call("isTv"));
        call("setImmersive", true);                     // phones only
        // Hide-navigation stays clear, so on a TV the immersive call changes nothing.
        assertEquals(0, act.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Checks the start that both device kinds share: the page comes from the app's assets, and the
     * ExoPlayer view is INVISIBLE while the VLC view is GONE.
     */
    private void assertStartedOn(String page) throws Exception {
        assertEquals("file:///android_asset/www/" + page, shadowOf(web).getLastLoadedUrl());
        // AssetManager.open throws if the asset is missing, which fails the test.
        act.getAssets().open("www/" + page).close();     // the page ships
        assertEquals(View.INVISIBLE, video().getVisibility());
        assertEquals(View.GONE, vlcView().getVisibility());
    }

    /**
     * Trace: ANDROID_ID A gives a MAC; switching to B keeps it, as it is stored in the "yp"
     * preferences; clearing them derives a new one from B; back on A with the preferences cleared,
     * the first MAC returns, so it is computed from the ID.
     */
    @Test public void macIsDerivedFromAndroidIdAndKept() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "8af3c1d2e5b70946");
        start(false);
        String mac = (String) call("mac");
        assertTrue(mac, mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        // The low two bits of the first octet must read 10: 0x7A passes, while 0x03 and 0x01 fail.
        assertEquals(2, Integer.parseInt(mac.substring(0, 2), 16) & 3);   // locally administered, unicast
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals(mac, call("mac"));                 // kept
        act.getSharedPreferences("yp", 0).edit().clear().commit();
        assertNotEquals(mac, call("mac"));              // another ANDROID_ID
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "8af3c1d2e5b70946");
        act.getSharedPreferences("yp", 0).edit().clear().commit();
        assertEquals(mac, call("mac"));                 // derived, not drawn
        assertEquals(false, call("isTv"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, call("model"));
    }

    /**
     * Only key-down events of mapped keys reach the page, one __key script each; the up event is
     * still consumed but sends nothing, and KEYCODE_A sends nothing.
     */
    @Test public void mappedKeysGoToThePageOnKeyDown() {
        start(true);
        assertTrue(act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertTrue(act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertTrue(act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Scripts can be posted to the main looper; idle() runs them before sent is read.
        idle();
        assertEquals(List.of("__key(415)", "__key(10009)"), PageShadow.sent);
    }

    @Test public void phoneServices() throws Exception {
        start(false);
        // Both values are clamped: brightness 5 reads back 1.0 and 0 reads back 0.02; volume 2
        // reads back 1.0 and -1 reads back 0.0.
        call("setBrightness", 5);
        assertEquals(1.0, (double) call("getBrightness"), 1e-6);
        call("setBrightness", 0);
        assertEquals(0.02, (double) call("getBrightness"), 1e-6);
        call("setVolume", 2);
        assertEquals(1.0, (double) call("getVolume"), 1e-6);
        call("setVolume", -1);
        assertEquals(0.0, (double) call("getVolume"), 1e-6);

        View decor = act.getWindow().getDecorView();
        call("setImmersive", true);
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        call("setImmersive", false);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        call("showKeyboard");
        // The keyboard appears only after a delay, so the virtual clock must move up to 200 ms
        // first; hiding takes effect at once.
        advance(200);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        call("hideKeyboard");
        assertFalse(shadowOf(imm).isSoftInputVisible());

        call("openUrl", "https://127.0.0.1/help");
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://127.0.0.1/help", i.getDataString());
        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent nothing resolves, and openUrl answers with a toast script instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no browser
        call("openUrl", "https://127.0.0.1/help");
        assertEquals("U.toast('No browser found on this device')", await("U.toast("));

        call("exit");
        assertTrue(act.isFinishing());
    }

    @Test public void destroyReleasesVlcAndThePage() throws Exception {
        start(false);
        play(serve("/feed", 200, "not a container"));   // plays in VLC
        MediaPlayer vlc = (MediaPlayer) field("vlc");
        assertTrue(vlc.isPlaying());
        // Pausing, stopping and destroying through the controller must stop VLC, drop its media
        // and destroy the WebView.
        ctl.pause().stop().destroy();
        assertFalse(vlc.isPlaying());
        assertNull(vlc.getMedia());
        assertTrue(shadowOf(web).wasDestroyCalled());
        int n = PageShadow.sent.size();
        // Two seconds span several 500 ms time ticks; none arriving shows the tick is no longer
        // scheduled.
        advance(2000);
        assertEquals(n, PageShadow.sent.size());        // no time tick left
    }
}
