/*
 * Gives each test a fresh HTTP server on a free loopback port, builds MainActivity under
 * Robolectric, and drives its JavaScript bridge by reflection while PageShadow records the scripts
 * sent back. The main looper runs only when idle() or advance() drives it, which is why call(),
 * await() and tracks() all idle it. await() keeps a cursor, seen, into the shared script list, so
 * successive waits match successive scripts; JUnit makes a new instance per test and serve()
 * empties the list, so each test starts from zero.
 */
package eu.valnevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** MainActivity as Robolectric starts it, its page's side of the bridge, and streams served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public abstract class Harness {
    /** A master playlist: two audio tracks, one subtitle track, 1280×720; its variant holds 2 × 4 s. */
    static final String MASTER = "#EXTM3U\n"
        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"English\",CHANNELS=\"2\",URI=\"en.m3u8\"\n"
        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"de\",NAME=\"Deutsch\",CHANNELS=\"6\",URI=\"de.m3u8\"\n"
        + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"en\",NAME=\"Subs\",URI=\"s.m3u8\"\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,AUDIO=\"a\",SUBTITLES=\"s\"\nv.m3u8\n";
    /**
     * LIVE has no #EXT-X-ENDLIST, so it plays as live; VOD adds it, giving two 4 s segments and
     * 8000 ms. seg0.ts and seg1.ts are served only where a test serves them.
     */
    static final String LIVE = "#EXTM3U\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n";
    static final String VOD = LIVE + "#EXT-X-ENDLIST\n";

    HttpServer server;
    ActivityController<MainActivity> ctl;
    MainActivity act;
    ViewGroup root;
    WebView web;
    private int seen;                                  // scripts already matched by await()

    @Before public void serve() throws IOException {
        // sent is static and outlives a test, so it is emptied first.
        PageShadow.sent.clear();
        // Port 0 picks a free port, which url() reads back; the pooled executor gives each
        // exchange its own thread, so a handler that sleeps holds up no other.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }
    @After public void close() { server.stop(0); }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /** Serves body at path (and below it) with status; returns its URL. */
    String serve(String path, int status, String body) {
        // ISO-8859-1 turns each char into one byte, so the length equals the char count.
        byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
        // A second createContext for the same path throws, so a path can be served only once per
        // test.
        server.createContext(path, ex -> {
            // HttpServer reads 0 as a chunked body of unknown length and -1 as no body, so an
            // empty body must send -1.
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        return url(path);
    }

    /** Creates MainActivity as a TV (leanback) or as a phone. */
    void start(boolean tv) {
        // Set before buildActivity; setup() then runs the activity through create, start and
        // resume.
        if (tv) shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        // Views are found by position in the activity's root: 0 the ExoPlayer view, 1 the VLC
        // view, 2 the WebView; reordering them breaks every test.
        root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(2);
        advance(100);                                  // the first frame lays the views out
    }
    View video() { return root.getChildAt(0); }
    View vlcView() { return root.getChildAt(1); }

    Object bridge() { return shadowOf(web).getJavascriptInterface("AndroidBridge"); }
    /** A bridge call as the page makes it; what it posts to the main thread has run when it returns. */
    Object call(String method, Object... args) {
        // Delayed posts still need advance(); idle() runs only what is due now.
        Object r = invoke(bridge(), method, args);
        idle();
        return r;
    }
    static Object invoke(Object bridge, String method, Object... args) {
        // Takes the first public method with that name, with no overload resolution; arguments
        // must fit its parameters after unboxing, and anything the method throws comes back as an
        // AssertionError.
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(method)) try {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        throw new AssertionError("no bridge method " + method);
    }

    /** getTracks() from another thread, as the JS thread calls it, while the main thread runs. */
    JSONArray tracks() throws Exception {
        // getTracks runs on its own thread as the JS thread would; the loop keeps idling the main
        // looper so work handed to the main thread can finish, and f.get rethrows a failure
        // wrapped in ExecutionException.
        ExecutorService js = Executors.newSingleThreadExecutor();
        Future<Object> f = js.submit(() -> invoke(bridge(), "getTracks"));
        while (!f.isDone()) { idle(); Thread.sleep(5); }
        js.shutdown();
        return new JSONArray((String) f.get());
    }
    /** The selected tracks, as "AUDIO1 TEXT0". */
    String picks() throws Exception {
        StringBuilder s = new StringBuilder();
        JSONArray t = tracks();
        for (int i = 0; i < t.length(); i++) {
            JSONObject j = t.getJSONObject(i);
            // Example: AUDIO 0 unselected, AUDIO 1 selected and TEXT 0 selected give "AUDIO1
            // TEXT0"; no selection gives an empty string.
            if (j.getBoolean("selected")) s.append(s.length() > 0 ? " " : "").append(j.getString("type")).append(j.getInt("index"));
        }
        return s.toString();
    }

    /**
     * advance() moves the virtual clock by ms and runs each delayed task as it falls due.
     */
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Waits (real time, the virtual clock standing) for the next script, after those matched before, that starts with prefix. */
    String await(String prefix) throws InterruptedException {
        // Polls every 5 ms for up to 10 s of real time; only scripts after the last match count,
        // so two awaits for one prefix need two such scripts.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            for (int i = seen; i < PageShadow.sent.size(); i++)
                if (PageShadow.sent.get(i).startsWith(prefix)) { seen = i + 1; return PageShadow.sent.get(i); }
        }
        fail("page never got " + prefix + " in " + PageShadow.sent);
        return null;
    }
    /** How many scripts that start with prefix the page got. */
    long count(String prefix) { return PageShadow.sent.stream().filter(s -> s.startsWith(prefix)).count(); }
    /** The position in the last time event. */
    long lastTime() {
        for (int i = PageShadow.sent.size() - 1; i >= 0; i--)
            if (PageShadow.sent.get(i).startsWith("__avEvent('time',"))
                return Long.parseLong(PageShadow.sent.get(i).replaceAll("\\D", ""));
        return -1;
    }

    /** Playing: a time event every 500 ms; pause and onPause stop them, onResume goes on. */
    void assertPlayPauseAndLifecycle() {
        // Trace: 1000 ms playing reads about 1000; 1000 ms paused and 1000 ms under onPause add no
        // ticks; after resume 1000 ms more read about 2000. The 499 delta covers the 500 ms tick.
        call("play");
        advance(1000);
        assertEquals(1000, lastTime(), 499);            // at the last 500 ms tick
        call("pause");
        long n = count("__avEvent('time',");
        advance(1000);
        assertEquals(n, count("__avEvent('time',"));
        call("play");
        ctl.pause();
        advance(1000);
        assertEquals(n, count("__avEvent('time',"));
        ctl.resume();
        advance(1000);
        assertEquals(2000, lastTime(), 499);
    }

    /** What the page's Play button does, up to ready. */
    void play(String url) throws InterruptedException {
        call("open", url);
        call("setRect", 0, 0, 1920, 1080);
        // 1 and 2 are the page's callback ids: the ready answer is __avCb(1), and a failure comes
        // as __avCb(2, reason).
        call("prepare", 1, 2);
        await("__avCb(1)");
    }

    Object field(String name) throws ReflectiveOperationException {
        // Reads a private field of the running activity, so renaming that field breaks the tests
        // using it.
        Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(act);
    }
}
