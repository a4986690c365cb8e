package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (https://app.example), which can't be had here: plain HTTP on
 * 127.0.0.1 with the endpoints that BackgroundCredentialStore, BackgroundApiClient,
 * HealthUploadClient, BackgroundSyncWorker and RwFitRingKeepAliveService call. It keeps what it is
 * sent in memory and answers from it: tokens for the session cookies the host seeds, an
 * acknowledgement with its cursor for each upload's idempotency key, the sync state of the uploads
 * it holds, and the sync requests, help requests, tasks, safety alerts and medication reminders
 * that the host seeds per user (subject).
 */
public final class AppServer {
    private record Token(String subject, long expiresAt) {}
    private record Reply(int status, JSONObject body) {}

    private HttpServer http;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    /** subject + "/" + kind → items by id, in the order they came. */
    private final Map<String, Map<String, JSONObject>> held = new HashMap<>();
    private long accessLifetimeMs = 60L * 60_000L;
    private long refreshLifetimeMs = 30L * 24L * 60L * 60_000L;
    private long lastCursor = 0L;

    /** Listens on 127.0.0.1 at a free port; returns the base URL. */
    public synchronized String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return url();
    }

    public synchronized String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** A signed-in web session: the cookie pair ("name=value") the WebView holds for that user. */
    public synchronized void addSession(String cookie, String subject) {
        sessions.put(cookie.trim(), subject);
    }

    /** Lifetimes of the tokens issued from now on (the refresh token must outlive the access token). */
    public synchronized void tokenLifetimes(long accessMillis, long refreshMillis) {
        accessLifetimeMs = accessMillis;
        refreshLifetimeMs = refreshMillis;
    }

    /** Forgets every access token issued so far; refresh tokens stay valid. */
    public synchronized void revokeAccessTokens() {
        accessTokens.clear();
    }

    /** Forgets every refresh token issued so far, as signing the device out on the server does. */
    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    /** A family member asks this user's ring for fresh data. */
    public synchronized void addSyncRequest(String subject, String requestId) {
        items(subject, "syncRequests").put(requestId,
            obj("id", requestId, "status", "pending", "createdAt", Instant.now().toString()));
    }

    /** "pending", "accepted", "completed", or null for an unknown id. */
    public synchronized String syncRequestStatus(String requestId) {
        for (Map.Entry<String, Map<String, JSONObject>> entry : held.entrySet()) {
            JSONObject request = entry.getKey().endsWith("/syncRequests") ? entry.getValue().get(requestId) : null;
            if (request != null) return request.optString("status");
        }
        return null;
    }

    public synchronized void putHelpRequest(String subject, String id, String status,
                                            String requestedByUserId, String requestedByName, String reason) {
        items(subject, "helpRequests").put(id, obj("id", id, "status", status,
            "requestedByUserId", requestedByUserId, "requestedByName", requestedByName, "reason", reason));
    }

    /** reminderAt is an ISO instant or null. */
    public synchronized void putTask(String subject, String id, String status, String assigneeUserId,
                                     String title, String reminderAt) {
        items(subject, "tasks").put(id, obj("id", id, "status", status,
            "assigneeUserId", assigneeUserId, "title", title, "reminderAt", reminderAt));
    }

    public synchronized void putSafetyAlert(String subject, String id, String status, String severity,
                                            String memberName, String title) {
        items(subject, "alerts").put(id, obj("id", id, "status", status,
            "severity", severity, "memberName", memberName, "title", title));
    }

    /** triggerAt is an ISO instant in UTC. */
    public synchronized void putMedicationReminder(String subject, String id, String triggerAt,
                                                   String title, String body) {
        items(subject, "reminders").put(id, obj("id", id, "triggerAt", triggerAt, "title", title, "body", body));
    }

    /** The health uploads kept for a user: {endpoint, idempotencyKey, cursor, acceptedAt, payload}. */
    public synchronized List<JSONObject> uploads(String subject) {
        List<JSONObject> copies = new ArrayList<>();
        try {
            for (JSONObject upload : items(subject, "uploads").values()) copies.add(new JSONObject(upload.toString()));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        return copies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (JSONException | NumberFormatException error) {
            reply = error("bad_request", 400);
        }
        byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private Reply route(HttpExchange exchange, JSONObject body) throws JSONException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        if ("POST".equals(method) && "/api/auth/background-session".equals(path)) {
            String subject = sessionSubject(exchange.getRequestHeaders().getFirst("Cookie"));
            return subject == null ? error("session_required", 401) : issueTokens(subject);
        }
        if ("POST".equals(method) && "/api/auth/background-session/refresh".equals(path)) {
            // Refresh tokens are single use: the old one is spent, a new pair is issued.
            Token token = refreshTokens.remove(body.optString("refreshToken"));
            return token == null || token.expiresAt() <= System.currentTimeMillis()
                ? error("refresh_rejected", 401)
                : issueTokens(token.subject());
        }
        String subject = bearerSubject(exchange.getRequestHeaders().getFirst("Authorization"));
        if (subject == null) return error("unauthorized", 401);
        switch (method + " " + path) {
            case "POST /api/activity/daily":
            case "POST /api/activity/health/daily":
                return upload(subject, path, exchange.getRequestHeaders().getFirst("Idempotency-Key"), body);
            case "GET /api/activity/sync-state":
                return syncState(subject, uri.getQuery());
            case "GET /api/activity/sync-requests/pending":
                return pendingSyncRequest(subject);
            case "POST /api/activity/sync-requests/status":
                return updateSyncRequest(subject, body);
            case "GET /api/family-collaboration":
                return ok(new JSONObject().put("currentUserId", subject)
                    .put("helpRequests", list(subject, "helpRequests")).put("tasks", list(subject, "tasks")));
            case "GET /api/safety-alerts":
                return ok(new JSONObject().put("alerts", list(subject, "alerts")));
            case "GET /api/family-medication":
                return ok(new JSONObject().put("reminders", list(subject, "reminders")));
            default:
                return error("not_found", 404);
        }
    }

    private Reply issueTokens(String subject) throws JSONException {
        long now = System.currentTimeMillis();
        String access = "at_" + UUID.randomUUID();
        String refresh = "rt_" + UUID.randomUUID();
        accessTokens.put(access, new Token(subject, now + accessLifetimeMs));
        refreshTokens.put(refresh, new Token(subject, now + refreshLifetimeMs));
        return ok(new JSONObject()
            .put("accessToken", access)
            .put("refreshToken", refresh)
            .put("accessExpiresAt", Instant.ofEpochMilli(now + accessLifetimeMs).toString())
            .put("refreshExpiresAt", Instant.ofEpochMilli(now + refreshLifetimeMs).toString())
            .put("subject", subject));
    }

    /** The same idempotency key is acknowledged once: a resend gets the first acknowledgement back. */
    private Reply upload(String subject, String endpoint, String headerKey, JSONObject payload)
        throws JSONException {
        String key = headerKey == null || headerKey.isBlank() ? payload.optString("idempotencyKey") : headerKey.trim();
        if (key.isEmpty()) return error("idempotency_key_required", 400);
        try {
            LocalDate.parse(payload.optString("date"));
        } catch (RuntimeException error) {
            return error("date_invalid", 422);
        }
        Map<String, JSONObject> uploads = items(subject, "uploads");
        JSONObject upload = uploads.get(key);
        if (upload == null) {
            upload = new JSONObject().put("endpoint", endpoint).put("idempotencyKey", key)
                .put("cursor", String.valueOf(++lastCursor)).put("acceptedAt", Instant.now().toString())
                .put("payload", payload);
            uploads.put(key, upload);
        }
        return ok(new JSONObject().put("ack", ack(upload)));
    }

    /** The newest acknowledgements first, at most ?limit= of them (default 100). */
    private Reply syncState(String subject, String query) throws JSONException {
        int limit = 100;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("limit=")) limit = Math.max(1, Integer.parseInt(pair.substring(6)));
        }
        List<JSONObject> uploads = new ArrayList<>(items(subject, "uploads").values());
        JSONArray recent = new JSONArray();
        for (int i = uploads.size() - 1; i >= 0 && recent.length() < limit; i--) recent.put(ack(uploads.get(i)));
        String cursor = uploads.isEmpty() ? "" : uploads.get(uploads.size() - 1).optString("cursor");
        return ok(new JSONObject().put("recentAcks", recent).put("lastCursor", cursor).put("uploads", uploads.size()));
    }

    /** The oldest request not yet completed, or "request": null. */
    private Reply pendingSyncRequest(String subject) throws JSONException {
        for (JSONObject request : items(subject, "syncRequests").values()) {
            if (!"completed".equals(request.optString("status"))) return ok(new JSONObject().put("request", request));
        }
        return ok(new JSONObject().put("request", JSONObject.NULL));
    }

    /** pending → accepted → completed; a completed request can't be accepted again. */
    private Reply updateSyncRequest(String subject, JSONObject body) throws JSONException {
        JSONObject request = items(subject, "syncRequests").get(body.optString("requestId"));
        String status = body.optString("status");
        if (request == null) return error("sync_request_not_found", 404);
        if (!"accepted".equals(status) && !"completed".equals(status)) return error("status_invalid", 400);
        if ("accepted".equals(status) && "completed".equals(request.optString("status"))) {
            return error("sync_request_completed", 409);
        }
        request.put("status", status).put("updatedAt", Instant.now().toString());
        return ok(new JSONObject().put("request", request));
    }

    private String sessionSubject(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String pair : cookieHeader.split(";")) {
            String subject = sessions.get(pair.trim());
            if (subject != null) return subject;
        }
        return null;
    }

    private String bearerSubject(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        Token token = accessTokens.get(authorization.substring(7).trim());
        return token == null || token.expiresAt() <= System.currentTimeMillis() ? null : token.subject();
    }

    private static JSONObject ack(JSONObject upload) throws JSONException {
        return new JSONObject().put("idempotencyKey", upload.optString("idempotencyKey"))
            .put("cursor", upload.optString("cursor")).put("endpoint", upload.optString("endpoint"))
            .put("acceptedAt", upload.optString("acceptedAt"));
    }

    private Map<String, JSONObject> items(String subject, String kind) {
        return held.computeIfAbsent(subject + "/" + kind, key -> new LinkedHashMap<>());
    }

    private JSONArray list(String subject, String kind) {
        return new JSONArray(items(subject, kind).values());
    }

    private static Reply ok(JSONObject body) {
        return new Reply(200, body);
    }

    private static Reply error(String code, int status) {
        return new Reply(status, obj("error", code));
    }

    /** An object of the given keys and values; null values are left out. */
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) object.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }
}
