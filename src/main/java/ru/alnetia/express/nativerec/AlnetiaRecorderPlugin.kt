/*
 * Bridges the web layer to a native location recorder. A start request passes a chain of
 * permission and GPS checks before the recorder service is started, while stop and status calls
 * only read the shared recorder status. Status changes and new fixes reach the web side as
 * "status" and "sample" events, through listeners that are added on load and removed on destroy.
 * Session listing and export run on a background executor and read the session store, turning
 * metadata and journals into JSON or GPX text.
 */
package ru.alnetia.express.nativerec

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import org.json.JSONObject
import ru.alnetia.express.recorder.core.ExportFormatter
import ru.alnetia.express.recorder.core.Sample
import ru.alnetia.express.recorder.core.SessionMeta
import ru.alnetia.express.recorder.core.TimingDiagnostics
import ru.alnetia.express.recorder.core.isValidSessionId

/**
 * Мост JS ↔ нативный рекордер. Ядро — [RecorderService]; плагин лишь запускает/останавливает
 * его и отдаёт JS статус, точки и сессии.
 *
 * Статусы/точки доезжают до JS через [RecorderStatus]-слушателей, которые снимаются в
 * [handleOnDestroy].
 */
@CapacitorPlugin(
    name = "AlnetiaRecorder",
    permissions = [
        Permission(
            alias = "location",
            strings = [
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ],
        ),
        Permission(
            alias = "notifications",
            strings = [Manifest.permission.POST_NOTIFICATIONS],
        ),
    ],
)
class AlnetiaRecorderPlugin : Plugin() {

    /**
     * Local facts needed to interpret Android timestamps without adding any
     * network I/O.
     */
    private val nativeEnvironment: JSObject by lazy {
        // If the package lookup throws for any reason, packageInfo is null and both app version
        // fields are sent as JSON null, so the snapshot conversion does not fail.
        val packageInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (_: Throwable) {
            null
        }
        // On API 28 and above the long version code is used; older devices fall back to the int
        // field widened to Long.
        val versionCode = packageInfo?.let { info ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
        }
        // Built once, on first access, and the same object is then attached to every status
        // snapshot sent afterwards.
        JSObject()
            .put("androidSdkInt", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("appVersionName", packageInfo?.versionName ?: JSONObject.NULL)
            .put("appVersionCode", versionCode ?: JSONObject.NULL)
            .put("timingDiagnosticsVersion", TimingDiagnostics.VERSION)
            .put("timingClock", TimingDiagnostics.CLOCK)
    }

    /**
     * Held in a field so that the exact same function reference can be passed to removeListener in
     * handleOnDestroy.
     */
    private val statusListener: (RecorderStatus.Snapshot) -> Unit = { snapshot ->
        notifyListeners("status", snapshot.toJS())
    }

    /**
     * `Sample` is Android-agnostic, so the plugin adds the emit time and the
     * delays measured against it: fix age at emit and native dispatch delay.
     */
    private val sampleListener: (Sample) -> Unit = { sample ->
        val js = sample.toJS()
        val now = SystemClock.elapsedRealtimeNanos()
        js.put(
            "emittedElapsedRealtimeNanos",
            now.toString(),
        )
        TimingDiagnostics.deltaMs(
            sample.elapsedRealtimeNanos,
            now,
        )?.let { js.put("fixAgeAtEmitMs", it) } ?: js.put("fixAgeAtEmitMs", JSONObject.NULL)
        TimingDiagnostics.deltaMs(
            sample.receivedElapsedRealtimeNanos,
            now,
        )?.let { js.put("nativeDispatchDelayMs", it) }
            ?: js.put("nativeDispatchDelayMs", JSONObject.NULL)
        notifyListeners("sample", js)
    }

    override fun load() {
        // Инициализируем хранилище сессий заранее.
        RecorderHost.store(context)
        // The listeners sit on RecorderStatus, outside this plugin instance, so without the
        // matching removal in handleOnDestroy a destroyed plugin would keep receiving and emitting
        // events.
        RecorderStatus.addListener(statusListener)
        RecorderStatus.addSampleListener(sampleListener)
    }

    /**
     * Must remove the same function objects that load added, which is why both listeners are
     * stored in fields and not written inline.
     */
    override fun handleOnDestroy() {
        RecorderStatus.removeListener(statusListener)
        RecorderStatus.removeSampleListener(sampleListener)
    }

    // ── Start / Stop ──────────────────────────────────────────────────────────────

    @PluginMethod
    fun start(call: PluginCall) {
        // 1) Геолокация. Без точного места маршрут бесполезен — просим сразу.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // Suspends this call; Capacitor resumes it in afterLocationPermission, which re-enters
            // start so that the notification step still runs.
            requestPermissionForAlias("location", call, "afterLocationPermission")
            return
        }
        // 2) Уведомления (Android 13+) — спрашиваем, только пока статус PROMPT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") == PermissionState.PROMPT
        ) {
            // Asked only while the state is PROMPT: once the user has granted or denied it, this
            // branch is skipped and recording starts without asking again.
            requestPermissionForAlias("notifications", call, "afterNotificationPermission")
            return
        }
        launch(call)
    }

    @PermissionCallback
    private fun afterLocationPermission(call: PluginCall) {
        // Без геолокации стартовать нельзя.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject(
                "\u041d\u0435\u0442 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f \u043d\u0430 \u0433\u0435\u043e\u043b\u043e\u043a\u0430\u0446\u0438\u044e. \u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0442\u043e\u0447\u043d\u043e\u0435 \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f.",
                "permission_denied",
            )
            return
        }
        // Re-enters start and not launch, so that with location now granted the notification check
        // on Android 13+ still gets its turn.
        start(call)
    }

    /**
     * Calls launch whatever the user chose, so a denied notification permission never blocks
     * recording.
     */
    @PermissionCallback
    private fun afterNotificationPermission(call: PluginCall) {
        // Уведомление не пустили — запись всё равно полезна.
        launch(call)
    }

    /**
     * Final gate before the service starts. The checks run in this order: fine permission, GPS
     * provider present, provider enabled, idle state. The first one that fails rejects the call
     * with its own code. Example: fine location granted and GPS present but switched off gives
     * "gps_disabled", and the service is never touched. Fine location is checked directly against
     * the platform, not through the location alias, so only an ACCESS_FINE_LOCATION grant lets the
     * start go on.
     */
    private fun launch(call: PluginCall) {
        // Нужна именно точная геолокация; приблизительной недостаточно.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            call.reject(
                "\u0412\u044b\u0434\u0430\u043d\u043e \u0442\u043e\u043b\u044c\u043a\u043e \u043f\u0440\u0438\u0431\u043b\u0438\u0437\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0435 \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435. \u0414\u043b\u044f \u0437\u0430\u0435\u0437\u0434\u0430 \u043d\u0443\u0436\u043d\u043e \u0442\u043e\u0447\u043d\u043e\u0435.",
                "approximate_location",
            )
            return
        }

        // Нужен именно GPS-провайдер: без него или когда он выключен запись не стартует.
        val locationManager = context.getSystemService(LocationManager::class.java)
        // A null LocationManager and a device without a GPS provider both end up here and are
        // reported as "no_gps".
        if (locationManager?.getProvider(LocationManager.GPS_PROVIDER) == null) {
            call.reject("\u041d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u043d\u0435\u0442 GPS-\u043f\u0440\u043e\u0432\u0430\u0439\u0434\u0435\u0440\u0430.", "no_gps")
            return
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            call.reject("\u0413\u0435\u043e\u043b\u043e\u043a\u0430\u0446\u0438\u044f \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430. \u0412\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0435\u0451 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430.", "gps_disabled")
            return
        }

        // Уже идёт запись → не дублируем.
        if (RecorderStatus.snapshot.state != RecorderStatus.State.IDLE) {
            // Any state other than IDLE counts as busy, so a second start during recording is
            // rejected and the service is not started again.
            call.reject("\u0417\u0430\u043f\u0438\u0441\u044c \u0443\u0436\u0435 \u0438\u0434\u0451\u0442.", "already_recording")
            return
        }

        RecorderService.start(context)
        // Resolves with the status read right after the start request; later transitions arrive
        // through the "status" event.
        call.resolve(RecorderStatus.snapshot.toJS())
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // No state check: stop is forwarded even when the recorder is idle, and the reply carries
        // whatever snapshot is current at that moment.
        RecorderService.stop(context)
        call.resolve(RecorderStatus.snapshot.toJS())
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        // The state enum name is lowercased, so IDLE is sent as "idle", and nativeEnvironment
        // comes with every snapshot.
        call.resolve(RecorderStatus.snapshot.toJS())
    }

    // ── Сессии: чтение и экспорт в JSON / GPX ─────────────────────────────────────

    @PluginMethod
    fun listSessions(call: PluginCall) {
        // The store is read on the shared io executor, not on the calling thread, and the call is
        // resolved or rejected from that executor.
        RecorderHost.io.execute {
            try {
                val list = JSArray()
                // An empty store gives {"sessions": []}. Any exception while listing rejects the
                // whole call with "storage_error", and no partial list is returned.
                for (meta in RecorderHost.store(context).list()) list.put(meta.toJS())
                call.resolve(JSObject().put("sessions", list))
            } catch (e: Exception) {
                call.reject("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u0438.", "storage_error", e)
            }
        }
    }

    @PluginMethod
    fun exportSession(call: PluginCall) {
        val id = call.getString("id")
        // A missing format defaults to "json"; id has no default.
        val format = call.getString("format", "json")
        if (id == null || !isValidSessionId(id)) {
            // id приходит из JS — проверяем его до обращения к хранилищу.
            call.reject("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 id \u0437\u0430\u043f\u0438\u0441\u0438.", "bad_id")
            return
        }
        // The comparison is case-sensitive, so "JSON" or "Gpx" is rejected with "bad_format". Both
        // checks run synchronously, before any background work is queued.
        if (format != "json" && format != "gpx") {
            call.reject("\u0424\u043e\u0440\u043c\u0430\u0442: json \u0438\u043b\u0438 gpx.", "bad_format")
            return
        }
        RecorderHost.io.execute {
            try {
                val store = RecorderHost.store(context)
                // A missing meta entry is reported as "not_found", and return@execute ends only
                // this task, not the executor.
                val meta = store.readMeta(id)
                if (meta == null) {
                    call.reject("\u0417\u0430\u043f\u0438\u0441\u044c \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430.", "not_found")
                    return@execute
                }
                // The whole export is built in memory and returned as one string in "data", so its
                // size grows with the length of the journal.
                val out = StringBuilder()
                // Both branches pass the metadata, the current wall-clock milliseconds and a
                // reader lambda that forwards its argument to readJournal for this id. The
                // returned stats fill the points and damaged fields.
                val stats = if (format == "json") {
                    ExportFormatter.writeJson(meta, System.currentTimeMillis(), { store.readJournal(id, it) }, out)
                } else {
                    ExportFormatter.writeGpx(meta, System.currentTimeMillis(), { store.readJournal(id, it) }, out)
                }
                call.resolve(
                    JSObject()
                        .put("format", format)
                        .put("data", out.toString())
                        .put("points", stats.points)
                        .put("damaged", stats.damaged),
                )
            } catch (e: Exception) {
                call.reject("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u044b\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c.", "export_error", e)
            }
        }
    }

    // ── нативные типы → JS ────────────────────────────────────────────────────────

    private fun RecorderStatus.Snapshot.toJS(): JSObject = JSObject()
        .put("state", state.name.lowercase())
        .put("sessionId", sessionId)
        .put("points", points)
        .put("rejected", rejected)
        .put("mock", mock)
        .put("lastAccuracyM", lastAccuracyM?.toDouble())
        .put("lastFixElapsedNanos", lastFixElapsedNanos?.toString())
        .put("firstFixElapsedNanos", firstFixElapsedNanos?.toString())
        .put("providerEnabled", providerEnabled)
        .put("message", message)
        .put("nativeEnvironment", nativeEnvironment)

    /**
     * timestamp is a fractional millisecond value: 5_000_000_000 ns becomes 5000.0. Raw nanosecond
     * counters are sent as strings, because a Long can exceed the integers a JS number holds
     * exactly. A missing receipt time makes both receivedElapsedRealtimeNanos and
     * fixAgeAtReceiptMs JSON null.
     */
    private fun Sample.toJS(): JSObject = JSObject()
        .put("lat", lat)
        .put("lon", lon)
        // Milliseconds of the monotonic clock, not wall time: this value must
        // not be compared with wallTime/Date.now().
        .put("timestamp", elapsedRealtimeNanos / 1_000_000.0)
        .put("elapsedRealtimeNanos", elapsedRealtimeNanos.toString())
        .put("wallTime", wallTimeMs)
        .put("accuracy", accuracyM?.toDouble())
        .put("speed", speedMps?.toDouble())
        // Speed accuracy in m/s.
        .put(
            "speedAccuracy",
            TimingDiagnostics.speedAccuracyMps(speedAccuracyMps)?.toDouble()
                ?: JSONObject.NULL,
        )
        .put("bearing", bearingDeg?.toDouble())
        .put("altitude", altitudeM)
        .put("provider", provider)
        .put("mock", isMock)
        .put("timingDiagnosticsVersion", TimingDiagnostics.VERSION)
        .put("timingClock", TimingDiagnostics.CLOCK)
        .put(
            "receivedElapsedRealtimeNanos",
            receivedElapsedRealtimeNanos?.toString() ?: JSONObject.NULL,
        )
        .put(
            "fixAgeAtReceiptMs",
            TimingDiagnostics.deltaMs(
                elapsedRealtimeNanos,
                receivedElapsedRealtimeNanos,
            ) ?: JSONObject.NULL,
        )

    /**
     * Duration is converted from nanoseconds to fractional milliseconds, for example
     * 90_500_000_000 ns becomes 90500.0, and a null duration stays null. Status is sent as its
     * wire value, and the counts go out as points, rejected and mock.
     */
    private fun SessionMeta.toJS(): JSObject = JSObject()
        .put("id", id)
        .put("status", status.wire)
        .put("reason", reason)
        .put("createdAt", createdWallMs)
        .put("endedAt", endedWallMs)
        .put("points", pointCount)
        .put("rejected", rejectedCount)
        .put("mock", mockCount)
        .put("durationMs", durationNanos?.let { it / 1_000_000.0 })
}
