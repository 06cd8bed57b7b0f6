package com.renritor.lm.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * License text helpers.
 */
public class LMUtils {

    /**
     * Dates shown to people, e.g. "Mar 5, 2027".
     */
    public static final DateFormat HR_DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);

    public static byte[] readEncryptedString(InputStream stream) throws IOException {
        // The stream is read as UTF-8 text.
        return readEncryptedString(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    /**
     * Reads Base64 text, ignoring line breaks and spaces, and returns the bytes it encodes.
     */
    public static byte[] readEncryptedString(Reader reader) throws IOException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        try {
            // Whitespace is removed first because the basic decoder rejects it, e.g. in license
            // text wrapped at 64 columns.
            return Base64.getDecoder().decode(text.toString().replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            // Bad Base64 becomes an IOException, so callers handle it the same way as read errors.
            throw new IOException("Bad encoded text: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts license data and reads it as properties text.
     */
    static Properties readProperties(byte[] encoded, Key key) throws LMException {
        try {
            Properties properties = new Properties();
            // Decrypted bytes are read as UTF-8, and Properties.load then handles escapes and
            // comments.
            properties.load(new StringReader(new String(LMEncryption.decrypt(encoded, key), StandardCharsets.UTF_8)));
            return properties;
        } catch (Exception e) {
            throw new LMException("Error decrypting license data", e);
        }
    }

    /**
     * Reads an ISO date (yyyy-MM-dd) as the start of that day; an empty value is null.
     */
    static Date parseDate(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Midnight in the system time zone, so the same date maps to different instants on
        // machines in different zones.
        return Date.from(LocalDate.parse(value.trim()).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
