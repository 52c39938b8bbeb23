package ru.alnetia.express.recorder.core

/**
 * 64 MiB is 67,108,864 bytes; starting needs 32 MiB free, and recording needs 8 MiB.
 */
data class Limits(
    val maxPoints: Int = 200_000,
    val maxJournalBytes: Long = 64L * 1024 * 1024,   // размер журнала ≤ 64 МБ
    val minFreeBytesToStart: Long = 32L * 1024 * 1024,
    val minFreeBytesWhileRecording: Long = 8L * 1024 * 1024,
    val maxSessions: Int = 300,
    val flushEveryLines: Int = 25,           // сброс буфера раз в ≤25 строк или ≤2 с
    val flushIntervalMs: Long = 2_000L
)
