/*
 * Reads each request's body and answers every path on loopback with 403 and a JSON error holding
 * REASON.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the Shadow Hub licence service, which is not rebuilt: on this machine's loopback it
 * answers every ticket request with a refusal (403 and its reason), so no copy ever gets a ticket.
 * Point the app at it with the system property selo.service = url().
 */
public final class ShadowHubStandIn implements AutoCloseable {

    public static final String REASON = "This copy has no Shadow Hub seal.";
    private final HttpServer server;

    public ShadowHubStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"error\":\"" + REASON + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/api/selo";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
