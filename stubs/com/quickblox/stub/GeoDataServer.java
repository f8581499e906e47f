// Replacement for the QuickBlox REST server's geodata API (the real server can't be had here): a JDK HttpServer
// on 127.0.0.1, ephemeral port, that keeps locations in memory. Point the client at it with
// System.setProperty("quickblox.api.url", server.url()).
//   POST   /geodata.json            create (geo_data[latitude], geo_data[longitude] required, geo_data[status];
//                                   with geo_data[push_message] (Base64), [push_environment], [radius] the push
//                                   notice is recorded, see pushes()) -> 201 {"geo_datum": {...}}
//   GET    /geodata/<id>.json       -> 200 {"geo_datum": {...}}
//   PUT    /geodata/<id>.json       changes the given fields -> 200 {"geo_datum": {...}}
//   DELETE /geodata/<id>.json       -> 200, empty body
//   GET    /geodata/find.json       page (default 1), per_page (default 10), newest first ->
//                                   200 {"current_page", "per_page", "total_entries", "items": [{"geo_datum": {...}}]}
//   DELETE /geodata.json?days=N     removes the locations created more than N days ago (N >= 1) -> 200, empty body
// geo_datum: {"id", "latitude", "longitude", "status", "created_at", "updated_at"}, times as
// "yyyy-MM-dd'T'HH:mm:ss'Z'" (UTC). Errors: {"errors": ["..."]} with 404 (unknown id or path) or 422 (bad input).
// Parameters are read from the query string and from a form body alike.
package com.quickblox.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoDataServer {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final Pattern ONE = Pattern.compile("/geodata/(\\d+)\\.json");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Map<Integer, Geo> locations = new LinkedHashMap<Integer, Geo>();
    private final List<String> pushes = new ArrayList<String>();
    private int nextId = 1;
    private long clockOffset;
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Moves the server's clock on, so that locations made before become older (for delete-obsolete).
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    // The push notices that came with created locations: "<text> (environment=..., radius=...)".
    public synchronized List<String> pushes() {
        return new ArrayList<String>(pushes);
    }

    /**
     * No session token is checked on any request, while the QuickBlox REST server refuses calls
     * that carry no valid QB-Token.
     */
    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(readAll(exchange.getRequestBody()), UTF8), params);
        Reply reply;
        try {
            reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params);
        } catch (BadInput e) {
            reply = error(422, e.getMessage());
        }
        byte[] body = reply.body.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private synchronized Reply answer(String method, String path, Map<String, String> params) throws BadInput {
        long now = System.currentTimeMillis() + clockOffset;
        if (path.equals("/geodata.json") && method.equals("POST")) {
            Geo geo = new Geo();
            geo.latitude = number(params, "geo_data[latitude]", -90, 90, true);
            geo.longitude = number(params, "geo_data[longitude]", -180, 180, true);
            geo.status = params.get("geo_data[status]");
            String push = params.get("geo_data[push_message]");
            if (push != null) {
                String text;
                try {
                    text = new String(Base64.getDecoder().decode(push), UTF8);
                } catch (IllegalArgumentException e) {
                    throw new BadInput("geo_data[push_message] must be Base64");
                }
                pushes.add(text + " (environment=" + params.get("geo_data[push_environment]")
                        + ", radius=" + params.get("geo_data[radius]") + ")");
            }
            geo.id = nextId++;
            geo.createdAt = now;
            geo.updatedAt = now;
            locations.put(geo.id, geo);
            return new Reply(201, wrap(geo).toString());
        }
        if (path.equals("/geodata.json") && method.equals("DELETE")) {
            int days = integer(params, "days", 0);
            if (days < 1) {
                throw new BadInput("days must be at least 1");
            }
            Iterator<Geo> it = locations.values().iterator();
            while (it.hasNext()) {
                if (it.next().createdAt < now - days * DAY_MILLIS) {
                    it.remove();
                }
            }
            return new Reply(200, "");
        }
        if (path.equals("/geodata/find.json") && method.equals("GET")) {
            return new Reply(200, find(integer(params, "page", 1), integer(params, "per_page", 10)).toString());
        }
        Matcher one = ONE.matcher(path);
        if (!one.matches()) {
            return error(404, "Not found");
        }
        Geo geo = locations.get(Integer.valueOf(one.group(1)));
        if (geo == null) {
            return error(404, "Not found");
        }
        if (method.equals("GET")) {
            return new Reply(200, wrap(geo).toString());
        }
        if (method.equals("PUT")) {
            Double latitude = number(params, "geo_data[latitude]", -90, 90, false);
            Double longitude = number(params, "geo_data[longitude]", -180, 180, false);
            if (latitude != null) {
                geo.latitude = latitude;
            }
            if (longitude != null) {
                geo.longitude = longitude;
            }
            if (params.containsKey("geo_data[status]")) {
                geo.status = params.get("geo_data[status]");
            }
            geo.updatedAt = now;
            return new Reply(200, wrap(geo).toString());
        }
        if (method.equals("DELETE")) {
            locations.remove(geo.id);
            return new Reply(200, "");
        }
        return error(404, "Not found");
    }

    private JsonObject find(int page, int perPage) throws BadInput {
        if (page < 1 || perPage < 1) {
            throw new BadInput("page and per_page must be at least 1");
        }
        List<Geo> all = new ArrayList<Geo>(locations.values());
        Collections.sort(all, new Comparator<Geo>() {
            @Override
            public int compare(Geo a, Geo b) {
                if (a.createdAt != b.createdAt) {
                    return a.createdAt > b.createdAt ? -1 : 1;
                }
                return b.id - a.id;
            }
        });
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < all.size() && i < page * perPage; i++) {
            items.add(wrap(all.get(i)));
        }
        JsonObject result = new JsonObject();
        result.addProperty("current_page", page);
        result.addProperty("per_page", perPage);
        result.addProperty("total_entries", all.size());
        result.add("items", items);
        return result;
    }

    private static JsonObject wrap(Geo geo) {
        JsonObject datum = new JsonObject();
        datum.addProperty("id", geo.id);
        datum.addProperty("latitude", geo.latitude);
        datum.addProperty("longitude", geo.longitude);
        datum.addProperty("status", geo.status);
        datum.addProperty("created_at", time(geo.createdAt));
        datum.addProperty("updated_at", time(geo.updatedAt));
        JsonObject wrapper = new JsonObject();
        wrapper.add("geo_datum", datum);
        return wrapper;
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static Double number(Map<String, String> params, String key, double min, double max, boolean required)
            throws BadInput {
        String value = params.get(key);
        if (value == null) {
            if (required) {
                throw new BadInput(key + " is required");
            }
            return null;
        }
        try {
            double number = Double.parseDouble(value);
            if (number >= min && number <= max) {
                return number;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new BadInput(key + " must be a number from " + min + " to " + max);
    }

    private static int integer(Map<String, String> params, String key, int fallback) throws BadInput {
        String value = params.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new BadInput(key + " must be a whole number");
        }
    }

    private static Reply error(int status, String message) {
        JsonArray errors = new JsonArray();
        errors.add(message);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return new Reply(status, body.toString());
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static class Geo {
        int id;
        double latitude;
        double longitude;
        String status;
        long createdAt;
        long updatedAt;
    }

    private static class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static class BadInput extends Exception {
        BadInput(String message) {
            super(message);
        }
    }
}
