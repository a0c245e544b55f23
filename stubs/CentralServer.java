// Stand-in for the central music server, another program that the app connects to; not the real server.
// GET /api/health answers {"status":"ok","songs":N}, N the files in the songs folder; GET /api/config names
// this server as publicBaseUrl; GET / lists the songs.
// Run: java stubs/CentralServer.java [port, default 8857] [songs folder, default songs]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CentralServer {

    public static HttpServer start(int port, File songsFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String[] songs = songsFolder.list();
            if (songs == null) songs = new String[0];
            if (path.equals("/api/health")) {
                reply(exchange, 200, "application/json", "{\"status\":\"ok\",\"songs\":" + songs.length + "}");
            } else if (path.equals("/api/config")) {
                reply(exchange, 200, "application/json", "{\"publicBaseUrl\":\"http://localhost:" + port + "\"}");
            } else if (path.equals("/")) {
                StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><h1>Songs</h1><ul>");
                for (String song : songs) page.append("<li>").append(song.replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
                reply(exchange, 200, "text/html; charset=utf-8", page.append("</ul></body></html>").toString());
            } else {
                reply(exchange, 404, "text/plain", "Not found");
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8857;
        File songs = new File(args.length > 1 ? args[1] : "songs");
        start(port, songs);
        System.out.println("Central server stand-in on http://localhost:" + port + " with songs from " + songs.getAbsolutePath());
    }
}
