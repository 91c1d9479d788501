// Stand-in for the V5 change-log service and its attachment server, for local runs and tests only.
// Run: java stubs/V5Server.java <port> <dataDir>
// <dataDir>/changes.txt holds one change a line:
//   yyyy-MM-dd HH:mm:ss<TAB>regionCode<TAB>table<TAB>sql|file<TAB>text
// POST (any path): builds the zip of the matching changes and answers its realPath.
// GET .../download/<requestId>: that zip, 404 when there is none. Any other GET: the file under <dataDir>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class V5Server {

    private static final Map<String, byte[]> ZIPS = new ConcurrentHashMap<>();

    private static Path dataDir;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        dataDir = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", V5Server::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("V5Server listening on " + port + ", data " + dataDir);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, 200, pull(body).getBytes(StandardCharsets.UTF_8), "application/json;charset=utf-8");
            } else if (path.contains("/download/")) {
                String requestId = path.substring(path.lastIndexOf('/') + 1);
                byte[] zip = ZIPS.get(requestId);
                if (zip == null) {
                    send(exchange, 404, new byte[0], null);
                } else {
                    exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + requestId + ".zip\"");
                    send(exchange, 200, zip, "application/zip");
                }
            } else {
                Path file = dataDir.resolve(path.substring(1)).normalize();
                if (file.startsWith(dataDir) && Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file), "application/octet-stream");
                } else {
                    send(exchange, 404, new byte[0], null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            exchange.close();
        }
    }

    /** Keeps the changes inside the request's window, region and tables, and zips them per table. */
    private static String pull(String body) throws Exception {
        long from = Long.parseLong(field(body, "fromTime"));
        long end = Long.parseLong(field(body, "endTime"));
        String region = field(body, "regionCode");
        List<String> tables = new ArrayList<>();
        Matcher tableMatcher = Pattern.compile("\"([^\"]*)\"").matcher(field(body, "tables"));
        while (tableMatcher.find()) {
            tables.add(tableMatcher.group(1));
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, StringBuilder> files = new LinkedHashMap<>();
        Path changes = dataDir.resolve("changes.txt");
        List<String> lines = Files.exists(changes) ? Files.readAllLines(changes, StandardCharsets.UTF_8) : List.of();
        for (String line : lines) {
            String[] parts = line.split("\t", 5);
            if (parts.length < 5) {
                continue;
            }
            long time = format.parse(parts[0]).getTime();
            if (time < from || time >= end || !parts[1].equals(region) || !tables.contains(parts[2])) {
                continue;
            }
            String name = parts[2] + ("sql".equals(parts[3]) ? ".sql" : ".txt");
            files.computeIfAbsent(name, k -> new StringBuilder()).append(parts[4]).append('\n');
        }

        String requestId = UUID.randomUUID().toString().replace("-", "");
        if (!files.isEmpty()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, StringBuilder> file : files.entrySet()) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    zip.write(file.getValue().toString().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            ZIPS.put(requestId, bytes.toByteArray());
        }
        System.out.println("pull region " + region + ": " + files.keySet() + ", requestId " + requestId);
        return "{\"code\":\"0\",\"data\":[],\"message\":\"申请已经记录，共" + files.size() + "个文件\",\"realPath\":\"/v5/pull/PULL_"
                + region + "_cdc/" + requestId + "/cdc_PULL_" + region + ".zip\",\"success\":true}";
    }

    /** The raw value of a top-level JSON field: a number, a string's text or an array's brackets. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|\\[[^\\]]*\\]|[^,}\\s]+)").matcher(json);
        if (!matcher.find()) {
            throw new IllegalArgumentException("missing field " + name);
        }
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
