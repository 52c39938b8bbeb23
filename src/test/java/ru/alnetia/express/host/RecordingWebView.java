/*
 * A Robolectric WebView shadow that records each evaluated script in a static list before the
 * usual shadow behavior runs. Shell clears the list at launch and reads replies from it.
 */
package ru.alnetia.express.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Robolectric's WebView, keeping every script the app evaluates (replies and events alike). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * A copy-on-write list lets a test iterate it while other threads append.
     */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
