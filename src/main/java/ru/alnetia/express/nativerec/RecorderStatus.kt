/*
 * Holds the current recording snapshot and the ids of sessions being written, and posts each
 * snapshot change and emitted sample to listeners on the main thread.
 */
package ru.alnetia.express.nativerec

import android.os.Handler
import android.os.Looper

import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArraySet

import ru.alnetia.express.recorder.core.Sample

/** Текущее состояние записи и рассылка его слушателям. */
internal object RecorderStatus {
    enum class State { IDLE, STARTING, RECORDING, STOPPING }

    data class Snapshot(
        val state: State = State.IDLE,
        val sessionId: String? = null,
        val startElapsedNanos: Long = 0L,
        val points: Int = 0,
        val rejected: Int = 0,
        val mock: Int = 0,
        val lastAccuracyM: Float? = null,
        val lastFixElapsedNanos: Long? = null,
        val firstFixElapsedNanos: Long? = null,
        val providerEnabled: Boolean = true,
        val message: String? = null,
    )

    private val main = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write sets let listeners be added or removed while a post is iterating.
     */
    private val listeners = CopyOnWriteArraySet<(Snapshot) -> Unit>()

    /** Слушатели каждой принятой точки. */
    private val sampleListeners = CopyOnWriteArraySet<(Sample) -> Unit>()

    private val liveIds: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /**
     * Volatile lets readers see the latest snapshot without the lock.
     */
    @Volatile var snapshot = Snapshot()
        private set

    fun update(transform: (Snapshot) -> Snapshot) {
        synchronized(this) {
            // The transform runs under the lock, so concurrent updates apply one after another and
            // none overwrites another's change.
            val updated = transform(snapshot)
            snapshot = updated
            // Posting the captured value, not reading snapshot later, gives listeners every state
            // in update order.
            main.post { listeners.forEach { it(updated) } }
        }
    }

    /** Передаёт точку слушателям в главном потоке; без слушателей ничего не делает. */
    fun emitSample(sample: Sample) {
        // Checked before posting; a listener added after this check misses this sample.
        if (sampleListeners.isEmpty()) return
        main.post { sampleListeners.forEach { it(sample) } }
    }

    fun addListener(listener: (Snapshot) -> Unit) { listeners.add(listener) }
    fun removeListener(listener: (Snapshot) -> Unit) { listeners.remove(listener) }

    fun addSampleListener(listener: (Sample) -> Unit) {
        sampleListeners.add(listener)
    }

    fun removeSampleListener(listener: (Sample) -> Unit) {
        sampleListeners.remove(listener)
    }

    /**
     * id сессий, которые сейчас пишутся. Восстановление в [RecorderHost.store]
     * не помечает их interrupted.
     */
    fun markLive(id: String) { liveIds.add(id) }
    fun unmarkLive(id: String) { liveIds.remove(id) }
    /**
     * Iterating a synchronized set needs its lock, so the copy is taken under it and callers get a
     * stable snapshot.
     */
    fun liveIds(): Set<String> = synchronized(liveIds) { HashSet(liveIds) }
}
