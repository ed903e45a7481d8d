package miui.globalbrowser.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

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
        if (uri == null || !uri.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            throw new MalformedURLException("Not a data URI");
        }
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
            if (i == 0 && parts[0].length() > 0 && parts[0].indexOf('=') < 0) {
                type = parts[0];
            } else if ("base64".equalsIgnoreCase(parts[i])) {
                base64 = true;
            }
        }
        mimeType = type == null ? "text/plain" : type;
        try {
            data = base64 ? Base64.decode(payload, Base64.DEFAULT) : URLDecoder.decode(payload, "UTF-8").getBytes("UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            throw new MalformedURLException("Bad data URI data: " + e.getMessage());
        }
    }

    public String getMimeType() {
        return mimeType;
    }

    public byte[] getData() {
        return data;
    }
}
