/*
 * Part of the local content server, a stand-in for a Parse server under /parse/: the part of the Parse REST
 * protocol the Parse Android SDK 1.17.3 uses (sign-up, login, current user, sessions, objects of any class incl.
 * _User and _Installation, simple queries, batch, analytics events, config). Everything lives in memory.
 * The SDK sends GET commands that have parameters as POST with "_method" in the JSON body.
 */
package contentserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import contentserver.ContentServer.Reply;
import contentserver.ContentServer.Request;

/**
 * Serves the Parse REST calls from in-memory maps behind one lock, and checks less than a Parse
 * server does: object reads, updates and deletes ignore the session token passed to them, so ACLs
 * are not enforced, and neither is the rule that only a user's own session may change or delete
 * that _User.
 */
final class ParseStandIn {

    private static final String USER = "_User";
    private static final String INSTALLATION = "_Installation";
    /** The date form the SDK reads (always with milliseconds). */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** className -> objectId -> fields. */
    private final Map<String, Map<String, Map<String, Object>>> classes = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** sessionToken -> user objectId. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    synchronized Reply handle(Request request) {
        Map<String, Object> body = new LinkedHashMap<>();
        if (request.body.length > 0) {
            Map<String, Object> parsed;
            try {
                parsed = Json.object(Json.parse(request.bodyText()));
            } catch (IllegalArgumentException e) {
                parsed = null;
            }
            if (parsed == null) return error(400, 107, "invalid JSON");
            body = parsed;
        }
        String method = body.containsKey("_method") ? String.valueOf(body.remove("_method")) : request.method;
        // Parameters of a GET come in the query or, from the SDK, in the body.
        Map<String, Object> params = new LinkedHashMap<>(request.query);
        params.putAll(body);
        Result result = dispatch(method, request.path.substring("/parse/".length()), params, request.headers.getFirst("X-Parse-Session-Token"));
        return Reply.json(result.status, result.json);
    }

    private Result dispatch(String method, String path, Map<String, Object> params, String session) {
        String[] parts = path.split("/");
        switch (parts[0]) {
            case "users":
                if (parts.length == 1) return method.equals("POST") ? signUp(params) : query(USER, params);
                if (parts[1].equals("me")) return me(session);
                return object(method, USER, parts[1], params, session);
            case "login":
                return logIn(String.valueOf(params.get("username")), String.valueOf(params.get("password")));
            case "logout":
                if (session != null) sessions.remove(session);
                return ok(200, new LinkedHashMap<>());
            case "sessions":
            case "upgradeToRevocableSession":
                if (session == null || !sessions.containsKey(session)) return failure(400, 209, "invalid session token");
                Map<String, Object> sessionInfo = new LinkedHashMap<>();
                sessionInfo.put("sessionToken", session);
                sessionInfo.put("user", pointer(USER, sessions.get(session)));
                return ok(200, sessionInfo);
            case "installations":
                return parts.length == 1 ? object(method, INSTALLATION, null, params, session) : object(method, INSTALLATION, parts[1], params, session);
            case "classes":
                if (parts.length < 2) return failure(404, 119, "class name required");
                if (parts.length == 2) {
                    return method.equals("POST") ? object(method, parts[1], null, params, session) : query(parts[1], params);
                }
                return object(method, parts[1], parts[2], params, session);
            case "batch":
                return batch(params, session);
            case "events":
                return ok(200, new LinkedHashMap<>());
            case "config":
                // Always answers with empty params, whereas a Parse server returns the config
                // parameters set for the app.
                return ok(200, new LinkedHashMap<>(Map.of("params", new LinkedHashMap<>())));
            default:
                return failure(404, 119, "unknown endpoint " + path);
        }
    }

    private Result signUp(Map<String, Object> params) {
        String username = (String) params.get("username");
        String password = (String) params.get("password");
        if (username == null || username.isEmpty()) return failure(400, 200, "bad or missing username");
        if (password == null || password.isEmpty()) return failure(400, 201, "password is required");
        if (findUser(username) != null) return failure(400, 202, "Account already exists for this username.");
        Map<String, Object> fields = new LinkedHashMap<>(params);
        fields.remove("password");
        String id = create(USER, fields);
        passwords.put(id, password);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("objectId", id);
        answer.put("createdAt", fields.get("createdAt"));
        answer.put("sessionToken", newSession(id));
        return ok(201, answer);
    }

    private Result logIn(String username, String password) {
        Map<String, Object> user = findUser(username);
        if (user == null || !password.equals(passwords.get(user.get("objectId")))) {
            return failure(404, 101, "Invalid username/password.");
        }
        Map<String, Object> answer = new LinkedHashMap<>(user);
        answer.put("sessionToken", newSession((String) user.get("objectId")));
        return ok(200, answer);
    }

    private Result me(String session) {
        String id = session != null ? sessions.get(session) : null;
        Map<String, Object> user = id != null ? table(USER).get(id) : null;
        if (user == null) return failure(400, 209, "invalid session token");
        Map<String, Object> answer = new LinkedHashMap<>(user);
        answer.put("sessionToken", session);
        return ok(200, answer);
    }

    /** Create (POST), read (GET), update (PUT) or delete (DELETE) one object. */
    private Result object(String method, String className, String id, Map<String, Object> params, String session) {
        Map<String, Map<String, Object>> table = table(className);
        if (id == null) {
            if (!method.equals("POST")) return query(className, params);
            // An installation is found again by its installationId, as Parse does.
            if (className.equals(INSTALLATION) && params.get("installationId") != null) {
                for (Map<String, Object> existing : table.values()) {
                    if (params.get("installationId").equals(existing.get("installationId"))) {
                        apply(existing, params);
                        Map<String, Object> answer = stamp(existing, "updatedAt");
                        answer.put("objectId", existing.get("objectId"));
                        answer.put("createdAt", existing.get("createdAt"));
                        return ok(200, answer);
                    }
                }
            }
            Map<String, Object> fields = new LinkedHashMap<>();
            apply(fields, params);
            String newId = create(className, fields);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("objectId", newId);
            answer.put("createdAt", fields.get("createdAt"));
            return ok(201, answer);
        }
        Map<String, Object> existing = table.get(id);
        if (existing == null) return failure(404, 101, "Object not found.");
        switch (method) {
            case "GET":
                return ok(200, new LinkedHashMap<>(existing));
            case "PUT":
                if (className.equals(USER) && params.get("password") != null) passwords.put(id, String.valueOf(params.remove("password")));
                apply(existing, params);
                return ok(200, stamp(existing, "updatedAt"));
            case "DELETE":
                table.remove(id);
                return ok(200, new LinkedHashMap<>());
            default:
                return failure(400, 107, "unsupported method " + method);
        }
    }

    /** Objects of a class whose fields equal those of the "where" constraint, with skip, limit and count. */
    private Result query(String className, Map<String, Object> params) {
        Map<String, Object> where = new LinkedHashMap<>();
        Object rawWhere = params.get("where");
        if (rawWhere instanceof String && !((String) rawWhere).isEmpty()) where = Json.object(Json.parse((String) rawWhere));
        else if (rawWhere instanceof Map) where = Json.object(rawWhere);
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> candidate : table(className).values()) {
            boolean matches = true;
            for (Map.Entry<String, Object> constraint : where.entrySet()) {
                if (!String.valueOf(constraint.getValue()).equals(String.valueOf(candidate.get(constraint.getKey())))) matches = false;
            }
            if (matches) results.add(new LinkedHashMap<>(candidate));
        }
        int total = results.size();
        int skip = ContentServer.intParam(params.get("skip") == null ? null : String.valueOf(params.get("skip")), 0);
        int limit = ContentServer.intParam(params.get("limit") == null ? null : String.valueOf(params.get("limit")), 100);
        List<Object> page = new ArrayList<>(results.subList(Math.min(skip, total), Math.min(skip + Math.max(limit, 0), total)));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", page);
        if (params.get("count") != null && !"0".equals(String.valueOf(params.get("count")))) answer.put("count", total);
        return ok(200, answer);
    }

    private Result batch(Map<String, Object> params, String session) {
        List<Object> answers = new ArrayList<>();
        List<Object> requests = Json.array(params.get("requests"));
        if (requests == null) return failure(400, 107, "requests expected");
        for (Object item : requests) {
            Map<String, Object> request = Json.object(item);
            String path = String.valueOf(request.get("path")).replaceFirst("^/?(parse/|1/)?", "");
            Map<String, Object> body = Json.object(request.get("body"));
            Result result = dispatch(String.valueOf(request.get("method")), path, body != null ? new LinkedHashMap<>(body) : new LinkedHashMap<>(), session);
            answers.add(Map.of(result.status < 400 ? "success" : "error", result.json));
        }
        return new Result(200, answers);
    }

    /** Sets the fields; Parse field operations (__op) are carried out. */
    @SuppressWarnings("unchecked")
    private static void apply(Map<String, Object> fields, Map<String, Object> changes) {
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            String key = change.getKey();
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt") || key.equals("sessionToken")) continue;
            Map<String, Object> op = Json.object(change.getValue());
            if (op == null || !op.containsKey("__op")) {
                fields.put(key, change.getValue());
                continue;
            }
            List<Object> current = fields.get(key) instanceof List ? new ArrayList<>((List<Object>) fields.get(key)) : new ArrayList<>();
            List<Object> objects = op.get("objects") instanceof List ? (List<Object>) op.get("objects") : List.of();
            switch (String.valueOf(op.get("__op"))) {
                case "Delete":
                    fields.remove(key);
                    break;
                case "Increment":
                    double amount = ((Number) op.getOrDefault("amount", 1L)).doubleValue();
                    double value = fields.get(key) instanceof Number ? ((Number) fields.get(key)).doubleValue() : 0;
                    fields.put(key, value + amount);
                    break;
                case "Add":
                    current.addAll(objects);
                    fields.put(key, current);
                    break;
                case "AddUnique":
                    for (Object o : objects) if (!current.contains(o)) current.add(o);
                    fields.put(key, current);
                    break;
                case "Remove":
                    current.removeAll(objects);
                    fields.put(key, current);
                    break;
                default:
                    fields.put(key, change.getValue());
            }
        }
    }

    private String create(String className, Map<String, Object> fields) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        String now = now();
        fields.put("objectId", id);
        fields.put("createdAt", now);
        fields.put("updatedAt", now);
        table(className).put(id, fields);
        return id;
    }

    private static Map<String, Object> stamp(Map<String, Object> fields, String key) {
        fields.put("updatedAt", now());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(key, fields.get("updatedAt"));
        return answer;
    }

    private Map<String, Object> findUser(String username) {
        for (Map<String, Object> user : table(USER).values()) {
            if (username.equals(user.get("username"))) return user;
        }
        return null;
    }

    private String newSession(String userId) {
        String token = "r:" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    private Map<String, Map<String, Object>> table(String className) {
        return classes.computeIfAbsent(className, c -> new ConcurrentHashMap<>());
    }

    private static Map<String, Object> pointer(String className, String id) {
        Map<String, Object> pointer = new LinkedHashMap<>();
        pointer.put("__type", "Pointer");
        pointer.put("className", className);
        pointer.put("objectId", id);
        return pointer;
    }

    private static String now() {
        return DATE.format(Instant.now());
    }

    private static Result ok(int status, Object json) {
        return new Result(status, json);
    }

    private static Result failure(int status, int code, String message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("code", code);
        json.put("error", message);
        return new Result(status, json);
    }

    private static Reply error(int status, int code, String message) {
        Result result = failure(status, code, message);
        return Reply.json(result.status, result.json);
    }

    private static final class Result {
        final int status;
        final Object json;

        Result(int status, Object json) {
            this.status = status;
            this.json = json;
        }
    }
}
