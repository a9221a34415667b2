// Stand-in for the real weather provider, which can't be reached here.
// It serves the app's own reply format from data files, one place per file.
package com.dallavan.weatherapp.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class WeatherServer {

    // One place: where it is and the reply stored for it.
    private record Place(String name, double lat, double lon, byte[] reply) {}

    private static final byte[] NOT_FOUND = "not found".getBytes(UTF_8);

    private final HttpServer http;
    private final List<Place> places;

    private WeatherServer(List<Place> places, int port) throws IOException {
        this.places = places;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // Reads every *.txt in dataDir (one place each) and serves on 127.0.0.1:port.
    public static WeatherServer start(File dataDir, int port) throws IOException {
        File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".txt"));
        if (files == null) throw new IOException("Not a directory: " + dataDir);
        Arrays.sort(files);
        List<Place> places = new ArrayList<>();
        for (File file : files) places.add(read(file));
        return new WeatherServer(List.copyOf(places), port);
    }

    // Stops at once.
    public void stop() {
        http.stop(0);
    }

    // Args: data dir (default stubs/data), port (default 8089).
    public static void main(String[] args) throws IOException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        WeatherServer server = start(dataDir, port);
        int bound = server.http.getAddress().getPort();
        System.out.println("Weather stand-in on http://127.0.0.1:" + bound + "/weather serving "
                + server.places.stream().map(Place::name).toList());
    }

    // Keeps the file's bytes as stored; reads only name, lat and lon before the first section.
    private static Place read(File file) throws IOException {
        byte[] reply = Files.readAllBytes(file.toPath());
        String name = file.getName(), lat = null, lon = null;
        for (String line : new String(reply, UTF_8).split("\r?\n")) {
            if (line.startsWith("[")) break;
            if (line.startsWith("name=")) name = line.substring(5);
            if (line.startsWith("lat=")) lat = line.substring(4);
            if (line.startsWith("lon=")) lon = line.substring(4);
        }
        if (lat == null || lon == null) throw new IOException(file + ": no lat= or lon= line");
        return new Place(name, Double.parseDouble(lat), Double.parseDouble(lon), reply);
    }

    // Only GET /weather?lat=..&lon=.. is served; anything else is not found.
    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String query = exchange.getRequestURI().getRawQuery();
            Double lat = param(query, "lat", 90), lon = param(query, "lon", 180);
            if (!"GET".equals(exchange.getRequestMethod())
                    || !"/weather".equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, NOT_FOUND);
            } else if (lat == null || lon == null) {
                send(exchange, 400, "bad request".getBytes(UTF_8));
            } else {
                Place place = nearest(lat, lon);
                if (place == null) send(exchange, 404, NOT_FOUND);
                else send(exchange, 200, place.reply());
            }
        }
    }

    // Picks the nearest place; past 100 km the answer is not found.
    private Place nearest(double lat, double lon) {
        Place best = null;
        double bestKm = 100;
        for (Place place : places) {
            double km = km(lat, lon, place.lat(), place.lon());
            if (km <= bestKm) {
                best = place;
                bestKm = km;
            }
        }
        return best;
    }

    // Great-circle distance in km (haversine, mean earth radius).
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // The first value of a query parameter as a number within +-limit, or null.
    private static Double param(String query, String key, double limit) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (!pair.startsWith(key + "=")) continue;
            try {
                String text = URLDecoder.decode(pair.substring(key.length() + 1), UTF_8);
                double value = Double.parseDouble(text);
                return Math.abs(value) <= limit ? value : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    // Replies as plain UTF-8 text.
    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
