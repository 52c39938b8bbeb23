package ru.alnetia.express.recorder.core

import java.io.File
import java.io.FileOutputStream

/** Приёмник журнала поверх файла (дозапись и sync на диск). */
class FileJournalSink(file: File) : JournalSink {
    private val out = FileOutputStream(file, true)
    override fun write(bytes: ByteArray) = out.write(bytes)
    /**
     * Blocks until written bytes reach the storage device, not just the OS.
     */
    override fun sync() = out.fd.sync()
    override fun close() = out.close()
}
