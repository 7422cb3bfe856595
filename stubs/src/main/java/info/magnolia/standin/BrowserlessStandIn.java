// Stand-in for the Browserless screenshot service, not its code (see README).
package info.magnolia.standin;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * Stands in for the Browserless screenshot service, a remote browser that is not rebuilt here:
 * POST /screenshot?token=... answers a blank PNG when a token is given, and 401 without one.
 */
public final class BrowserlessStandIn {

    private BrowserlessStandIn() {
    }

    /**
     * Starts the stand-in on a free port of 127.0.0.1 and returns its base URL.
     */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/screenshot", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String query = exchange.getRequestURI().getQuery();
            if (!"POST".equals(exchange.getRequestMethod()) || query == null || !query.matches("(.*&)?token=[^&]+.*")) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
