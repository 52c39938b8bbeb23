package ru.alnetia.express.nativerec

/**
 * gpsNotificationState picks these in priority order, from DISABLED down to READY.
 */
internal enum class GpsNotificationState {
    DISABLED,
    WAITING,
    STALE,
    POOR,
    READY,
}
