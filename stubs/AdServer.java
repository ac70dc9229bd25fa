/*
 * Stand-in for the outside ad service the SDK asks for its ads. Run: java stubs/AdServer.java [port]
 * GET /ad?adpid=P&type=T answers stubs/ad-P-T.json; GET /f/NAME serves stubs/NAME (the video, the
 * apk, the landing page); "{server}" in json and html files becomes this server's address, so
 * tracking URLs point back here. Any other path (tracking) answers 200. Each request is printed.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String base = "http://localhost:" + port;
        Path dir = Paths.get("stubs");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            System.out.println("REQUEST " + ex.getRequestURI());
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
            Path file = null;
            if (path.equals("/ad")) {
                String adpid = query.replaceAll(".*adpid=([^&]*).*", "$1");
                String type = query.replaceAll(".*type=([^&]*).*", "$1");
                file = dir.resolve("ad-" + adpid + "-" + type + ".json");
            } else if (path.startsWith("/f/")) {
                file = dir.resolve(path.substring(3));
            }
            int code = 200;
            byte[] body = new byte[0];
            if (file != null && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                String name = file.toString();
                if (name.endsWith(".json") || name.endsWith(".html")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("{server}", base)
                            .getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", name.endsWith(".json")
                            ? "application/json" : "text/html; charset=utf-8");
                } else if (name.endsWith(".apk")) {
                    ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                } else if (name.endsWith(".mp4")) {
                    ex.getResponseHeaders().set("Content-Type", "video/mp4");
                }
            } else if (file != null) {
                code = 404;
            }
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("AdServer listening on " + base);
    }
}
