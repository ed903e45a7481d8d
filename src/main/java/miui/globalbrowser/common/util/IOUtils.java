/*
 * Copies bytes or characters between streams and reads a stream into a String. toString wraps the
 * input in an InputStreamReader for the given charset and passes it to the Reader-to-Writer copy.
 * That copy, like the byte copy, loops over a 4096-element buffer until read returns -1. None of
 * the copy methods close their streams; closeQuietly does that.
 */
package miui.globalbrowser.common.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class IOUtils {
    public static final char DIR_SEPARATOR = File.separatorChar;
    /**
     * Set once in the static block to whatever PrintWriter.println writes, which is the platform
     * line separator.
     */
    public static final String LINE_SEPARATOR;

    public IOUtils() {
    }

    public static void closeQuietly(InputStream inputStream) {
        closeQuietly((Closeable)inputStream);
    }

    public static void closeQuietly(OutputStream outputStream) {
        closeQuietly((Closeable)outputStream);
    }

    /**
     * A null argument is ignored and an IOException from close is swallowed; any other exception
     * still propagates.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if(closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            ;
        }

    }

    public static String toString(InputStream input, Charset encoding) throws IOException {
        StringWriter sw = new StringWriter();
        copy(input, sw, encoding);
        return sw.toString();
    }

    public static String toString(InputStream input, String encoding) throws IOException {
        // Charset.forName throws for an unknown or malformed charset name before any input is
        // read.
        return toString(input, Charset.forName(encoding));
    }

    public static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);
        // Counts above Integer.MAX_VALUE (2147483647) come back as -1, so a caller that needs the
        // exact count of a larger copy must use copyLarge.
        return count > 2147483647L?-1:(int)count;
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        return copyLarge(input, output, new byte[4096]);
    }

    public static long copyLarge(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        long count;
        int n;
        for(count = 0L; -1 != (n = input.read(buffer)); count += n) {
            output.write(buffer, 0, n);
        }

        return count;
    }

    public static void copy(InputStream input, Writer output, Charset inputCharset) throws IOException {
        InputStreamReader in = new InputStreamReader(input, inputCharset);
        copy(in, output);
    }

    public static int copy(Reader input, Writer output) throws IOException {
        long count = copyLarge(input, output);
        return count > 2147483647L?-1:(int)count;
    }

    public static long copyLarge(Reader input, Writer output) throws IOException {
        return copyLarge(input, output, new char[4096]);
    }

    public static long copyLarge(Reader input, Writer output, char[] buffer) throws IOException {
        long count;
        int n;
        for(count = 0L; -1 != (n = input.read(buffer)); count += n) {
            output.write(buffer, 0, n);
        }

        return count;
    }

    static {
        StringWriter buf = new StringWriter(4);
        PrintWriter out = new PrintWriter(buf);
        out.println();
        LINE_SEPARATOR = buf.toString();
        out.close();
    }
}
