package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the app's content server (the real one can't be had). Serves the files of its data
 * folder on 127.0.0.1: the sticker categories (list.json), store list (store.json), home top list
 * (top.json), theme catalogue (theme.json), sticker zips and icons. "{{BASE}}" in a .json file is
 * replaced by the address the client used, so links point back at this server. POST /feedback
 * (multipart: message, appid, image) is kept in the feedback folder; GET /feedback lists it.
 *
 * Run: java stubs/server/ContentServer.java [port, default 8080] [dataDir, default stubs/server/data]
 */
public class ContentServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        HttpServer server = start(port, data, new File(data, "feedback"));
        System.out.println("Content server on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ serving " + data.getAbsolutePath());
    }

    /**
     * Starts serving on 127.0.0.1 (port 0 picks a free one); the caller stops the server.
     */
    public static HttpServer start(int port, final File dataDir, final File feedbackDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                if (path.equals("/feedback")) {
                    if (method.equals("OPTIONS")) {
                        exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "POST");
                        exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "*");
                        exchange.sendResponseHeaders(204, -1);
                    } else if (method.equals("POST")) {
                        send(exchange, 200, "application/json", saveFeedback(exchange, feedbackDir));
                    } else {
                        send(exchange, 200, "application/json", listFeedback(feedbackDir));
                    }
                } else if (method.equals("GET") || method.equals("HEAD")) {
                    serveFile(exchange, dataDir, path);
                } else {
                    send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serveFile(HttpExchange exchange, File dataDir, String path) throws IOException {
        File root = dataDir.getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String name = file.getName();
        if (name.endsWith(".json")) {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            body = new String(body, StandardCharsets.UTF_8).replace("{{BASE}}", base).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream", body);
    }

    /**
     * Keeps one feedback as feedback/<n>.json, with its image beside it as feedback/<n>-<file name>.
     */
    private static synchronized byte[] saveFeedback(HttpExchange exchange, File dir) throws IOException {
        dir.mkdirs();
        int id = 1;
        while (new File(dir, id + ".json").exists()) {
            id++;
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = type.indexOf("boundary=");
        if (boundaryAt < 0) {
            throw new IOException("not multipart: " + type);
        }
        byte[] boundary = ("--" + type.substring(boundaryAt + "boundary=".length()).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = readAll(exchange.getRequestBody());
        String message = "", appid = "", image = null;
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = param(headers, "name");
            String fileName = param(headers, "filename");
            if ("image".equals(name) && fileName != null && !fileName.isEmpty() && value.length > 0) {
                image = id + "-" + new File(fileName).getName();
                Files.write(new File(dir, image).toPath(), value);
            } else if ("message".equals(name)) {
                message = new String(value, StandardCharsets.UTF_8);
            } else if ("appid".equals(name)) {
                appid = new String(value, StandardCharsets.UTF_8);
            }
            pos = next;
        }
        String json = "{\"id\":" + id + ",\"message\":" + quote(message) + ",\"appid\":" + quote(appid)
                + ",\"image\":" + (image == null ? "null" : quote(image)) + "}";
        Files.write(new File(dir, id + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        return ("{\"ok\":true,\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] listFeedback(File dir) throws IOException {
        StringBuilder list = new StringBuilder("[");
        for (int id = 1; new File(dir, id + ".json").exists(); id++) {
            list.append(id > 1 ? "," : "").append(new String(Files.readAllBytes(new File(dir, id + ".json").toPath()), StandardCharsets.UTF_8));
        }
        return list.append("]").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String param(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
