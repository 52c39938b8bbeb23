/*
 * Pins the order of decisions in gpsNotificationState: a disabled provider comes first, then a
 * missing age (WAITING) or one past the boundary (STALE), and only then does accuracy choose READY
 * or POOR.
 */
package ru.alnetia.express.nativerec

import org.junit.Assert.assertEquals
import org.junit.Test

class GpsNotificationStateTest {
    @Test
    fun providerThenAgeThenAccuracyDecideTheState() {
        assertEquals(GpsNotificationState.DISABLED, gpsNotificationState(false, 1L, 5f))
        assertEquals(GpsNotificationState.WAITING, gpsNotificationState(true, null, 5f))
        assertEquals(GpsNotificationState.STALE, gpsNotificationState(true, 5_000_000_001L, 5f))
        // At the boundaries, 5_000_000_000 is still fresh and 20f still READY, while 5_000_000_001
        // gives STALE and 20.1f gives POOR.
        assertEquals(GpsNotificationState.READY, gpsNotificationState(true, 5_000_000_000L, 20f))
        assertEquals(GpsNotificationState.POOR, gpsNotificationState(true, 0L, 20.1f))
        // Null, NaN and negative accuracy are all treated as POOR.
        assertEquals(GpsNotificationState.POOR, gpsNotificationState(true, 0L, null))
        assertEquals(GpsNotificationState.POOR, gpsNotificationState(true, 0L, Float.NaN))
        assertEquals(GpsNotificationState.POOR, gpsNotificationState(true, 0L, -1f))
    }
}
