/*
 * Exposes an authorize method to JavaScript that opens TelegramLoginActivity and settles the call
 * when it returns. On RESULT_OK the "proof" text is parsed as a JSON object and resolved; on any
 * other outcome the call is rejected with the activity's error or as cancelled.
 */
package ru.alnetia.express.telegram;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "AlnetiaTelegram")
public class TelegramLoginPlugin extends Plugin {

    @PluginMethod
    public void authorize(PluginCall call) {
        startActivityForResult(
            call,
            new Intent(getActivity(), TelegramLoginActivity.class),
            "afterLogin"
        );
    }

    @ActivityCallback
    private void afterLogin(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to settle.
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            try {
                // Proof text that is not a JSON object throws and is rejected as
                // "invalid_response".
                call.resolve(new JSObject(data.getStringExtra("proof")));
            } catch (JSONException failure) {
                call.reject("Не удалось прочитать ответ Telegram.", "invalid_response");
            }
            return;
        }
        // Only the activity's fail path sets "error"; leaving with Back returns no data, which is
        // reported as "cancelled".
        String error = data == null ? null : data.getStringExtra("error");
        call.reject(
            error == null ? "Вход отменён." : error,
            error == null ? "cancelled" : "unavailable"
        );
    }
}
