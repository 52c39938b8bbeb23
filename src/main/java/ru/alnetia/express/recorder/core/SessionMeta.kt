/*
 * Holds one session's metadata and round-trips it through java.util.Properties. toProperties
 * writes each field as a string and leaves out null optional fields, and fromProperties parses
 * them back. fromProperties returns null when id, status, createdWallMs, startElapsedNanos,
 * pointCount or schemaVersion is missing or unparsable. withSummary replaces the journal-derived
 * counters and sample marks on a copy.
 */
package ru.alnetia.express.recorder.core

import java.util.Properties

/**
 * Метаданные сессии.
 *
 * [firstSampleElapsedNanos]/[lastSampleElapsedNanos] — отметки на одних часах сэмплов; длительность
 * считается только как их разница.
 */
data class SessionMeta(
    val id: String,
    val status: SessionStatus,
    val reason: String? = null,
    val createdWallMs: Long,
    val startElapsedNanos: Long,
    val endedWallMs: Long? = null,
    val pointCount: Int = 0,
    val rejectedCount: Int = 0,
    val mockCount: Int = 0,
    val damagedLines: Int = 0,
    val firstSampleElapsedNanos: Long? = null,
    val lastSampleElapsedNanos: Long? = null,
    val schemaVersion: Int = 1,
    val source: String = "device_gps",
    val recorderVersion: String = "android-recorder@1",
) {
    init {
        // Every construction, including the copy in withSummary, throws IllegalArgumentException
        // when the id fails isValidSessionId.
        require(isValidSessionId(id)) { "Некорректный id сессии" }
    }

    /** Длительность по МОНОТОННЫМ отметкам (null, если сэмплов нет или они вырожденные). */
    val durationNanos: Long?
        get() {
            val first = firstSampleElapsedNanos ?: return null
            val last = lastSampleElapsedNanos ?: return null
            // For example, first 1000 and last 4000 give 3000, while last 900 with first 1000
            // gives null instead of a negative duration.
            return (last - first).takeIf { it >= 0L }
        }

    /**
     * Status, reason and rejectedCount are kept as they are, because the summary carries no value
     * for them.
     */
    fun withSummary(s: JournalSummary): SessionMeta = copy(
        pointCount = s.points, mockCount = s.mock, damagedLines = s.damaged,
        firstSampleElapsedNanos = s.firstElapsedNanos, lastSampleElapsedNanos = s.lastElapsedNanos,
    )

    /**
     * Null optional fields are left out rather than written, so fromProperties reads them back as
     * null.
     */
    fun toProperties(): Properties = Properties().apply {
        setProperty("id", id)
        setProperty("schemaVersion", schemaVersion.toString())
        setProperty("source", source)
        setProperty("recorderVersion", recorderVersion)
        setProperty("status", status.wire)
        reason?.let { setProperty("reason", it) }
        setProperty("createdWallMs", createdWallMs.toString())
        setProperty("startElapsedNanos", startElapsedNanos.toString())
        endedWallMs?.let { setProperty("endedWallMs", it.toString()) }
        setProperty("pointCount", pointCount.toString())
        setProperty("rejectedCount", rejectedCount.toString())
        setProperty("mockCount", mockCount.toString())
        setProperty("damagedLines", damagedLines.toString())
        firstSampleElapsedNanos?.let { setProperty("firstSampleElapsedNanos", it.toString()) }
        lastSampleElapsedNanos?.let { setProperty("lastSampleElapsedNanos", it.toString()) }
    }

    companion object {
        /** Вернёт null, если обязательные ключи отсутствуют или не разбираются. */
        fun fromProperties(p: Properties): SessionMeta? {
            val id = p.getProperty("id") ?: return null
            // The id is checked here so that a bad id makes this method return null rather than
            // letting init throw.
            if (!isValidSessionId(id)) return null
            val status = SessionStatus.fromWire(p.getProperty("status")) ?: return null
            // Each "?: return null" exits fromProperties before the constructor runs. The
            // rejected, mock and damaged counts fall back to 0 when absent or unparsable, while
            // pointCount is required.
            return SessionMeta(
                id = id,
                status = status,
                reason = p.getProperty("reason"),
                createdWallMs = p.getProperty("createdWallMs")?.toLongOrNull() ?: return null,
                startElapsedNanos = p.getProperty("startElapsedNanos")?.toLongOrNull() ?: return null,
                endedWallMs = p.getProperty("endedWallMs")?.toLongOrNull(),
                pointCount = p.getProperty("pointCount")?.toIntOrNull() ?: return null,
                rejectedCount = p.getProperty("rejectedCount")?.toIntOrNull() ?: 0,
                mockCount = p.getProperty("mockCount")?.toIntOrNull() ?: 0,
                damagedLines = p.getProperty("damagedLines")?.toIntOrNull() ?: 0,
                firstSampleElapsedNanos = p.getProperty("firstSampleElapsedNanos")?.toLongOrNull(),
                lastSampleElapsedNanos = p.getProperty("lastSampleElapsedNanos")?.toLongOrNull(),
                schemaVersion = p.getProperty("schemaVersion")?.toIntOrNull() ?: return null,
                source = p.getProperty("source") ?: "device_gps",
                recorderVersion = p.getProperty("recorderVersion") ?: "android-recorder@1",
            )
        }
    }
}
