// Stand-in for the public license service (not the host platform): it refuses every request. It grants nothing, reports
// no status and issues no license; it only lets runs and tests reach a service on this machine.
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStandIn {

    private static final byte[] REFUSAL = "Refused: this license service stand-in grants nothing".getBytes(StandardCharsets.UTF_8);

    /**
     * Starts on 127.0.0.1 at the given port (0 picks a free one).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, REFUSAL.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(REFUSAL);
            }
        });
        server.start();
        return server;
    }

    /**
     * Arguments: the port, 8099 by default.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("License service stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/lmp/");
    }
}
