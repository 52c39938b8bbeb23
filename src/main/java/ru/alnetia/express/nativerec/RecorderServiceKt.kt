@file:JvmName("RecorderServiceKt")

package ru.alnetia.express.nativerec

import android.location.Location
import android.os.Build

import java.util.Locale

import ru.alnetia.express.recorder.core.Sample
import ru.alnetia.express.recorder.core.SampleValidator
import ru.alnetia.express.recorder.core.TimingDiagnostics

/** Переводит Location в Sample; недопустимый провайдер становится "unknown". */
internal fun Location.toSample(receivedElapsedRealtimeNanos: Long): Sample = Sample(
    elapsedRealtimeNanos = elapsedRealtimeNanos,
    wallTimeMs = time,
    lat = latitude,
    lon = longitude,
    accuracyM = if (hasAccuracy()) accuracy else null,
    speedMps = if (hasSpeed()) speed else null,
    bearingDeg = if (hasBearing()) bearing else null,
    altitudeM = if (hasAltitude()) altitude else null,
    provider = provider?.lowercase(Locale.ROOT)?.takeIf(SampleValidator::isValidProvider)
        ?: "unknown",
    isMock = if (Build.VERSION.SDK_INT >= 31) isMock else @Suppress("DEPRECATION") isFromMockProvider,
    receivedElapsedRealtimeNanos = receivedElapsedRealtimeNanos,
    speedAccuracyMps = if (hasSpeedAccuracy()) {
        // Converted only when the location reports a speed accuracy.
        TimingDiagnostics.speedAccuracyMps(speedAccuracyMetersPerSecond)
    } else {
        // No reported speed accuracy leaves the field empty.
        null
    },
)
