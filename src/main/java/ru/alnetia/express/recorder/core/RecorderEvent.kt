package ru.alnetia.express.recorder.core

/** Событие журнала. */
data class RecorderEvent(val elapsedRealtimeNanos: Long, val wallTimeMs: Long, val code: String)
