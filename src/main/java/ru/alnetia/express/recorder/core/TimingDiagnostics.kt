package ru.alnetia.express.recorder.core

/**
 * Диагностика времени по часам elapsedRealtimeNanos.
 */
object TimingDiagnostics {
    /** Версия формата диагностики. */
    const val VERSION = 1

    const val CLOCK = "android_elapsed_realtime_nanos"

    /** Неотрицательная δt в мс или null, если хотя бы одна отметка недостоверна. */
    fun deltaMs(earlierNanos: Long?, laterNanos: Long?): Double? {
        if (earlierNanos == null || laterNanos == null) return null
        // A non-positive earlier stamp or a backward step yields null. For example, 2_000_000_000
        // to 2_500_000_000 ns gives 500.0 ms.
        if (earlierNanos <= 0L || laterNanos < earlierNanos) return null
        return (laterNanos - earlierNanos) / 1_000_000.0
    }

    /** Точность скорости в м/с или null, если значение не конечно или отрицательно. */
    fun speedAccuracyMps(value: Float?): Float? =
        if (value != null && value.isFinite() && value >= 0f) {
            value
        } else {
            null
        }
}
