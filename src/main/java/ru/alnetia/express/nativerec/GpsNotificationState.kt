/*
 * Reduces provider state, fix age and accuracy to one notification state; the first true branch
 * wins, so a fix older than 5 s is STALE whatever its accuracy.
 */
package ru.alnetia.express.nativerec

internal enum class GpsNotificationState {
    DISABLED,
    WAITING,
    STALE,
    POOR,
    READY,
}

/** Сводит измеренное состояние GPS к состоянию уведомления. */
internal fun gpsNotificationState(
    providerEnabled: Boolean,
    ageNanos: Long?,
    accuracyM: Float?,
): GpsNotificationState = when {
    !providerEnabled -> GpsNotificationState.DISABLED
    ageNanos == null -> GpsNotificationState.WAITING
    ageNanos > 5_000_000_000L -> GpsNotificationState.STALE
    // Null, NaN, negative or over-20 m accuracy falls through to POOR.
    accuracyM != null && accuracyM.isFinite() && accuracyM >= 0f && accuracyM <= 20f ->
        GpsNotificationState.READY
    else -> GpsNotificationState.POOR
}
