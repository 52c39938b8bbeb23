/*
 * Drives the export plugin's save call through Shell: the request goes out, the test answers the
 * document picker, and the call's reply carries either the saved result or an error code. Writes
 * land in a ByteArrayOutputStream registered for the picked URI.
 */
package ru.alnetia.express.exporter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import ru.alnetia.express.host.Shell;

/** AlnetiaExport.save: the user picks a document and the text is written to it. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobTest {
    /**
     * Registered with Robolectric's content resolver, so writing to this URI fills the test's
     * output stream.
     */
    private static final Uri DOCUMENT =
        Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aride");

    private Shell shell;

    @After
    public void tearDown() {
        // The second test closes the shell itself and clears the field, so the null check prevents
        // a second close.
        if (shell != null) shell.close();
    }

    /**
     * Returns the callback id without waiting; reply or errorCode waits later.
     */
    private String save(String filename, String mimeType, String text) throws JSONException {
        return shell.call("AlnetiaExport", "save", new JSONObject()
            .put("filename", filename).put("mimeType", mimeType).put("text", text));
    }

    private String errorCode(String callbackId) throws JSONException {
        return shell.reply(callbackId).getJSONObject("error").getString("code");
    }

    @Test
    public void saveWritesTheTextToTheChosenDocument() throws JSONException {
        shell = Shell.start();
        // Empty text is rejected before any picker is started.
        assertEquals("invalid_export", errorCode(save("ride.json", "application/json", "")));

        String call = save("rides/Заезд.GPX", "application/gpx+xml", "<gpx>ё</gpx>");
        ShadowActivity.IntentForResult picker = shell.startedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The picker title drops the directory part and lower-cases the extension.
        assertEquals("Заезд.gpx", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        shadowOf(shell.activity.getApplication().getContentResolver()).registerOutputStream(DOCUMENT, document);
        shell.answerActivity(picker, Activity.RESULT_OK, new Intent().setData(DOCUMENT));

        JSONObject saved = shell.reply(call).getJSONObject("data");
        assertEquals("saved", saved.getString("status"));
        assertEquals("Заезд.gpx", saved.getString("filename"));
        // 13 bytes in UTF-8: 5 for <gpx>, 2 for ё and 6 for </gpx>.
        assertEquals(13, saved.getInt("bytes"));
        assertEquals("<gpx>ё</gpx>", new String(document.toByteArray(), StandardCharsets.UTF_8));
    }

    @Test
    public void pickerOutcomesOtherThanADocumentRejectWithTheirCodes() throws JSONException {
        shell = Shell.start();
        String cancelled = save("a.json", "application/json", "{}");
        ShadowActivity.IntentForResult picker = shell.startedActivity();
        // A second save while the picker is open fails at once with export_busy.
        assertEquals("export_busy", errorCode(save("b.json", "application/json", "{}")));
        shell.answerActivity(picker, Activity.RESULT_CANCELED, null);
        assertEquals("export_cancelled", errorCode(cancelled));

        String fileUri = save("a.json", "application/json", "{}");
        // A file URI instead of a content document ends in export_failed.
        shell.answerActivity(shell.startedActivity(), Activity.RESULT_OK,
            new Intent().setData(Uri.parse("file:///sdcard/a.json")));
        assertEquals("export_failed", errorCode(fileUri));

        String interrupted = save("a.json", "application/json", "{}");
        shell.startedActivity();
        // Closing the activity with the picker still open rejects the pending call with
        // export_interrupted.
        shell.close();
        assertEquals("export_interrupted", errorCode(interrupted));
        shell = null;
    }
}
