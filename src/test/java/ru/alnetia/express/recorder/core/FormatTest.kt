/*
 * Format.duration prints milliseconds as hours:minutes:seconds, dropping leftover milliseconds
 * (3_723_999 gives 1:02:03), turning negatives into zero and allowing more than two hour digits.
 */
package ru.alnetia.express.recorder.core

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    @Test
    fun durationIsHoursMinutesSecondsNeverNegative() {
        assertEquals("1:02:03", Format.duration(3_723_999L))
        assertEquals("0:00:00", Format.duration(-5_000L))
        assertEquals("100:00:00", Format.duration(360_000_000L))
    }
}
