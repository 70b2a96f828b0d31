/*
 * Stand-in for the album-art search web service (the iTunes Search API's form) on this machine.
 * Start: java stubs/servers/standin/AlbumArtSearch.java PORT IMAGE_FOLDER
 * GET /search?term=...&limit=N answers {"resultCount":n,"results":[{"artworkUrl100":url}, ...]}
 * with the files of the folder whose names hold every word of the term, case-insensitive, as urls
 * back to this server, which serves them under /art/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public final class AlbumArtSearch {

    private AlbumArtSearch() {
    }

    /**
     * @param port 0 for any free port
     */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://localhost:" + server.getAddress().getPort() + "/art/";
        server.createContext("/search", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String[] words = query.getOrDefault("term", "").toLowerCase().split("[^\\p{L}\\p{N}]+");
            int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
            String[] names = folder.list();
            Arrays.sort(names);
            StringJoiner results = new StringJoiner(",");
            int count = 0;
            for (String name : names) {
                if (count < limit && Arrays.stream(words).allMatch(word -> name.toLowerCase().contains(word))) {
                    // Each result here carries only artworkUrl100. Results from the iTunes Search
                    // API also carry fields such as artistName and trackName.
                    results.add("{\"artworkUrl100\":\"" + base + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + "\"}");
                    count++;
                }
            }
            send(exchange, 200, ("{\"resultCount\":" + count + ",\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/art/", exchange -> {
            File image = new File(folder, exchange.getRequestURI().getPath().substring("/art/".length()));
            if (image.isFile()) {
                send(exchange, 200, Files.readAllBytes(image.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Album-art search stand-in on http://localhost:" + server.getAddress().getPort() + "/search");
    }
}
