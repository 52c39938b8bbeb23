/*
 * Holds process-wide recorder resources: one daemon I/O thread, shared limits, and a session store
 * created lazily on the first store call. Creating the store also queues a one-time recovery of
 * interrupted sessions on that thread, skipping the ids RecorderStatus reports as live.
 */
package ru.alnetia.express.nativerec

import android.content.Context
import android.util.Log

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import ru.alnetia.express.recorder.core.Limits
import ru.alnetia.express.recorder.core.SessionStore

/** Общие на процесс ресурсы записи. */
internal object RecorderHost {
    private const val TAG = "AlnetiaRecorder"

    /** Ввод-вывод записи выполняется в одном фоновом потоке. */
    val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "alnetia-io").apply { isDaemon = true }
    }

    @Volatile private var storeRef: SessionStore? = null
    val limits: Limits = Limits()

    fun store(context: Context): SessionStore {
        // Fast path without the lock; the volatile read sees a store published by another thread.
        storeRef?.let { return it }
        return synchronized(this) {
            // Re-checks under the lock so two racing callers still create only one store.
            storeRef ?: SessionStore(
                File(context.applicationContext.filesDir, "sessions"),
                limits,
            ).also { created ->
                storeRef = created
                // Разовое восстановление прерванных сессий; живые записи не помечаются.
                io.execute {
                    // Failures are only logged, so recovery never throws out of the I/O task.
                    try {
                        val marked = created.recoverInterrupted(
                            RecorderStatus.liveIds(), System.currentTimeMillis())
                        if (marked.isNotEmpty()) {
                            Log.i(TAG, "Помечено interrupted: ${marked.size}")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Восстановление сессий не выполнено", e)
                    }
                }
            }
        }
    }
}
