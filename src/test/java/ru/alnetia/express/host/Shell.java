package ru.alnetia.express.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import ru.alnetia.express.MainActivity;
import ru.alnetia.express.nativerec.RecorderService;

/**
 * The web shell's side of the bridge and Android's side of the host. It starts the app the way
 * Android does, calls plugins the way the JavaScript shell does (through the "androidBridge"
 * interface) and reads replies and events back from the window.Capacitor.fromNative(...) scripts.
 * It also does what Android does for the app: answer permission prompts and hand started service
 * intents to the service.
 */
public final class Shell {
    private static final String PREFIX = "window.Capacitor.fromNative(";
    private static final AtomicInteger IDS = new AtomicInteger();

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private ServiceController<RecorderService> recorder;
    private ShadowActivity.PermissionsRequest answered;
    private int startId;

    private Shell(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
    }

    /** A new process: the app's process-wide state is dropped before MainActivity starts. */
    public static Shell start() {
        newProcess();
        return launch();
    }

    /** Starts MainActivity in the current process, whatever state it already holds. */
    public static Shell launch() {
        RecordingWebView.SCRIPTS.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return new Shell(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Robolectric keeps static state between tests; a real process starts without any. */
    public static void newProcess() {
        try {
            Class<?> host = Class.forName("ru.alnetia.express.nativerec.RecorderHost");
            field(host, "storeRef").set(null, null);
            Class<?> status = Class.forName("ru.alnetia.express.nativerec.RecorderStatus");
            field(status, "snapshot").set(null,
                Class.forName("ru.alnetia.express.nativerec.RecorderStatus$Snapshot")
                    .getConstructor().newInstance());
            ((Set<?>) field(status, "liveIds").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Ends the activity and the service, as leaving the app does. */
    public void close() {
        if (recorder != null) recorder.destroy();
        controller.pause().stop().destroy();
        idleMain();
    }

    /** Posts one plugin call as the shell does; returns its callback id. */
    public String call(String pluginId, String method, JSONObject options) {
        String callbackId = String.valueOf(IDS.incrementAndGet());
        try {
            JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
            ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return callbackId;
    }

    /** Calls and waits for the reply. */
    public JSONObject invoke(String pluginId, String method, JSONObject options) {
        return reply(call(pluginId, method, options));
    }

    /** The first reply to callbackId, waiting for it while the main looper runs. */
    public JSONObject reply(String callbackId) {
        return replies(callbackId, 1).get(0);
    }

    /** At least count replies (events included) to callbackId, oldest first. */
    public List<JSONObject> replies(String callbackId, int count) {
        List<JSONObject> found = new ArrayList<>();
        await("reply to " + callbackId, () -> {
            found.clear();
            for (String script : RecordingWebView.SCRIPTS) {
                if (!script.startsWith(PREFIX)) continue;
                try {
                    JSONObject data = new JSONObject(
                        script.substring(PREFIX.length(), script.length() - 1));
                    if (callbackId.equals(data.optString("callbackId"))) found.add(data);
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
            return found.size() >= count;
        });
        return found;
    }

    /**
     * Answers the next runtime permission prompt as the user would: grants those named and denies
     * the others.
     */
    public void answerPermissions(String... granted) {
        // The plugin asks from its own thread; the prompt is up once Activity marks it current.
        await("a permission request", () -> {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            try {
                return request != null && request != answered
                    && field(Activity.class, "mHasCurrentPermissionsRequest").getBoolean(activity);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        answered = shadowOf(activity).getLastRequestedPermission();
        String[] asked = answered.requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            boolean grant = Arrays.asList(granted).contains(asked[i]);
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(asked[i]);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(asked[i]);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The system's permission screen returns its answer as an activity result.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
            answered.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idleMain();
    }

    /** Hands the service intents the app started to RecorderService, as Android does. */
    public RecorderService deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (recorder == null) recorder = Robolectric.buildService(RecorderService.class, intent).create();
            recorder.withIntent(intent).startCommand(0, ++startId);
        }
        idleRecorder();
        return recorder == null ? null : recorder.get();
    }

    /** Waits until the recorder's worker thread has run everything that is due. */
    public static void idleRecorder() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            if (thread.isAlive() && thread.getName().equals("alnetia-recorder")) shadowOf(looper).idle();
        }
        idleMain();
    }

    /** Answers the last activity the app started for a result. */
    public void answerActivity(ShadowActivity.IntentForResult started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idleMain();
    }

    /** The activity the app starts next for a result, once it has asked for one. */
    public ShadowActivity.IntentForResult startedActivity() {
        await("an activity started for a result",
            () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and gives background threads time until condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idleMain();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what + RecordingWebView.SCRIPTS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
