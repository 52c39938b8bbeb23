/*
 * Fixed lowercase string constants for reason codes, so every caller uses the same spelling of
 * each code.
 */
package ru.alnetia.express.recorder.core

/** Коды причин. */
object Reasons {
    const val STORAGE_FULL = "storage_full"
    const val SERVICE_DESTROYED = "service_destroyed"
    const val PROCESS_RESTART = "process_restart"
    const val STORAGE_ERROR = "storage_error"
    const val LIMIT_REACHED = "limit_reached"
    const val NO_GPS_PROVIDER = "no_gps_provider"
    const val PERMISSION_REVOKED = "permission_revoked"
    const val META_DAMAGED = "meta_damaged"
}
