// Stand-in for Discord's webhook endpoint (not Discord's code): `java -cp paper-standin.jar standin.DiscordStub PORT`
// listens on 127.0.0.1:PORT, prints each POSTed body as "[discord] BODY" and answers 204.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;

public final class DiscordStub {
    private DiscordStub() {}

    /** Starts the receiver; port 0 picks a free one (see getAddress().getPort()). */
    public static HttpServer start(int port, Consumer<String> out) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) out.accept("[discord] " + body);
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 204 : 405, -1);
            exchange.close();
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), line -> {
            System.out.println(line);
            System.out.flush();
        });
    }
}
