/*
 * Defines the session states, their wire strings and the one allowed move from RECORDING to a
 * terminal state.
 */
package ru.alnetia.express.recorder.core

/** Жизненный цикл сессии. Допустим только recording -> терминальное; обратно — нельзя. */
enum class SessionStatus(val wire: String) {
    RECORDING("recording"),
    STOPPED("stopped"),
    INTERRUPTED("interrupted");

    val isTerminal: Boolean get() = this != RECORDING

    companion object {
        /**
         * A null or unknown string gives null.
         */
        fun fromWire(value: String?): SessionStatus? = entries.firstOrNull { it.wire == value }

        /**
         * Terminal states cannot move, and RECORDING cannot move to RECORDING.
         */
        fun canTransition(from: SessionStatus, to: SessionStatus): Boolean =
            from == RECORDING && to.isTerminal
    }
}
