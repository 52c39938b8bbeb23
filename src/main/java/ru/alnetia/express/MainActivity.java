/*
 * Hosts the Capacitor web bridge with three plugins and keeps the system bars, window background
 * and WebView in one dark color by reapplying it at creation, after the first layout pass, on
 * resume and on configuration change. Each Back press first runs a script that lets the web shell
 * close its own overlay. A pending flag and a request counter let only the current evaluation, or
 * its 400 ms timeout, settle a press. An unhandled press goes back in WebView history or moves the
 * task to the background, and pause and destroy cancel any press still waiting.
 */
package ru.alnetia.express;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import ru.alnetia.express.exporter.AlnetiaExportPlugin;
import ru.alnetia.express.nativerec.AlnetiaRecorderPlugin;
import ru.alnetia.express.telegram.TelegramLoginPlugin;

public class MainActivity extends BridgeActivity {

    /**
     * Yields true only when window.AlnetiaAppShell.handleBack exists and returns exactly true,
     * false otherwise, and null if the script throws; evaluateJavascript reports these as the
     * strings "true", "false" and "null".
     */
    private static final String SHELL_BACK_SCRIPT =
        "(function(){try{var s=window.AlnetiaAppShell;"
        + "return !!(s&&typeof s.handleBack==='function'&&s.handleBack()===true);}catch(e){return null;}})()";
    private static final long BACK_EVALUATION_TIMEOUT_MS = 400;
    private static final int APP_BACKGROUND = Color.rgb(12, 14, 16);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnBackPressedCallback shellBackCallback;
    private Runnable pendingBackTimeout;
    /**
     * Set while a script evaluation is in flight; extra Back presses during that time are
     * swallowed.
     */
    private boolean backEvaluationPending;
    /**
     * Token counter: each evaluation captures its own incremented value, and any callback or
     * timeout holding an older value is ignored.
     */
    private long backRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there includes these plugins.
        registerPlugin(AlnetiaRecorderPlugin.class);
        registerPlugin(AlnetiaExportPlugin.class);
        registerPlugin(TelegramLoginPlugin.class);
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Красим системные бары и фон окна в фирменный тёмный цвет. Ставим и сейчас, и после
        // первой отрисовки decorView.
        applyDarkSystemBars();
        // Posted to the decor view's queue so the colors are applied again once the first layout
        // has run.
        getWindow().getDecorView().post(this::applyDarkSystemBars);

        // Back first asks the shell to close its own overlay. The callback consumes Back while the
        // bounded JS evaluation is pending.
        shellBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                closeShellBeforeDefaultBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, shellBackCallback);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        applyDarkSystemBars();
    }

    @Override
    public void onPause() {
        cancelPendingShellBack();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyDarkSystemBars();
    }

    private void applyDarkSystemBars() {
        Window window = getWindow();
        window.setStatusBarColor(APP_BACKGROUND);
        window.setNavigationBarColor(APP_BACKGROUND);
        window.getDecorView().setBackgroundColor(APP_BACKGROUND);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window,
            window.getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);

        // The bridge or its WebView may be absent, so both are null-checked before coloring.
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView != null) {
            // Keep the WebView's own background in the same color as the window.
            webView.setBackgroundColor(APP_BACKGROUND);
        }
    }

    private void closeShellBeforeDefaultBack() {
        if (backEvaluationPending) {
            return;
        }
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView == null) {
            // With no WebView there is no shell to ask, so default navigation runs at once.
            navigateBackOrBackground();
            return;
        }

        backEvaluationPending = true;
        // Pre-increment gives this press a new token: if backRequest was 4, the timeout and the
        // script callback both capture 5.
        long request = ++backRequest;
        pendingBackTimeout = () -> expireShellBack(request);
        // The timeout is posted before the script runs, so a callback that never arrives still
        // ends the press.
        mainHandler.postDelayed(pendingBackTimeout, BACK_EVALUATION_TIMEOUT_MS);
        try {
            webView.evaluateJavascript(SHELL_BACK_SCRIPT, result -> {
                if ("true".equals(result)) {
                    completeShellBack(request, true);
                } else if ("false".equals(result)) {
                    completeShellBack(request, false);
                } else {
                    // Any other result, such as "null" from a throwing script, is handled like a
                    // timeout.
                    expireShellBack(request);
                }
            });
        } catch (RuntimeException error) {
            expireShellBack(request);
        }
    }

    private void expireShellBack(long request) {
        // Ignores stale calls, such as a timeout for request 5 after that request was settled or
        // cancelled.
        if (!backEvaluationPending || request != backRequest) {
            return;
        }
        // If JavaScript consumed the gesture while the native timeout won the race, do not perform
        // a second Back transition. Any later continuation token is now stale.
        completeShellBack(request, true);
        backRequest++;
        // A stuck WebView must not strand the user inside the activity: move the task to background.
        if (!isFinishing() && !isDestroyed()) {
            moveTaskToBack(true);
        }
    }

    private void completeShellBack(long request, boolean handled) {
        if (!backEvaluationPending || request != backRequest) {
            return;
        }
        backEvaluationPending = false;
        if (pendingBackTimeout != null) {
            // Removing the timeout keeps it from firing after the press has been settled.
            mainHandler.removeCallbacks(pendingBackTimeout);
            pendingBackTimeout = null;
        }
        if (!handled) {
            navigateBackOrBackground();
        }
    }

    private void navigateBackOrBackground() {
        // Nothing is done during teardown.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        WebView webView = bridge != null ? bridge.getWebView() : null;
        boolean navigated = false;
        try {
            // WebView history is tried first; only when there is none, or the call throws, does
            // the task go to the background.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                navigated = true;
            }
        } catch (RuntimeException ignored) {
            navigated = false;
        }
        if (!navigated) {
            moveTaskToBack(true);
        }
    }

    private void cancelPendingShellBack() {
        // Bumping the counter makes any script result or timeout still outstanding mismatch and do
        // nothing.
        backEvaluationPending = false;
        backRequest++;
        if (pendingBackTimeout != null) {
            mainHandler.removeCallbacks(pendingBackTimeout);
            pendingBackTimeout = null;
        }
    }

    @Override
    public void onDestroy() {
        cancelPendingShellBack();
        super.onDestroy();
    }
}
