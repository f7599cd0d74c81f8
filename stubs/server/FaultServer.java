/*
 * Stand-in for the fault-management server, a server that commands other machines and cannot be
 * had here. It answers, under /app/, the requests that app.net.SessionManager builds (login,
 * logout, charts, events, ipnodes) from the data file server/data.json beside it, in the JSON
 * field names of the app's model classes. It commands nothing; acknowledging an event only
 * changes its state in memory.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=server.FaultServer -Dexec.args=PORT
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import util.StatusHelper;

/**
 * Each request under /app/ goes through handle, which picks the reply by path and answers with
 * HTTP 200 and a JSON array, with failures reported in a responseCode field rather than an HTTP
 * status. A login matching an entry in accounts adds a random session id to an in-memory set, and
 * each other path answers INVALID_SESSION unless its sessionId is in that set, so login must come
 * first. Event and node lists are built from shared and per-kind predicates, and each returned
 * item is a deep copy that gets a children count when the data has none. Charts count items by
 * statusint. Acknowledging changes the loaded data tree itself, so later event queries and charts
 * see the new state until the process ends.
 */
public class FaultServer {
    private final HttpServer http;
    private final JsonObject data;
    private final Set<String> sessions = new HashSet<>();

    private FaultServer(int port) throws IOException {
        try (Reader reader = new InputStreamReader(
                FaultServer.class.getResourceAsStream("/server/data.json"), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/app/", this::handle);
        http.start();
    }

    /** Starts a server on the port of this machine; 0 takes a free one. */
    public static FaultServer start(int port) throws IOException {
        return new FaultServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FaultServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Fault-management server stand-in on http://localhost:" + server.port() + "/app/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/app/".length());
        Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
        JsonArray answer;
        if (path.equals("login")) {
            answer = login(query);
        } else if (!sessions.contains(first(query, "sessionId"))) {
            answer = code("INVALID_SESSION");
        } else if (path.equals("logout")) {
            sessions.remove(first(query, "sessionId"));
            answer = code("OK");
        } else if (path.equals("charts")) {
            answer = charts();
        } else if (path.equals("events")) {
            answer = query.containsKey("ack") ? acknowledge(query) : events(query);
        } else if (path.equals("ipnodes")) {
            answer = query.containsKey("explanation") || query.containsKey("poll") ? details(query) : nodes(query);
        } else {
            answer = code("UNKNOWN_REQUEST");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, List<String>> parse(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
        return query;
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private static JsonArray code(String responseCode) {
        JsonObject item = new JsonObject();
        item.addProperty("responseCode", responseCode);
        return wrap(item);
    }

    private JsonArray login(Map<String, List<String>> query) {
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("osfmId").getAsString().equals(first(query, "osfmId"))
                    && account.get("user").getAsString().equals(first(query, "user"))
                    && account.get("password").getAsString().equals(first(query, "password"))) {
                String sessionId = UUID.randomUUID().toString();
                sessions.add(sessionId);
                JsonArray answer = code("OK");
                answer.get(0).getAsJsonObject().addProperty("sessionId", sessionId);
                return answer;
            }
        }
        return code("LOGIN_FAILED");
    }

    private List<JsonObject> all(String kind) {
        List<JsonObject> items = new ArrayList<>();
        data.getAsJsonArray(kind).forEach(element -> items.add(element.getAsJsonObject()));
        return items;
    }

    private static int id(JsonObject item, String key) {
        return item.has(key) ? item.get(key).getAsInt() : -1;
    }

    /** The item as the app reads it, with the number of its children unless the data gives it. */
    private JsonObject withChildren(JsonObject item, String kind, String idKey) {
        JsonObject copy = item.deepCopy();
        if (!copy.has("children")) {
            copy.addProperty("children", all(kind).stream().filter(o -> id(o, "parent") == id(item, idKey)).count());
        }
        return copy;
    }

    private JsonArray answer(List<JsonObject> items, Predicate<JsonObject> filter, String kind, String idKey) {
        JsonArray answer = new JsonArray();
        items.stream().filter(filter).forEach(item -> answer.add(withChildren(item, kind, idKey)));
        return answer;
    }

    private JsonArray charts() {
        JsonArray answer = new JsonArray();
        answer.add(chart("Objects", all("nodes"), o -> true));
        answer.add(chart("Unacknowledged events", all("events"), o -> !o.get("acknowledged").getAsBoolean()));
        return answer;
    }

    private static JsonObject chart(String title, List<JsonObject> items, Predicate<JsonObject> filter) {
        Map<Integer, Integer> counts = new TreeMap<>();
        items.stream().filter(filter).forEach(o -> counts.merge(o.get("statusint").getAsInt(), 1, Integer::sum));
        JsonArray entries = new JsonArray();
        counts.forEach((status, count) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("dataSetName", StatusHelper.getStatusName(status));
            entry.addProperty("dataSetStatus", status);
            entry.addProperty("dataSetValue", count);
            entries.add(entry);
        });
        JsonObject chart = new JsonObject();
        chart.addProperty("title", title);
        chart.add("data", entries);
        return chart;
    }

    /** The filters that events and nodes share: severity names, text and server2server. */
    private static Predicate<JsonObject> common(Map<String, List<String>> query, String textKey) {
        List<String> severities = query.getOrDefault("severity", List.of());
        String text = first(query, "textSearch");
        String server = first(query, "server2server");
        return item -> (severities.isEmpty()
                        || severities.contains(StatusHelper.getStatusName(item.get("statusint").getAsInt())))
                && (text == null || item.get(textKey).getAsString().toLowerCase().contains(text.toLowerCase()))
                && (server == null || server.isEmpty()
                        || server.equals(item.has("server2server") ? item.get("server2server").getAsString() : "local"));
    }

    private JsonArray events(Map<String, List<String>> query) {
        String objectId = first(query, "objectId");
        String parent = first(query, "parent");
        String acknowledged = first(query, "acknowledged");
        String from = first(query, "fromDate");
        String to = first(query, "toDate");
        boolean correlated = "true".equals(first(query, "correlated"));
        Predicate<JsonObject> filter = common(query, "message").and(e ->
                (objectId == null || id(e, "objectId") == Integer.parseInt(objectId))
                && (parent == null ? !correlated || !e.has("parent") : id(e, "parent") == Integer.parseInt(parent))
                && (acknowledged == null || e.get("acknowledged").getAsBoolean() == Boolean.parseBoolean(acknowledged))
                && (from == null || e.get("timestamp").getAsString().compareTo(from) >= 0)
                && (to == null || e.get("timestamp").getAsString().compareTo(to) <= 0));
        return answer(all("events"), filter, "events", "eventId");
    }

    private JsonArray acknowledge(Map<String, List<String>> query) {
        int eventId = Integer.parseInt(first(query, "eventId"));
        boolean ack = Boolean.parseBoolean(first(query, "ack"));
        boolean hierarchical = Boolean.parseBoolean(first(query, "hierarchical"));
        boolean found = false;
        for (JsonObject event : all("events")) {
            if (id(event, "eventId") == eventId || hierarchical && id(event, "parent") == eventId) {
                event.addProperty("acknowledged", ack);
                found = found || id(event, "eventId") == eventId;
            }
        }
        return code(found ? "OK" : "UNKNOWN_EVENT");
    }

    private JsonArray nodes(Map<String, List<String>> query) {
        String parent = first(query, "parent");
        // A search by severity or name looks at every level; without one, the top level is listed.
        String text = first(query, "textSearch");
        boolean search = query.containsKey("severity") || text != null && !text.isEmpty();
        Predicate<JsonObject> filter = common(query, "label").and(n ->
                parent == null ? search || !n.has("parent") : id(n, "parent") == Integer.parseInt(parent));
        return answer(all("nodes"), filter, "nodes", "objectid");
    }

    private JsonArray details(Map<String, List<String>> query) {
        String key = query.containsKey("explanation") ? "explanation" : "poll";
        int objectId = Integer.parseInt(first(query, key));
        for (JsonObject node : all("nodes")) {
            if (id(node, "objectid") == objectId) {
                JsonObject details = withChildren(node, "nodes", "objectid");
                JsonObject explanation = new JsonObject();
                explanation.add("statusText", node.get("statusText"));
                explanation.add("relatedObjects", answer(all("nodes"),
                        n -> id(n, "parent") == objectId, "nodes", "objectid"));
                explanation.add("relatedEvents", answer(all("events"),
                        e -> id(e, "objectId") == objectId, "events", "eventId"));
                details.add("statusExplanation", explanation);
                return wrap(details);
            }
        }
        return code("UNKNOWN_OBJECT");
    }

    private static JsonArray wrap(JsonObject item) {
        JsonArray answer = new JsonArray();
        answer.add(item);
        return answer;
    }
}
