/*
 * Robolectric tests of AlnetiaTelegram.authorize. The plugin starts TelegramLoginActivity, and the
 * test builds that activity from the started intent. It then posts web messages to the listener
 * the activity registered, as captured by ShadowWebViewCompat. The activity's result goes back to
 * the shell with answerActivity, and the call's reply carries data or an error.
 * ShadowWebViewFeature.messageListenerSupported is a static flag choosing whether
 * WEB_MESSAGE_LISTENER is reported. tearDown resets it so it does not carry into the next test.
 */
package ru.alnetia.express.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import androidx.webkit.WebMessageCompat;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import ru.alnetia.express.host.Shell;
import ru.alnetia.express.host.ShadowWebViewCompat;
import ru.alnetia.express.host.ShadowWebViewFeature;

/** AlnetiaTelegram.authorize: TelegramLoginActivity hands the login page's proof back. */
@RunWith(RobolectricTestRunner.class)
public class TelegramJobTest {
    private Shell shell;
    /**
     * The intent the plugin launched, used both to build the login activity and to answer it.
     */
    private ShadowActivity.IntentForResult started;
    private Activity login;

    @After
    public void tearDown() {
        ShadowWebViewFeature.messageListenerSupported = false;
        shell.close();
    }

    /** Starts the app with WEB_MESSAGE_LISTENER and calls authorize; returns the call's id. */
    private String authorize() {
        shell = Shell.start();
        ShadowWebViewFeature.messageListenerSupported = true;
        return shell.call("AlnetiaTelegram", "authorize", null);
    }

    /** Android starts the login activity that the plugin asked for. */
    private void openLogin() {
        started = shell.startedActivity();
        login = Robolectric.buildActivity(TelegramLoginActivity.class, started.intent).setup().get();
    }

    private void pagePosts(String proof, String origin, boolean topFrame) {
        // Delivers a message through the captured listener with the given origin and top-frame
        // flag, as the login page would post it.
        ShadowWebViewCompat.listener.onPostMessage(ShadowWebViewCompat.view, new WebMessageCompat(proof),
            Uri.parse(origin), topFrame, null);
    }

    private void finishLogin() {
        // Hands the result code and intent set on the login activity back to the shell as that
        // activity's result.
        shell.answerActivity(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    @Test
    @Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class}, instrumentedPackages = "androidx.webkit")
    public void theLoginPagesProofResolvesAsAJsonObject() throws JSONException {
        String call = authorize();
        openLogin();
        // The activity registers its listener under this name and allows only the login origin.
        assertEquals("AlnetiaTelegramResult", ShadowWebViewCompat.name);
        assertEquals(Collections.singleton(TelegramLoginActivity.ORIGIN), ShadowWebViewCompat.origins);
        pagePosts("{\"id\":42,\"hash\":\"ab12\"}", TelegramLoginActivity.ORIGIN, true);
        finishLogin();

        JSONObject proof = shell.reply(call).getJSONObject("data");
        assertEquals(42, proof.getInt("id"));
        assertEquals("ab12", proof.getString("hash"));
    }

    @Test
    @Config(shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class}, instrumentedPackages = "androidx.webkit")
    public void foreignOrSubframeMessagesAreIgnoredAndABadProofIsInvalid() throws JSONException {
        String call = authorize();
        openLogin();
        // A message from another origin, and one from a subframe, leave the activity running; only
        // the non-JSON top-frame message from the login origin ends it, as invalid_response.
        pagePosts("{}", "https://evil.example", true);
        pagePosts("{}", TelegramLoginActivity.ORIGIN, false);
        assertFalse(login.isFinishing());
        pagePosts("not json", TelegramLoginActivity.ORIGIN, true);
        finishLogin();
        assertEquals("invalid_response", shell.reply(call).getJSONObject("error").getString("code"));

        // A second authorize on the same shell, answered as cancelled with no intent, gives error
        // code cancelled.
        String left = shell.call("AlnetiaTelegram", "authorize", null);
        shell.answerActivity(shell.startedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", shell.reply(left).getJSONObject("error").getString("code"));
    }

    @Test
    public void withoutWebMessageListenerTheLoginIsUnavailable() throws JSONException {
        shell = Shell.start();
        String call = shell.call("AlnetiaTelegram", "authorize", null);
        openLogin();
        finishLogin();
        JSONObject error = shell.reply(call).getJSONObject("error");
        assertEquals("unavailable", error.getString("code"));
        assertEquals("Для входа через Telegram обнови Android System WebView.", error.getString("message"));
    }
}
