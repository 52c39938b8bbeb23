/*
 * SampleValidator.rejectReason returns null for an acceptable sample and otherwise one reason
 * code. Each map entry carries a single fault, except NaN latitude with longitude 500, which shows
 * latitude is checked first. The second argument is the previous elapsed time: null skips the
 * order check, and a time equal to it gives non_monotonic.
 */
package ru.alnetia.express.recorder.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SampleValidatorTest {
    /**
     * Provider "fused_1" is accepted while "GPS" is not.
     */
    private val good = Sample(1_000L, 0L, 55.0, 37.0, 3f, 0f, 0f, -20.0, "fused_1", false)

    @Test
    fun eachRuleRejectsWithItsReasonInOrder() {
        assertNull(SampleValidator.rejectReason(good, 999L))
        // Accuracy may be null, and bearing 359.9 passes while 360 fails.
        assertNull(SampleValidator.rejectReason(good.copy(accuracyM = null, bearingDeg = 359.9f), null))
        val cases = mapOf(
            good.copy(lat = Double.NaN, lon = 500.0) to "bad_lat",
            good.copy(lat = -90.5) to "bad_lat",
            good.copy(lon = 180.1) to "bad_lon",
            good.copy(lat = 0.0, lon = 0.0) to "null_island",
            good.copy(elapsedRealtimeNanos = 0L) to "no_monotonic_time",
            good.copy(wallTimeMs = -1L) to "bad_wall_time",
            good.copy(accuracyM = -1f) to "bad_accuracy",
            good.copy(speedMps = Float.POSITIVE_INFINITY) to "bad_speed",
            good.copy(bearingDeg = 360f) to "bad_bearing",
            good.copy(altitudeM = Double.NaN) to "bad_altitude",
            good.copy(provider = "GPS") to "bad_provider",
        )
        for ((sample, reason) in cases) assertEquals(reason, SampleValidator.rejectReason(sample, null))
        assertEquals("non_monotonic", SampleValidator.rejectReason(good, 1_000L))
    }
}
