/*
 * Robolectric tests drive the AlnetiaRecorder plugin through a Shell, calling listSessions and
 * exportSession with JSON options and reading either the reply's "data" object or its "error"
 * code. Sessions are written straight into the app's "sessions" store with SessionWriter before
 * the plugin reads them. The recovery test writes unfinished sessions and marks one live through
 * RecorderStatus before it launches the shell, so the plugin's first store use finds them in that
 * state.
 */
package ru.alnetia.express.nativerec

import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.w3c.dom.Element
import ru.alnetia.express.host.Shell
import ru.alnetia.express.recorder.core.LineCodec
import ru.alnetia.express.recorder.core.RecorderEvent
import ru.alnetia.express.recorder.core.Sample
import ru.alnetia.express.recorder.core.SessionStatus
import ru.alnetia.express.recorder.core.SessionStore
import ru.alnetia.express.recorder.core.SessionWriter
import java.io.File
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory

/** AlnetiaRecorder listSessions and exportSession, and recovery at the first store use. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    /**
     * Nullable because the recovery test launches its shell only after writing sessions; tearDown
     * closes whichever shell a test opened.
     */
    private var shell: Shell? = null

    @After
    fun tearDown() {
        shell?.close()
    }

    /**
     * The same directory whose sessions the plugin's replies list and export.
     */
    private fun store() = SessionStore(File(RuntimeEnvironment.getApplication().filesDir, "sessions"))

    /**
     * Sample i has elapsed time 2 s × i and wall time created + 2 s × i, with latitude 55 +
     * i/1000; for i = 1 that is 2_000_000_000 ns and 55.001. Only i = 1 carries an altitude, so
     * the GPX check can see ele on the first point and not on the second.
     */
    private fun sample(createdWallMs: Long, i: Int) = Sample(
        elapsedRealtimeNanos = 2_000_000_000L * i, wallTimeMs = createdWallMs + 2_000L * i,
        lat = 55.0 + i / 1000.0, lon = 0.0001, accuracyM = 4f, speedMps = 1.5f, bearingDeg = null,
        altitudeM = if (i == 1) 150.5 else null, provider = "gps", isMock = false,
    )

    /** A session written as the service writes one; left recording unless stopped. */
    private fun record(store: SessionStore, createdWallMs: Long, points: Int, stop: Boolean = true): String {
        val id = UUID.randomUUID().toString()
        // The writer's clock is pinned at 0, so its time-based behaviour stays fixed and the
        // explicit flush below decides when lines reach disk.
        val writer = SessionWriter(store, store.create(id, createdWallMs, 1_000L), monotonicMs = { 0L })
        writer.addEvent(RecorderEvent(1_000L, createdWallMs, "recording_started"))
        for (i in 1..points) writer.addSample(sample(createdWallMs, i))
        // Needed because an unstopped session is never closed, yet its samples must already be in
        // the journal.
        writer.flush()
        // Only a stopped session gets final meta, ending 60 s after creation; the others keep
        // recording status for the recovery test.
        if (stop) writer.close(SessionStatus.STOPPED, null, createdWallMs + 60_000L)
        return id
    }

    /**
     * Requires a started shell, since shell is dereferenced with !!.
     */
    private fun call(method: String, options: JSONObject? = null): JSONObject =
        shell!!.invoke("AlnetiaRecorder", method, options)

    private fun sessions(): List<JSONObject> = call("listSessions").getJSONObject("data")
        .getJSONArray("sessions").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    private fun errorCode(reply: JSONObject) = reply.getJSONObject("error").getString("code")

    @Test
    fun listSessionsGivesEveryReadableSessionNewestFirst() {
        shell = Shell.start()
        val store = store()
        // Creation times are written out of order (1000, 3000, 2000), so newest-first must come
        // from created wall time, not from write order; middle has no samples at all.
        val oldest = record(store, 1_000L, 1)
        val newest = record(store, 3_000L, 2)
        val middle = record(store, 2_000L, 0)
        // A session directory whose meta.properties holds only the text "damaged"; the expected
        // list leaves it out.
        File(store.sessionDir(UUID.randomUUID().toString()), "meta.properties").apply { parentFile!!.mkdirs() }
            .writeText("damaged")

        val list = sessions()
        assertEquals(listOf(newest, middle, oldest), list.map { it.getString("id") })
        assertEquals(2, list[0].getInt("points"))
        // The newest session's samples sit at 2e9 and 4e9 ns, a span of 2e9 ns, or 2000 ms.
        assertEquals(2_000.0, list[0].getDouble("durationMs"), 0.0)
        assertEquals("stopped", list[0].getString("status"))
    }

    @Test
    fun exportSessionWritesJsonAndGpxWithTheJournalsFigures() {
        shell = Shell.start()
        // Three samples at 2e9, 4e9 and 6e9 ns elapsed, then stopped.
        val id = record(store(), 1_700_000_000_000L, 3)
        // A damaged line and a sample that does not advance past the last one.
        store().journalFile(id).appendText("P,garbage,00000000\n" + LineCodec.encodeSample(sample(0L, 3)) + "\n")

        // The default export is JSON, carried as a string in data.data beside the counts; the
        // garbage line and the repeated 6e9 ns sample both count as damaged, leaving 3 points.
        val json = call("exportSession", JSONObject().put("id", id)).getJSONObject("data")
        assertEquals(3, json.getInt("points"))
        assertEquals(2, json.getInt("damaged"))
        val doc = JSONObject(json.getString("data"))
        assertEquals("stopped", doc.getString("status"))
        // 6e9 − 2e9 ns; long values in the export are strings.
        assertEquals("4000000000", doc.getString("durationNanos"))
        assertEquals(JSONObject.NULL, doc.get("reason"))
        assertEquals(3, doc.getJSONArray("samples").length())
        assertEquals("4000000000", doc.getJSONArray("samples").getJSONObject(1).getString("elapsedRealtimeNanos"))
        assertEquals(listOf("recording_started"), listOf(doc.getJSONArray("events").getJSONObject(0).getString("code")))

        val gpx = call("exportSession", JSONObject().put("id", id).put("format", "gpx")).getJSONObject("data")
        val points = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(gpx.getString("data").byteInputStream()).getElementsByTagName("trkpt")
        assertEquals(3, points.length)
        val first = points.item(0) as Element
        assertEquals("55.001", first.getAttribute("lat"))
        assertEquals("0.00010", first.getAttribute("lon"))
        assertEquals("150.5", first.getElementsByTagName("ele").item(0).textContent)
        // The first point's wall time, created + 2000 ms, printed in UTC with milliseconds.
        assertEquals("2023-11-14T22:13:22.000Z", first.getElementsByTagName("time").item(0).textContent)
        assertEquals(0, (points.item(1) as Element).getElementsByTagName("ele").length)

        // A path-like id, an unknown format and an unknown id each get their own error code.
        assertEquals("bad_id", errorCode(call("exportSession", JSONObject().put("id", "../$id"))))
        assertEquals("bad_format", errorCode(call("exportSession", JSONObject().put("id", id).put("format", "csv"))))
        assertEquals("not_found", errorCode(call("exportSession", JSONObject().put("id", UUID.randomUUID().toString()))))
    }

    @Test
    fun firstStoreUseMarksSessionsOfADeadProcessInterrupted() {
        // Called before the sessions are written, with Shell.launch afterwards, so the launched
        // plugin's first store use is what repairs them.
        Shell.newProcess()
        val store = store()
        val dead = record(store, 1_000L, 2, stop = false)
        val metaLost = record(store, 2_000L, 1, stop = false)
        // The journal stays, so this session is rebuilt with reason meta_damaged rather than
        // dropped.
        File(store.sessionDir(metaLost), "meta.properties").delete()
        val live = record(store, 3_000L, 1, stop = false)
        val stopped = record(store, 4_000L, 1)
        // Marked live, this session must stay recording through recovery.
        RecorderStatus.markLive(live)
        shell = Shell.launch()

        val byId = sessions().associateBy { it.getString("id") }
        assertEquals("interrupted", byId.getValue(dead).getString("status"))
        assertEquals("process_restart", byId.getValue(dead).getString("reason"))
        assertEquals(2, byId.getValue(dead).getInt("points"))
        assertEquals("meta_damaged", byId.getValue(metaLost).getString("reason"))
        assertEquals("recording", byId.getValue(live).getString("status"))
        assertEquals("stopped", byId.getValue(stopped).getString("status"))
    }
}
