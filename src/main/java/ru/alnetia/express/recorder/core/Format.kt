/*
 * Formats a millisecond duration as hours, minutes and seconds.
 */
package ru.alnetia.express.recorder.core

import java.util.Locale

object Format {
    /** Длительность в формате h:mm:ss. */
    fun duration(ms: Long): String {
        // Negative input becomes 0 and leftover milliseconds are dropped, so 3,725,999 ms gives
        // 1:02:05.
        val s = ms.coerceAtLeast(0L) / 1000
        // Locale.ROOT keeps the digits ASCII, and hours are not capped, so 100 hours prints as
        // 100:00:00.
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
    }
}
