/*
 * Reads a whole InputStream into a String as UTF-8, copying up to 8192 characters at a time into a
 * StringWriter.
 */
package miui.globalbrowser.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    public FileUtils() {
    }

    public static String getInputStreamContent(InputStream is) {
        if(is != null) {
            StringWriter sw = new StringWriter();
            InputStreamReader in = null;

            String content;
            // Any exception while reading is printed, and the method then returns null, dropping
            // whatever text was already read.
            try {
                in = new InputStreamReader(is, StandardCharsets.UTF_8);
                char[] buffer = new char[8192];

                int len;
                while((len = in.read(buffer)) != -1) {
                    sw.write(buffer, 0, len);
                }

                content = sw.toString();
                return content;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            content = null;
            return content;
        } else {
            return null;
        }
    }
}
