package ru.alnetia.express.recorder.core

/** Выборка координаты. */
data class Sample(
    val elapsedRealtimeNanos: Long,
    val wallTimeMs: Long,
    val lat: Double,
    val lon: Double,
    val accuracyM: Float?,
    val speedMps: Float?,
    val bearingDeg: Float?,
    val altitudeM: Double?,
    val provider: String,
    val isMock: Boolean,
    val receivedElapsedRealtimeNanos: Long? = null,
    val speedAccuracyMps: Float? = null,
)
