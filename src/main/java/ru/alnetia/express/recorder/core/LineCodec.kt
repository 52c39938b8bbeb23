/*
 * Turns Sample and RecorderEvent values into comma-separated journal lines ending in a CRC32
 * checksum, and parses such lines back. The encoders build a field list, join it and append the
 * checksum of the joined body. decode verifies that checksum first, then picks decodeSample or
 * decodeEvent by tag and field count. Any failed check or malformed value yields the single
 * Damaged result instead of an exception.
 */
package ru.alnetia.express.recorder.core

import java.util.zip.CRC32
import kotlin.text.Charsets

/**
 * Кодек строки журнала. Формат строки выборки (первые 12 полей обязательны):
 *
 *     P,<elapsedRealtimeNanos>,<wallTimeMs>,<lat>,<lon>,<accuracyM>,<speedMps>,<bearingDeg>,
 *       <altitudeM>,<isMock>,<provider>[,<receivedElapsedRealtimeNanos>[,<speedAccuracyMps>]],<crc32hex>
 *
 * где `crc32hex` — CRC32 по всей части строки до последней запятой (8 hex-символов). Строка
 * «P» при 13-м поле несёт только момент получения, при 14-м — ещё speedAccuracy.
 *
 * Строка события:
 *
 *     E,<elapsedRealtimeNanos>,<wallTimeMs>,<code>,<crc32hex>
 *
 * Отсутствующие значения пишутся пустой строкой. Поле provider не должно содержать запятых.
 */
object LineCodec {
    private const val SAMPLE = "P"
    private const val EVENT = "E"

    /** Минимальное число полей строки выборки (с crc32): P + 10 полей данных + crc32. */
    private const val SAMPLE_FIELDS = 12

    /** С добавленным receivedElapsedRealtimeNanos. */
    private const val SAMPLE_TIMING_FIELDS = 13

    /** С добавленными receivedElapsedRealtimeNanos и speedAccuracy. */
    private const val SAMPLE_SPEED_ACCURACY_FIELDS = 14

    /** Фиксированное число полей строки события (с crc32): E + 3 поля данных + crc32. */
    private const val EVENT_FIELDS = 5

    fun encodeSample(s: Sample): String {
        val speedAccuracyMarker = TimingDiagnostics.speedAccuracyMps(s.speedAccuracyMps)
        // The received time is written, empty if absent, whenever speed accuracy is, so speed
        // accuracy always lands at index 12. With both values the line has 14 fields, with only
        // the received time 13, and with neither 12.
        val timingFields = when {
            speedAccuracyMarker != null -> listOf(
                s.receivedElapsedRealtimeNanos?.toString().orEmpty(),
                speedAccuracyMarker.toString(),
            )

            s.receivedElapsedRealtimeNanos != null -> listOf(s.receivedElapsedRealtimeNanos.toString())
            else -> emptyList()
        }
        val fields = listOf(
            SAMPLE,
            s.elapsedRealtimeNanos.toString(),
            s.wallTimeMs.toString(),
            s.lat.toString(),
            s.lon.toString(),
            s.accuracyM?.toString().orEmpty(),
            s.speedMps?.toString().orEmpty(),
            s.bearingDeg?.toString().orEmpty(),
            s.altitudeM?.toString().orEmpty(),
            if (s.isMock) "1" else "0",
            s.provider,
        ) + timingFields
        val body = fields.joinToString(",")
        return "$body,${crc(body)}"
    }

    fun encodeEvent(e: RecorderEvent): String {
        // An invalid code fails here with IllegalArgumentException rather than producing a line
        // that decodeEvent would reject as Damaged.
        require(EventCodes.isValid(e.code)) { "Недопустимый код события" }
        val body = listOf(EVENT, e.elapsedRealtimeNanos.toString(), e.wallTimeMs.toString(), e.code).joinToString(",")
        return "$body,${crc(body)}"
    }

    fun decode(line: String): Decoded {
        val idx = line.lastIndexOf(',')
        // An index of -1 or 0 leaves no body to checksum.
        if (idx <= 0) return Decoded.Damaged
        val body = line.substring(0, idx)
        // The comparison is an exact string match against crc's 8 lowercase hex digits, so an
        // altered or truncated line fails here.
        if (crc(body) != line.substring(idx + 1)) return Decoded.Damaged
        val f = line.split(',')
        return try {
            when {
                f[0] == SAMPLE && f.size in SAMPLE_FIELDS..SAMPLE_SPEED_ACCURACY_FIELDS ->
                    decodeSample(f)

                f[0] == EVENT && f.size == EVENT_FIELDS -> decodeEvent(f)
                else -> Decoded.Damaged
            }
        } catch (_: NumberFormatException) {
            Decoded.Damaged
        }
    }

    private fun decodeSample(f: List<String>): Decoded {
        // Only the exact strings "1" and "0" are accepted.
        val isMock = when (f[9]) {
            "1" -> true
            "0" -> false
            else -> return Decoded.Damaged
        }
        val sample = Sample(
            elapsedRealtimeNanos = f[1].toLong(),
            wallTimeMs = f[2].toLong(),
            lat = f[3].toDouble(),
            lon = f[4].toDouble(),
            accuracyM = f[5].ifEmpty { null }?.toFloat(),
            speedMps = f[6].ifEmpty { null }?.toFloat(),
            bearingDeg = f[7].ifEmpty { null }?.toFloat(),
            altitudeM = f[8].ifEmpty { null }?.toDouble(),
            provider = f[10],
            isMock = isMock,
            receivedElapsedRealtimeNanos = if (f.size >= SAMPLE_TIMING_FIELDS) {
                // The size guard matters because in a 12-field line index 11 is the checksum.
                f[11].ifEmpty { null }?.toLong()
            } else {
                null
            },
            speedAccuracyMps = if (f.size == SAMPLE_SPEED_ACCURACY_FIELDS) {
                // In a 13-field line index 12 is the checksum. The parsed value passes through the
                // same TimingDiagnostics call that encodeSample uses.
                TimingDiagnostics.speedAccuracyMps(f[12].ifEmpty { null }?.toFloat())
            } else {
                null
            },
        )
        // A line that parses but gets a non-null reason from the validator is still reported as
        // Damaged.
        return if (SampleValidator.rejectReason(sample, null) == null) Decoded.SampleLine(sample) else Decoded.Damaged
    }

    private fun decodeEvent(f: List<String>): Decoded {
        if (!EventCodes.isValid(f[3])) return Decoded.Damaged
        return Decoded.EventLine(
            RecorderEvent(elapsedRealtimeNanos = f[1].toLong(), wallTimeMs = f[2].toLong(), code = f[3]),
        )
    }

    private fun crc(body: String): String {
        val crc = CRC32()
        crc.update(body.toByteArray(Charsets.UTF_8))
        // CRC32 keeps an unsigned 32-bit value in a Long, so padding gives a fixed width. For
        // example, 0x1a2b becomes "00001a2b".
        return crc.value.toString(16).padStart(8, '0')
    }

    /**
     * Damaged does not say which check failed.
     */
    sealed class Decoded {
        data class SampleLine(val sample: Sample) : Decoded()
        data class EventLine(val event: RecorderEvent) : Decoded()
        object Damaged : Decoded()
    }
}
