/*
 * SessionStore tests on a temporary folder cover reading a journal line by line, summarizing it
 * into JournalSummary, and repairing sessions left in recording. The session helper creates a
 * session, then may change its status, delete its meta or journal, or overwrite the journal with
 * given text, and returns its id.
 */
package ru.alnetia.express.recorder.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.UUID

class SessionStoreTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val store by lazy { SessionStore(temp.newFolder("sessions")) }

    /**
     * Wall time is nanos/1000, so 2_000_000 gives 2000 ms, which the rebuilt meta later takes as
     * createdWallMs.
     */
    private fun sample(nanos: Long, mock: Boolean = false) =
        LineCodec.encodeSample(Sample(nanos, nanos / 1000, 55.0, 37.0, 3f, null, null, null, "gps", mock))

    private fun event() = LineCodec.encodeEvent(RecorderEvent(1L, 1L, EventCodes.RECORDING_STARTED))

    private fun session(journal: String?, withMeta: Boolean = true, status: SessionStatus = SessionStatus.RECORDING): String {
        val id = UUID.randomUUID().toString()
        val meta = store.create(id, 42L, 7L)
        if (status != SessionStatus.RECORDING) store.writeMeta(meta.copy(status = status))
        if (!withMeta) File(store.sessionDir(id), SessionStore.META_NAME).delete()
        if (journal == null) store.journalFile(id).delete() else store.journalFile(id).writeText(journal)
        return id
    }

    @Test
    fun journalLinesEndWithAnyBreakAndOverlongOnesAreDamaged() {
        // Lines end at \r, \r\n or \n, and the empty line after "\r\n" is not reported; the
        // 5000-character line is Damaged and the final unterminated sample is still read, giving 5
        // entries.
        val id = session(sample(100) + "\r" + sample(200) + "\r\n\n" + "P".repeat(5_000) + "\n" + event() + "\r\n" + sample(300))
        val read = ArrayList<LineCodec.Decoded>()
        store.readJournal(id) { read.add(it) }
        assertEquals(5, read.size)
        assertEquals(LineCodec.Decoded.Damaged, read[2])
        assertEquals(listOf(100L, 200L, 300L), read.filterIsInstance<LineCodec.Decoded.SampleLine>().map { it.sample.elapsedRealtimeNanos })
    }

    @Test
    fun summarizeCountsOnlySamplesThatAdvance() {
        val journal = listOf(sample(100_000), event(), sample(200_000, mock = true), sample(200_000), "junk", sample(150_000), sample(300_000))
        val summary = store.summarize(session(journal.joinToString("\n")))
        // Points are 100k, 200k (mock) and 300k ns; the repeated 200k and the earlier 150k do not
        // advance, so with "junk" they make 3 damaged lines. firstWallMs is 100_000/1000.
        assertEquals(JournalSummary(points = 3, mock = 1, events = 1, damaged = 3, firstElapsedNanos = 100_000L,
            lastElapsedNanos = 300_000L, firstWallMs = 100L), summary)
    }

    @Test
    fun recoverInterruptedRepairsDeadSessionsOnly() {
        val dead = session(sample(5_000) + "\n" + sample(9_000) + "\n")
        val metaLost = session(sample(2_000_000) + "\n", withMeta = false)
        val nothingLeft = session(null, withMeta = false)
        val live = session("")
        val stopped = session("", status = SessionStatus.STOPPED)

        // Only dead and metaLost are repaired: the live set spares one, stopped is not recording,
        // and nothingLeft has neither meta nor journal.
        assertEquals(setOf(dead, metaLost), store.recoverInterrupted(setOf(live), 500L).toSet())
        val repaired = store.readMeta(dead)!!
        assertEquals(SessionStatus.INTERRUPTED, repaired.status)
        assertEquals(Reasons.PROCESS_RESTART, repaired.reason)
        assertEquals(500L, repaired.endedWallMs)
        assertEquals(2, repaired.pointCount)
        // 9000 − 5000 ns between first and last sample, with endedWallMs taken from the 500 passed
        // in.
        assertEquals(4_000L, repaired.durationNanos)
        val rebuilt = store.readMeta(metaLost)!!
        assertEquals(Reasons.META_DAMAGED, rebuilt.reason)
        // Rebuilt from the journal's first sample.
        assertEquals(2_000L, rebuilt.createdWallMs)
        assertEquals(2_000_000L, rebuilt.startElapsedNanos)
        assertNull(store.readMeta(nothingLeft))
        assertEquals(SessionStatus.RECORDING, store.readMeta(live)!!.status)
        assertEquals(SessionStatus.STOPPED, store.readMeta(stopped)!!.status)
    }
}
