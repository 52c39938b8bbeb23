package ru.alnetia.express.recorder.core

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * File-based store for recording sessions. No Android context — all paths are
 * injected by the caller.
 *
 * On-disk layout under [root]:
 * ```
 * <root>/<sessionId>/meta.properties   — atomic write-then-rename
 * <root>/<sessionId>/points.csv        — journal, one line per point/event
 * ```
 *
 * - journal lines that can't be decoded (including over-long ones) are skipped and counted
 *   in [JournalSummary.damaged];
 * - meta.properties is written via tmp+rename, so it is never observed half-written;
 * - a session left in `RECORDING` is reclassified as `INTERRUPTED` by [recoverInterrupted],
 *   except for the ids the caller passes as still live.
 */
class SessionStore(
    val root: File,
    private val limits: Limits = Limits(),
    private val freeSpace: (File) -> Long = { it.usableSpace },
) {

    fun sessionDir(id: String): File {
        // All path helpers go through here, so a rejected id never reaches any file operation.
        require(isValidSessionId(id)) { "Некорректный id сессии" }
        return File(root, id)
    }

    fun journalFile(id: String): File = File(sessionDir(id), JOURNAL_NAME)

    private fun metaFile(id: String): File = File(sessionDir(id), META_NAME)

    /**
     * Free space where new sessions will be stored: the volume of [root] if it already
     * exists, otherwise of its parent.
     */
    fun freeBytes(): Long {
        // parentFile is null for a bare relative name. The default lambda then gets the missing
        // root, whose usableSpace is 0, so create fails with StorageFullException.
        val anchor = if (root.exists()) root else (root.parentFile ?: root)
        return freeSpace(anchor)
    }

    private fun ensureRoot() {
        if (!root.isDirectory && !root.mkdirs()) {
            throw IOException("Не удалось создать каталог сессий")
        }
    }

    // listFiles returns null when root is missing or unreadable; that is treated as no sessions.
    private fun sessionDirs(): List<File> =
        root.listFiles()?.filter { it.isDirectory && isValidSessionId(it.name) } ?: emptyList()

    /**
     * Creates `<root>/<id>/` with an initial `meta.properties` (status `RECORDING`) and an
     * empty journal. Throws [StorageFullException] if free space is below
     * [Limits.minFreeBytesToStart], [SessionLimitException] if [Limits.maxSessions] existing
     * sessions are already present, or [IOException] if the session already exists or its
     * directory or journal can't be created.
     */
    fun create(id: String, createdWallMs: Long, startElapsedNanos: Long): SessionMeta {
        ensureRoot()

        if (freeBytes() < limits.minFreeBytesToStart) {
            throw StorageFullException("Недостаточно свободного места для новой записи")
        }
        // Counts every directory with a valid id, including ones whose meta is missing or corrupt,
        // so such directories also use up the limit.
        if (sessionDirs().size >= limits.maxSessions) {
            throw SessionLimitException(
                "Достигнут предел числа сохранённых сессий (${limits.maxSessions})",
            )
        }

        val dir = sessionDir(id)
        if (dir.exists()) {
            throw IOException("Сессия с таким id уже существует")
        }
        if (!dir.mkdirs()) {
            throw IOException("Не удалось создать каталог сессии")
        }

        val meta = SessionMeta(
            id = id,
            status = SessionStatus.RECORDING,
            createdWallMs = createdWallMs,
            startElapsedNanos = startElapsedNanos,
        )
        writeMeta(meta)

        // Meta is written before this, so a failure here leaves a RECORDING meta with no journal.
        // Recovery marks it INTERRUPTED with an empty summary, because readJournal returns early
        // when the file is missing.
        if (!journalFile(id).createNewFile()) {
            throw IOException("Не удалось создать журнал точек")
        }
        return meta
    }

    /**
     * Atomically replaces `meta.properties` (tmp file + rename). Callers must keep `meta.id`
     * equal to the existing record's id — this method does not touch the directory name.
     */
    fun writeMeta(meta: SessionMeta) {
        val target = metaFile(meta.id)
        // The tmp file sits in the session directory, so the move is a rename within one file
        // store. ATOMIC_MOVE throws if source and target are on different stores.
        val tmp = File(target.parentFile, "$META_NAME.tmp")
        FileOutputStream(tmp).use { out ->
            val writer = OutputStreamWriter(out, Charsets.UTF_8)
            meta.toProperties().store(writer, null)
            writer.flush()
            // The writer buffers, so it is flushed first and then the fd is synced. This puts the
            // tmp content on disk before the rename makes it visible as meta.properties.
            out.fd.sync()
        }
        Files.move(
            tmp.toPath(),
            target.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    /**
     * null if the file is missing, unreadable, corrupt or belongs to another id — repaired by
     * [recoverInterrupted].
     */
    fun readMeta(id: String): SessionMeta? {
        val file = metaFile(id)
        if (!file.isFile) return null
        return try {
            val props = Properties()
            file.inputStream().use { input ->
                props.load(InputStreamReader(input, Charsets.UTF_8))
            }
            // A meta whose id differs from its directory name is treated like a corrupt one.
            SessionMeta.fromProperties(props)?.takeIf { it.id == id }
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * All valid sessions found on disk, newest first. Directories whose `meta.properties`
     * is missing or corrupt are skipped here — use [recoverInterrupted] to repair them.
     */
    fun list(): List<SessionMeta> =
        sessionDirs()
            .mapNotNull { readMeta(it.name) }
            .sortedByDescending { it.createdWallMs }

    /**
     * Streams the journal line by line to [consumer]. Lines end with `\n`, `\r` or `\r\n`;
     * empty lines are skipped, and a line longer than [MAX_JOURNAL_LINE_CHARS] is reported
     * as [LineCodec.Decoded.Damaged] without keeping its content in memory.
     */
    fun readJournal(id: String, consumer: (LineCodec.Decoded) -> Unit) {
        val file = journalFile(id)
        if (!file.isFile) return
        InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { reader ->
            val buffer = CharArray(8192)
            val line = StringBuilder(256)
            var overflow = false

            fun consumeLine() {
                if (overflow) {
                    consumer(LineCodec.Decoded.Damaged)
                } else if (line.isNotEmpty()) {
                    consumer(LineCodec.decode(line.toString()))
                }
                line.setLength(0)
                overflow = false
            }

            // A '\n' right after '\r' belongs to the same line break.
            var afterCr = false
            while (true) {
                val read = reader.read(buffer)
                if (read == -1) break
                for (i in 0 until read) {
                    val c = buffer[i]
                    when (c) {
                        '\n' -> if (!afterCr) consumeLine()
                        '\r' -> consumeLine()
                        else -> if (line.length < MAX_JOURNAL_LINE_CHARS) line.append(c) else overflow = true
                    }
                    // Set after every char, and kept across buffer reads, so a '\r' at the end of
                    // one read and a '\n' at the start of the next still count as a single line
                    // break.
                    afterCr = c == '\r'
                }
            }
            // Emits a last line that has no trailing break. If the file ends with a break, the
            // buffer is empty, the flag is clear and nothing is emitted.
            consumeLine()
        }
    }

    fun summarize(id: String): JournalSummary {
        var pointsCount = 0
        var mockPointsCount = 0
        var eventsCount = 0
        var skippedCount = 0
        var firstElapsedNanos: Long? = null
        var lastElapsedNanos: Long? = null
        var firstWallMs: Long? = null
        readJournal(id) { decoded ->
            when (decoded) {
                is LineCodec.Decoded.SampleLine -> {
                    val sample = decoded.sample
                    // Samples must strictly advance in elapsed time; a sample that doesn't
                    // (including an equal timestamp) is counted as skipped.
                    val lastNanos = lastElapsedNanos
                    // A sample is compared only with the last accepted one. For elapsed times 100,
                    // 200, 200, 150, 300 the result is pointsCount 3, skippedCount 2 and
                    // lastElapsedNanos 300.
                    if (lastNanos != null && sample.elapsedRealtimeNanos <= lastNanos) {
                        skippedCount++
                        return@readJournal
                    }
                    pointsCount++
                    if (sample.isMock) mockPointsCount++
                    if (firstElapsedNanos == null) {
                        firstElapsedNanos = sample.elapsedRealtimeNanos
                        // First wall time comes from the first accepted sample, not from the first
                        // line of the file.
                        firstWallMs = sample.wallTimeMs
                    }
                    lastElapsedNanos = sample.elapsedRealtimeNanos
                }
                is LineCodec.Decoded.EventLine -> eventsCount++
                LineCodec.Decoded.Damaged -> skippedCount++
            }
        }
        return JournalSummary(
            points = pointsCount,
            mock = mockPointsCount,
            events = eventsCount,
            damaged = skippedCount,
            firstElapsedNanos = firstElapsedNanos,
            lastElapsedNanos = lastElapsedNanos,
            firstWallMs = firstWallMs,
        )
    }

    /**
     * Recovers sessions left in `RECORDING` for sessions NOT in [liveIds]: a missing or
     * corrupt meta is rebuilt from the journal (`meta_damaged`; skipped if there is no
     * journal either), then aggregates are recomputed and status set to `INTERRUPTED` with
     * `endedWallMs = nowWallMs`. Returns the ids it repaired. Sessions whose status is not
     * `RECORDING` are skipped.
     */
    fun recoverInterrupted(liveIds: Set<String>, nowWallMs: Long): List<String> {
        val repaired = ArrayList<String>()
        var firstFailure: IOException? = null
        for (dir in sessionDirs()) {
            val id = dir.name
            // Live sessions are skipped so their meta is not overwritten while they are still
            // recording.
            if (id in liveIds) continue
            try {
                val meta = readMeta(id)
                // Sessions already finished are skipped before the journal is scanned.
                if (meta != null && meta.status != SessionStatus.RECORDING) continue
                val summary = summarize(id)
                val base = if (meta != null) {
                    meta
                } else {
                    // No usable meta.properties — try to salvage start/wall time from the journal.
                    if (!journalFile(id).isFile) continue
                    SessionMeta(
                        id = id,
                        status = SessionStatus.RECORDING,
                        reason = Reasons.META_DAMAGED,
                        createdWallMs = summary.firstWallMs ?: dir.lastModified(),
                        startElapsedNanos = summary.firstElapsedNanos ?: 0L,
                    )
                }
                val reason = if (meta == null) Reasons.META_DAMAGED else Reasons.PROCESS_RESTART
                val recovered = base.withSummary(summary).copy(
                    status = SessionStatus.INTERRUPTED,
                    reason = reason,
                    endedWallMs = nowWallMs,
                )
                writeMeta(recovered)
                repaired.add(id)
            } catch (e: IOException) {
                // A failing directory doesn't stop recovery of the remaining ones; the first
                // failure is rethrown after the loop with later ones attached as suppressed.
                if (firstFailure == null) firstFailure = e else firstFailure.addSuppressed(e)
            }
        }
        firstFailure?.let { throw it }
        return repaired
    }

    companion object {
        const val JOURNAL_NAME = "points.csv"
        const val META_NAME = "meta.properties"

        /**
         * Maximum journal line length in chars, line break excluded. A longer line is
         * reported as damaged as a whole and its content is not kept.
         */
        private const val MAX_JOURNAL_LINE_CHARS = 1_024
    }
}
