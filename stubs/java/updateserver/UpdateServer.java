/*
 * Stand-in for the update server that UpdateManager names (http://updates.example:8180/download/sdl/),
 * which can't be had here: a small HTTP file server over a folder laid out like that server's
 * paths. It takes proxy-form request lines ("GET http://updates.example:8180/..."), serving the
 * path of the URI, and answers 404 for what the folder doesn't hold. startAsProxy points the
 * JVM's http.proxyHost and http.proxyPort at it, so the code's fixed URLs stay as written.
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

    public static HttpServer startAsProxy(File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
