package ru.alnetia.express.exporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ExportRequestTest {
    private static String code(String mimeType, String text) {
        return assertThrows(ExportRequest.Invalid.class,
            () -> ExportRequest.prepare("ride", mimeType, text)).code;
    }

    @Test
    public void prepareAcceptsOnlyNonEmptyJsonOrGpxUpTo32MiB() {
        ExportRequest gpx = ExportRequest.prepare("ride.json", "application/gpx+xml", "<gpx/>");
        assertEquals("ride.gpx", gpx.filename);
        assertArrayEquals("<gpx/>".getBytes(StandardCharsets.UTF_8), gpx.bytes);
        assertEquals("invalid_export", code("text/csv", "a"));
        assertEquals("invalid_export", code("application/json", null));
        assertEquals("export_too_large", code("application/json", "a".repeat(ExportRequest.MAX_BYTES + 1)));
        // Fewer chars than the limit, but two bytes each in UTF-8.
        assertEquals("export_too_large", code("application/json", "ж".repeat(ExportRequest.MAX_BYTES / 2 + 1)));
        assertEquals(ExportRequest.MAX_BYTES,
            ExportRequest.prepare("r", "application/json", "a".repeat(ExportRequest.MAX_BYTES)).bytes.length);
    }

    @Test
    public void safeFilenameKeepsTheNameButNoPath() {
        assertEquals("ride.json", ExportRequest.safeFilename("..\\dir/ride.gpx", ".json"));
        assertEquals("a_b_c.gpx", ExportRequest.safeFilename(" a:b\u0000c. ", ".gpx"));
        assertEquals("alnetia-ride.json", ExportRequest.safeFilename("...", ".json"));
        assertEquals("alnetia-ride.json", ExportRequest.safeFilename(null, ".json"));
        assertEquals("trip.json", ExportRequest.safeFilename("trip. .JSON", ".json"));
        String astral = "a".repeat(119) + "\uD83D\uDEB2" + "tail";
        assertEquals("a".repeat(119) + "\uD83D\uDEB2.gpx", ExportRequest.safeFilename(astral, ".gpx"));
    }
}
