/*
 * Writes text supplied by the web layer into a document that the user creates through the system
 * picker. save validates and encodes the input, claims the busy flag, records one pending export,
 * and launches the picker on the UI thread. afterDocumentChosen checks that the result belongs to
 * that pending call and passes the chosen URI to a shared single-thread executor, which writes the
 * bytes and resolves the call. The completed flag makes each call settle at most once, and clear
 * releases busy only when the finished export is still the pending one.
 */
package ru.alnetia.express.exporter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Saves a generated route file only after the user selects a provider URI.
 *
 * <p>The write runs on a single IO worker with the application context.
 */
@CapacitorPlugin(name = "AlnetiaExport")
public final class AlnetiaExportPlugin extends Plugin {
    /**
     * Static and single-threaded, so writes from every plugin instance run one at a time off the
     * main thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Claimed when a save is accepted and released by clear or by a validation failure; a save
     * arriving while it is set is rejected with export_busy.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * The export awaiting a picker result; callbacks compare against it by identity.
     */
    private final AtomicReference<Pending> pending = new AtomicReference<>();

    @PluginMethod
    public void save(PluginCall call) {
        // compareAndSet checks and claims in one step, so two concurrent saves cannot both
        // proceed.
        if (!busy.compareAndSet(false, true)) {
            call.reject("Сначала завершите сохранение предыдущего файла.", "export_busy");
            return;
        }
        final ExportRequest request;
        try {
            request = ExportRequest.prepare(
                call.getString("filename"), call.getString("mimeType"), call.getString("text"));
        } catch (ExportRequest.Invalid invalid) {
            // No pending export was recorded, so busy is released here directly.
            busy.set(false);
            call.reject(invalid.getMessage(), invalid.code);
            return;
        }
        // Detach the text from the call once its UTF-8 bytes have been copied.
        call.getData().remove("text");

        Pending pendingExport = new Pending(call, request);
        // Stored before the UI runnable is posted, so the runnable and the activity callback can
        // find it.
        pending.set(pendingExport);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(request.mimeType)
            .putExtra(Intent.EXTRA_TITLE, request.filename);
        getActivity().runOnUiThread(() -> {
            // Skips the launch if this export was already settled or replaced before the UI thread
            // ran.
            if (pending.get() != pendingExport) return;
            try {
                if (getActivity().isFinishing() || getActivity().isDestroyed()) {
                    fail(pendingExport,
                        "Сохранение прервано. Повторите экспорт записи.",
                        "export_interrupted");
                } else {
                    // Capacitor keeps the call and routes the picker result to the method named
                    // here.
                    startActivityForResult(call, intent, "afterDocumentChosen");
                }
            } catch (RuntimeException error) {
                fail(pendingExport,
                    "Не удалось открыть выбор места сохранения.",
                    "export_unavailable");
            }
        });
    }

    @ActivityCallback
    private void afterDocumentChosen(PluginCall call, ActivityResult result) {
        Pending current = pending.get();
        // A result for any call other than the pending one, or one arriving after the export was
        // cleared, is rejected without touching the pending export.
        if (current == null || call == null || current.call != call) {
            // Only settle the expected owner; an orphan callback is rejected on its own call.
            if (call != null) {
                call.reject("Сохранение прервано. Повторите экспорт записи.", "export_interrupted");
            }
            return;
        }
        // Marks that a picker result arrived, so only one result is processed and handleOnDestroy
        // no longer interrupts the export.
        if (!current.resultClaimed.compareAndSet(false, true)) return;
        if (result.getResultCode() != Activity.RESULT_OK) {
            fail(current, "Сохранение отменено.", "export_cancelled");
            return;
        }
        Uri uri = result.getData() == null ? null : result.getData().getData();
        // Only content URIs are accepted; a missing URI or a file: URI ends with export_failed.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            fail(current, "Не удалось получить выбранный файл.", "export_failed");
            return;
        }

        // The worker gets the application context rather than the activity.
        Context writerContext = getContext().getApplicationContext();
        IO.execute(() -> writeDocument(writerContext, uri, current));
    }

    private void writeDocument(Context context, Uri uri, Pending current) {
        try {
            // "wt" truncates a replacement document.
            try (OutputStream output = context.getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) throw new IOException("Document provider returned no output stream");
                output.write(current.request.bytes);
                output.flush();
                // fsync is attempted only when the stream is backed by a regular file; other
                // descriptor types skip it.
                if (output instanceof FileOutputStream) {
                    FileOutputStream file = (FileOutputStream) output;
                    StructStat stat = Os.fstat(file.getFD());
                    if (OsConstants.S_ISREG(stat.st_mode)) {
                        file.getFD().sync();
                    }
                }
            }
            // Resolves only if no earlier failure has already settled the call.
            if (current.completed.compareAndSet(false, true)) {
                clear(current);
                // Resolves with, for example, status "saved", filename "ride.gpx" and bytes 1234.
                current.call.resolve(new JSObject()
                    .put("status", "saved")
                    .put("filename", current.request.filename)
                    .put("bytes", current.request.bytes.length));
            }
        } catch (Exception error) {
            fail(current,
                "Не удалось сохранить файл полностью. Повторите экспорт записи.",
                "export_failed");
        }
    }

    private void fail(Pending current, String message, String code) {
        // The first settlement wins; any later success or failure becomes a no-op.
        if (!current.completed.compareAndSet(false, true)) return;
        clear(current);
        current.call.reject(message, code);
    }

    private void clear(Pending current) {
        if (pending.compareAndSet(current, null)) busy.set(false);
    }

    @Override
    protected Bundle saveInstanceState() {
        // Route text lives only in native memory and is not saved across activity restores.
        return null;
    }

    @Override
    protected void handleOnDestroy() {
        Pending current = pending.get();
        // Once a picker result has been claimed, the worker settles the call itself, so only an
        // export still waiting for the picker is interrupted.
        if (current != null && !current.resultClaimed.get()) {
            fail(current,
                "Сохранение прервано. Повторите экспорт записи.",
                "export_interrupted");
        }
    }

    /**
     * Binds one call to its prepared request; resultClaimed covers receipt of the picker result
     * and completed covers settling the call.
     */
    private static final class Pending {
        final PluginCall call;
        final ExportRequest request;
        final AtomicBoolean resultClaimed = new AtomicBoolean();
        final AtomicBoolean completed = new AtomicBoolean();

        Pending(PluginCall call, ExportRequest request) {
            this.call = call;
            this.request = request;
        }
    }
}
