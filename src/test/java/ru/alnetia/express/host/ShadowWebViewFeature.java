package ru.alnetia.express.host;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for a WebView that has WEB_MESSAGE_LISTENER, once a test turns it on (after the
 * app's bridge is up, so that the bridge keeps its "androidBridge" interface).
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    public static boolean messageListenerSupported;

    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return messageListenerSupported && WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}
