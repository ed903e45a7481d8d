package stub.files;

import com.sun.net.httpserver.HttpExchange;

import stub.LocalServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a web server holding files to download or play, on this machine (127.0.0.1, a free
 * port): it serves the files of one folder as a plain file server does, by their path under it,
 * with Content-Type from the name, Content-Length, Accept-Ranges, and a 206 with Content-Range for
 * a "Range: bytes=a-b" request (416 past the end). A HEAD request gets the headers only; a path
 * outside the folder or a missing file gets 404. "/slow/SIZE/NAME" is a file of SIZE bytes sent
 * slowly (160 KB a second on each request), as a far server sends a big file.
 */
public class FileServer extends LocalServer {
    private static final Pattern SLOW = Pattern.compile("/slow/(\\d+)/([^/]+)");
    private final File root;

    public FileServer(File root) {
        this.root = root.getAbsoluteFile();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name());
            Matcher slow = SLOW.matcher(path);
            File file = slow.matches() ? sized(Long.parseLong(slow.group(1)), slow.group(2))
                    : new File(root, path).getCanonicalFile();
            if (!slow.matches() && !file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                send(exchange, 404, null, 0, 0, false);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            long length = file.length();
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null || !range.startsWith("bytes=")) {
                send(exchange, 200, file, 0, length, slow.matches());
                return;
            }
            String[] parts = range.substring(6).split("-", -1);
            long start = parts[0].isEmpty() ? Math.max(0, length - Long.parseLong(parts[1])) : Long.parseLong(parts[0]);
            long end = parts[0].isEmpty() || parts[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(parts[1]), length - 1);
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, null, 0, 0, false);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            send(exchange, 206, file, start, end - start + 1, slow.matches());
        } finally {
            exchange.close();
        }
    }

    /** A file of the size under the name, of zero bytes, made once in a folder of its own. */
    private static File sized(long size, String name) throws IOException {
        File file = new File(new File(System.getProperty("java.io.tmpdir"), "stub-files-" + size), name);
        if (file.length() != size) {
            file.getParentFile().mkdirs();
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(size);
            }
        }
        return file;
    }

    private static void send(HttpExchange exchange, int status, File file, long offset, long count, boolean slow)
            throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (file == null) {
            System.out.println("> stub files: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        System.out.println("> stub files: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
        exchange.sendResponseHeaders(status, head ? -1 : count);
        if (head) {
            return;
        }
        byte[] buffer = new byte[8192];
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(offset);
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
                if (slow) {
                    pause(50);
                }
            }
        }
    }

    private static void pause(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
