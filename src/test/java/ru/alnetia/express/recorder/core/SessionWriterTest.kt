/*
 * SessionWriter appends samples and events to a session journal through SessionStore. It buffers
 * lines until a line count or time interval is due, stops at point or byte limits, and writes
 * final meta on close. The writer helper gives the store a free-space supplier reading free and
 * the writer a clock reading clockMs. Tests change these fields mid-test to stand for full storage
 * and passing time, and may pass a sink factory that replaces journal writing.
 */
package ru.alnetia.express.recorder.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import java.util.UUID

class SessionWriterTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Returned by the store's free-space supplier; at 0 the next write throws
     * StorageFullException.
     */
    private var free = Long.MAX_VALUE
    private var clockMs = 0L

    /**
     * Sample i is at i seconds elapsed, so repeating i does not advance.
     */
    private fun sample(i: Int) = Sample(i * 1_000_000_000L, 1_000L * i, 55.0 + i / 1000.0, 37.0, 3f, null, null, null, "gps", false)

    private fun writer(limits: Limits, sink: ((File) -> JournalSink)? = null): Pair<SessionStore, SessionWriter> {
        val store = SessionStore(temp.newFolder(), limits) { free }
        val meta = store.create(UUID.randomUUID().toString(), 1L, 1L)
        val writer = if (sink == null) SessionWriter(store, meta, limits, { clockMs })
        else SessionWriter(store, meta, limits, { clockMs }, sink)
        return store to writer
    }

    private fun SessionStore.lines(id: String) = journalFile(id).readLines().size

    @Test
    fun pointAndJournalLimitsStopTheSession() {
        val (_, byPoints) = writer(Limits(maxPoints = 2))
        assertEquals(SessionWriter.AddResult.ACCEPTED, byPoints.addSample(sample(1)))
        // A repeat is REJECTED and counted in rejectedCount, not toward maxPoints.
        assertEquals(SessionWriter.AddResult.REJECTED, byPoints.addSample(sample(1)))
        assertEquals(SessionWriter.AddResult.ACCEPTED, byPoints.addSample(sample(2)))
        assertEquals(SessionWriter.AddResult.LIMIT_REACHED, byPoints.addSample(sample(3)))
        assertEquals(2, byPoints.meta.pointCount)
        assertEquals(1, byPoints.meta.rejectedCount)

        // Line length plus newline; a limit one byte short of two lines lets only the first sample
        // in, and every later add reports LIMIT_REACHED.
        val line = LineCodec.encodeSample(sample(1)).length + 1L
        val (_, byBytes) = writer(Limits(maxJournalBytes = line * 2 - 1))
        assertEquals(SessionWriter.AddResult.ACCEPTED, byBytes.addSample(sample(1)))
        assertEquals(SessionWriter.AddResult.LIMIT_REACHED, byBytes.addSample(sample(2)))
        assertTrue(byBytes.limitReached)
        assertEquals(SessionWriter.AddResult.LIMIT_REACHED, byBytes.addSample(sample(3)))
    }

    @Test
    fun linesReachDiskEveryNLinesOrAfterTheInterval() {
        // Events count toward flushEveryLines: sample, event, sample make three lines written
        // together.
        val (store, w) = writer(Limits(flushEveryLines = 3, flushIntervalMs = 2_000L))
        val id = w.meta.id
        w.addSample(sample(1))
        w.addEvent(RecorderEvent(1L, 1L, EventCodes.PROVIDER_DISABLED))
        assertEquals(0, store.lines(id))
        w.addSample(sample(2))
        assertEquals(3, store.lines(id))
        w.addSample(sample(3))
        // The fourth line waits until 2000 ms have passed on the clock since the last flush at 0.
        clockMs = 1_999L
        w.flushIfDue()
        assertEquals(3, store.lines(id))
        clockMs = 2_000L
        w.flushIfDue()
        assertEquals(4, store.lines(id))
        val closed = w.close(SessionStatus.STOPPED, null, 99L)
        assertEquals(SessionStatus.STOPPED, closed.status)
        assertEquals(99L, closed.endedWallMs)
        assertEquals(closed, store.readMeta(id))
        // A second close returns the stored meta unchanged and ignores its new status and reason.
        assertEquals(closed, w.close(SessionStatus.INTERRUPTED, "again", 100L))
    }

    @Test
    fun closeAfterAFailureIsInterruptedWithWhatReachedDisk() {
        // One line per flush, so the first sample is on disk before free space drops to 0.
        val (store, full) = writer(Limits(flushEveryLines = 1))
        full.addSample(sample(1))
        free = 0L
        assertThrows(StorageFullException::class.java) { full.addSample(sample(2)) }
        // After the failure, close records INTERRUPTED with STORAGE_FULL despite the STOPPED asked
        // for, counting only the one point that reached disk.
        val meta = full.close(SessionStatus.STOPPED, null, 5L)
        assertEquals(SessionStatus.INTERRUPTED, meta.status)
        assertEquals(Reasons.STORAGE_FULL, meta.reason)
        assertEquals(1, meta.pointCount)
        assertEquals(meta, store.readMeta(meta.id))

        free = Long.MAX_VALUE
        // A sink whose every write throws, so the first flush fails and the writer records
        // STORAGE_ERROR with no points.
        val failing: (File) -> JournalSink = {
            object : JournalSink {
                override fun write(bytes: ByteArray) = throw IOException("disk")
                override fun sync() = Unit
                override fun close() = Unit
            }
        }
        val (_, broken) = writer(Limits(flushEveryLines = 1), failing)
        assertThrows(IOException::class.java) { broken.addSample(sample(1)) }
        assertTrue(broken.hasFailed)
        val interrupted = broken.close(SessionStatus.STOPPED, null, 5L)
        assertEquals(Reasons.STORAGE_ERROR, interrupted.reason)
        assertEquals(0, interrupted.pointCount)
    }
}
