/*
 * Validates an export before anything is written. The MIME type picks the extension, the text must
 * be non-empty and at most MAX_BYTES once UTF-8 encoded, and the requested name is reduced to a
 * bare file name. Failures throw Invalid with a message and a code, which the plugin passes on as
 * the rejection.
 */
package ru.alnetia.express.exporter;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;

final class ExportRequest {
    /**
     * 32 MiB, that is 33,554,432 bytes.
     */
    static final int MAX_BYTES = 32 * 1024 * 1024;
    final String filename;
    final String mimeType;
    final byte[] bytes;

    private ExportRequest(String filename, String mimeType, byte[] bytes) {
        this.filename = filename;
        this.mimeType = mimeType;
        this.bytes = bytes;
    }

    static ExportRequest prepare(String requestedFilename, String mimeType, String text) {
        String extension;
        // Only these two MIME types are accepted; anything else, null included, is rejected.
        if ("application/json".equals(mimeType)) {
            extension = ".json";
        } else if ("application/gpx+xml".equals(mimeType)) {
            extension = ".gpx";
        } else {
            throw new Invalid("Поддерживаются только JSON и GPX.", "invalid_export");
        }

        if (text == null || text.isEmpty()) {
            throw new Invalid("Нет данных для сохранения.", "invalid_export");
        }
        // Reject oversized strings before allocating their UTF-8 representation.
        if (text.length() > MAX_BYTES) throw tooLarge();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Each UTF-16 unit encodes to at least one byte, so the length check is only a lower
        // bound; 20 million Cyrillic characters pass it but encode to 40 million bytes and fail
        // here.
        if (bytes.length > MAX_BYTES) throw tooLarge();
        return new ExportRequest(
            safeFilename(requestedFilename, extension), mimeType, bytes);
    }

    private static Invalid tooLarge() {
        return new Invalid(
            "Файл превышает 32 МиБ. Выберите отдельный заезд.",
            "export_too_large"
        );
    }

    /**
     * Keeps the user's filename while giving the selected provider no path to resolve.
     */
    static String safeFilename(String requested, String extension) {
        String value = requested == null ? "" : requested;
        value = Normalizer.normalize(value, Normalizer.Form.NFC).replace('\\', '/');
        int slash = value.lastIndexOf('/');
        // Keeps only the last path segment: "a\b/ride.gpx" becomes "ride.gpx".
        if (slash >= 0) value = value.substring(slash + 1);
        // Control, format and reserved characters become underscores, then surrounding dots and
        // spaces go: "..trip?.gpx " becomes "trip_.gpx".
        value = value.replaceAll("[\\p{Cc}\\p{Cf}:*?\"<>|]", "_")
            .trim()
            .replaceAll("^[. ]+|[. ]+$", "");
        String lower = value.toLowerCase(Locale.ROOT);
        // Either known extension is removed, whatever the MIME type, so "trip_.gpx" exported as
        // JSON becomes "trip_.json".
        if (lower.endsWith(".json")) value = value.substring(0, value.length() - 5);
        else if (lower.endsWith(".gpx")) value = value.substring(0, value.length() - 4);
        // Strips dots or spaces exposed by the extension removal, so "ride..json" reduces to
        // "ride".
        value = value.replaceAll("[. ]+$", "");
        if (value.isEmpty()) value = "alnetia-ride";
        // Bound by Unicode code points, not UTF-16 units, to avoid splitting an astral character.
        if (value.codePointCount(0, value.length()) > 120) {
            // The 120-code-point limit applies to the base name; the extension is appended
            // afterwards.
            value = value.substring(0, value.offsetByCodePoints(0, 120));
        }
        return value + extension;
    }

    static final class Invalid extends IllegalArgumentException {
        final String code;
        Invalid(String message, String code) {
            super(message);
            this.code = code;
        }
    }
}
