package ru.alnetia.express.host;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;

/** Host stand-in: keeps the message listener the app registers, so a page can post to it. */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
    public static WebView view;
    public static String name;
    public static Set<String> origins;
    public static WebViewCompat.WebMessageListener listener;

    @Implementation
    protected static void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener messageListener) {
        view = webView;
        name = jsObjectName;
        origins = allowedOriginRules;
        listener = messageListener;
    }
}
