/*
 * Runs the recorder plugin end to end the way the web shell would. start answers permission
 * prompts, the started service intent is handed to the service, and simulated GPS fixes arrive on
 * an advancing clock. The tests then read the notification, getStatus, listener events and the
 * stored meta and journal. Each test begins in a fresh process with the GPS provider enabled and
 * closes the shell afterwards.
 */
package ru.alnetia.express.nativerec

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.alnetia.express.R
import ru.alnetia.express.host.Shell
import ru.alnetia.express.recorder.core.LineCodec
import ru.alnetia.express.recorder.core.SessionStatus
import java.time.Duration

/** AlnetiaRecorder start, the recording service, stop and status, as the web shell runs them. */
@RunWith(RobolectricTestRunner::class)
class RecorderJobsTest {
    private lateinit var shell: Shell
    private lateinit var locationManager: LocationManager

    @Before
    fun setUp() {
        shell = Shell.start()
        locationManager = shell.activity.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() = shell.close()

    /**
     * Order matters: the location prompt is answered first, then the notification prompt, then the
     * reply is read. Only then is the started service intent delivered, since Robolectric does not
     * start services on its own.
     */
    private fun startRecording(notifications: Boolean = true): JSONObject {
        val id = shell.call("AlnetiaRecorder", "start", null)
        shell.answerPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Answering with no names denies every permission the prompt asked for.
        if (notifications) shell.answerPermissions(Manifest.permission.POST_NOTIFICATIONS) else shell.answerPermissions()
        val reply = shell.reply(id)
        shell.deliverServiceIntents()
        return reply
    }

    /**
     * Moves the main looper clock forward, then lets the recorder thread run what became due.
     */
    private fun advance(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Shell.idleRecorder()
    }

    private fun fix(lat: Double, lon: Double, accuracy: Float, mock: Boolean = false) {
        // Each fix is one second after the previous one, so its elapsed and wall times keep
        // increasing.
        advance(1)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat
            it.longitude = lon
            it.accuracy = accuracy
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            it.isMock = mock
        })
        Shell.idleRecorder()
    }

    /**
     * Text of the notification posted under id 1001, or null if none is shown.
     */
    private fun notificationText(): String? =
        shadowOf(shell.activity.getSystemService(NotificationManager::class.java))
            .getNotification(1001)?.extras?.getString(Notification.EXTRA_TEXT)

    private fun status(): JSONObject = shell.invoke("AlnetiaRecorder", "getStatus", null).getJSONObject("data")

    /**
     * Keeps only event codes from the journal, skipping sample and damaged lines.
     */
    private fun journalCodes(id: String): List<String> {
        val codes = ArrayList<String>()
        RecorderHost.store(shell.activity).readJournal(id) {
            if (it is LineCodec.Decoded.EventLine) codes.add(it.event.code)
        }
        return codes
    }

    @Test
    fun startAsksForPermissionsThenStartsTheService() {
        // Granting only coarse location is not enough: start rejects with permission_denied.
        val approximate = shell.call("AlnetiaRecorder", "start", null)
        shell.answerPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals("permission_denied", shell.reply(approximate).getJSONObject("error").getString("code"))

        // Recording still starts when notifications are denied, and the notification shows the
        // waiting text until a fix arrives.
        assertTrue(startRecording(notifications = false).getBoolean("success"))
        assertEquals("recording", status().getString("state"))
        assertEquals(shell.activity.getString(R.string.rec_waiting), notificationText())

        val again = shell.invoke("AlnetiaRecorder", "start", null)
        assertEquals("already_recording", again.getJSONObject("error").getString("code"))
    }

    @Test
    fun startRejectsWithoutAUsableGpsProvider() {
        // Permissions are granted beforehand so no prompt appears. A disabled provider gives
        // gps_disabled, a missing one gives no_gps, and neither starts a recording.
        shadowOf(shell.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals("gps_disabled", shell.invoke("AlnetiaRecorder", "start", null).getJSONObject("error").getString("code"))
        shadowOf(locationManager).removeProvider(LocationManager.GPS_PROVIDER)
        assertEquals("no_gps", shell.invoke("AlnetiaRecorder", "start", null).getJSONObject("error").getString("code"))
        assertEquals("idle", status().getString("state"))
    }

    @Test
    fun recordingJournalsFixesAndEndsWhenThePermissionIsRevoked() {
        startRecording()
        fix(55.75, 37.61, 5f)
        assertEquals(shell.activity.getString(R.string.rec_recording, 1, "5"), notificationText())
        // Eleven more seconds without a fix switch the notification to the stale text, still with
        // one point.
        repeat(11) { advance(1) }
        assertEquals(shell.activity.getString(R.string.rec_stale, 1), notificationText())
        // The fix at 0,0 is rejected, and the mock fix is counted both as a point and as mock,
        // giving points 2, rejected 1, mock 1.
        fix(0.0, 0.0, 5f)
        fix(55.7501, 37.6101, 8f, mock = true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        Shell.idleRecorder()
        // With the provider off, the notification reports it and keeps the point count of 2.
        assertEquals(shell.activity.getString(R.string.rec_provider_off, 2), notificationText())
        val recording = status()
        assertEquals(2, recording.getInt("points"))
        assertEquals(1, recording.getInt("rejected"))
        assertEquals(1, recording.getInt("mock"))
        assertFalse(recording.getBoolean("providerEnabled"))
        val id = recording.getString("sessionId")

        // Revoking fine location ends the session one second later as interrupted with reason
        // permission_revoked; its journal has no stop event.
        shadowOf(shell.activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        advance(1)
        val ended = status()
        assertEquals("idle", ended.getString("state"))
        assertEquals(shell.activity.getString(R.string.rec_err_permission), ended.getString("message"))
        val meta = RecorderHost.store(shell.activity).readMeta(id)!!
        assertEquals(SessionStatus.INTERRUPTED, meta.status)
        assertEquals("permission_revoked", meta.reason)
        assertEquals(2, meta.pointCount)
        assertEquals(listOf("recording_started", "provider_disabled"), journalCodes(id))
    }

    @Test
    fun stopEndsTheSessionWithPointsAndDuration() {
        startRecording()
        // Three fixes one second apart put the first and last two seconds apart, hence the 0:00:02
        // duration in the stop message.
        fix(55.75, 37.61, 4f)
        fix(55.7502, 37.6102, 4f)
        fix(55.7504, 37.6104, 4f)
        val id = status().getString("sessionId")

        shell.invoke("AlnetiaRecorder", "stop", null)
        // stop works through a service intent, which must be delivered explicitly.
        shell.deliverServiceIntents()
        val stopped = status()
        assertEquals("idle", stopped.getString("state"))
        assertEquals(shell.activity.getString(R.string.rec_msg_stopped, 3, "0:00:02"), stopped.getString("message"))
        val meta = RecorderHost.store(shell.activity).readMeta(id)!!
        assertEquals(SessionStatus.STOPPED, meta.status)
        assertEquals(listOf("recording_started", "recording_stopped"), journalCodes(id))
    }

    @Test
    fun statusAndSampleEventsFollowTheRecording() {
        // Listeners are added before start; their callback ids later collect the status and sample
        // events.
        val statusEvents = shell.call("AlnetiaRecorder", "addListener", JSONObject().put("eventName", "status"))
        val sampleEvents = shell.call("AlnetiaRecorder", "addListener", JSONObject().put("eventName", "sample"))
        startRecording()
        fix(55.75, 37.61, 6f)
        fix(55.7502, 37.6102, 7f)

        val samples = shell.replies(sampleEvents, 2).map { it.getJSONObject("data") }
        assertEquals(listOf(55.75, 55.7502), samples.map { it.getDouble("lat") })
        assertEquals(7.0, samples[1].getDouble("accuracy"), 0.0)
        // Elapsed times come as strings and are parsed to compare their order.
        assertTrue(samples[1].getString("elapsedRealtimeNanos").toLong() > samples[0].getString("elapsedRealtimeNanos").toLong())
        val last = shell.replies(statusEvents, 1).last().getJSONObject("data")
        assertEquals("recording", last.getString("state"))
        assertEquals(2, last.getInt("points"))
        val now = status()
        assertEquals(last.getString("sessionId"), now.getString("sessionId"))
        // getStatus reports the same last-fix time as the last sample event, plus the name of the
        // clock used for timing.
        assertEquals(samples[1].getString("elapsedRealtimeNanos"), now.getString("lastFixElapsedNanos"))
        assertEquals("android_elapsed_realtime_nanos", now.getJSONObject("nativeEnvironment").getString("timingClock"))
    }
}
