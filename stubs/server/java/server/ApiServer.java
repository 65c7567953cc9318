// Stand-in for the app's REST server (Fetch.HOST, every call of fetch/FetchAPI.java under /api/, and
// the dial-code list at /static/dial_code.json): in-memory, several users, JDK HttpServer + Gson.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.jivesoftware.smack.packet.Message;

/**
 * The TOKEN request header names the user. Every state change runs under this object's lock.
 * A user's "profile" (male, female, location, one interest field at 1) describes the user: it
 * gives the gender and interest that others see on this user's candidate row, and "closeBy" is
 * shown when two users' areas (profile or enrolment location) are the same.
 */
public class ApiServer {
    static final String[] INTERESTS = {"travel", "pet", "music", "sport", "heart"};
    static final String[][] INTEREST_NAMES = {{"旅行", "Travel"}, {"寵物", "Pets"}, {"音樂", "Music"},
            {"運動", "Sport"}, {"談心", "Heart to heart"}};
    static final String[][] FLAG_CATEGORIES = {
            {"harassment", "Harassment", "騷擾", "骚扰"},
            {"spam", "Spam or advertising", "垃圾訊息或廣告", "垃圾信息或广告"},
            {"sexual", "Sexual content", "色情內容", "色情内容"},
            {"other", "Other", "其他", "其他"}};
    static final int BATCH = 10;
    static final int MAX_CONVERSATIONS = 3; // nobody subscribes: payment is always refused
    static final String CLOSED_ALERT = "heymandi26072017_conversation_closed_alert:";

    static class User {
        int uid, cid, verificationId;
        String token, verificationType, message = "", language, area, deviceToken;
        boolean enrolled, xmppRegistered;
        long enrolledAt = System.currentTimeMillis();
        JsonObject profile = defaultProfile();
        Set<Integer> ignored = new HashSet<>(); // cids
        Set<Integer> served = new HashSet<>(); // cids offered since the last batch
    }

    static class Invitation {
        int id, state; // state 0 not replied, 1 accepted, 2 declined
        User from, to;
        long time = System.currentTimeMillis();
    }

    static class Conversation {
        int id;
        User invitor, chosen;
        long created = System.currentTimeMillis();
        boolean closed;
        Set<Integer> leftBy = new HashSet<>(); // uids

        boolean has(User u) { return invitor == u || chosen == u; }
        User other(User u) { return invitor == u ? chosen : invitor; }
    }

    static class Flag {
        User by, target;
        int category, type; // type 0 quote (candidate list), 1 conversation, 2 system
        String remarks;
        long time = System.currentTimeMillis();
    }

    static class Sms {
        int id;
        String code;
    }

    static class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Xmpp xmpp = new Xmpp();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, User> byToken = new HashMap<>(), byPhone = new HashMap<>(), byFacebook = new HashMap<>();
    private final Map<String, Sms> sms = new HashMap<>();
    private final Map<Integer, Invitation> invitations = new LinkedHashMap<>();
    private final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
    private final List<Flag> flags = new ArrayList<>();
    private int nextUid = 101, nextCid = 1001, nextVerification = 1, nextInvitation = 1, nextConversation = 1;
    private HttpServer http;
    private ExecutorService executor;

    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer();
        server.http = HttpServer.create(new InetSocketAddress(port), 0);
        server.executor = Executors.newFixedThreadPool(4);
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.xmpp.start();
        server.http.start();
        log("listening on port " + server.port());
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        xmpp.stop();
    }

    /** The code last sent by SMS to this E.164 number, or null. For tests. */
    public synchronized String smsCodeFor(String e164Phone) {
        Sms s = sms.get(e164Phone);
        return s == null ? null : s.code;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        int code;
        JsonElement body;
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET") && path.equals("/static/dial_code.json")) {
                sendBytes(ex, 200, dialCodes());
                return;
            }
            if (!path.startsWith("/api/")) throw new HttpError(404, "not found");
            path = path.substring(5).replaceAll("/+$", "");
            Map<String, List<String>> query = query(ex.getRequestURI().getRawQuery());
            JsonElement in = readBody(ex);
            synchronized (this) {
                body = route(ex.getRequestMethod() + " " + path, ex.getRequestHeaders().getFirst("TOKEN"), query, in);
            }
            code = 200;
        } catch (HttpError e) {
            code = e.code;
            JsonObject error = new JsonObject();
            error.addProperty("detail", e.getMessage());
            body = error;
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = new JsonPrimitive(String.valueOf(e));
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        sendBytes(ex, code, body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static JsonElement readBody(HttpExchange ex) throws IOException {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return JsonNull.INSTANCE;
        try {
            return new JsonParser().parse(text);
        } catch (RuntimeException e) {
            throw new HttpError(400, "body is not JSON");
        }
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] dialCodes() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/dial_code.json")) {
            if (in == null) throw new HttpError(404, "dial_code.json is not on the class path");
            return readAll(in);
        }
    }

    // ---- body helpers ----

    private static JsonObject object(JsonElement in) {
        if (in == null || !in.isJsonObject()) throw new HttpError(400, "a JSON object is required");
        return in.getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e.getAsInt();
        } catch (RuntimeException x) {
            throw new HttpError(400, key + " must be a number");
        }
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static List<Integer> ints(JsonElement e) {
        List<Integer> list = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) list.add(x.getAsInt());
        return list;
    }

    // ---- routes ----

    private JsonElement route(String route, String token, Map<String, List<String>> query, JsonElement in) {
        switch (route) {
            case "POST auth/facebook/verify": return verifyFacebook(object(in));
            case "POST auth/sms/request": return requestSms(object(in));
            case "PUT auth/sms/verify": return verifySms(object(in));
            case "GET interest": return interests();
        }
        User me = byToken.get(token);
        if (me == null) throw knownPath(route) ? new HttpError(401, "missing or unknown TOKEN") : new HttpError(404, "not found");
        switch (route) {
            case "PUT profile/update": return updateProfile(me, object(in));
            case "GET profile/footprint": return footprint(me);
            case "POST apns/register": return registerDevice(me, object(in));
            case "POST distributor/enroll": return enroll(me, object(in));
            case "PUT distributor/leave": return disenroll(me, object(in));
            case "GET distributor/v2_random_batch": return randomBatch(me, query);
            case "GET distributor/v2_random_single": return randomSingle(me);
            case "PUT distributor/invite": return invite(me, object(in));
            case "POST distributor/v110reply": return reply(me, object(in));
            case "GET distributor/invitations": return pastInvitations(me);
            case "GET conversation": return conversationList(me, query);
            case "GET conversation/state": return conversationState(me, query);
            case "PUT conversation/v110close": return closeConversation(me, object(in));
            case "PUT conversation/v110leave": return leaveConversations(me);
            case "POST ignore/add": return ignore(me, object(in));
            case "PUT ignore/clear": me.ignored.clear(); return null;
            case "GET flag/category": return flagCategories();
            case "POST flag/candidate": return flag(me, object(in));
            // Every Play Store purchase, new or restored, is refused with 400 and nothing is sent
            // to Google Play to check it. No user can ever hold a valid subscription, and enroll
            // always reports latest_transaction.is_valid as false.
            case "POST payment/validate_playstore":
            case "POST payment/restore_playstore":
                throw new HttpError(400, "purchase not valid");
        }
        throw knownPath(route) ? new HttpError(405, "method not allowed") : new HttpError(404, "not found");
    }

    private static boolean knownPath(String route) {
        String path = route.substring(route.indexOf(' ') + 1);
        return Arrays.asList("auth/facebook/verify", "auth/sms/request", "auth/sms/verify", "interest", "profile/update",
                "profile/footprint", "apns/register", "distributor/enroll", "distributor/leave", "distributor/v2_random_batch",
                "distributor/v2_random_single", "distributor/invite", "distributor/v110reply", "distributor/invitations",
                "conversation", "conversation/state", "conversation/v110close", "conversation/v110leave", "ignore/add",
                "ignore/clear", "flag/category", "flag/candidate", "payment/validate_playstore",
                "payment/restore_playstore").contains(path);
    }

    // ---- sign-in ----

    private User newUser(String verificationType) {
        User u = new User();
        u.token = hex(16);
        u.verificationType = verificationType;
        u.verificationId = nextVerification++;
        u.cid = nextCid++;
        // An account left in prosody by an earlier run keeps its uid: skip to a free one.
        Xmpp.Registration registration;
        do {
            u.uid = nextUid++;
            registration = xmpp.register(String.valueOf(u.uid), u.token);
        } while (registration == Xmpp.Registration.exists);
        u.xmppRegistered = registration == Xmpp.Registration.created;
        users.put(u.uid, u);
        byToken.put(u.token, u);
        return u;
    }

    /** A returning user whose XMPP account could not be made before (prosody was down) gets it now. */
    private User returning(User u) {
        if (!u.xmppRegistered) u.xmppRegistered = xmpp.register(String.valueOf(u.uid), u.token) == Xmpp.Registration.created;
        return u;
    }

    private JsonObject verification(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.verificationId);
        o.addProperty("verification_id", u.verificationId);
        o.addProperty("verification_type", u.verificationType);
        o.addProperty("user_id", u.uid);
        o.addProperty("candidate_id", u.cid);
        o.addProperty("token", u.token);
        return o;
    }

    private JsonElement verifyFacebook(JsonObject in) {
        String token = string(in, "facebook_token");
        if (token == null || token.isEmpty()) throw new HttpError(400, "facebook_token is required");
        // Facebook is never asked to check the token. It passes only when it has the form
        // LoginManager.logInWithReadPermissions hands out: the "fb-token-" prefix followed by at
        // least one character. The same token always maps back to the same user through
        // byFacebook.
        if (!token.startsWith("fb-token-") || token.length() == "fb-token-".length()) {
            throw new HttpError(401, "facebook_token is not valid");
        }
        User u = byFacebook.get(token);
        if (u == null) {
            u = newUser("facebook");
            byFacebook.put(token, u);
        } else {
            returning(u);
        }
        return verification(u);
    }

    private JsonElement requestSms(JsonObject in) {
        String phone = string(in, "phone_number");
        if (phone == null || !phone.matches("\\+[1-9][0-9]{6,14}")) throw new HttpError(400, "phone_number must be E.164");
        Sms s = sms.get(phone);
        if (s == null) {
            s = new Sms();
            s.id = nextVerification++;
            sms.put(phone, s);
        }
        s.code = String.format("%06d", random.nextInt(1000000));
        // No text message is sent anywhere: the code is only written to standard output. A test
        // reads it with smsCodeFor instead of from a phone.
        log("SMS to " + phone + ": your code is " + s.code);
        JsonObject o = new JsonObject();
        o.addProperty("sms_verification_id", s.id);
        return o;
    }

    private JsonElement verifySms(JsonObject in) {
        String phone = string(in, "phone_number"), otp = string(in, "otp");
        JsonElement id = in.get("sms_verification_id");
        Sms s = phone == null ? null : sms.get(phone);
        if (s == null || s.code == null || !s.code.equals(otp) || id == null || id.isJsonNull() || id.getAsInt() != s.id) {
            throw new HttpError(400, "wrong code");
        }
        s.code = null; // used
        User u = byPhone.get(phone);
        if (u == null) {
            u = newUser("sms");
            u.verificationId = s.id;
            byPhone.put(phone, u);
        } else {
            returning(u);
        }
        return verification(u);
    }

    // ---- profile, interests, device ----

    static JsonObject defaultProfile() {
        JsonObject p = new JsonObject();
        p.addProperty("male", 0);
        p.addProperty("female", 0);
        p.addProperty("location", "disabled");
        for (String field : INTERESTS) p.addProperty(field, 0);
        return p;
    }

    private JsonElement interests() {
        JsonArray list = new JsonArray();
        for (int i = 0; i < INTERESTS.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(i + 1));
            o.addProperty("field", INTERESTS[i]);
            o.addProperty("name_chinese", INTEREST_NAMES[i][0]);
            o.addProperty("name_english", INTEREST_NAMES[i][1]);
            o.addProperty("icon", "ic_cat_" + INTERESTS[i]);
            o.addProperty("isSelected", false);
            list.add(o);
        }
        return list;
    }

    private JsonElement updateProfile(User me, JsonObject in) {
        JsonObject p = defaultProfile();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!p.has(e.getKey())) throw new HttpError(400, "unknown profile field " + e.getKey());
            if (e.getKey().equals("location")) {
                if (!e.getValue().isJsonPrimitive()) throw new HttpError(400, "location must be a string");
                p.add("location", new JsonPrimitive(e.getValue().getAsString()));
            } else {
                double value;
                try {
                    value = e.getValue().getAsDouble();
                } catch (RuntimeException x) {
                    throw new HttpError(400, e.getKey() + " must be 0 or 1");
                }
                if (value != 0 && value != 1) throw new HttpError(400, e.getKey() + " must be 0 or 1");
                p.addProperty(e.getKey(), (int) value);
            }
        }
        me.profile = p;
        if (!p.get("location").getAsString().equals("disabled")) me.area = p.get("location").getAsString();
        return null;
    }

    private JsonElement registerDevice(User me, JsonObject in) {
        String token = string(in, "token");
        if (token == null || token.isEmpty()) throw new HttpError(400, "token is required");
        me.deviceToken = token;
        return null;
    }

    // ---- enrolment and candidates ----

    private JsonElement enroll(User me, JsonObject in) {
        String message = string(in, "message");
        me.message = message == null ? "" : message;
        me.language = string(in, "language");
        if (string(in, "location") != null) me.area = string(in, "location");
        me.enrolled = true;
        me.enrolledAt = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("TOKEN", me.token);
        o.addProperty("uid", me.uid);
        o.addProperty("cid", me.cid);
        o.add("interest", interests());
        o.add("profile", me.profile.deepCopy());
        JsonObject transaction = new JsonObject();
        transaction.addProperty("is_valid", false);
        o.add("latest_transaction", transaction);
        return o;
    }

    private JsonElement disenroll(User me, JsonObject in) {
        if (integer(in, "cid") != me.cid) throw new HttpError(400, "not your cid");
        me.enrolled = false;
        return null;
    }

    private User byCid(int cid) {
        for (User u : users.values()) if (u.cid == cid) return u;
        return null;
    }

    private List<Conversation> openConversations(User u) {
        return conversations.values().stream().filter(c -> c.has(u) && !c.closed).collect(Collectors.toList());
    }

    /** Whether other may be offered to me: enrolled, not ignored either way, not chatting with me. */
    private boolean available(User me, User other) {
        return other != me && other.enrolled && !me.ignored.contains(other.cid) && !other.ignored.contains(me.cid)
                && openConversations(me).stream().noneMatch(c -> c.has(other));
    }

    private List<User> pool(User me, List<Integer> excludedCids) {
        List<User> list = users.values().stream()
                .filter(u -> available(me, u) && !excludedCids.contains(u.cid)).collect(Collectors.toList());
        Collections.shuffle(list, random);
        return list;
    }

    private static int selected(JsonObject profile, String key) {
        JsonElement e = profile.get(key);
        return e == null ? 0 : e.getAsInt();
    }

    private static String gender(User u) {
        return selected(u.profile, "male") == 1 ? "male" : selected(u.profile, "female") == 1 ? "female" : "disabled";
    }

    private static String interest(User u) {
        for (String field : INTERESTS) if (selected(u.profile, field) == 1) return field;
        return "disabled";
    }

    private static String location(User u, User viewer) {
        return u.area != null && viewer.area != null && u.area.equalsIgnoreCase(viewer.area) ? "closeBy" : "disabled";
    }

    /** Dates read by the app with SimpleDateFormat "yyyy-MM-dd'T'HH:mm:ss.SSSSSS" in UTC. */
    static String restDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000000'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /** Dates in headlines, read with Joda "yyyy-MM-dd HH:mm:ss.SSSSSSZ" (DateUtils.ServerDateGsonHandler). */
    static String headlineDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'Z", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /** A candidate as Candidate.CandidateGsonHandler (and plain Gson, in headlines) reads it. */
    private JsonObject candidate(User u, User viewer, boolean forHeadline) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.cid);
        JsonObject user = new JsonObject();
        user.addProperty("id", u.uid);
        user.addProperty("uid", u.uid);
        user.addProperty("cid", u.cid);
        o.add("user", user);
        o.addProperty("timestamp", forHeadline ? headlineDate(u.enrolledAt) : restDate(u.enrolledAt));
        o.addProperty("message", u.message);
        o.addProperty("state", u.enrolled ? 1 : 0);
        o.addProperty("gender", gender(u));
        o.addProperty("interest", interest(u));
        o.addProperty("location", location(u, viewer));
        return o;
    }

    private JsonElement randomBatch(User me, Map<String, List<String>> query) {
        List<Integer> excluded = new ArrayList<>();
        for (String s : query.getOrDefault("exclude[]", Collections.emptyList())) {
            try {
                excluded.add(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "exclude[] must be numbers");
            }
        }
        JsonArray list = new JsonArray();
        me.served.clear();
        for (User u : pool(me, excluded)) {
            if (list.size() == BATCH) break;
            list.add(candidate(u, me, false));
            me.served.add(u.cid);
        }
        return list;
    }

    /** A candidate not offered to me since my last batch (which the app does not tell). */
    private JsonElement randomSingle(User me) {
        List<User> pool = pool(me, new ArrayList<>(me.served));
        if (pool.isEmpty()) throw new HttpError(404, "no candidate");
        me.served.add(pool.get(0).cid);
        return candidate(pool.get(0), me, false);
    }

    /** A replacement for a row the user took away, or JSON null when there is none. */
    private JsonElement replacement(User me, boolean shouldRandom, int target, JsonElement existed) {
        if (!shouldRandom) return JsonNull.INSTANCE;
        List<Integer> excluded = ints(existed);
        excluded.add(target);
        excluded.addAll(me.served);
        List<User> pool = pool(me, excluded);
        if (pool.isEmpty()) return JsonNull.INSTANCE;
        me.served.add(pool.get(0).cid);
        return candidate(pool.get(0), me, false);
    }

    private JsonElement ignore(User me, JsonObject in) {
        int target = integer(in, "target");
        if (byCid(target) == null || target == me.cid) throw new HttpError(400, "unknown target");
        me.ignored.add(target);
        return replacement(me, bool(in, "should_random"), target, in.get("existed"));
    }

    private JsonElement flagCategories() {
        JsonArray list = new JsonArray();
        for (int i = 0; i < FLAG_CATEGORIES.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", i + 1);
            o.addProperty("name_key", FLAG_CATEGORIES[i][0]);
            o.addProperty("name_en", FLAG_CATEGORIES[i][1]);
            o.addProperty("name_tc", FLAG_CATEGORIES[i][2]);
            o.addProperty("name_sc", FLAG_CATEGORIES[i][3]);
            list.add(o);
        }
        return list;
    }

    private JsonElement flag(User me, JsonObject in) {
        int target = integer(in, "target");
        User suspect = byCid(target);
        if (suspect == null || suspect == me) throw new HttpError(400, "unknown target");
        int category = integer(in, "category");
        if (category < 1 || category > FLAG_CATEGORIES.length) throw new HttpError(400, "unknown category");
        Flag f = new Flag();
        f.by = me;
        f.target = suspect;
        f.category = category;
        f.remarks = string(in, "remarks");
        boolean shouldRandom = bool(in, "should_random");
        f.type = shouldRandom ? 0 : 1; // from the candidate list (the quote) or from a conversation
        flags.add(f);
        return replacement(me, shouldRandom, target, in.get("existed"));
    }

    // ---- invitations and conversations ----

    private JsonObject headline(String type, JsonObject message) {
        message.addProperty("type", type);
        JsonObject o = new JsonObject();
        o.addProperty("from", "1@" + Xmpp.DOMAIN);
        o.add("message", message);
        return o;
    }

    private JsonElement invite(User me, JsonObject in) {
        User target = byCid(integer(in, "cid"));
        if (target == null || !available(me, target) || openConversations(target).size() >= MAX_CONVERSATIONS) {
            throw new HttpError(400, "this candidate cannot receive your invitation");
        }
        Invitation inv = new Invitation();
        inv.id = nextInvitation++;
        inv.from = me;
        inv.to = target;
        invitations.put(inv.id, inv);
        JsonObject m = new JsonObject();
        m.addProperty("cid", me.cid);
        m.addProperty("invitation_id", inv.id);
        m.addProperty("message", me.message);
        m.addProperty("timestamp", headlineDate(inv.time));
        m.addProperty("gender", gender(me));
        m.addProperty("interest", interest(me));
        m.addProperty("location", location(me, target));
        xmpp.send(target.uid, Message.Type.headline, gson.toJson(headline("receive_invite", m)));
        return new JsonPrimitive(inv.id);
    }

    private JsonObject conversation(Conversation c, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.add("cid_invitor", candidate(c.invitor, viewer, false));
        o.add("cid_chosen", candidate(c.chosen, viewer, false));
        o.addProperty("cid_invitor_message", c.invitor.message);
        o.addProperty("cid_chosen_message", c.chosen.message);
        o.addProperty("isClosed", c.closed);
        o.addProperty("timestamp", restDate(c.created));
        o.addProperty("created_at", restDate(c.created));
        return o;
    }

    private JsonElement reply(User me, JsonObject in) {
        Invitation inv = invitations.get(integer(in, "invitation_id"));
        if (inv == null || inv.to != me) throw new HttpError(404, "no such invitation");
        if (inv.state != 0) throw new HttpError(400, "already replied");
        int state = integer(in, "state");
        JsonObject m = new JsonObject();
        m.add("receiver", candidate(me, inv.from, true));
        m.addProperty("status", state);
        if (state == 2) {
            inv.state = 2;
            m.addProperty("cid", -1);
            xmpp.send(inv.from.uid, Message.Type.headline, gson.toJson(headline("reply_invite", m)));
            return JsonNull.INSTANCE;
        }
        if (state != 1) throw new HttpError(400, "state must be 1 or 2");
        if (openConversations(me).size() >= MAX_CONVERSATIONS || openConversations(inv.from).size() >= MAX_CONVERSATIONS) {
            throw new HttpError(417, "a conversation limit is reached");
        }
        inv.state = 1;
        Conversation c = new Conversation();
        c.id = nextConversation++;
        c.invitor = inv.from;
        c.chosen = me;
        conversations.put(c.id, c);
        m.addProperty("cid", c.id);
        xmpp.send(inv.from.uid, Message.Type.headline, gson.toJson(headline("reply_invite", m)));
        return conversation(c, me);
    }

    private JsonElement pastInvitations(User me) {
        JsonArray list = new JsonArray();
        List<Invitation> missed = invitations.values().stream().filter(i -> i.to == me && i.state == 0)
                .sorted(Comparator.comparingLong((Invitation i) -> i.time).reversed()).collect(Collectors.toList());
        for (Invitation i : missed) {
            JsonObject o = new JsonObject();
            o.addProperty("cid_from_id", i.from.cid);
            o.addProperty("cid_from_message", i.from.message);
            o.addProperty("gender", gender(i.from));
            o.addProperty("interest", interest(i.from));
            o.addProperty("location", location(i.from, me));
            o.addProperty("timestamp", restDate(i.time));
            list.add(o);
        }
        return list;
    }

    private JsonElement conversationList(User me, Map<String, List<String>> query) {
        List<String> isClosed = query.get("isClosed");
        Boolean closed = isClosed == null ? null : !isClosed.get(0).equals("0");
        JsonArray list = new JsonArray();
        conversations.values().stream()
                .filter(c -> c.has(me) && !c.leftBy.contains(me.uid) && (closed == null || c.closed == closed))
                .sorted(Comparator.comparingLong((Conversation c) -> c.created).reversed())
                .forEach(c -> list.add(conversation(c, me)));
        return list;
    }

    private Conversation mine(User me, int id) {
        Conversation c = conversations.get(id);
        if (c == null || !c.has(me)) throw new HttpError(404, "no such conversation");
        return c;
    }

    private JsonElement conversationState(User me, Map<String, List<String>> query) {
        List<String> cid = query.get("cid");
        if (cid == null) throw new HttpError(400, "cid is required");
        try {
            return new JsonPrimitive(mine(me, Integer.parseInt(cid.get(0))).closed);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "cid must be a number");
        }
    }

    private JsonElement closeConversation(User me, JsonObject in) {
        Conversation c = mine(me, integer(in, "conversation_id"));
        if (!c.closed) {
            c.closed = true;
            // The form ConversationActivity.checkLeaveMessage reads in an incoming chat body.
            xmpp.send(c.other(me).uid, Message.Type.chat, CLOSED_ALERT + c.id);
        }
        return null;
    }

    private JsonElement leaveConversations(User me) {
        for (Conversation c : conversations.values()) if (c.has(me) && c.closed) c.leftBy.add(me.uid);
        return null;
    }

    private JsonElement footprint(User me) {
        List<Flag> against = flags.stream().filter(f -> f.target == me).collect(Collectors.toList());
        JsonObject o = new JsonObject();
        o.addProperty("user_flag", against.stream().filter(f -> f.type != 2).count());
        // This server only ever stores flags of type 0 or 1, both sent by users through
        // flag/candidate. So system_flag is always 0, and no recent_flags entry has flag_type 2.
        o.addProperty("system_flag", against.stream().filter(f -> f.type == 2).count());
        o.addProperty("invite_success_count", invitations.values().stream().filter(i -> i.from == me && i.state == 1).count());
        o.addProperty("chosen_count", invitations.values().stream().filter(i -> i.to == me).count());
        o.addProperty("conversation_count", conversations.values().stream().filter(c -> c.has(me)).count());
        JsonArray recent = new JsonArray();
        against.stream().sorted(Comparator.comparingLong((Flag f) -> f.time).reversed()).limit(10).forEach(f -> {
            JsonObject r = new JsonObject();
            r.addProperty("timestamp", restDate(f.time));
            r.addProperty("flag_type", f.type);
            recent.add(r);
        });
        o.add("recent_flags", recent);
        return o;
    }

    // ---- misc ----

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static void log(String text) {
        System.out.println("[deer-server] " + text);
    }
}
