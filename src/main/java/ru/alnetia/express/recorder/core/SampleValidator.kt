package ru.alnetia.express.recorder.core

/** Проверка сэмпла на допустимые значения. */
object SampleValidator {
    private val PROVIDER_RE = Regex("[a-z0-9_]{1,32}")

    fun isValidProvider(provider: String): Boolean = PROVIDER_RE.matches(provider)

    /**
     * Вернёт короткий код отбраковки или null, если точку можно принять.
     * [previousElapsedNanos] — elapsedRealtimeNanos предыдущей точки сессии; текущая должна быть строго больше.
     * Mock здесь не отсеивается.
     */
    fun rejectReason(s: Sample, previousElapsedNanos: Long?): String? = when {
        // Checks run in order and only the first failing reason is returned; a NaN fails isFinite
        // before any range comparison.
        !s.lat.isFinite() || s.lat < -90.0 || s.lat > 90.0 -> "bad_lat"
        !s.lon.isFinite() || s.lon < -180.0 || s.lon > 180.0 -> "bad_lon"
        // Exactly (0.0, 0.0) is rejected even though both values are in range.
        s.lat == 0.0 && s.lon == 0.0 -> "null_island"
        s.elapsedRealtimeNanos <= 0L -> "no_monotonic_time"
        // An equal timestamp also counts as non_monotonic; with no previous point, only the
        // positive-time check applies.
        previousElapsedNanos != null && s.elapsedRealtimeNanos <= previousElapsedNanos -> "non_monotonic"
        s.wallTimeMs < 0L -> "bad_wall_time"
        s.accuracyM != null && (!s.accuracyM.isFinite() || s.accuracyM < 0f) -> "bad_accuracy"
        s.speedMps != null && (!s.speedMps.isFinite() || s.speedMps < 0f) -> "bad_speed"
        s.bearingDeg != null && (!s.bearingDeg.isFinite() || s.bearingDeg < 0f || s.bearingDeg >= 360f) -> "bad_bearing"
        s.altitudeM != null && !s.altitudeM.isFinite() -> "bad_altitude"
        !isValidProvider(s.provider) -> "bad_provider"
        else -> null
    }
}
