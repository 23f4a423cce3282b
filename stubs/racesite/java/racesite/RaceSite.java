// Stand-in for the race site's APIService.php, the server every screen talks to (it can't be had
// here): see README. A small HTTP server on this machine that does the site's work for real on
// its own data file (accounts, registrations, other runners' results), kept in memory while it runs.
package racesite;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RaceSite {
    /** The system property that points the race hosts at this server (see RaceHostsUrlHandler). */
    public static final String ADDRESS_PROPERTY = "racesite.address";

    private final JsonArray accounts;
    private final JsonArray registrations;
    private final JsonArray results;
    private final JsonArray trainingRuns = new JsonArray();
    private final HttpServer server;

    private RaceSite(JsonObject data) throws IOException {
        accounts = data.getAsJsonArray("accounts");
        registrations = data.getAsJsonArray("registrations");
        results = data.getAsJsonArray("results");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/APIService.php", this::handle);
    }

    /** Loads the data file, serves it on a free port of this machine and points the race hosts here. */
    public static RaceSite start(Path dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JsonObject.class);
        }
        RaceSite site = new RaceSite(data);
        site.server.start();
        System.setProperty(ADDRESS_PROPERTY, site.address());
        return site;
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String answer;
        synchronized (this) {
            answer = answer(params);
        }
        byte[] body = (answer == null ? "unknown action" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> params) {
        switch (params.getOrDefault("Action", "")) {
            case "Login":
                return wrap("Login", login(params.get("Email"), params.get("Pwd")));
            case "TrainRaceList":
                return wrap("Races", raceList(number(params.get("UserID"))));
            case "RaceResult":
                JsonArray others = raceResult(number(params.get("RaceID")), params.get("BIB"));
                return others.size() == 0 ? "[]" : wrap("Result", others);
            case "PostTime":
                return wrap("Post", postTime(params));
            case "PostTrain":
                return wrap("Post", postTrain(params));
            default:
                return null;
        }
    }

    private JsonArray login(String email, String password) {
        JsonArray found = new JsonArray();
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("Email").getAsString().equals(email) && account.get("Pwd").getAsString().equals(password)) {
                JsonObject login = new JsonObject();
                login.add("UserID", account.get("UserID"));
                login.add("UserEmail", account.get("Email"));
                found.add(login);
            }
        }
        return found;
    }

    private JsonArray raceList(long userID) {
        JsonArray races = new JsonArray();
        for (JsonElement element : registrations) {
            JsonObject registration = element.getAsJsonObject();
            if (registration.get("UserID").getAsLong() == userID) {
                JsonObject race = registration.deepCopy();
                race.remove("UserID");
                races.add(race);
            }
        }
        return races;
    }

    /** The race's results and the times posted for it, but the asking runner's own, fastest first. */
    private JsonArray raceResult(long raceID, String bib) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : results) {
            JsonObject result = element.getAsJsonObject();
            if (result.get("RaceID").getAsLong() == raceID) {
                JsonObject row = result.deepCopy();
                row.remove("RaceID");
                rows.add(row);
            }
        }
        for (JsonElement element : registrations) {
            JsonObject registration = element.getAsJsonObject();
            if (registration.get("RaceID").getAsLong() == raceID && !registration.get("RaceTime").getAsString().isEmpty()) {
                rows.add(postedResult(registration));
            }
        }
        rows.removeIf(row -> row.get("BIB").getAsString().equals(bib));
        rows.sort(Comparator.comparing(row -> row.get("GunTime").getAsString()));
        JsonArray others = new JsonArray();
        rows.forEach(others::add);
        return others;
    }

    private static JsonObject postedResult(JsonObject registration) {
        JsonObject row = new JsonObject();
        row.addProperty("GunTime", registration.get("RaceTime").getAsString());
        row.addProperty("FirstName", registration.get("RaceFirstName").getAsString());
        row.addProperty("Gender", registration.get("RaceGender").getAsString());
        row.addProperty("Age", registration.get("RaceAge").getAsString());
        row.addProperty("BIB", registration.get("RaceBIB").getAsString());
        row.addProperty("AwardCategory", registration.get("AgeCategory").getAsString());
        row.addProperty("State", registration.get("RaceState").getAsString());
        row.addProperty("City", registration.get("RaceCity").getAsString());
        return row;
    }

    /** Stores the gun time on the registration it names; an unknown registration stores nothing. */
    private JsonArray postTime(Map<String, String> params) {
        for (JsonElement element : registrations) {
            JsonObject registration = element.getAsJsonObject();
            if (registration.get("RegID").getAsLong() == number(params.get("RegID"))
                    && registration.get("RaceID").getAsLong() == number(params.get("RaceID"))) {
                registration.addProperty("RaceTime", params.getOrDefault("GunTime", ""));
                return posted();
            }
        }
        return new JsonArray();
    }

    /** Keeps a training run for a known user. */
    private JsonArray postTrain(Map<String, String> params) {
        for (JsonElement element : accounts) {
            if (element.getAsJsonObject().get("UserID").getAsLong() == number(params.get("UserID"))) {
                JsonObject run = new JsonObject();
                for (String key : new String[] {"UserID", "Distance", "Time", "Split1M", "Split5K", "Split5M", "Split10K", "Split10M", "Split13M"}) {
                    run.addProperty(key, params.getOrDefault(key, ""));
                }
                trainingRuns.add(run);
                return posted();
            }
        }
        return new JsonArray();
    }

    private static JsonArray posted() {
        JsonObject count = new JsonObject();
        count.addProperty("Count", 1);
        JsonArray post = new JsonArray();
        post.add(count);
        return post;
    }

    private static String wrap(String key, JsonArray rows) {
        JsonObject answer = new JsonObject();
        answer.add(key, rows);
        return answer.toString();
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null) {
            return params;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
