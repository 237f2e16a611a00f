/*
 * Drives the bridge from plain threads as the page's JS thread would, while the test thread
 * advances the main looper in step with the wall clock so timers fire at their real times. Output
 * goes to standard out through PageShadow.echo.
 */
package eu.valnevel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

/** The start, with Robolectric as the host (no test: `mvn test` leaves it out):
 *  mvn -q test -Dtest=Launch [-Durl=URL] [-Dtv=true] [-Dseconds=N]
 *  Prints the page that MainActivity loaded; with a URL, does what the page's Play button does and prints
 *  every script that the activity sends to the page, for N seconds (10), the main clock kept with real time. */
public class Launch extends Harness {
    @Test public void launch() throws Exception {
        start(Boolean.getBoolean("tv"));
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        String url = System.getProperty("url", "");
        if (url.isEmpty()) return;
        Object bridge = bridge();
        // On the ready callback play starts from a new thread, as the page would call it, not from
        // inside the callback.
        PageShadow.echo = s -> {
            System.out.println("page <- " + s);
            if (s.equals("__avCb(1)")) new Thread(() -> invoke(bridge, "play")).start();
        };
        new Thread(() -> {                                // the JS thread
            System.out.println("open " + url);
            invoke(bridge, "open", url);
            invoke(bridge, "setRect", 0, 0, 1920, 1080);
            invoke(bridge, "prepare", 1, 2);
        }).start();
        long t0 = System.currentTimeMillis(), shown = 0, end = 1000L * Integer.getInteger("seconds", 10);
        for (long now = 0; now < end; now = System.currentTimeMillis() - t0) {
            // Each pass advances the virtual clock by the real time elapsed since the previous
            // one, about 20 ms plus the work done, keeping it near real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - shown));
            shown = now;
            Thread.sleep(20);
        }
        System.out.println("stop");
        invoke(bridge, "stop");
        idle();
    }
}
