/*
 * Checks the back gesture against the web shell. Each press evaluates a question script, and the
 * shell's answer decides between doing nothing, going back in WebView history and moving the task
 * to the back. A missing or non-boolean answer counts as no, with 400 ms as the waiting limit.
 */
package ru.alnetia.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.alnetia.express.host.RecordingWebView;
import ru.alnetia.express.host.Shell;

/** Back asks the web shell's handleBack first and waits at most 400 ms for its answer. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {
    private Shell shell;

    @After
    public void tearDown() {
        shell.close();
    }

    private void pressBack() {
        shell.activity.getOnBackPressedDispatcher().onBackPressed();
        Shell.idleMain();
    }

    private void shellAnswers(String result) {
        // Answers the most recent evaluateJavascript call, which is the question the last press
        // sent.
        shadowOf(shell.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        Shell.idleMain();
    }

    private long questionsAsked() {
        // Counts only since Shell.start cleared the recorded scripts.
        return RecordingWebView.SCRIPTS.stream().filter(s -> s.contains("AlnetiaAppShell")).count();
    }

    @Test
    public void shellAnswerKeepsTheAppGoesBackInHistoryOrLeaves() {
        shell = Shell.start();
        pressBack();
        // true means the page handled back itself, so the task stays in front.
        shellAnswers("true");
        assertFalse(shadowOf(shell.activity).isTaskMovedToBack());

        shadowOf(shell.webView).setCanGoBack(true);
        pressBack();
        shellAnswers("false");
        assertEquals(1, shadowOf(shell.webView).getGoBackInvocations());
        assertFalse(shadowOf(shell.activity).isTaskMovedToBack());

        shadowOf(shell.webView).setCanGoBack(false);
        pressBack();
        shellAnswers("false");
        assertTrue(shadowOf(shell.activity).isTaskMovedToBack());
        assertEquals(3, questionsAsked());
    }

    @Test
    public void silenceOrANonBooleanMovesTheTaskBackAndASecondBackIsSwallowed() {
        shell = Shell.start();
        pressBack();
        // The second press comes while the first question is pending and sends no question of its
        // own.
        pressBack();
        assertEquals(1, questionsAsked());
        // 399 ms is still within the limit; the next millisecond reaches 400, and the unanswered
        // press moves the task back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertFalse(shadowOf(shell.activity).isTaskMovedToBack());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(shell.activity).isTaskMovedToBack());
        shell.close();

        shell = Shell.start();
        shadowOf(shell.webView).setCanGoBack(true);
        pressBack();
        // A non-boolean answer moves the task back even though history is available, and goBack is
        // not called.
        shellAnswers("null");
        assertTrue(shadowOf(shell.activity).isTaskMovedToBack());
        assertEquals(0, shadowOf(shell.webView).getGoBackInvocations());
    }
}
