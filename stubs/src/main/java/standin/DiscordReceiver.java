// Stand-in for Discord's webhook endpoint (stubs/): takes every POST on 127.0.0.1, prints its body
// and answers 204 No Content, as Discord does.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

public class DiscordReceiver {

    /** Port 0 takes a free port; getAddress() on the result tells which. */
    public static HttpServer start(int port, Consumer<String> bodies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                bodies.accept(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), System.out::println);
        System.out.println("Taking webhook POSTs at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
