/*
 * Stand-in for the online media service at media.example, which cannot be had here: a small
 * working replacement that resolves a page name into the JSON playlist the player reads and
 * serves the fragments' bytes, from a folder of clips. stubs/hosts points media.example at this
 * machine. Start it with: java stubs/MediaService.java FOLDER [PORT]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

/**
 * Serves two contexts on 127.0.0.1. The /movie/ context turns the url query parameter into a JSON
 * playlist: each entry of the named folder in name order (finish.txt left out), or the named file
 * alone, each linked under /files/. The /files/ context returns that file's bytes, or 404 when it
 * is not a file. answer gzips a non-empty body when the request accepts gzip, and sends an empty
 * body with no length.
 */
public class MediaService {

    private static final String FILES = "http://media.example/files/";

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/movie/", exchange -> answer(exchange, playlist(folder, exchange.getRequestURI())));
        server.createContext("/files/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
            answer(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        });
        server.start();
        return server;
    }

    /** The playlist of the folder or file named by the url parameter, or an empty body. */
    private static byte[] playlist(File folder, URI uri) throws IOException {
        String name = null;
        for (String param : uri.getRawQuery().split("&")) {
            if (param.startsWith("url=")) {
                name = URLDecoder.decode(param.substring(4), "UTF-8");
            }
        }
        File target = new File(folder, name);
        String[] files;
        if (target.isDirectory()) {
            files = target.list((dir, file) -> !"finish.txt".equals(file));
            Arrays.sort(files);
        } else if (target.isFile()) {
            files = new String[] {""};
        } else {
            return new byte[0];
        }
        StringBuilder json = new StringBuilder("{\"title\": \"").append(name).append("\", \"videos\": [");
        for (int i = 0; i < files.length; i++) {
            String url = FILES + name + (files[i].isEmpty() ? "" : "/" + files[i]);
            json.append(i > 0 ? ", " : "").append("{\"url\": \"").append(url).append("\"}");
        }
        return json.append("]}").toString().getBytes("UTF-8");
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip") && body.length > 0) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        start(new File(args[0]), port);
        System.out.println("media service on 127.0.0.1:" + port + " serving " + args[0]);
    }
}
