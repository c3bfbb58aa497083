// Stand-in for the outside servers that AdFilter talks to, run as `java stubs/StubServer.java PORT`:
// the HTTP DNS service (GET /d?dn=HOST answers HOST's IPv4 addresses from this machine's resolver,
// joined by ';', with an empty body when there are none) and, on every other path, a plain file
// server of the folder that it is started in (the params server's json, the playlists to check).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;

public class StubServer {

    public static void main(String[] args) throws IOException {
        Path root = Paths.get("").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/d", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            StringJoiner ips = new StringJoiner(";");
            try {
                if (query == null || !query.startsWith("dn=") || query.length() == 3) {
                    throw new UnknownHostException("no host asked");
                }
                for (InetAddress address : InetAddress.getAllByName(URLDecoder.decode(query.substring(3), "UTF-8"))) {
                    if (address instanceof Inet4Address) {
                        ips.add(address.getHostAddress());
                    }
                }
            } catch (UnknownHostException e) {
                // no address: empty answer
            }
            send(exchange, 200, ips.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("serving " + root + " and HTTP DNS at http://127.0.0.1:" + args[0] + "/d?dn=");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
