// Stand-in for the auth server, a licence server that can't be had here. It always refuses: every
// check gets {"result":"deny"}, with no token, since it holds no key. Listens on localhost only.
// Start: java stubs/AuthServer.java [port]  (8085 when no port is given)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AuthServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + request);
            byte[] answer = "{\"result\":\"deny\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(answer);
            }
        });
        server.start();
        System.out.println("Auth server stand-in refusing every check on localhost:" + port);
    }
}
