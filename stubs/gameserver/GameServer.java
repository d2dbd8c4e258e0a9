/*
 * Stand-in for the game server, which can't be had here: on this machine it serves the domain
 * whitelist that DomainListTask fetches, {"domains":[...]}, made of the domains it is started with.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GameServer {

    public static HttpServer start(int port, final String... domains) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/whitelist", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("{\"domains\":[\"" + String.join("\",\"", domains) + "\"]}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
