/*
 * Buffers encoded journal lines for one recording session in memory, writes them to a sink in
 * batches, and keeps a running SessionMeta summary. addSample and addEvent append a line only if
 * it fits the journal byte limit, and addSample also enforces the point limit. Both then call
 * flushIfDue, which writes once enough lines or enough time have built up. flush checks free
 * space, writes and syncs, and records any failure so that later flushes throw. close does a last
 * flush, closes the sink, and on failure marks the session INTERRUPTED with counts taken from the
 * store before saving meta.
 */
package ru.alnetia.express.recorder.core

import java.io.File
import java.io.IOException

import kotlin.text.Charsets

/**
 * Пишет журнал новой сессии и держит сводку meta в памяти.
 * Сводка сохраняется в хранилище при закрытии.
 */
class SessionWriter(
    private val store: SessionStore,
    initial: SessionMeta,
    private val limits: Limits = Limits(),
    private val monotonicMs: () -> Long,
    sinkFactory: (File) -> JournalSink = ::FileJournalSink,
) {

    enum class AddResult { ACCEPTED, REJECTED, LIMIT_REACHED }

    var meta: SessionMeta = initial
        private set

    var lastRejectReason: String? = null
        private set

    /** Достигнут лимит кадров или размера журнала. */
    var limitReached: Boolean = false
        private set
    val hasFailed: Boolean get() = failed
    val unflushedLines: Int get() = pendingLines

    private var failed = false
    private var failureReason: String? = null
    private var closed = false

    private var journalBytes: Long = 0L
    private var pendingBytes = 0L
    private var pendingLines = 0
    private var lastFlushMs = 0L
    private val pending = StringBuilder()
    private val sink: JournalSink

    init {
        require(initial.status == SessionStatus.RECORDING) { "Сессия уже завершена" }
        val file = store.journalFile(initial.id)
        // The byte limit counts bytes already in the file, so a journal that already exists keeps
        // its earlier size against maxJournalBytes.
        journalBytes = file.length()
        sink = sinkFactory(file)
        lastFlushMs = monotonicMs()
    }

    fun addSample(s: Sample): AddResult {
        check(!closed) { "Сессия закрыта" }
        // Validation runs before the limit check, so an invalid sample is counted as rejected even
        // after the limit is reached.
        SampleValidator.rejectReason(s, meta.lastSampleElapsedNanos)?.let { reason ->
            meta = meta.copy(rejectedCount = meta.rejectedCount + 1)
            lastRejectReason = reason
            return AddResult.REJECTED
        }
        // Once limitReached is set it stays true, so every later valid sample returns
        // LIMIT_REACHED without being encoded.
        if (limitReached || meta.pointCount >= limits.maxPoints) {
            limitReached = true
            return AddResult.LIMIT_REACHED
        }
        if (!reserve(LineCodec.encodeSample(s))) {
            limitReached = true
            return AddResult.LIMIT_REACHED
        }
        meta = meta.copy(
            pointCount = meta.pointCount + 1,
            mockCount = meta.mockCount + if (s.isMock) 1 else 0,
            firstSampleElapsedNanos = meta.firstSampleElapsedNanos ?: s.elapsedRealtimeNanos,
            lastSampleElapsedNanos = s.elapsedRealtimeNanos,
        )
        flushIfDue()
        return AddResult.ACCEPTED
    }

    fun addEvent(e: RecorderEvent): Boolean {
        check(!closed) { "Сессия закрыта" }
        // A refused event does not set limitReached, so later samples can still be tried.
        val ok = reserve(LineCodec.encodeEvent(e))
        if (ok) flushIfDue()
        return ok
    }

    private fun reserve(line: String): Boolean {
        // One byte per character plus the newline, which matches the US_ASCII encoding in flush.
        // For example, with journalBytes 990, nothing pending and a limit of 1000, a 40-character
        // line needs 41 bytes and is refused.
        val needed = line.length + 1L
        if (journalBytes + pendingBytes + needed > limits.maxJournalBytes) return false
        pending.append(line).append('\n')
        pendingBytes += needed
        pendingLines++
        return true
    }

    fun flushIfDue() {
        if (pendingLines == 0) return
        val due = pendingLines >= limits.flushEveryLines ||
            monotonicMs() - lastFlushMs >= limits.flushIntervalMs
        if (due) flush()
    }

    /** Проверка свободного места ([StorageFullException]) и запись на диск. */
    fun flush() {
        check(!failed) { "Запись уже завершилась ошибкой" }
        // An empty flush only restarts the interval timer.
        if (pendingLines == 0) {
            lastFlushMs = monotonicMs()
            return
        }
        // The pending buffer is kept, and failed makes any later flush throw.
        if (store.freeBytes() < limits.minFreeBytesWhileRecording) {
            fail(Reasons.STORAGE_FULL)
            throw StorageFullException("Память телефона заполнена, запись остановлена")
        }
        try {
            sink.write(pending.toString().toByteArray(Charsets.US_ASCII))
            sink.sync()
        } catch (e: IOException) {
            fail(Reasons.STORAGE_ERROR)
            throw e
        }
        // Counters change only after both write and sync succeed.
        journalBytes += pendingBytes
        pending.setLength(0)
        pendingLines = 0
        pendingBytes = 0L
        lastFlushMs = monotonicMs()
    }

    /** Закрыть журнал и записать сводку. Повторный вызов возвращает текущую сводку. */
    fun close(status: SessionStatus, reason: String?, endedWallMs: Long): SessionMeta {
        // Repeat calls are harmless. An invalid transition throws before closed is set, so the
        // writer stays open.
        if (closed) return meta
        require(SessionStatus.canTransition(meta.status, status)) { "Недопустимый переход статуса" }
        closed = true
        if (!failed) {
            try {
                flush()
            } catch (e: IOException) {
                // flush() уже отметил сбой и его причину
            }
        }
        try {
            sink.close()
        } catch (e: IOException) {
            // The first failure reason is kept.
            if (!failed) fail(Reasons.STORAGE_ERROR)
        }
        val effectiveStatus = if (failed) SessionStatus.INTERRUPTED else status
        val effectiveReason = if (failed) failureReason else reason
        // Counters include lines that were reserved but never written, so after a failure the
        // summary is rebuilt from the store.
        val inspected = if (failed) meta.withSummary(store.summarize(meta.id)) else meta
        meta = inspected.copy(
            status = effectiveStatus,
            reason = effectiveReason,
            endedWallMs = endedWallMs,
        )
        store.writeMeta(meta)
        return meta
    }

    private fun fail(reason: String) {
        failed = true
        failureReason = reason
    }
}
