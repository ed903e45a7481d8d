/*
 * Answers each request from the folder and the request's headers alone. Unlike common static file
 * servers, it sends no Last-Modified or ETag and reads no If-Range or If-Modified-Since. It
 * therefore never answers 304, and it serves the asked range even if the file changed between
 * requests.
 */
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

/**
 * Stands in for a web server holding files to download or play, on this machine (127.0.0.1, a free
 * port): it serves the files of one folder as a plain file server does, by their path under it,
 * with Content-Type from the name, Content-Length, Accept-Ranges, and a 206 with Content-Range for
 * a "Range: bytes=a-b" request (416 past the end). A HEAD request gets the headers only; a path
 * outside the folder or a missing file gets 404. With a rate set, each answer's body goes at most
 * that many bytes a second, as over a slow network; with a Cache-Control set, each file's answer has it, as a
 * server's configuration gives it.
 */
public class FileServer extends LocalServer {
    private final File root;
    /** Bytes a second for each answer's body; 0 for as fast as it goes. */
    private long rate;
    /** The Cache-Control of each file's answer; null for none. */
    private String cacheControl;

    public FileServer(File root) {
        this.root = root.getAbsoluteFile();
    }

    public void setRate(long bytesPerSecond) {
        rate = bytesPerSecond;
    }

    public void setCacheControl(String value) {
        cacheControl = value;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            // URLDecoder turns a "+" into a space, so a path such as /a+b.txt looks for "a b.txt".
            // A file server that decodes only percent escapes in a path keeps the "+" as it is.
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name());
            File file = fileUnder(root, path);
            if (file == null) {
                send(exchange, 404, null, 0, 0);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (cacheControl != null) {
                exchange.getResponseHeaders().set("Cache-Control", cacheControl);
            }
            long length = file.length();
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null || !range.startsWith("bytes=")) {
                send(exchange, 200, file, 0, length);
                return;
            }
            String[] parts = range.substring(6).split("-", -1);
            long start = parts[0].isEmpty() ? Math.max(0, length - Long.parseLong(parts[1])) : Long.parseLong(parts[0]);
            long end = parts[0].isEmpty() || parts[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(parts[1]), length - 1);
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, null, 0, 0);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            send(exchange, 206, file, start, end - start + 1);
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, File file, long offset, long count) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (file == null) {
            System.out.println("> stub files: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        System.out.println("> stub files: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
        // -1 for no body (a HEAD request, an empty file): 0 would mean a chunked answer of any length.
        exchange.sendResponseHeaders(status, head || count == 0 ? -1 : count);
        if (head || count == 0) {
            return;
        }
        byte[] buffer = new byte[8192];
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(offset);
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(rate > 0 ? Math.max(1, rate / 10) : buffer.length, Math.min(buffer.length, count)));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                out.flush();
                count -= n;
                if (rate > 0) {
                    try {
                        Thread.sleep(n * 1000L / rate);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
        }
    }
}
