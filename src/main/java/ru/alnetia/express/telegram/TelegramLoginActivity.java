/*
 * Runs a Telegram login inside a WebView and returns the page's answer to the caller. The main
 * view loads ENTRY and waits for one string message posted by its top frame from ORIGIN, which it
 * returns as the "proof" extra with RESULT_OK. On a user gesture, ENTRY may open one popup view
 * that can load only oauth.telegram.org pages and passes tg: or t.me links to other apps. A
 * main-frame load or HTTP error in either view, or a WebView without message-listener support,
 * ends the activity with RESULT_CANCELED and an "error" text.
 */
package ru.alnetia.express.telegram;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

public class TelegramLoginActivity extends Activity {

    /**
     * The only origin allowed to post the result message; ENTRY is built on it.
     */
    static final String ORIGIN = "https://login.example";

    static final String ENTRY = ORIGIN + "/telegram-android.html";

    /**
     * Stays null when onCreate stops at the feature check, so onDestroy has to test it.
     */
    private WebView page;

    /**
     * Holds at most one window at a time: while it is non-null, onCreateWindow refuses new ones,
     * and closePopup sets it back to null.
     */
    private WebView popup;

    private FrameLayout container;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Without this feature the proof cannot be received, so the activity ends before any view
        // or container exists.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            fail("Для входа через Telegram обнови Android System WebView.");
            return;
        }
        container = new FrameLayout(this);
        setContentView(container);
        page = makeWebView(false);
        WebViewCompat.addWebMessageListener(
            page,
            "AlnetiaTelegramResult",
            Collections.singleton(ORIGIN),
            (view, message, origin, topFrame, reply) -> {
                // The origin filter is checked again here, and the sender's URL must be exactly
                // ENTRY, so a page that has navigated elsewhere cannot post a result; messages
                // arriving after finish has begun are ignored.
                if (!topFrame
                    || !ORIGIN.equals(origin.toString())
                    || !ENTRY.equals(view.getUrl())
                    || isFinishing()
                    || message.getType() != WebMessageCompat.TYPE_STRING) {
                    return;
                }
                String proof = message.getData();
                // Null or oversized data (over 8192 characters) is dropped without an answer, and
                // the activity keeps waiting.
                if (proof == null || proof.length() > 8192) return;
                setResult(RESULT_OK, new Intent().putExtra("proof", proof));
                finish();
            }
        );
        page.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(
                WebView source,
                boolean dialog,
                boolean userGesture,
                Message message
            ) {
                // Returning false refuses the window: dialogs opened by script without a gesture,
                // a second popup, or a request from a page that has left ENTRY.
                if (!userGesture || popup != null || source != page || !ENTRY.equals(source.getUrl())) {
                    return false;
                }
                popup = makeWebView(true);
                popup.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        if (window == popup) closePopup();
                    }
                });
                // The WebView delivers a transport in message.obj; setting the new view on it and
                // sending the message attaches the popup to the opener's request.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
                transport.setWebView(popup);
                message.sendToTarget();
                return true;
            }
        });
        page.loadUrl(ENTRY);
    }

    /**
     * The popup flag turns off nested windows and third-party cookies for the popup. Each view is
     * added on top of the container, so an open popup covers the page.
     */
    private WebView makeWebView(boolean popup) {
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(!popup);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, !popup);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(
                WebView source,
                WebResourceRequest request
            ) {
                Uri url = request.getUrl();
                // Navigations inside subframes are not intercepted.
                if (!request.isForMainFrame()) return false;
                if (ENTRY.equals(url.toString())) return false;
                // For example, an https link to oauth.telegram.org on port 8443, or one carrying
                // user info, fails these checks and is blocked.
                if (popup
                    && "https".equals(url.getScheme())
                    && "oauth.telegram.org".equals(url.getHost())
                    && url.getUserInfo() == null
                    && (url.getPort() == -1 || url.getPort() == 443)) {
                    return false;
                }
                // Only a popup, and only on a user gesture, hands tg: links or https t.me links to
                // another app; the view itself stays where it is.
                if (popup
                    && request.hasGesture()
                    && ("tg".equals(url.getScheme()) || "https".equals(url.getScheme()) && "t.me".equals(url.getHost()))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                    } catch (ActivityNotFoundException ignored) {
                        // Нет приложения, способного открыть ссылку.
                    }
                }
                // Returning true cancels the load, so every address not allowed above is blocked.
                return true;
            }

            @Override
            public void onReceivedError(
                WebView source,
                WebResourceRequest request,
                WebResourceError error
            ) {
                // Errors in the popup also end the whole activity.
                if (request.isForMainFrame()) fail("Не удалось открыть Telegram. Проверь соединение и повтори вход.");
            }

            @Override
            public void onReceivedHttpError(
                WebView source,
                WebResourceRequest request,
                WebResourceResponse response
            ) {
                if (request.isForMainFrame()) fail("Страница входа временно недоступна. Повтори позже или войди по паролю.");
            }
        });
        container.addView(view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        return view;
    }

    /**
     * The plugin turns this "error" extra into an "unavailable" rejection.
     */
    private void fail(String message) {
        setResult(RESULT_CANCELED, new Intent().putExtra("error", message));
        finish();
    }

    private void closePopup() {
        if (popup == null) return;
        container.removeView(popup);
        popup.destroy();
        popup = null;
    }

    @Override
    protected void onDestroy() {
        // When the feature check failed, both views are null and closePopup returns at once.
        closePopup();
        if (page != null) {
            container.removeView(page);
            page.destroy();
        }
        super.onDestroy();
    }
}
