/*
 * Stand-in for the insight GraphQL endpoint of the app's own backend
 * (api/v1/proxy/signals-graphql/signals), part of BackendStandIn. Serves the two operations the
 * app sends: the query getInsightsByTime (insights modified since a time) and the mutation
 * updateInsightStatus (sets an insight's status). Insights are the user's collection "insights",
 * put in with BackendStandIn.add(email, "insights", {key, ..., modifiedTime}).
 */
package com.calvovik.backend;

import com.calvovik.backend.BackendStandIn.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.calvovik.backend.BackendStandIn.coll;
import static com.calvovik.backend.BackendStandIn.num;
import static com.calvovik.backend.BackendStandIn.str;

/**
 * Picks the operation by whether the query text contains its name, and takes arguments by matching
 * variable and literal names against loose patterns, so the first name that looks like a key,
 * status or time wins. A GraphQL server, unlike this stub, parses the document, validates it
 * against its schema and binds each argument by its declared name. Replies carry either data or an
 * errors list.
 */
class InsightsStandIn {

    /** The operation's arguments: its variables and the literal arguments written in the query. */
    private static Map<String, String> arguments(JsonObject body, String query) {
        Map<String, String> args = new LinkedHashMap<>();
        if (body.has("variables") && body.get("variables").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("variables").entrySet()) {
                args.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        }
        Matcher m = Pattern.compile("(\\w+)\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+)|([A-Z_]+)\\b)").matcher(query);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            args.putIfAbsent(m.group(1), value);
        }
        return args;
    }

    private static String find(Map<String, String> args, String nameRegex) {
        for (Map.Entry<String, String> e : args.entrySet()) {
            if (e.getKey().matches(nameRegex)) {
                return e.getValue();
            }
        }
        return null;
    }

    static JsonObject graphql(Req req) {
        JsonObject body = req.obj();
        String query = str(body, "query") == null ? "" : str(body, "query");
        Map<String, String> args = arguments(body, query);
        JsonObject answer = new JsonObject();
        JsonObject data = new JsonObject();
        if (query.contains("updateInsightStatus")) {
            String key = find(args, "(?i).*key.*");
            String status = find(args, "(?i)status");
            for (JsonObject insight : coll(req.user, "insights").values()) {
                if (key != null && key.equals(str(insight, "key")) && status != null) {
                    insight.addProperty("status", status);
                    insight.addProperty("modifiedTime", System.currentTimeMillis());
                    insight.addProperty("completedBy", req.user.id);
                    data.add("updateInsightStatus", insight);
                    answer.add("data", data);
                    return answer;
                }
            }
            return error("NotFound", "No insight " + key);
        }
        if (query.contains("getInsightsByTime")) {
            String time = find(args, "(?i).*(time|since|from).*");
            if (time == null || !time.matches("-?\\d+")) {
                return error("ValidationError", "getInsightsByTime needs a time");
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject insight : coll(req.user, "insights").values()) {
                if (num(insight, "modifiedTime") >= Long.parseLong(time)) {
                    found.add(insight);
                }
            }
            found.sort(Comparator.comparingLong(i -> num(i, "modifiedTime")));
            JsonArray a = new JsonArray();
            found.forEach(a::add);
            data.add("getInsightsByTime", a);
            answer.add("data", data);
            return answer;
        }
        return error("ValidationError", "Unknown operation");
    }

    private static JsonObject error(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorType", type);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        return answer;
    }
}
