/*
 * Known journal event codes, plus a check that a code is 1 to 40 lowercase letters, digits or
 * underscores.
 */
package ru.alnetia.express.recorder.core

/** Допустимые коды событий журнала. */
object EventCodes {
    const val PROVIDER_ENABLED = "provider_enabled"
    const val PROVIDER_DISABLED = "provider_disabled"
    const val RECORDING_STARTED = "recording_started"
    const val RECORDING_STOPPED = "recording_stopped"

    private val CODE_RE = Regex("[a-z0-9_]{1,40}")

    /**
     * Matches the whole string, so an empty code or a 41-character code is rejected.
     */
    fun isValid(code: String): Boolean = CODE_RE.matches(code)
}
