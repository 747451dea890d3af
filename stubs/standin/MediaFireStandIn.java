/*
 * Serves files of one local folder over loopback HTTP in three steps: a page, an optional
 * verification redirect that sets a cookie, and the download itself. The download records each
 * Range header and can pause or cut its body at a set byte count, for one answer only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for MediaFire, which can't be reached here: serves the files of a folder on this
 * machine's loopback. Each file has a page at /file_premium/KEY/NAME/file whose element
 * id="downloadButton" links to the file itself, served with Content-Length and Range (206). A file
 * named as needing verification gets a page without that link until the request carries the
 * cookie that its verification step (/verify/KEY/NAME) sets. Point the app at it with the system
 * property mediafire.origin = origin().
 */
public final class MediaFireStandIn implements AutoCloseable {

    /** The Range header of each file request, "" when it had none. */
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /** When set, the next file answer waits after this many bytes until release(). */
    public volatile long holdAt = -1;
    /** When set, the next file answer drops its connection after this many bytes. */
    public volatile long cutAt = -1;
    private final Semaphore released = new Semaphore(0);
    private final File folder;
    private final List<String> verification;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    public MediaFireStandIn(File folder, String... needVerification) throws IOException {
        this.folder = folder;
        this.verification = Arrays.asList(needVerification);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file_premium/", this::page);
        server.createContext("/verify/", this::verify);
        server.createContext("/download/", this::file);
        server.setExecutor(threads);
        server.start();
    }

    public String origin() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort();
    }

    public void release() {
        released.release();
    }

    @Override
    public void close() {
        released.release(100);
        server.stop(0);
        threads.shutdownNow();
    }

    /** KEY and NAME of /context/KEY/NAME/... */
    private static String[] keyAndName(HttpExchange exchange) {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        return new String[] {parts[2], parts[3]};
    }

    private void page(HttpExchange exchange) throws IOException {
        String[] kn = keyAndName(exchange);
        if (!new File(folder, kn[1]).isFile()) {
            answer(exchange, 404, "<html><body>Invalid or deleted file.</body></html>");
            return;
        }
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if (verification.contains(kn[1]) && !cookie.contains("mf_human=" + kn[0])) {
            answer(exchange, 200, "<html><body><p>Verify that you are human.</p><a href=\"/verify/"
                    + kn[0] + "/" + kn[1] + "\">Verify</a></body></html>");
            return;
        }
        answer(exchange, 200, "<html><body><a class=\"input popsok\" aria-label=\"Download file\" "
                + "href=\"/download/" + kn[0] + "/" + kn[1] + "\" id=\"downloadButton\">Download</a>"
                + "</body></html>");
    }

    private void verify(HttpExchange exchange) throws IOException {
        String[] kn = keyAndName(exchange);
        exchange.getResponseHeaders().add("Set-Cookie", "mf_human=" + kn[0] + "; Path=/");
        exchange.getResponseHeaders().add("Location", "/file_premium/" + kn[0] + "/" + kn[1] + "/file");
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, keyAndName(exchange)[1]);
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        long length = file.length(), start = 0;
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of a Range is read: "bytes=100-199" is answered from byte 100 to the
            // end of the file, unlike HTTP range handling, which stops at the requested end.
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (start >= length) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + start + "-" + (length - 1) + "/" + length);
            exchange.sendResponseHeaders(206, length - start);
        } else {
            exchange.sendResponseHeaders(200, length);
        }
        long hold = holdAt, cut = cutAt, sent = 0;
        holdAt = -1;
        cutAt = -1;
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
                OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[16 * 1024];
            for (int r; (r = in.read(buf, 0, (int) Math.min(buf.length, limit(sent, hold, cut)))) > 0; ) {
                out.write(buf, 0, r);
                sent += r;
                if (sent == cut) return;   // drops the connection: fewer bytes than announced
                if (sent == hold) {
                    out.flush();
                    released.tryAcquire(20, TimeUnit.SECONDS);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** How many bytes may go before the next hold or cut point. */
    private static long limit(long sent, long hold, long cut) {
        long limit = Long.MAX_VALUE;
        if (hold > sent) limit = hold - sent;
        if (cut > sent) limit = Math.min(limit, cut - sent);
        return limit;
    }

    private static void answer(HttpExchange exchange, int code, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
