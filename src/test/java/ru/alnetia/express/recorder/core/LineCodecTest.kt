/*
 * Checks LineCodec's journal lines. Encoding then decoding a sample or an event must return an
 * equal value. Any line whose CRC, field count, field value or kind tag is wrong must decode as
 * Damaged. withCrc appends a correct CRC32 of the body as eight lowercase hex digits, so the cases
 * built with it fail on content alone.
 */
package ru.alnetia.express.recorder.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.zip.CRC32

class LineCodecTest {
    private val sample = Sample(
        elapsedRealtimeNanos = 5_000_000_000L, wallTimeMs = 1_700_000_000_000L, lat = 55.75, lon = 37.61,
        accuracyM = 4.5f, speedMps = 2f, bearingDeg = 90f, altitudeM = 150.25, provider = "gps", isMock = true,
        receivedElapsedRealtimeNanos = 5_000_100_000L, speedAccuracyMps = 0.5f,
    )

    private fun withCrc(body: String) =
        "$body," + CRC32().apply { update(body.toByteArray()) }.value.toString(16).padStart(8, '0')

    @Test
    fun samplesAndEventsRoundTripWithTheirOptionalTimingFields() {
        val bare = sample.copy(accuracyM = null, altitudeM = null, receivedElapsedRealtimeNanos = null, speedAccuracyMps = null)
        val noSpeedAccuracy = sample.copy(speedAccuracyMps = Float.NaN)
        val receivedMissing = sample.copy(receivedElapsedRealtimeNanos = null)
        // Full sample 14 fields, CRC included; dropping accuracy, altitude, receipt time and speed
        // accuracy gives 12, a NaN speed accuracy 13, and a missing receipt time alone still 14.
        for ((s, fields) in listOf(sample to 14, bare to 12, noSpeedAccuracy to 13, receivedMissing to 14)) {
            val line = LineCodec.encodeSample(s)
            assertEquals(fields, line.split(',').size)
            // A non-finite speed accuracy comes back as null, so the expected value maps it that
            // way.
            assertEquals(LineCodec.Decoded.SampleLine(s.copy(speedAccuracyMps = s.speedAccuracyMps?.takeIf { it.isFinite() })),
                LineCodec.decode(line))
        }
        val event = RecorderEvent(7L, 8L, EventCodes.PROVIDER_DISABLED)
        assertEquals(LineCodec.Decoded.EventLine(event), LineCodec.decode(LineCodec.encodeEvent(event)))
        // Encoding refuses an event code with uppercase letters or a space.
        assertThrows(IllegalArgumentException::class.java) { LineCodec.encodeEvent(event.copy(code = "Bad code")) }
    }

    @Test
    fun aLineIsDamagedWhenItsCrcOrFieldsAreWrong() {
        val line = LineCodec.encodeSample(sample)
        val body = line.substringBeforeLast(',')
        // Altered content under the old CRC, uppercase CRC hex, no CRC, an empty line, an extra
        // field, a 2 where the field before the provider reads 1, latitude 91, a non-numeric time,
        // and events with too few fields, a bad code or an unknown X tag.
        val damaged = listOf(
            line.replace("55.75", "55.76"),
            "$body,${line.substringAfterLast(',').uppercase()}",
            body,
            "",
            withCrc("$body,1"),
            withCrc(body.replace(",1,gps,", ",2,gps,")),
            withCrc(body.replace("55.75", "91.0")),
            withCrc(body.replace("5000000000", "abc")),
            withCrc("E,1,2"),
            withCrc("E,1,2,Bad"),
            withCrc("X,1,2,code"),
        )
        // The bad line is the assertion message, so a failure names it.
        for (bad in damaged) assertEquals(bad, LineCodec.Decoded.Damaged, LineCodec.decode(bad))
    }
}
