/*
 * Journal counters plus first and last timestamps, all three of which are nullable.
 */
package ru.alnetia.express.recorder.core

data class JournalSummary(
    val points: Int,
    val mock: Int,
    val events: Int,
    val damaged: Int,
    val firstElapsedNanos: Long?,
    val lastElapsedNanos: Long?,
    val firstWallMs: Long?
)
