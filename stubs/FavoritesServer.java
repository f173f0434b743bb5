/*
 * A small working replacement of the app's server, which is not part of this project. It runs with
 * the JDK alone:  java stubs/FavoritesServer.java PORT DATA
 *
 * DATA is a UTF-8 properties file of stored favourites (see favorites.properties):
 *   kino.<device key>  a JSON object of film favourites by name
 *   tv.<device key>    a JSON array of channel names
 *   group.<name>       a JSON object of the group's film favourites
 * It answers GET /favorite/kino?key=K, /favorite/tv?key=K and /group?name=G with what is stored,
 * and refuses an unknown key or group with 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class FavoritesServer {
    public static void main(String[] args) throws IOException {
        Properties stored = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[1]), StandardCharsets.UTF_8)) {
            stored.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/favorite/kino", exchange -> answer(exchange, stored, "kino.", "key"));
        server.createContext("/favorite/tv", exchange -> answer(exchange, stored, "tv.", "key"));
        server.createContext("/group", exchange -> answer(exchange, stored, "group.", "name"));
        server.start();
        System.out.println("FavoritesServer on port " + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, Properties stored, String prefix, String name) throws IOException {
        String value = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                value = URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        String found = value == null ? null : stored.getProperty(prefix + value);
        byte[] body = (found == null ? "unknown " + name : found).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(found == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
