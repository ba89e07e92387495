/*
 * Replacement for the maps backend (not the real service): a small HTTP server on this machine
 * that serves one folder of content per solution id, for the SDK's gateway, /sync/* content,
 * tiles and images. Directions, the distance matrix and contains are a plain stand-in computed
 * from the request's points: a straight line, its length and the walking time.
 */
package mapsbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MapsBackend {
    /** The sample content shipped with the project, one folder per solution id. */
    public static final File SAMPLE_CONTENT = new File("stubs/mapsbackend/content");
    public static final double WALKING_SPEED = 1.4;

    private static MapsBackend shared;

    private final HttpServer server;
    private volatile File content;
    private volatile boolean available = true;
    private final List<String> requests = new ArrayList<>();

    public MapsBackend(File content) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "MapsBackend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * One backend for the whole process on the sample content, started on first use; the SDK's
     * gateway setting (system property quadarix.gateway) is pointed at it.
     */
    public static synchronized MapsBackend shared() throws IOException {
        if (shared == null) {
            shared = new MapsBackend(SAMPLE_CONTENT);
            System.setProperty("quadarix.gateway", shared.baseUrl());
        }
        return shared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves another content folder from now on. */
    public void setContent(File content) {
        this.content = content;
    }

    /** While unavailable, every request is answered 503, as by a backend that is down. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** The requests served so far, each as "METHOD path?query [If-Modified-Since]". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
            final String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (since != null ? " [" + since + "]" : ""));
            }
            final String[] parts = path.substring(1).split("/");
            if (!available) {
                send(exchange, 503, "text/plain", new byte[0], null);
            } else if (path.equals("/")) {
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8), null);
            } else if (parts[0].equals("sync") && parts.length == 2) {
                String key = first(query, "solutionId");
                if (key == null) {
                    key = first(query, "solutionid");
                }
                sync(exchange, parts[1], key, first(query, "lr"), since);
            } else if (parts[0].equals("tiles") && parts.length == 2 && parts[1].endsWith(".zip")) {
                tiles(exchange, parts[1].substring(0, parts[1].length() - 4));
            } else if (parts[0].equals("images") && parts.length == 3) {
                file(exchange, new File(folder(parts[1]), "images/" + parts[2]), "image/png", null);
            } else if (parts.length >= 2 && parts[1].equals("api")) {
                api(exchange, parts, query);
            } else {
                send(exchange, 404, "text/plain", new byte[0], null);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private File folder(String solutionId) {
        if (solutionId == null || solutionId.contains("/") || solutionId.contains("..")) {
            return null;
        }
        final File folder = new File(content, solutionId);
        return folder.isDirectory() ? folder : null;
    }

    private void sync(HttpExchange exchange, String type, String key, String language, String since) throws IOException {
        final File folder = folder(key);
        if (folder == null) {
            send(exchange, 403, "text/plain", new byte[0], null);
            return;
        }
        if (type.equals("tiles")) {
            final File tiles = new File(folder, "tiles");
            if (!tiles.isDirectory()) {
                send(exchange, 204, "text/plain", new byte[0], null);
                return;
            }
            if (notModified(tiles.lastModified(), since)) {
                send(exchange, 304, "text/plain", new byte[0], tiles.lastModified());
                return;
            }
            final JsonObject config = new JsonObject();
            config.addProperty("tileURL", baseUrl() + "/tiles/" + key + ".zip");
            send(exchange, 200, "application/json", config.toString().getBytes(StandardCharsets.UTF_8), tiles.lastModified());
            return;
        }
        File file = new File(folder, type + "_" + language + ".json");
        if (language == null || !file.isFile()) {
            file = new File(folder, type + ".json");
        }
        file(exchange, file, "application/json", since);
    }

    private void file(HttpExchange exchange, File file, String type, String since) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0], null);
        } else if (notModified(file.lastModified(), since)) {
            send(exchange, 304, type, new byte[0], file.lastModified());
        } else {
            send(exchange, 200, type, Files.readAllBytes(file.toPath()), file.lastModified());
        }
    }

    /** A zip of the solution's tiles folder, each entry stored with its size and time. */
    private void tiles(HttpExchange exchange, String key) throws IOException {
        final File folder = folder(key);
        final File tiles = (folder != null) ? new File(folder, "tiles") : null;
        if (tiles == null || !tiles.isDirectory()) {
            send(exchange, 404, "text/plain", new byte[0], null);
            return;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            final File[] files = tiles.listFiles();
            if (files != null) {
                for (File tile : files) {
                    final byte[] data = Files.readAllBytes(tile.toPath());
                    final ZipEntry entry = new ZipEntry(tile.getName());
                    final CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCompressedSize(data.length);
                    entry.setCrc(crc.getValue());
                    entry.setTime(tile.lastModified());
                    zip.putNextEntry(entry);
                    zip.write(data);
                    zip.closeEntry();
                }
            }
        }
        send(exchange, 200, "application/zip", bytes.toByteArray(), tiles.lastModified());
    }

    private void api(HttpExchange exchange, String[] parts, Map<String, List<String>> query) throws IOException {
        final File folder = folder(parts[0]);
        if (folder == null) {
            send(exchange, 403, "text/plain", new byte[0], null);
            return;
        }
        final JsonElement answer;
        if (parts.length == 2) {
            final JsonObject gateway = new JsonObject();
            final JsonArray urls = new JsonArray();
            urls.add(baseUrl());
            gateway.add("urls", urls);
            final JsonObject solution = JsonParser.parseString(read(new File(folder, "solutions.json"))).getAsJsonObject();
            gateway.add("name", solution.get("name"));
            answer = gateway;
        } else if (parts.length == 4 && parts[2].equals("directions") && parts[3].equals("contains")) {
            answer = contains(folder, query.get("point"));
        } else if (parts.length == 4 && parts[2].equals("directions")) {
            answer = directions(first(query, "origin"), first(query, "destination"), first(query, "mode"));
        } else if (parts.length == 4 && parts[2].equals("distancematrix")) {
            answer = matrix(first(query, "origins"), first(query, "destinations"));
        } else {
            send(exchange, 404, "text/plain", new byte[0], null);
            return;
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /** The ids of the graphs whose nodes' extent holds every point. */
    private JsonElement contains(File folder, List<String> points) throws IOException {
        final JsonArray ids = new JsonArray();
        final File graphFile = new File(folder, "graph.json");
        if (points == null || !graphFile.isFile()) {
            return ids;
        }
        for (JsonElement element : JsonParser.parseString(read(graphFile)).getAsJsonArray()) {
            final JsonObject graph = element.getAsJsonObject();
            double south = Double.MAX_VALUE, west = Double.MAX_VALUE, north = -Double.MAX_VALUE, east = -Double.MAX_VALUE;
            for (JsonElement node : graph.getAsJsonArray("nodes")) {
                final double lat = node.getAsJsonArray().get(0).getAsInt() * 1e-7;
                final double lng = node.getAsJsonArray().get(1).getAsInt() * 1e-7;
                south = Math.min(south, lat);
                north = Math.max(north, lat);
                west = Math.min(west, lng);
                east = Math.max(east, lng);
            }
            boolean all = true;
            for (String point : points) {
                final double[] p = point(point);
                all &= p[0] >= south && p[0] <= north && p[1] >= west && p[1] <= east;
            }
            if (all) {
                ids.add(graph.get("floorKey"));
            }
        }
        return ids;
    }

    private static JsonObject directions(String origin, String destination, String mode) {
        final JsonObject result = new JsonObject();
        if (origin == null || destination == null) {
            result.addProperty("status", "INVALID_REQUEST");
            result.addProperty("error_message", "origin and destination are required");
            return result;
        }
        final double[] from = point(origin);
        final double[] to = point(destination);
        final double metres = distance(from, to);
        final JsonObject step = new JsonObject();
        step.add("distance", property(metres));
        step.add("duration", property(metres / WALKING_SPEED));
        step.add("start_location", coordinate(from));
        step.add("end_location", coordinate(to));
        step.addProperty("travel_mode", mode != null ? mode.toUpperCase(Locale.ROOT) : "WALKING");
        step.addProperty("maneuver", "straight");
        step.addProperty("highway", "footway");
        step.addProperty("abutters", "InsideBuilding");
        final JsonArray geometry = new JsonArray();
        geometry.add(coordinate(from));
        geometry.add(coordinate(to));
        step.add("geometry", geometry);
        final JsonObject leg = new JsonObject();
        leg.add("distance", property(metres));
        leg.add("duration", property(metres / WALKING_SPEED));
        leg.add("start_location", coordinate(from));
        leg.add("end_location", coordinate(to));
        final JsonArray steps = new JsonArray();
        steps.add(step);
        leg.add("steps", steps);
        final JsonArray legs = new JsonArray();
        legs.add(leg);
        final JsonObject route = new JsonObject();
        route.add("legs", legs);
        final JsonArray routes = new JsonArray();
        routes.add(route);
        result.addProperty("status", "OK");
        result.add("routes", routes);
        return result;
    }

    private static JsonObject matrix(String origins, String destinations) {
        final JsonObject result = new JsonObject();
        final JsonArray rows = new JsonArray();
        if (origins != null && destinations != null) {
            for (String origin : origins.split("\\|")) {
                final JsonArray elements = new JsonArray();
                for (String destination : destinations.split("\\|")) {
                    final double metres = distance(point(origin), point(destination));
                    final JsonObject element = new JsonObject();
                    element.addProperty("status", "OK");
                    element.add("distance", property(metres));
                    element.add("duration", property(metres / WALKING_SPEED));
                    elements.add(element);
                }
                final JsonObject row = new JsonObject();
                row.add("elements", elements);
                rows.add(row);
            }
        }
        result.addProperty("status", rows.size() > 0 ? "OK" : "INVALID_REQUEST");
        result.add("rows", rows);
        return result;
    }

    /** "lat,lng[,level]". */
    private static double[] point(String text) {
        final String[] parts = text.split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                parts.length > 2 ? Double.parseDouble(parts[2]) : 0};
    }

    private static double distance(double[] a, double[] b) {
        final double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
        final double dLat = lat2 - lat1, dLng = Math.toRadians(b[1] - a[1]);
        final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371009.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static JsonObject property(double value) {
        final JsonObject property = new JsonObject();
        property.addProperty("value", Math.round(value));
        property.addProperty("text", "");
        return property;
    }

    private static JsonObject coordinate(double[] point) {
        final JsonObject coordinate = new JsonObject();
        coordinate.addProperty("lat", point[0]);
        coordinate.addProperty("lng", point[1]);
        coordinate.addProperty("zLevel", (int) Math.round(point[2]));
        return coordinate;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String first(Map<String, List<String>> query, String name) {
        final List<String> values = query.get(name);
        return (values != null && !values.isEmpty()) ? values.get(0) : null;
    }

    private static Map<String, List<String>> query(String raw) {
        final Map<String, List<String>> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                final String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                final String value = (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static boolean notModified(long lastModified, String since) {
        if (since == null || since.isEmpty()) {
            return false;
        }
        try {
            return httpDate().parse(since).getTime() / 1000 >= lastModified / 1000;
        } catch (ParseException e) {
            return false;
        }
    }

    private static SimpleDateFormat httpDate() {
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, Long lastModified) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (lastModified != null) {
            exchange.getResponseHeaders().set("Last-Modified", httpDate().format(lastModified));
        }
        final boolean empty = status == 204 || status == 304 || body.length == 0;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
