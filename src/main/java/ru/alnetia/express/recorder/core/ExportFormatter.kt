/*
 * Streams one recorded session into an Appendable as a JSON document or a GPX 1.1 track, calling
 * readJournal once so the journal is walked line by line. Both writers emit a header from meta and
 * then hand the journal to scan. scan decides which samples go out and counts the lines, while a
 * format-specific lambda appends each accepted sample in journal order. writeJson also keeps
 * events and prints them after the samples; writeGpx passes a no-op for events, so they are
 * counted but never written.
 */
package ru.alnetia.express.recorder.core

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Выгрузка сессии в JSON или GPX 1.1. Журнал читается потоком через [readJournal], целиком в
 * память не загружается. Точки, которые не продвигаются по elapsed-времени после последней
 * принятой, и повреждённые строки не выгружаются и считаются в [ExportStats.damaged] так же, как
 * в [SessionStore.summarize].
 */
object ExportFormatter {
    /**
     * Written, XML-escaped, as the creator attribute of the gpx root element.
     */
    private const val GPX_CREATOR = "Alnetia Express"

    /**
     * The result is one object: header fields from meta and the export time, then a samples array,
     * then an events array. The header counts are copied from meta, whereas the returned
     * ExportStats counts what this pass actually wrote.
     */
    fun writeJson(
        meta: SessionMeta,
        exportedWallMs: Long,
        readJournal: ((LineCodec.Decoded) -> Unit) -> Unit,
        out: Appendable,
    ): ExportStats {
        out.append('{')
        // Only the first field goes without a leading comma, so the object starts as {"id":... and
        // every later field adds ,"name":value.
        field(out, "id", jsonString(meta.id), first = true)
        field(out, "schemaVersion", meta.schemaVersion.toString())
        field(out, "source", jsonString(meta.source))
        field(out, "recorderVersion", jsonString(meta.recorderVersion))
        field(out, "status", jsonString(meta.status.wire))
        field(out, "reason", jsonString(meta.reason))
        field(out, "createdWallMs", meta.createdWallMs.toString())
        // jsonNanos quotes the value, so 1500000000 is written as "1500000000", and null stays
        // null.
        field(out, "startElapsedNanos", jsonNanos(meta.startElapsedNanos))
        field(out, "endedWallMs", meta.endedWallMs?.toString() ?: "null")
        field(out, "pointCount", meta.pointCount.toString())
        field(out, "rejectedCount", meta.rejectedCount.toString())
        field(out, "mockCount", meta.mockCount.toString())
        field(out, "damagedLines", meta.damagedLines.toString())
        field(out, "firstSampleElapsedNanos", jsonNanos(meta.firstSampleElapsedNanos))
        field(out, "lastSampleElapsedNanos", jsonNanos(meta.lastSampleElapsedNanos))
        field(out, "durationNanos", jsonNanos(meta.durationNanos))
        field(out, "exportedWallMs", exportedWallMs.toString())
        field(out, "timingDiagnosticsVersion", TimingDiagnostics.VERSION.toString())
        field(out, "timingClock", jsonString(TimingDiagnostics.CLOCK))
        out.append(",\"samples\":[")
        // Events are few, so they wait in memory until the samples array is closed.
        val events = ArrayList<RecorderEvent>()
        // scan passes the sample's position among accepted samples, so only index 0 is written
        // without a preceding comma.
        val stats = scan(readJournal, events::add) { s, index ->
            if (index > 0) out.append(',')
            out.append('{')
            field(out, "elapsedRealtimeNanos", jsonNanos(s.elapsedRealtimeNanos), first = true)
            field(out, "wallTime", s.wallTimeMs.toString())
            field(out, "lat", s.lat.toString())
            field(out, "lon", s.lon.toString())
            field(out, "accuracy", s.accuracyM?.toString() ?: "null")
            field(out, "speed", s.speedMps?.toString() ?: "null")
            field(out, "speedAccuracy", s.speedAccuracyMps?.toString() ?: "null")
            field(out, "bearing", s.bearingDeg?.toString() ?: "null")
            field(out, "altitude", s.altitudeM?.toString() ?: "null")
            field(out, "provider", jsonString(s.provider))
            field(out, "mock", s.isMock.toString())
            field(out, "receivedElapsedRealtimeNanos", jsonNanos(s.receivedElapsedRealtimeNanos))
            out.append('}')
        }
        out.append("],\"events\":[")
        events.forEachIndexed { index, e ->
            if (index > 0) out.append(',')
            out.append('{')
            field(out, "elapsedRealtimeNanos", jsonNanos(e.elapsedRealtimeNanos), first = true)
            field(out, "wallTime", e.wallTimeMs.toString())
            field(out, "code", jsonString(e.code))
            out.append('}')
        }
        out.append("]}")
        return stats
    }

    /**
     * Produces one trk with a single trkseg; its name is the session id and the metadata time is
     * the export time.
     */
    fun writeGpx(
        meta: SessionMeta,
        exportedWallMs: Long,
        readJournal: ((LineCodec.Decoded) -> Unit) -> Unit,
        out: Appendable,
    ): ExportStats {
        // The literal Z is right only because the zone is set to UTC on the next line; wall time 0
        // formats as 1970-01-01T00:00:00.000Z. A formatter per call keeps SimpleDateFormat's
        // mutable state local to this export.
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<gpx version=\"1.1\" creator=\"").append(xml(GPX_CREATOR))
            .append("\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
            .append("<metadata><time>").append(time.format(Date(exportedWallMs)))
            .append("</time></metadata>\n")
            .append("<trk><name>").append(xml(meta.id)).append("</name><trkseg>\n")
        // Events are dropped by the empty onEvent but still counted in the returned stats.
        val stats = scan(readJournal, {}) { s, _ ->
            out.append("<trkpt lat=\"").append(decimal(s.lat))
                .append("\" lon=\"").append(decimal(s.lon)).append("\">")
            // ele is written only when altitude is known; lat, lon and ele all use plain decimal
            // notation.
            s.altitudeM?.let { out.append("<ele>").append(decimal(it)).append("</ele>") }
            out.append("<time>").append(time.format(Date(s.wallTimeMs))).append("</time></trkpt>\n")
        }
        out.append("</trkseg></trk>\n</gpx>\n")
        return stats
    }

    /** Hands accepted samples (with their index) and events on; counts what it read. */
    private fun scan(
        readJournal: ((LineCodec.Decoded) -> Unit) -> Unit,
        onEvent: (RecorderEvent) -> Unit,
        onSample: (Sample, Int) -> Unit,
    ): ExportStats {
        // Counters for the returned ExportStats; points also serves as the zero-based index handed
        // to onSample.
        var points = 0
        var events = 0
        var damaged = 0
        // Null until the first accepted sample, so the first sample is never rejected by the time
        // check.
        var lastElapsedNanos: Long? = null
        readJournal { decoded ->
            when (decoded) {
                is LineCodec.Decoded.SampleLine -> {
                    val sample = decoded.sample
                    val last = lastElapsedNanos
                    // The comparison is against the last accepted sample and is strict: elapsed
                    // times 100, 200, 150, 200, 300 yield three samples (100, 200, 300) and two
                    // damaged lines.
                    if (last != null && sample.elapsedRealtimeNanos <= last) {
                        damaged++
                    } else {
                        // The index is taken before the increment, so the first accepted sample
                        // gets 0.
                        onSample(sample, points)
                        points++
                        lastElapsedNanos = sample.elapsedRealtimeNanos
                    }
                }
                is LineCodec.Decoded.EventLine -> {
                    onEvent(decoded.event)
                    events++
                }
                LineCodec.Decoded.Damaged -> damaged++
            }
        }
        return ExportStats(points, events, damaged)
    }

    /**
     * Appends the key unescaped and the value as given, so name must be a plain literal key and
     * json already valid JSON text.
     */
    private fun field(out: Appendable, name: String, json: String, first: Boolean = false) {
        if (!first) out.append(',')
        out.append('"').append(name).append("\":").append(json)
    }

    /** Nanoseconds go out as strings: a JS number is exact only up to 2^53. */
    private fun jsonNanos(value: Long?): String = value?.let { "\"$it\"" } ?: "null"

    private fun jsonString(value: String?): String {
        if (value == null) return "null"
        val sb = StringBuilder(value.length + 2).append('"')
        for (c in value) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c < ' ') sb.append(String.format(Locale.ROOT, "\\u%04x", c.code)) else sb.append(c)
            }
        }
        return sb.append('"').toString()
    }

    /** GPX numbers are xsd:decimal, which has no exponent: 1.0E-4 goes out as 0.00010. */
    private fun decimal(value: Double): String = BigDecimal.valueOf(value).toPlainString()

    /**
     * The ampersand must be replaced first; otherwise the & inside entities added later would be
     * escaped again, turning < into &amp;lt;.
     */
    private fun xml(value: String): String = value
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")
}
