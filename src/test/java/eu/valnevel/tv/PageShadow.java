/*
 * Replaces Robolectric's WebView shadow in every Harness test: each evaluateJavascript call is
 * also appended to the static sent list and passed to echo. await(), count() and lastTime() read
 * sent, Harness empties it before each test, and Launch swaps echo to print scripts.
 */
package eu.valnevel.tv;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that the activity sends to its page (Robolectric's own shadow keeps only the last), and
 *  gives the WebView the frame that its layout sets, as a real one has (Robolectric's engine drops it and stays 0×0). */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * A copy-on-write list lets the test thread read while another thread appends.
     */
    static final List<String> sent = new CopyOnWriteArrayList<>();
    static Consumer<String> echo = s -> {};
    @RealObject private WebView real;

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        sent.add(script);
        echo.accept(script);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) throws Throwable {
        // findSpecial runs View's own setFrame on the real WebView, passing over WebView's
        // override; the private lookup is needed because setFrame is not public.
        return (boolean) MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup())
            .findSpecial(View.class, "setFrame", MethodType.methodType(boolean.class, int.class, int.class, int.class, int.class), WebView.class)
            .invoke(real, left, top, right, bottom);
    }
}
