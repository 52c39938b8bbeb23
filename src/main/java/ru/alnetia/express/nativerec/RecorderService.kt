/*
 * Records a GPS track while running as a location foreground service. The main thread only starts
 * and drops the foreground state; the session writer, the location listener and the timer all run
 * on one worker HandlerThread. A START intent shows a placeholder notification, then the worker
 * opens a session, subscribes to GPS fixes on its own looper and starts a one-second tick that
 * flushes data, checks the location permission and refreshes the notification. Fixes and provider
 * changes go to the SessionWriter and are mirrored into RecorderStatus. Every ending path goes
 * through finish, which unsubscribes, closes the writer and then asks the main thread to stop the
 * service once the status is idle.
 */
package ru.alnetia.express.nativerec

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.Locale
import java.util.UUID
import ru.alnetia.express.R
import ru.alnetia.express.nativerec.RecorderStatus.Snapshot
import ru.alnetia.express.recorder.core.EventCodes
import ru.alnetia.express.recorder.core.Format
import ru.alnetia.express.recorder.core.Reasons
import ru.alnetia.express.recorder.core.RecorderEvent
import ru.alnetia.express.recorder.core.Sample
import ru.alnetia.express.recorder.core.SampleValidator
import ru.alnetia.express.recorder.core.SessionLimitException
import ru.alnetia.express.recorder.core.SessionMeta
import ru.alnetia.express.recorder.core.SessionStatus
import ru.alnetia.express.recorder.core.SessionWriter
import ru.alnetia.express.recorder.core.StorageFullException
import ru.alnetia.express.recorder.core.TimingDiagnostics

/**
 * Foreground-сервис записи. Работа с [LocationManager] и [SessionWriter]
 * выполняется в выделенном [HandlerThread]; главный поток только управляет
 * жизненным циклом FGS. Общедоступное состояние публикуется через [RecorderStatus].
 *
 * stopService()/onDestroy() не считаются штатной остановкой: STOPPED пишется
 * только из явного action STOP. Сервис возвращает START_NOT_STICKY.
 */
class RecorderService : Service() {

    companion object {
        const val ACTION_START = "ru.alnetia.express.nativerec.action.START"
        const val ACTION_STOP = "ru.alnetia.express.nativerec.action.STOP"

        private const val TAG = "AlnetiaRecorder"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "recording"

        /**
         * Used as the minimum time between updates together with a zero minimum distance, so every
         * GPS fix the provider produces is delivered.
         */
        private const val MIN_TIME_MS = 0L
        /**
         * Period of the tick loop, which flushes, runs the permission watchdog and refreshes the
         * notification.
         */
        private const val TICK_MS = 1_000L

        /**
         * Minimum gap between non-forced notification updates, compared against elapsedRealtime
         * milliseconds.
         */
        private const val NOTIFY_INTERVAL_MS = 5_000L

        /**
         * Uses startForegroundService because the service has to reach startForeground quickly;
         * handleStart does this with a placeholder notification.
         */
        fun start(context: Context) {
            context.startForegroundService(
                Intent(context, RecorderService::class.java).setAction(ACTION_START)
            )
        }

        /**
         * A plain startService is enough here because the intent only reaches onStartCommand,
         * which hands the stop to the worker.
         */
        fun stop(context: Context) {
            context.startService(
                Intent(context, RecorderService::class.java).setAction(ACTION_STOP)
            )
        }
    }

    /**
     * Created in onCreate. Its looper runs the location callbacks as well as everything posted to
     * worker, which keeps all session state on one thread.
     */
    private lateinit var thread: HandlerThread
    private lateinit var worker: Handler
    /**
     * Used to post stopIfIdle back to the main thread, so stopForeground and stopSelf are never
     * called from the worker.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var locationManager: LocationManager
    private lateinit var notificationManager: NotificationManager

    // Всё изменяется только в worker-потоке.
    private var writer: SessionWriter? = null
    private var listening = false
    /**
     * Time of the last notification update, in elapsedRealtime milliseconds. Because it starts at
     * 0, the first non-forced refresh always passes the throttle.
     */
    private var lastNotifyMs = 0L

    /**
     * Registered with thread.looper, so all of these callbacks run on the worker thread and may
     * touch writer directly.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Момент приёма фиксируется по монотонным часам системы.
            val now = SystemClock.elapsedRealtimeNanos()
            // The fix is timestamped when it is received, not with the location's own time, and
            // onFix passes this value to toSample.
            onFix(location, now)
        }

        @Deprecated("Deprecated in Android API 29")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = onProviderChange(true)
        override fun onProviderDisabled(provider: String) = onProviderChange(false)
    }

    private val tick = object : Runnable {
        override fun run() {
            // When finish has cleared the writer, the loop ends here without posting itself again.
            val w = writer ?: return
            try {
                // The writer decides whether a flush is due. The tick only gives it a chance every
                // second and turns storage failures into an interrupted session.
                w.flushIfDue()
            } catch (e: StorageFullException) {
                finish(SessionStatus.INTERRUPTED, Reasons.STORAGE_FULL, getString(R.string.rec_err_storage_full))
                return
            } catch (e: IOException) {
                finish(SessionStatus.INTERRUPTED, Reasons.STORAGE_ERROR, getString(R.string.rec_err_storage))
                return
            }
            // Watchdog: разрешение могли отозвать из настроек во время записи.
            val granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) {
                finish(SessionStatus.INTERRUPTED, Reasons.PERMISSION_REVOKED,
                    getString(R.string.rec_err_permission))
                return
            }
            // Not forced, so in practice the notification changes at most once every
            // NOTIFY_INTERVAL_MS even though the tick runs every second.
            refreshNotification(false)
            // Reposts itself. finish removes any pending copy with removeCallbacks.
            worker.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The worker thread lives as long as the service and is quit in onDestroy.
        thread = HandlerThread("alnetia-recorder").apply { start() }
        worker = Handler(thread.looper)
        locationManager = getSystemService(LocationManager::class.java)
        notificationManager = getSystemService(NotificationManager::class.java)
        // IMPORTANCE_LOW keeps the ongoing recording notification silent, and creating an existing
        // channel again has no effect, so this is safe to repeat on every onCreate.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.rec_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.rec_channel_desc)
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> handleStart()
            ACTION_STOP -> {
                RecorderStatus.update {
                    // Only a RECORDING state is moved to STOPPING. Any other state is left as it
                    // is, and the worker still runs finish.
                    if (it.state == RecorderStatus.State.RECORDING)
                        it.copy(state = RecorderStatus.State.STOPPING) else it
                }
                // Runs on the worker after any fix already queued there, so finish sees the writer
                // in a consistent state.
                worker.post { finish(SessionStatus.STOPPED, reason = null) }
            }
            else -> if (RecorderStatus.snapshot.state == RecorderStatus.State.IDLE) stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun handleStart() {
        // A repeated START while a session is starting or recording is ignored.
        if (RecorderStatus.snapshot.state != RecorderStatus.State.IDLE) return
        try {
            // startForeground needs a notification right away, before the session exists, so a
            // "starting" text is shown until the first refresh.
            val placeholder = buildNotification(getString(R.string.rec_starting))
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(
                    NOTIFICATION_ID, placeholder,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                // До API 29 тип не передаётся.
                @Suppress("DEPRECATION")
                startForeground(NOTIFICATION_ID, placeholder)
            }
        } catch (e: RuntimeException) {
            // ForegroundServiceStartNotAllowedException / SecurityException.
            Log.w(TAG, "startForeground отклонён", e)
            RecorderStatus.update {
                it.copy(message = getString(R.string.rec_err_fgs_denied))
            }
            // Nothing was posted to the worker, so the service can stop directly. The message
            // stays in RecorderStatus for the UI.
            stopSelf()
            return
        }
        // Replaces the whole snapshot, which clears any message and counters left from an earlier
        // session.
        RecorderStatus.update { Snapshot(state = RecorderStatus.State.STARTING) }
        worker.post { beginSession() }
    }

    private fun beginSession() {
        val sessionId = UUID.randomUUID().toString()
        // The session is marked live before any file exists. Every failure path below calls
        // unmarkLive for this id through abort or finish.
        RecorderStatus.markLive(sessionId)
        // Stays null until the store has created the session. abort uses it to tell whether a
        // metadata file needs an INTERRUPTED status.
        var created: SessionMeta? = null
        try {
            if (locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
                abort(sessionId, null, Reasons.NO_GPS_PROVIDER, getString(R.string.rec_err_no_gps))
                return
            }
            // The monotonic start time is stored in the meta and in the snapshot, and durations
            // are measured against it.
            val startElapsed = SystemClock.elapsedRealtimeNanos()
            val meta = RecorderHost.store(this).create(sessionId, System.currentTimeMillis(), startElapsed)
            created = meta
            val w = SessionWriter(RecorderHost.store(this), meta, RecorderHost.limits, { SystemClock.elapsedRealtime() })
            writer = w
            w.addEvent(event(EventCodes.RECORDING_STARTED))
            val enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            // A session may start with GPS switched off; this is logged as an event, and recording
            // waits for the provider to be enabled.
            if (!enabled) w.addEvent(event(EventCodes.PROVIDER_DISABLED))

            // This can throw SecurityException when location permission is missing, or
            // IllegalArgumentException for an unusable provider; both are caught below.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0f,
                listener, thread.looper
            )
            // Set only after the subscription succeeded, so finish calls removeUpdates only for a
            // listener that was actually registered.
            listening = true
            RecorderStatus.update {
                Snapshot(
                    state = RecorderStatus.State.RECORDING,
                    sessionId = sessionId,
                    startElapsedNanos = startElapsed,
                    providerEnabled = enabled
                )
            }
            // Forced so the placeholder text is replaced at once, whatever the throttle says.
            refreshNotification(force = true)
            worker.postDelayed(tick, TICK_MS)
        } catch (e: SecurityException) {
            abort(sessionId, created, Reasons.PERMISSION_REVOKED, getString(R.string.rec_err_permission))
        } catch (e: StorageFullException) {
            abort(sessionId, created, Reasons.STORAGE_FULL, getString(R.string.rec_err_storage_full))
        } catch (e: SessionLimitException) {
            abort(sessionId, created, Reasons.LIMIT_REACHED, getString(R.string.rec_err_session_limit))
        } catch (e: IOException) {
            abort(sessionId, created, Reasons.STORAGE_ERROR, getString(R.string.rec_err_storage))
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from requestLocationUpdates is reported the same way as
            // a missing GPS provider.
            abort(sessionId, created, Reasons.NO_GPS_PROVIDER, getString(R.string.rec_err_no_gps))
        }
    }

    /** Контролируемый отказ при запуске сессии. */
    private fun abort(sessionId: String, created: SessionMeta?, reason: String, message: String) {
        // Once the writer exists, finish takes care of closing it, writing the metadata and
        // unmarking the session.
        if (writer != null) {
            // Writer уже открыт — штатный путь через finish.
            finish(SessionStatus.INTERRUPTED, reason, message)
            return
        }
        // The store created a session but no writer opened it, so the metadata is rewritten
        // directly with INTERRUPTED status, the reason and an end time.
        if (created != null) {
            try {
                RecorderHost.store(this).writeMeta(
                    created.copy(
                        status = SessionStatus.INTERRUPTED,
                        reason = reason,
                        endedWallMs = System.currentTimeMillis()
                    )
                )
            } catch (e: IOException) {
                // A failure here is only logged, so that the live mark and the status are still
                // cleared below.
                Log.w(TAG, "Не удалось записать статус прерванной сессии", e)
            }
        }
        RecorderStatus.unmarkLive(sessionId)
        // Replaces the snapshot with one carrying only the error message, so starting and
        // recording fields fall back to Snapshot defaults.
        RecorderStatus.update { Snapshot(message = message) }
        // Posted to the main thread, which owns the foreground lifecycle.
        main.post { stopIfIdle() }
    }

    private fun onFix(location: Location, elapsed: Long) {
        // Fixes that arrive after finish has cleared the writer are dropped.
        val w = writer ?: return
        val sample = location.toSample(elapsed)
        val result = try {
            w.addSample(sample)
        } catch (e: StorageFullException) {
            finish(SessionStatus.INTERRUPTED, Reasons.STORAGE_FULL, getString(R.string.rec_err_storage_full))
            return
        } catch (e: IOException) {
            finish(SessionStatus.INTERRUPTED, Reasons.STORAGE_ERROR, getString(R.string.rec_err_storage))
            return
        }
        when (result) {
            SessionWriter.AddResult.LIMIT_REACHED -> {
                finish(SessionStatus.INTERRUPTED, Reasons.LIMIT_REACHED, getString(R.string.rec_err_limit))
                return
            }
            // The writer did not keep the sample. Only the rejected counter is published, and the
            // sample is neither emitted nor shown.
            SessionWriter.AddResult.REJECTED -> {
                RecorderStatus.update { it.copy(rejected = w.meta.rejectedCount) }
                return
            }
            SessionWriter.AddResult.ACCEPTED -> {
                // Only accepted samples reach RecorderStatus observers.
                RecorderStatus.emitSample(sample)
                val meta = w.meta
                RecorderStatus.update {
                    it.copy(
                        points = meta.pointCount,
                        rejected = meta.rejectedCount,
                        mock = meta.mockCount,
                        lastAccuracyM = sample.accuracyM,
                        lastFixElapsedNanos = meta.lastSampleElapsedNanos,
                        firstFixElapsedNanos = meta.firstSampleElapsedNanos,
                        providerEnabled = true
                    )
                }
                // Forced for the first accepted point, so the notification leaves the waiting
                // state right away; later points follow the 5 s throttle.
                refreshNotification(force = meta.pointCount == 1)
            }
        }
    }

    private fun onProviderChange(enabled: Boolean) {
        val w = writer ?: return
        try {
            w.addEvent(event(if (enabled) EventCodes.PROVIDER_ENABLED else EventCodes.PROVIDER_DISABLED))
            // Flushed right away so that the provider change is stored even if the service dies
            // before the next tick.
            w.flush()
        } catch (e: StorageFullException) {
            finish(SessionStatus.INTERRUPTED, Reasons.STORAGE_FULL, getString(R.string.rec_err_storage_full))
            return
        } catch (e: IOException) {
            finish(SessionStatus.INTERRUPTED, Reasons.STORAGE_ERROR, getString(R.string.rec_err_storage))
            return
        }
        RecorderStatus.update { it.copy(providerEnabled = enabled) }
        refreshNotification(force = true)
    }

    /** Завершает сессию: STOPPED при штатной остановке, INTERRUPTED при системной. */
    private fun finish(status: SessionStatus, reason: String?, message: String? = null) {
        // The subscription is removed before the writer is cleared and closed, so no later fix
        // reaches a closed writer.
        if (listening) {
            // Сначала снимаем подписку, чтобы колбэки не приходили на закрытый writer.
            locationManager.removeUpdates(listener)
            listening = false
        }
        // Cancels the pending tick so it cannot run against a closed session.
        worker.removeCallbacks(tick)
        val w = writer
        // Cleared before closing, so onFix, onProviderChange and tick calls that are already
        // queued return early.
        writer = null
        var finalMessage = message
        if (w != null) {
            val sessionId = w.meta.id
            // A failed stop event is kept but does not prevent close; it is only logged once close
            // has run.
            var closeError: IOException? = null
            try {
                // The stop event is written only for an explicit STOP and only while the writer
                // reports no failure.
                if (status == SessionStatus.STOPPED && !w.hasFailed) {
                    w.addEvent(event(EventCodes.RECORDING_STOPPED))
                }
            } catch (e: IOException) {
                closeError = e
            }
            try {
                val meta = w.close(status, reason, System.currentTimeMillis())
                if (closeError != null) {
                    Log.w(TAG, "Не удалось записать событие остановки", closeError)
                }
                // close may return INTERRUPTED even for a STOP request. When the caller gave no
                // message, one is chosen from the reason stored in the meta.
                if (meta.status == SessionStatus.INTERRUPTED && finalMessage == null) {
                    finalMessage = getString(
                        if (meta.reason == Reasons.STORAGE_FULL) R.string.rec_err_storage_full
                        else R.string.rec_err_storage
                    )
                }
                // Normal stop text: the point count and a duration in milliseconds, e.g.
                // 90_000_000_000 ns becomes 90_000 ms; a null duration becomes 0.
                if (finalMessage == null) {
                    finalMessage = getString(
                        R.string.rec_msg_stopped,
                        meta.pointCount,
                        Format.duration((meta.durationNanos ?: 0L) / 1_000_000L)
                    )
                }
            } catch (e: IOException) {
                // When both steps failed, the close error is attached to the earlier one. The
                // identity check avoids addSuppressed on the same exception, which throws.
                if (closeError != null && closeError !== e) closeError.addSuppressed(e)
                Log.w(TAG, "Не удалось завершить сессию", closeError ?: e)
                finalMessage = getString(R.string.rec_err_storage)
            }
            // Runs whether or not close succeeded, so a failed session is not left marked live.
            RecorderStatus.unmarkLive(sessionId)
        }
        RecorderStatus.update {
            // Keeps the old message when no new one was built, as for a STOP when no session was
            // open.
            Snapshot(message = finalMessage ?: it.message)
        }
        main.post { stopIfIdle() }
    }

    /** Убирает FGS, когда работы не осталось (после STOPPED/INTERRUPTED). */
    private fun stopIfIdle() {
        // Returns early unless the state is IDLE, so the service is never stopped in the middle of
        // a session.
        if (RecorderStatus.snapshot.state != RecorderStatus.State.IDLE) return
        stopForegroundCompat()
        stopSelf()
    }

    override fun onDestroy() {
        // Штатной остановкой смерть сервиса не считается: открытая сессия
        // закрывается как прерванная.
        worker.post {
            if (writer != null) {
                finish(SessionStatus.INTERRUPTED, Reasons.SERVICE_DESTROYED,
                    getString(R.string.rec_err_destroyed))
            }
        }
        // Pending delayed ticks that are not yet due are dropped when the looper quits.
        thread.quitSafely()
        super.onDestroy()
    }

    private fun stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the recording notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Each event carries both a monotonic and a wall-clock timestamp taken at the same moment.
     */
    private fun event(code: String) = RecorderEvent(
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(),
        wallTimeMs = System.currentTimeMillis(),
        code = code
    )

    // --- Уведомление ---

    private fun refreshNotification(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Example: last update at 10_000 ms, now 13_000 ms gives 3_000 < 5_000, so it is skipped;
        // with force it goes through.
        if (!force && now - lastNotifyMs < NOTIFY_INTERVAL_MS) return
        lastNotifyMs = now
        val snap = RecorderStatus.snapshot
        // Null until a fix has been published, so gpsNotificationState gets no age before the
        // first point.
        val ageNanos = snap.lastFixElapsedNanos?.let { SystemClock.elapsedRealtimeNanos() - it }
        val text = when (gpsNotificationState(snap.providerEnabled, ageNanos, snap.lastAccuracyM)) {
            GpsNotificationState.DISABLED ->
                getString(R.string.rec_provider_off, snap.points)
            GpsNotificationState.WAITING ->
                getString(R.string.rec_waiting)
            GpsNotificationState.STALE ->
                getString(R.string.rec_stale, snap.points)
            GpsNotificationState.POOR ->
                getString(R.string.rec_poor, snap.lastAccuracyM?.let { "%.1f".format(Locale.ROOT, it) } ?: "—")
            GpsNotificationState.READY ->
                getString(
                    R.string.rec_recording,
                    snap.points,
                    snap.lastAccuracyM?.let { "%.0f".format(Locale.ROOT, it) } ?: "—"
                )
        }
        notificationManager.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        // Falls back to an empty Intent when the package has no launcher activity.
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
        val openApp = PendingIntent.getActivity(
            this, 0,
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Request codes 0 and 1 keep this stop PendingIntent separate from the open-app one;
        // tapping it sends ACTION_STOP to onStartCommand.
        val stopAction = PendingIntent.getService(
            this, 1,
            Intent(this, RecorderService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_recording)
            .setContentTitle(getString(R.string.rec_title))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setColor(getColor(R.color.rec_acid))
            .setContentIntent(openApp)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_stop),
                    getString(R.string.rec_action_stop),
                    stopAction
                ).build()
            )
        if (Build.VERSION.SDK_INT >= 31) {
            // Показываем уведомление сразу, без отсрочки.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    /**
     * Binding is not supported; control goes only through start and stop intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

/** Переводит Location в Sample; недопустимый провайдер становится "unknown". */
internal fun Location.toSample(receivedElapsedRealtimeNanos: Long): Sample = Sample(
    elapsedRealtimeNanos = elapsedRealtimeNanos,
    wallTimeMs = time,
    lat = latitude,
    lon = longitude,
    accuracyM = if (hasAccuracy()) accuracy else null,
    speedMps = if (hasSpeed()) speed else null,
    bearingDeg = if (hasBearing()) bearing else null,
    altitudeM = if (hasAltitude()) altitude else null,
    provider = provider?.lowercase(Locale.ROOT)?.takeIf(SampleValidator::isValidProvider)
        ?: "unknown",
    isMock = if (Build.VERSION.SDK_INT >= 31) isMock else @Suppress("DEPRECATION") isFromMockProvider,
    receivedElapsedRealtimeNanos = receivedElapsedRealtimeNanos,
    speedAccuracyMps = if (hasSpeedAccuracy()) {
        // Converted only when the location reports a speed accuracy.
        TimingDiagnostics.speedAccuracyMps(speedAccuracyMetersPerSecond)
    } else {
        // No reported speed accuracy leaves the field empty.
        null
    },
)
