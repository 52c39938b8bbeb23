package ru.alnetia.express.recorder.core

import java.io.Closeable

/** Приёмник строк журнала: запись и синхронизация на диск. */
interface JournalSink : Closeable {
    /**
     * Bytes may stay buffered until sync() is called.
     */
    fun write(bytes: ByteArray)

    /** Дать записанным данным физически уехать на диск. */
    fun sync()
}
