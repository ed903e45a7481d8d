/*
 * Parses a data URI in the constructor into a MIME type and decoded bytes; after that the object
 * only hands out those two values. Base64 payloads are decoded with android.util.Base64 and all
 * others with percentDecode. Both kinds of decoding failure surface as MalformedURLException.
 */
package miui.globalbrowser.common.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

/**
 * A parsed data URI: data:[mimetype][;charset=...][;base64],data.
 */
public class DataUri {
    private static final String PREFIX = "data:";
    private final String mimeType;
    private final byte[] data;

    /**
     * @throws MalformedURLException when the text is no data URI or its data does not decode.
     */
    public DataUri(String uri) throws MalformedURLException {
        // The "data:" prefix is matched ignoring case, so "DATA:" is accepted too.
        if (uri == null || !uri.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            throw new MalformedURLException("Not a data URI");
        }
        // The first comma ends the header; any later commas belong to the payload.
        int comma = uri.indexOf(',');
        if (comma < 0) {
            throw new MalformedURLException("Comma expected in data URI");
        }
        String header = uri.substring(PREFIX.length(), comma);
        String payload = uri.substring(comma + 1);
        boolean base64 = false;
        String type = null;
        String[] parts = header.split(";");
        for (int i = 0; i < parts.length; i++) {
            // Only the first part can be the MIME type, and not when it contains '=', as in
            // "charset=utf-8". So "data:;charset=utf-8,x" and "data:,x" both get text/plain. A
            // charset parameter is skipped and never used for decoding.
            if (i == 0 && parts[0].length() > 0 && parts[0].indexOf('=') < 0) {
                type = parts[0];
            } else if ("base64".equalsIgnoreCase(parts[i])) {
                base64 = true;
            }
        }
        mimeType = type == null ? "text/plain" : type;
        try {
            data = base64 ? Base64.decode(payload, Base64.DEFAULT) : percentDecode(payload);
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            throw new MalformedURLException("Bad data URI data: " + e.getMessage());
        }
    }

    private static byte[] percentDecode(String s) throws UnsupportedEncodingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == '%') {
                // A '%' needs two more characters after it, so "ab%4" throws here.
                if (i + 3 > s.length()) {
                    throw new IllegalArgumentException("Incomplete escape");
                }
                int hi = Character.digit(s.charAt(i + 1), 16);
                int lo = Character.digit(s.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) {
                    throw new IllegalArgumentException("Bad escape");
                }
                // Two hex digits form one byte: "%41" writes 0x41.
                out.write((hi << 4) | lo);
                i += 3;
            } else {
                int start = i;
                while (i < s.length() && s.charAt(i) != '%') {
                    i++;
                }
                // Literal runs are written as their UTF-8 bytes, so "é" adds two bytes, while
                // "%E9" adds the single byte 0xE9.
                byte[] b = s.substring(start, i).getBytes("UTF-8");
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getData() {
        // The internal array itself is returned, so changes made by the caller change this
        // object's data.
        return data;
    }
}
