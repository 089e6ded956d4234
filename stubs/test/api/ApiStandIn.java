package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the row counter's API server, which can't be had here. It serves, on a free port of
 * 127.0.0.1, only the two calls that RowCounterWidget and WidgetService make:
 * GET /user_projects/{id}.json and POST /user_projects/{id}/increment_counter.json.
 * Its data maps each project id to the project, with the project's "token" and an optional
 * "finished": 1 beside the fields that the app reads (stubs/test/api/projects.json).
 */
public final class ApiStandIn {
    private static final Pattern PATH = Pattern.compile("/user_projects/(\\d+)(/increment_counter)?\\.json");

    private final JSONObject projects;
    private final HttpServer server;
    /** The body of the last increment request, as the app sent it. */
    public volatile JSONObject lastIncrement;

    private ApiStandIn(JSONObject projects) throws Exception {
        this.projects = projects;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in with the projects in data, a JSON object keyed by project id. */
    public static ApiStandIn start(String data) throws Exception {
        return new ApiStandIn(new JSONObject(data));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) {
        try {
            Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
            JSONObject project = m.matches() ? projects.optJSONObject(m.group(1)) : null;
            boolean increment = m.matches() && m.group(2) != null;
            if (project == null || !exchange.getRequestMethod().equals(increment ? "POST" : "GET")) {
                answer(exchange, 404, "{}");
            } else if (!("bearer " + project.getString("token")).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{}");
            } else if (!increment) {
                JSONObject shown = new JSONObject(project.toString());
                shown.remove("token");
                answer(exchange, 200, shown.toString());
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                lastIncrement = new JSONObject(body);
                JSONObject answer = increment(project, lastIncrement);
                answer(exchange, answer == null ? 400 : 200, String.valueOf(answer));
            }
        } catch (Exception e) {
            answer(exchange, 500, "{}");
        }
    }

    /**
     * Adds value to the current part's global counter, or with isSecondary 1 to its first other
     * counter, and answers the part's counters; null when there is no counter to step.
     */
    private static JSONObject increment(JSONObject project, JSONObject request) throws Exception {
        if (project.optInt("finished") == 1) return new JSONObject().put("finished", 1);
        JSONObject global = null;
        List<JSONObject> others = new ArrayList<>();
        JSONArray counters = project.optJSONArray("counters");
        for (int i = 0; counters != null && i < counters.length(); i++) {
            JSONObject c = counters.getJSONObject(i);
            if (c.optInt("deleted") == 1 || c.optInt("num_part") != project.optInt("current_partie")) continue;
            if (c.optInt("is_global_counter") == 1 && global == null) global = c;
            else others.add(c);
        }
        boolean secondary = request.optInt("isSecondary") == 1;
        JSONObject stepped = secondary ? (others.isEmpty() ? null : others.get(0)) : global;
        if (stepped == null) return null;
        int value = stepped.optInt("current_num") + request.getInt("value");
        stepped.put("current_num", value);

        JSONObject answer = new JSONObject().put("current_num", global == null ? 0 : global.optInt("current_num"));
        for (int i = 0; i < Math.min(2, others.size()); i++) {
            answer.put("current_num" + (i + 2), others.get(i).optInt("current_num"));
        }
        if (!secondary && stepped.has("max_num") && value == stepped.getInt("max_num")) answer.put("part_finished", 1);
        StringBuilder texts = new StringBuilder();
        JSONArray comments = stepped.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            JSONObject comment = comments.getJSONObject(i);
            if (comment.optInt("deleted") == 1 || comment.optInt("show_at", -1) != value) continue;
            texts.append(texts.length() > 0 ? "\n" : "").append(comment.optString("txt"));
        }
        return answer.put("comments", texts.toString());
    }

    private static void answer(HttpExchange exchange, int status, String body) {
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {
            // The client has gone; nothing is left to answer.
        }
    }
}
