// Stand-in for TheHub's HTTP server, written only from the calls the Android app's ApiClient makes.
// For local runs and tests only: all state is held in memory and seeded at start from SEED below.
package thehub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the endpoints ApiClient calls from state held in the public fields below. Requests are handled one at a
 * time while holding this object's lock, so a test reading the state from another thread can synchronize on it.
 */
public final class StandInServer {

    /** Seeded sign-ins (by username or email). DEMO_USER owns the PCs, a ticket and downloads. */
    public static final String DEMO_USER = "demo";
    public static final String DEMO_EMAIL = "demo@thehub.test";
    public static final String DEMO_PASSWORD = "demo-pass-1";
    /** Has a linked chat account and ticket TH-1002. */
    public static final String SECOND_USER = "maria";
    public static final String SECOND_PASSWORD = "maria-pass-2";
    /** The right password answers 200 {"requires2FA": true} and opens no session. */
    public static final String TWO_FACTOR_USER = "secure";
    public static final String TWO_FACTOR_PASSWORD = "secure-pass-3";

    public static final Duration SESSION_LIFETIME = Duration.ofDays(30);
    public static final Duration VERIFY_CODE_LIFETIME = Duration.ofMinutes(10);

    // Seed data set. A string "now-N" stands for N minutes before start; %1$s..%6$s are the credentials above.
    private static final String SEED = """
        {"users": [
          {"id": "u-1", "username": "%1$s", "email": "%1$s@thehub.test", "password": "%2$s", "twoFactor": false,
           "displayName": "Demo Member", "role": "USER", "status": "ACTIVE", "avatarUrl": null,
           "bio": "Tinkers with home servers.", "websiteUrl": null, "githubUrl": null, "location": "Porto",
           "skills": "Kotlin, Java", "vipRole": false, "chatRulesAgreed": true, "createdAt": "now-259200"},
          {"id": "u-2", "username": "%3$s", "email": "%3$s@thehub.test", "password": "%4$s", "twoFactor": false,
           "displayName": "Maria K.", "role": "ADMIN", "status": "ACTIVE", "avatarUrl": null,
           "bio": "Keeps TheHub running.", "websiteUrl": null, "githubUrl": null, "location": null,
           "skills": null, "vipRole": true, "chatRulesAgreed": true, "createdAt": "now-518400"},
          {"id": "u-3", "username": "%5$s", "email": "%5$s@thehub.test", "password": "%6$s", "twoFactor": true,
           "displayName": "Secure Sam", "role": "USER", "status": "ACTIVE", "avatarUrl": null,
           "bio": null, "websiteUrl": null, "githubUrl": null, "location": null,
           "skills": null, "vipRole": false, "chatRulesAgreed": false, "createdAt": "now-43200"}],
         "sessions": [
          {"userId": "u-1", "userAgent": "TheHub-Desktop/1.0", "createdAt": "now-2880"},
          {"userId": "u-2", "userAgent": "TheHub-Android/1.0", "createdAt": "now-600"}],
         "projects": [
          {"id": "p-1", "title": "Home Dashboard", "slug": "home-dashboard", "category": "SOFTWARE",
           "tagline": "One page for every home service.", "ownerId": "u-1"},
          {"id": "p-2", "title": "Hub Bot", "slug": "hub-bot", "category": "SOFTWARE",
           "tagline": "Chat helper for the community.", "ownerId": "u-2"},
          {"id": "p-3", "title": "Desk Lamp Rig", "slug": "desk-lamp-rig", "category": "HARDWARE",
           "tagline": "A lamp with a tiny controller.", "ownerId": "u-2"}],
         "cards": [
          {"id": "c-1", "slug": "demo", "title": "Demo Member", "bio": "Home servers and Kotlin.", "avatarUrl": null,
           "theme": "minimal", "viewsCount": 42, "isPublished": true, "userId": "u-1"},
          {"id": "c-2", "slug": "maria", "title": "Maria K.", "bio": "Admin at TheHub.", "avatarUrl": null,
           "theme": "neon", "viewsCount": 318, "isPublished": true, "userId": "u-2"},
          {"id": "c-3", "slug": "demo-draft", "title": "Demo (draft)", "bio": "Not published yet.", "avatarUrl": null,
           "theme": "minimal", "viewsCount": 0, "isPublished": false, "userId": "u-1"}],
         "messages": [
          {"id": "m-1", "userId": "u-2", "content": "Welcome to TheHub chat, read the rules.", "createdAt": "now-300"},
          {"id": "m-2", "userId": "u-1", "content": "Hi all, the dashboard build is up.", "createdAt": "now-120"},
          {"id": "m-3", "userId": "u-2", "content": "Nice, trying it tonight.", "createdAt": "now-90"}],
         "tickets": [
          {"id": "t-1", "ticketNumber": "TH-1001", "userId": "u-1", "category": "Account",
           "subject": "Cannot pair my laptop", "status": "OPEN", "createdAt": "now-1440", "updatedAt": "now-1300",
           "messages": [
            {"id": "tm-1", "senderRole": "USER", "senderName": "Demo Member",
             "message": "The pairing code fails.", "createdAt": "now-1440"},
            {"id": "tm-2", "senderRole": "ADMIN", "senderName": "TheHub Support",
             "message": "Is remote management on?", "createdAt": "now-1300"}]},
          {"id": "t-2", "ticketNumber": "TH-1002", "userId": "u-2", "category": "Billing",
           "subject": "VIP badge missing", "status": "RESOLVED", "createdAt": "now-4320", "updatedAt": "now-4000",
           "messages": [
            {"id": "tm-3", "senderRole": "USER", "senderName": "Maria K.",
             "message": "My VIP badge is gone.", "createdAt": "now-4320"}]}],
         "notifications": {
          "u-1": [
            {"id": "n-2", "title": "PC online", "message": "Workshop PC is up.", "read": false, "createdAt": "now-60"},
            {"id": "n-1", "title": "Ticket reply", "message": "TH-1001 was answered.", "read": false,
             "createdAt": "now-1300"},
            {"id": "n-3", "title": "Welcome", "message": "Welcome to TheHub!", "read": true, "createdAt": "now-9000"}],
          "u-2": [
            {"id": "n-4", "title": "New member", "message": "demo joined.", "read": false, "createdAt": "now-259200"}]},
         "devices": {
          "u-1": [
            {"id": "d-1", "name": "Workshop PC", "platform": "WINDOWS",
             "hostname": "WORKSHOP-PC", "ipAddress": "127.0.0.1", "cpuModel": "8-core desktop CPU", "cpuCores": 8,
             "memoryTotalMb": 32768, "memoryFreeMb": 17210, "diskTotalGb": 953.9, "diskFreeGb": 412.5,
             "status": "ONLINE", "lastSeenAt": "now-1", "remoteManagementEnabled": true, "managedProjects": [
              {"id": "mp-1", "title": "Home Dashboard", "slug": "home-dashboard", "status": "RUNNING", "port": 3000,
               "path": "C:/Projects/home-dashboard",
               "statusColor": "GREEN", "description": "Web dashboard served on port 3000.", "workflows": [
                {"id": "wf-1", "label": "Build", "lastRunText": "2 hours ago",
                 "process": {"id": "proc-1", "status": "STOPPED"}, "currentRun": null},
                {"id": "wf-2", "label": "Run tests", "lastRunText": null, "process": null, "currentRun": null}]},
              {"id": "mp-2", "title": "Hub Bot", "slug": "hub-bot", "status": "STOPPED", "port": null,
               "path": "C:/Projects/hub-bot",
               "statusColor": "RED", "description": null, "workflows": [
                {"id": "wf-3", "label": "Deploy", "lastRunText": "yesterday", "process": null,
                 "currentRun": {"status": "SUCCESS"}}]}]},
            {"id": "d-2", "name": "Old Laptop", "platform": "WINDOWS",
             "hostname": "LAPTOP-02", "ipAddress": null, "cpuModel": "4-core mobile CPU", "cpuCores": 4,
             "memoryTotalMb": 8192, "memoryFreeMb": null, "diskTotalGb": 238.4, "diskFreeGb": 19.5,
             "status": "OFFLINE", "lastSeenAt": "now-4320", "remoteManagementEnabled": false, "managedProjects": [
              {"id": "mp-3", "title": "Backup Job", "slug": "backup-job", "status": "STOPPED", "port": null,
               "path": "D:/backup-job",
               "statusColor": "RED", "description": "Nightly file backup.", "workflows": []}]}],
          "u-2": [
            {"id": "d-3", "name": "Studio PC", "platform": "WINDOWS",
             "hostname": "STUDIO", "ipAddress": null, "cpuModel": null, "cpuCores": null,
             "memoryTotalMb": null, "memoryFreeMb": null, "diskTotalGb": null, "diskFreeGb": null,
             "status": "OFFLINE", "lastSeenAt": "now-10080", "remoteManagementEnabled": false, "managedProjects": []}]},
         "downloads": {
          "u-1": [
            {"id": "dl-2", "filename": "dashboard-guide.pdf", "fileSizeBytes": 482133, "category": "DOCUMENT",
             "sourceUrl": null, "status": "COMPLETED", "createdAt": "now-200"},
            {"id": "dl-1", "filename": "TheHub-2.0.0.apk", "fileSizeBytes": 15728640, "category": "APP",
             "sourceUrl": null, "status": "COMPLETED", "createdAt": "now-20160"}]},
         "linkedAccounts": {
          "u-2": {"discordId": "310987654321012345", "username": "maria.k", "avatarUrl": null,
                  "linkedAt": "now-100000", "guildMember": true, "notifyEvents": true}},
         "release": {"versionCode": 3, "versionName": "3.0.0", "sha256": null,
                     "releaseNotes": "Remote workflows on paired PCs, push tokens and session management."}}
        """;

    /** Users by id; each object is exactly the "user" that GET /api/user/profile returns. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Password per user id. */
    public final Map<String, String> passwords = new HashMap<>();
    /** Ids of users whose sign-in stops at the two-factor step. */
    public final Set<String> twoFactorUsers = new HashSet<>();
    /** Sessions by token: {id, userId, ipAddress, userAgent, createdAt, expiresAt}. */
    public final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    /** Public projects: {id, title, slug, tagline, category, ownerId}. */
    public final List<JSONObject> projects = new ArrayList<>();
    /** Cards: {id, slug, title, bio, avatarUrl, theme, viewsCount, isPublished, userId}. */
    public final List<JSONObject> cards = new ArrayList<>();
    /** Community chat, oldest first: {id, userId, content, createdAt}. */
    public final List<JSONObject> messages = new ArrayList<>();
    /** Tickets: {id, ticketNumber, userId, category, subject, status, createdAt, updatedAt, messages[]}. */
    public final List<JSONObject> tickets = new ArrayList<>();
    /** Per user id, newest first: {id, title, message, read, createdAt}. */
    public final Map<String, List<JSONObject>> notifications = new HashMap<>();
    /** Per user id: registered push token -> platform. */
    public final Map<String, Map<String, String>> pushTokens = new HashMap<>();
    /** Per user id: paired PCs, each exactly as GET /api/account/devices lists it. */
    public final Map<String, List<JSONObject>> devices = new HashMap<>();
    /** Per user id, newest first: {id, filename, fileSizeBytes, category, sourceUrl, status, createdAt}. */
    public final Map<String, List<JSONObject>> downloads = new HashMap<>();
    /** Per user id: linked chat account {discordId, username, avatarUrl, linkedAt, guildMember, notifyEvents}. */
    public final Map<String, JSONObject> linkedAccounts = new HashMap<>();
    /** Per user id: the last verification code issued, {token, expiresAt}. */
    public final Map<String, JSONObject> verifyCodes = new HashMap<>();
    /** Uploaded avatars: the avatarUrl handed out -> the data URI that was sent. */
    public final Map<String, String> avatarUploads = new HashMap<>();
    /** Latest Android release {versionCode, versionName, releaseNotes, sha256}; its URLs are built per request. */
    public final JSONObject androidRelease;

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 100;

    private StandInServer(int port) throws Exception {
        String seed = SEED.formatted(DEMO_USER, DEMO_PASSWORD, SECOND_USER, SECOND_PASSWORD,
                TWO_FACTOR_USER, TWO_FACTOR_PASSWORD);
        JSONObject data = (JSONObject) stamp(new JSONObject(seed), now());
        for (JSONObject u : objects(data, "users")) {
            passwords.put(u.getString("id"), (String) u.remove("password"));
            if ((Boolean) u.remove("twoFactor")) twoFactorUsers.add(u.getString("id"));
            users.put(u.getString("id"), u);
        }
        for (JSONObject s : objects(data, "sessions")) {
            Instant createdAt = Instant.parse(s.getString("createdAt"));
            openSession(s.getString("userId"), "127.0.0.1", s.getString("userAgent"), createdAt);
        }
        projects.addAll(objects(data, "projects"));
        cards.addAll(objects(data, "cards"));
        messages.addAll(objects(data, "messages"));
        tickets.addAll(objects(data, "tickets"));
        for (String uid : users.keySet()) {
            notifications.put(uid, objects(data.getJSONObject("notifications"), uid));
            devices.put(uid, objects(data.getJSONObject("devices"), uid));
            downloads.put(uid, objects(data.getJSONObject("downloads"), uid));
            JSONObject link = data.getJSONObject("linkedAccounts").optJSONObject(uid);
            if (link != null) linkedAccounts.put(uid, link);
        }
        androidRelease = data.getJSONObject("release");

        routes.put("POST /api/auth/login", this::login);
        routes.put("POST /api/auth/logout", this::logout);
        routes.put("GET /api/user/profile", this::getProfile);
        routes.put("PATCH /api/user/profile", this::patchProfile);
        routes.put("POST /api/user/avatar", this::uploadAvatar);
        routes.put("GET /api/projects", this::getProjects);
        routes.put("GET /api/cards", this::getCards);
        routes.put("GET /api/community/messages", this::getCommunity);
        routes.put("POST /api/community/messages", this::postCommunity);
        routes.put("GET /api/support/tickets", this::getTickets);
        routes.put("POST /api/support/tickets", this::createTicket);
        routes.put("GET /api/support/tickets/{n}", this::getTicket);
        routes.put("POST /api/support/tickets/{n}/messages", this::replyToTicket);
        routes.put("GET /api/notifications", this::getNotifications);
        routes.put("PATCH /api/notifications", this::markNotifications);
        routes.put("POST /api/notifications", this::pushTokenAction);
        routes.put("GET /api/account/devices", this::getDevices);
        routes.put("POST /api/account/devices/control", this::control);
        routes.put("GET /api/downloads", this::getDownloads);
        routes.put("POST /api/downloads", this::recordDownload);
        routes.put("DELETE /api/downloads", this::clearDownloads);
        routes.put("GET /api/account/sessions", this::getSessions);
        routes.put("DELETE /api/account/sessions", this::revokeSession);
        routes.put("GET /api/account/discord", this::getLinkedAccount);
        routes.put("GET /api/discord/verify", this::getVerifyStatus);
        routes.put("POST /api/discord/verify", this::createVerifyCode);
        routes.put("GET /api/releases/latest", this::latestRelease);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StandInServer start(int port) {
        try {
            StandInServer server = new StandInServer(port);
            server.http.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("TheHub stand-in could not start on port " + port, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("TheHub stand-in listening on " + server.url());
        System.out.println("Sign in: " + DEMO_USER + " / " + DEMO_PASSWORD + ", " + SECOND_USER + " / "
                + SECOND_PASSWORD + "; two-factor: " + TWO_FACTOR_USER + " / " + TWO_FACTOR_PASSWORD);
        Thread.currentThread().join();
    }

    // ── Dispatch ────────────────────────────────────────────────────────────

    private interface Handler {
        Reply handle(HttpExchange ex) throws Exception;
    }

    /** A status and a JSON body; a null body is sent as an empty 204. */
    private record Reply(int status, JSONObject body) {
        Reply with(String key, Object value) throws JSONException {
            body.put(key, value);
            return this;
        }
    }

    private static final Reply NO_CONTENT = new Reply(204, null);

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Reply reply;
            try {
                reply = route(ex);
            } catch (ApiError e) {
                reply = new Reply(e.status, new JSONObject().put("error", e.getMessage()));
            } catch (Exception e) {
                reply = new Reply(500, new JSONObject().put("error", "Server error: " + e));
            }
            if (reply.body() == null) {
                ex.sendResponseHeaders(reply.status(), -1);
                return;
            }
            byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status(), bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    /** Looks up "METHOD /path" (a ticket number becomes {n}); a known path with another method is a 405. */
    private Reply route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
        String pattern = path.replaceFirst("^/api/support/tickets/[^/]+", "/api/support/tickets/{n}");
        Handler handler = routes.get(method + " " + pattern);
        if (handler != null) return handler.handle(ex);
        List<String> allowed = new ArrayList<>();
        for (String key : routes.keySet()) {
            if (key.endsWith(" " + pattern)) allowed.add(key.substring(0, key.indexOf(' ')));
        }
        if (allowed.isEmpty()) throw new ApiError(404, "No such endpoint: " + path);
        throw new ApiError(405, method + " is not allowed on " + path + "; use " + String.join(" or ", allowed) + ".");
    }

    // ── Auth and profile ────────────────────────────────────────────────────

    private Reply login(HttpExchange ex) throws Exception {
        JSONObject b = body(ex);
        String identifier = str(b, "identifier");
        String password = b.optString("password", "");
        if (identifier.isEmpty() || password.isEmpty()) {
            throw new ApiError(400, "Username/email and password are required.");
        }
        JSONObject user = null;
        for (JSONObject u : users.values()) {
            boolean named = u.getString("username").equalsIgnoreCase(identifier)
                    || u.getString("email").equalsIgnoreCase(identifier);
            if (named) user = u;
        }
        if (user == null || !password.equals(passwords.get(user.getString("id")))) {
            throw new ApiError(401, "Invalid username/email or password.");
        }
        if (twoFactorUsers.contains(user.getString("id"))) return ok("requires2FA", true);
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        String userAgent = ex.getRequestHeaders().getFirst("User-Agent");
        return ok("token", openSession(user.getString("id"), address, userAgent, now()));
    }

    private Reply logout(HttpExchange ex) throws Exception {
        sessions.values().remove(requireSession(ex));
        return NO_CONTENT;
    }

    private Reply getProfile(HttpExchange ex) throws Exception {
        return ok("user", users.get(uid(ex)));
    }

    private Reply patchProfile(HttpExchange ex) throws Exception {
        JSONObject user = users.get(uid(ex));
        JSONObject b = body(ex);
        if (b.has("displayName")) user.put("displayName", required(b, "displayName"));
        for (String key : List.of("bio", "location", "skills")) {
            if (b.has(key)) user.put(key, orNull(str(b, key)));
        }
        return NO_CONTENT;
    }

    private Reply uploadAvatar(HttpExchange ex) throws Exception {
        String uid = uid(ex);
        String image = str(body(ex), "image");
        int marker = image.indexOf(";base64,");
        if (!image.startsWith("data:image/") || marker < 0) {
            throw new ApiError(400, "image must be a data:image/...;base64,... URI.");
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(image.substring(marker + ";base64,".length()));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) throw new ApiError(400, "image carries no base64 data.");
        String type = image.substring("data:image/".length(), marker).toLowerCase(Locale.ROOT);
        type = type.replaceAll("[^a-z0-9]", "");
        String prefix = "/uploads/avatars/" + uid + "-";
        long earlier = avatarUploads.keySet().stream().filter(k -> k.startsWith(prefix)).count();
        String url = prefix + (earlier + 1) + "." + or(type, "img");
        avatarUploads.put(url, image);
        users.get(uid).put("avatarUrl", url);
        return ok("avatarUrl", url);
    }

    // ── Public feeds ────────────────────────────────────────────────────────

    private Reply getProjects(HttpExchange ex) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject p : projects) {
            JSONObject owner = pick(users.get(p.getString("ownerId")), "username", "displayName");
            out.put(pick(p, "id", "title", "slug", "tagline", "category").put("owner", owner));
        }
        return ok("projects", out);
    }

    /** Published cards, plus the caller's own drafts when a session is given. */
    private Reply getCards(HttpExchange ex) throws Exception {
        JSONObject session = session(ex);
        JSONArray out = new JSONArray();
        for (JSONObject c : cards) {
            boolean own = session != null && session.getString("userId").equals(c.getString("userId"));
            if (!c.getBoolean("isPublished") && !own) continue;
            JSONObject user = pick(users.get(c.getString("userId")), "username", "displayName", "avatarUrl");
            out.put(pick(c, "id", "slug", "title", "bio", "avatarUrl", "theme", "viewsCount", "isPublished")
                    .put("user", user));
        }
        return ok("cards", out);
    }

    /** activePresence counts the distinct users holding a live session (at least 1). */
    private Reply getCommunity(HttpExchange ex) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject m : messages) out.put(messageJson(m));
        Set<String> present = new HashSet<>();
        for (JSONObject s : sessions.values()) if (live(s)) present.add(s.getString("userId"));
        return ok("messages", out).with("activePresence", Math.max(1, present.size()));
    }

    private Reply postCommunity(HttpExchange ex) throws Exception {
        String uid = uid(ex);
        String content = str(body(ex), "content");
        if (content.isEmpty()) throw new ApiError(400, "Message cannot be empty.");
        JSONObject m = new JSONObject().put("id", newId("m")).put("userId", uid).put("content", content)
                .put("createdAt", now().toString());
        messages.add(m);
        return created("message", messageJson(m));
    }

    private JSONObject messageJson(JSONObject m) throws Exception {
        JSONObject user = pick(users.get(m.getString("userId")), "username", "displayName", "avatarUrl", "role");
        return pick(m, "id", "userId", "content", "createdAt").put("user", user);
    }

    // ── Support tickets ─────────────────────────────────────────────────────

    private Reply getTickets(HttpExchange ex) throws Exception {
        String uid = uid(ex);
        JSONArray out = new JSONArray();
        for (int i = tickets.size() - 1; i >= 0; i--) {
            if (tickets.get(i).getString("userId").equals(uid)) out.put(ticketJson(tickets.get(i), false));
        }
        return ok("tickets", out);
    }

    /** Numbers follow the highest one held (TH-1003 after the seeds); the description is the first message. */
    private Reply createTicket(HttpExchange ex) throws Exception {
        String uid = uid(ex);
        JSONObject b = body(ex);
        String subject = required(b, "subject");
        String description = required(b, "description");
        int highest = 1000;
        for (JSONObject t : tickets) {
            highest = Math.max(highest, Integer.parseInt(t.getString("ticketNumber").substring("TH-".length())));
        }
        String now = now().toString();
        JSONObject ticket = new JSONObject().put("id", newId("t")).put("ticketNumber", "TH-" + (highest + 1))
                .put("userId", uid).put("category", or(str(b, "category"), "General")).put("subject", subject)
                .put("status", "OPEN").put("createdAt", now).put("updatedAt", now)
                .put("messages", new JSONArray().put(supportMessage(uid, description, now)));
        tickets.add(ticket);
        return created("ticket", ticketJson(ticket, true));
    }

    private Reply getTicket(HttpExchange ex) throws Exception {
        return ok("ticket", ticketJson(ownTicket(ex), true));
    }

    private Reply replyToTicket(HttpExchange ex) throws Exception {
        JSONObject ticket = ownTicket(ex);
        String text = str(body(ex), "message");
        if (text.isEmpty()) throw new ApiError(400, "Reply cannot be empty.");
        String now = now().toString();
        JSONObject m = supportMessage(ticket.getString("userId"), text, now);
        ticket.getJSONArray("messages").put(m);
        ticket.put("updatedAt", now);
        return created("message", m);
    }

    /** The caller's ticket named by the path segment after /api/support/tickets/, or a 404. */
    private JSONObject ownTicket(HttpExchange ex) throws Exception {
        String uid = uid(ex);
        String number = ex.getRequestURI().getPath().split("/")[4];
        for (JSONObject t : tickets) {
            if (t.getString("ticketNumber").equals(number) && t.getString("userId").equals(uid)) return t;
        }
        throw new ApiError(404, "Ticket " + number + " not found.");
    }

    private JSONObject supportMessage(String uid, String text, String createdAt) throws Exception {
        return new JSONObject().put("id", newId("tm")).put("senderRole", "USER")
                .put("senderName", users.get(uid).getString("displayName")).put("message", text)
                .put("createdAt", createdAt);
    }

    private static JSONObject ticketJson(JSONObject t, boolean withMessages) throws Exception {
        JSONObject out = pick(t, "id", "ticketNumber", "category", "subject", "status", "createdAt", "updatedAt");
        return withMessages ? out.put("messages", t.getJSONArray("messages")) : out;
    }

    // ── Notifications and push tokens ───────────────────────────────────────

    private Reply getNotifications(HttpExchange ex) throws Exception {
        List<JSONObject> list = perUser(notifications, uid(ex));
        int unread = 0;
        for (JSONObject n : list) if (!n.getBoolean("read")) unread++;
        return ok("notifications", new JSONArray(list)).with("unreadCount", unread);
    }

    /** Body {"id": ...} marks one notification read, {"markAll": true} marks them all. */
    private Reply markNotifications(HttpExchange ex) throws Exception {
        List<JSONObject> list = perUser(notifications, uid(ex));
        JSONObject b = body(ex);
        if (b.optBoolean("markAll", false)) {
            for (JSONObject n : list) n.put("read", true);
            return NO_CONTENT;
        }
        String id = required(b, "id");
        for (JSONObject n : list) {
            if (n.getString("id").equals(id)) {
                n.put("read", true);
                return NO_CONTENT;
            }
        }
        throw new ApiError(404, "Notification " + id + " not found.");
    }

    private Reply pushTokenAction(HttpExchange ex) throws Exception {
        Map<String, String> tokens = pushTokens.computeIfAbsent(uid(ex), k -> new LinkedHashMap<>());
        JSONObject b = body(ex);
        String action = required(b, "action");
        String token = required(b, "token");
        switch (action) {
            case "registerDevice" -> tokens.put(token, required(b, "platform"));
            case "unregisterDevice" -> tokens.remove(token);
            default -> throw new ApiError(400, "Unknown action: " + action);
        }
        return NO_CONTENT;
    }

    // ── Paired PCs ──────────────────────────────────────────────────────────

    private Reply getDevices(HttpExchange ex) throws Exception {
        return ok("devices", new JSONArray(perUser(devices, uid(ex))));
    }

    /**
     * deviceId is a PC's id. START runs a workflow (projectId = its process id, else its own id);
     * stop and restart act on a managed project by its id.
     */
    private Reply control(HttpExchange ex) throws Exception {
        String uid = uid(ex);
        JSONObject b = body(ex);
        String deviceId = required(b, "deviceId");
        String projectId = required(b, "projectId");
        String action = required(b, "action");
        if (!List.of("START", "stop", "restart").contains(action)) throw new ApiError(400, "Unknown action: " + action);
        JSONObject device = null;
        for (JSONObject d : perUser(devices, uid)) {
            if (deviceId.equals(d.getString("id"))) device = d;
        }
        if (device == null) throw new ApiError(404, "Device " + deviceId + " not found.");
        if (!device.getBoolean("remoteManagementEnabled")) {
            throw new ApiError(403, "Remote management is disabled on " + device.getString("name") + ".");
        }
        for (JSONObject project : objects(device, "managedProjects")) {
            if (!action.equals("START")) {
                if (!projectId.equals(project.getString("id"))) continue;
                String status = action.equals("restart") ? "RUNNING" : "STOPPED";
                project.put("status", status)
                        .put("statusColor", status.equals("RUNNING") ? "GREEN" : "RED");
                return NO_CONTENT;
            }
            for (JSONObject wf : objects(project, "workflows")) {
                JSONObject process = wf.optJSONObject("process");
                boolean named = projectId.equals(wf.getString("id"))
                        || process != null && projectId.equals(process.getString("id"));
                if (!named) continue;
                if (process == null) wf.put("process", process = new JSONObject().put("id", newId("proc")));
                process.put("status", "RUNNING");
                return NO_CONTENT;
            }
        }
        String what = action.equals("START") ? "Workflow " : "Project ";
        throw new ApiError(404, what + projectId + " not found on " + device.getString("name") + ".");
    }

    // ── Downloads ───────────────────────────────────────────────────────────

    private Reply getDownloads(HttpExchange ex) throws Exception {
        return ok("downloads", new JSONArray(perUser(downloads, uid(ex))));
    }

    private Reply recordDownload(HttpExchange ex) throws Exception {
        String uid = uid(ex);
        JSONObject b = body(ex);
        JSONObject d = new JSONObject().put("id", newId("dl")).put("filename", required(b, "filename"))
                .put("fileSizeBytes", b.isNull("fileSizeBytes") ? JSONObject.NULL : b.getLong("fileSizeBytes"))
                .put("category", or(str(b, "category"), "DOCUMENT")).put("sourceUrl", orNull(str(b, "sourceUrl")))
                .put("status", or(str(b, "status"), "COMPLETED")).put("createdAt", now().toString());
        perUser(downloads, uid).add(0, d);
        return created("download", d);
    }

    private Reply clearDownloads(HttpExchange ex) throws Exception {
        perUser(downloads, uid(ex)).clear();
        return NO_CONTENT;
    }

    // ── Sessions ────────────────────────────────────────────────────────────

    private String openSession(String uid, String address, String userAgent, Instant createdAt) throws Exception {
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        sessions.put(token, new JSONObject().put("id", newId("s")).put("userId", uid).put("ipAddress", address)
                .put("userAgent", orNull(Objects.toString(userAgent, ""))).put("createdAt", createdAt.toString())
                .put("expiresAt", createdAt.plus(SESSION_LIFETIME).toString()));
        return token;
    }

    private Reply getSessions(HttpExchange ex) throws Exception {
        JSONObject current = requireSession(ex);
        JSONArray out = new JSONArray();
        for (JSONObject s : sessions.values()) {
            if (!live(s) || !s.getString("userId").equals(current.getString("userId"))) continue;
            out.put(pick(s, "id", "ipAddress", "userAgent", "createdAt", "expiresAt").put("isCurrent", s == current));
        }
        return ok("sessions", out);
    }

    private Reply revokeSession(HttpExchange ex) throws Exception {
        String uid = uid(ex);
        String id = query(ex, "id");
        if (id.isEmpty()) throw new ApiError(400, "Query parameter id is required.");
        for (JSONObject s : sessions.values()) {
            if (live(s) && s.getString("id").equals(id) && s.getString("userId").equals(uid)) {
                sessions.values().remove(s);
                return NO_CONTENT;
            }
        }
        throw new ApiError(404, "Session " + id + " not found.");
    }

    // ── Chat account link and verification codes ───────────────────────────

    private Reply getLinkedAccount(HttpExchange ex) throws Exception {
        JSONObject link = linkedAccounts.get(uid(ex));
        Object account = link == null ? JSONObject.NULL : pick(link, "username", "discordId", "notifyEvents");
        return ok("linked", link != null).with("account", account);
    }

    private Reply getVerifyStatus(HttpExchange ex) throws Exception {
        String uid = uid(ex);
        JSONObject link = linkedAccounts.get(uid);
        JSONObject code = verifyCodes.get(uid);
        boolean active = code != null && Instant.parse(code.getString("expiresAt")).isAfter(Instant.now());
        Object account = link == null ? JSONObject.NULL
                : pick(link, "discordId", "username", "avatarUrl", "linkedAt", "guildMember");
        return ok("linked", link != null).with("discordAccount", account)
                .with("activeToken", active ? pick(code, "token", "expiresAt") : JSONObject.NULL);
    }

    private Reply createVerifyCode(HttpExchange ex) throws Exception {
        String uid = uid(ex);
        if (linkedAccounts.containsKey(uid)) throw new ApiError(409, "This account is already linked.");
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 8; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        JSONObject code = new JSONObject().put("token", token.toString())
                .put("expiresAt", now().plus(VERIFY_CODE_LIFETIME).toString());
        verifyCodes.put(uid, code);
        String instructions = "Send \"/verify " + token + "\" to the TheHub bot in the community server within "
                + VERIFY_CODE_LIFETIME.toMinutes() + " minutes.";
        return new Reply(201, pick(code, "token", "expiresAt").put("instructions", instructions));
    }

    // ── Releases ────────────────────────────────────────────────────────────

    /** Download links point at the address the caller used to reach this server. */
    private Reply latestRelease(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host == null ? url() : "http://" + host;
        String apk = "/downloads/TheHub-" + androidRelease.getString("versionName") + ".apk";
        return ok("android", pick(androidRelease, "versionCode", "versionName", "releaseNotes", "sha256")
                .put("downloadUrl", base + apk).put("webDownloadPage", base + "/download/android"));
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** The live session named by either auth header, or null. */
    private JSONObject session(HttpExchange ex) throws Exception {
        String bearer = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
        String header = Objects.toString(ex.getRequestHeaders().getFirst("x-session-token"), "");
        for (String token : List.of(bearer.startsWith("Bearer ") ? bearer.substring(7) : "", header)) {
            JSONObject s = sessions.get(token.trim());
            if (s != null && live(s)) return s;
        }
        return null;
    }

    private JSONObject requireSession(HttpExchange ex) throws Exception {
        JSONObject s = session(ex);
        if (s == null) throw new ApiError(401, "Sign in required: no valid session token.");
        return s;
    }

    private String uid(HttpExchange ex) throws Exception {
        return requireSession(ex).getString("userId");
    }

    private static boolean live(JSONObject session) throws Exception {
        return Instant.parse(session.getString("expiresAt")).isAfter(Instant.now());
    }

    private static JSONObject body(HttpExchange ex) throws Exception {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiError(400, "Request body must be a JSON object.");
        }
    }

    /** A query parameter's value, or "" when absent. */
    private static String query(HttpExchange ex, String name) {
        String raw = Objects.toString(ex.getRequestURI().getQuery(), "");
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) return kv.length > 1 ? kv[1].trim() : "";
        }
        return "";
    }

    /** A body field as trimmed text, or "" when absent or null. */
    private static String str(JSONObject b, String key) {
        return b.isNull(key) ? "" : b.optString(key).trim();
    }

    private static String required(JSONObject b, String key) {
        String value = str(b, key);
        if (value.isEmpty()) throw new ApiError(400, key + " is required.");
        return value;
    }

    private static String or(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    private static Object orNull(String value) {
        return value.isEmpty() ? JSONObject.NULL : value;
    }

    private static JSONObject pick(JSONObject src, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : keys) out.put(k, src.isNull(k) ? JSONObject.NULL : src.get(k));
        return out;
    }

    private static List<JSONObject> perUser(Map<String, List<JSONObject>> map, String uid) {
        return map.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    private static List<JSONObject> objects(JSONObject parent, String key) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray arr = parent.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) list.add(arr.getJSONObject(i));
        return list;
    }

    /** Replaces every "now-N" string with the instant N minutes before now. */
    private static Object stamp(Object value, Instant now) throws Exception {
        if (value instanceof JSONObject o) {
            for (String k : new ArrayList<>(o.keySet())) o.put(k, stamp(o.get(k), now));
        } else if (value instanceof JSONArray a) {
            for (int i = 0; i < a.length(); i++) a.put(i, stamp(a.get(i), now));
        } else if (value instanceof String s && s.startsWith("now-")) {
            return now.minus(Duration.ofMinutes(Long.parseLong(s.substring(4)))).toString();
        }
        return value;
    }

    private String newId(String prefix) {
        return prefix + "-" + nextId++;
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }

    private static Reply ok(String key, Object value) throws Exception {
        return new Reply(200, new JSONObject().put(key, value));
    }

    private static Reply created(String key, Object value) throws Exception {
        return new Reply(201, new JSONObject().put(key, value));
    }
}
