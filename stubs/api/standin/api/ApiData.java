/*
 * STAND-IN for the GarviVex API server: the in-memory data and the behaviour of each endpoint
 * that ApiStandIn serves. Seeded from stubs/api/data.json; every change (tokens, password resets,
 * redeem/unredeem, transfers, selfie check-ins) lives in memory until reset().
 */
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

final class ApiData {
    static final String DATA_FILE = "stubs/api/data.json", AGENT_PREFIX = "GarviVex-Android-";
    /** Ticket string fields sent as "" when the seed leaves them out (the app calls isEmpty() on several). */
    private static final String[] TICKET_STRINGS = {"attendee_first_name", "attendee_last_name", "name",
            "order_buyer_first_name", "order_buyer_last_name", "redeemed_by_id", "redeemed_by_first_name",
            "redeemed_by_last_name", "redeemed_utc", "refunded_utc", "buyer_id", "row_name", "row_sort_order",
            "seat_name", "seat_sort_order", "section_name", "section_type", "section_type_short",
            "ticket_holder_first_name", "ticket_holder_last_name", "ticket_holder_email", "confirmation_code",
            "qr_code_value", "transferred_utc", "state"};
    private static final Set<String> TRANSFERABLE = Set.of("not_selfie", "not_ticketed", "selfie_not_redeemed",
            "transferred_not_redeemed");

    /** A GarviVex error answer: {"error":{"code","message","status","info"}}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        final JsonObject info;

        ApiError(int status, String code, String message) { this(status, code, message, new JsonObject()); }

        ApiError(int status, String code, String message, JsonObject info) {
            super(message);
            this.status = status;
            this.code = code;
            this.info = info;
        }

        JsonObject toJson() {
            JsonObject e = new JsonObject();
            e.addProperty("code", code);
            e.addProperty("message", getMessage());
            e.addProperty("status", String.valueOf(status));
            e.add("info", info);
            JsonObject root = new JsonObject();
            root.add("error", e);
            return root;
        }
    }

    private JsonObject seed;
    private final Map<String, String> tokens = new HashMap<>();   // token -> user id, "" while unbound
    private final Set<String> resets = new HashSet<>();           // "email|user id" with an open reset
    private final Map<String, byte[]> selfies = new HashMap<>();  // ticket id -> JPEG
    private String deprecatedBelow, unsupportedBelow;

    ApiData() { reset(); }

    synchronized void reset() {
        try {
            seed = JsonParser.parseString(Files.readString(Paths.get(DATA_FILE))).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
        tokens.clear();
        resets.clear();
        selfies.clear();
        JsonObject versions = seed.getAsJsonObject("version_support");
        deprecatedBelow = str(versions, "deprecated_below");
        unsupportedBelow = str(versions, "unsupported_below");
        for (JsonElement t : seed.getAsJsonArray("checkin_tickets")) {
            JsonObject ticket = t.getAsJsonObject(), perf = checkinPerformance(str(ticket, "performance_id"));
            JsonObject event = eventOf(str(perf, "id"));
            fill(ticket, "event_name", str(event, "name"));
            fill(ticket, "venue_timezone", str(event, "timezone"));
            fillTicket(ticket, perf);
        }
        for (JsonObject perf : objects(seed.getAsJsonArray("buyer_performances"))) {
            JsonObject owner = userById(str(perf, "_user_id"));
            fill(perf, "selfie_start_utc", "");
            for (JsonObject ticket : objects(perf.getAsJsonArray("tickets"))) {
                fill(ticket, "buyer_id", str(owner, "id"));
                fill(ticket, "order_buyer_first_name", str(owner, "first_name"));
                fill(ticket, "order_buyer_last_name", str(owner, "last_name"));
                setHolder(ticket, owner);
                fill(ticket, "event_name", str(perf, "event_name"));
                fill(ticket, "venue_timezone", str(perf, "timezone"));
                fillTicket(ticket, perf);
                if (ticket.has("_selfie_jpeg")) {
                    selfies.put(str(ticket, "ticket_id"), Base64.getDecoder().decode(str(ticket, "_selfie_jpeg")));
                }
            }
        }
    }

    private static void fillTicket(JsonObject ticket, JsonObject perf) {
        fill(ticket, "performance_start_utc", str(perf, "start_utc"));
        fill(ticket, "performance_end_utc", str(perf, "end_utc"));
        for (String key : TICKET_STRINGS) fill(ticket, key, "");
        for (String key : new String[]{"redeemed", "refunded", "transferred"}) {
            if (!ticket.has(key)) ticket.addProperty(key, false);
        }
        if (!ticket.has("is_valid")) ticket.addProperty("is_valid", true);
    }

    private static void setHolder(JsonObject ticket, JsonObject user) {
        fill(ticket, "ticket_holder_first_name", str(user, "first_name"));
        fill(ticket, "ticket_holder_last_name", str(user, "last_name"));
        fill(ticket, "ticket_holder_email", str(user, "email_address"));
    }

    // #### -- Inspection (ApiStandIn's public API) -- ####

    synchronized JsonObject ticket(String id) {
        JsonObject t = findTicket(id);
        return t == null ? null : out(t);
    }

    synchronized JsonObject user(String email) {
        JsonObject u = userByEmail(email);
        return u == null ? null : u.deepCopy();
    }

    synchronized String tokenUser(String token) {
        String id = tokens.get(token);
        return id == null || id.isEmpty() ? null : id;
    }

    synchronized byte[] selfie(String ticketId) { return selfies.get(ticketId); }

    synchronized String signIn(String email) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(userByEmail(email), "id"));
        return token;
    }

    synchronized void setVersionSupport(String deprecated, String unsupported) {
        deprecatedBelow = deprecated;
        unsupportedBelow = unsupported;
    }

    // #### -- Endpoints -- ####

    /** Answers one request: a JsonElement, or byte[] for an image; throws ApiError. */
    synchronized Object call(String method, String rawPath, String token, String agent, String body) {
        if (!rawPath.startsWith("/1/")) throw notFound("No such endpoint.");
        String route = method + " " + rawPath.substring(3);
        String version = agent != null && agent.startsWith(AGENT_PREFIX) ? agent.substring(AGENT_PREFIX.length()) : "";
        if (route.equals("GET phoneapp/android-app/version-support/")) return versionSupport(version);
        if (below(version, unsupportedBelow)) {
            throw new ApiError(400, "ANDROID_APP_VERSION_UNSUPPORTED", "This version of the app is no longer supported.");
        }
        JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String[] v;
        switch (route) {
            case "GET token/new":
                String fresh = UUID.randomUUID().toString().replace("-", "");
                tokens.put(fresh, "");
                return object("token", fresh);
            case "POST token/authorize":
                return authorize(token, in);
            case "GET token/destroy":
                tokens.remove(token);
                return new JsonObject();
            case "GET accounts/mine":
                return out(userOf(token));
            case "GET accounts/mine/organizations":
                return organizations(userOf(token));
            case "GET tickets/mobile-buyer":
                return buyerTickets(userOf(token));
            case "POST socialize/dispatch":
                return dispatch(in);
        }
        if ((v = match(route, "PUT accounts/*/password/reset/*")) != null) return openReset(v[0], v[1]);
        if ((v = match(route, "POST accounts/*/password/reset/*")) != null) return setPassword(v[0], v[1], in);
        if ((v = match(route, "GET connect/*/*")) != null) return connection(v[0], v[1]);
        if ((v = match(route, "GET organization/*/events/list")) != null) {
            orgOf(token, v[0]);
            JsonArray events = seed.getAsJsonObject("events").getAsJsonArray(v[0]);
            return object("response", object("events", events == null ? new JsonArray() : events.deepCopy()));
        }
        if ((v = match(route, "POST organization/*/checkin/search")) != null) return search(orgOf(token, v[0]), in);
        if ((v = match(route, "POST organization/*/checkin/redeem")) != null) return redeem(userOf(token), orgOf(token, v[0]), in);
        if ((v = match(route, "POST organization/*/checkin/unredeem")) != null) return unredeem(orgOf(token, v[0]), in);
        if ((v = match(route, "POST organization/*/checkin/totals")) != null) return totals(orgOf(token, v[0]), in);
        if ((v = match(route, "POST ticket/*/mobile-transfer")) != null) return transfer(userOf(token), v[0], in);
        if ((v = match(route, "POST ticket/*/mobile-checkin")) != null) return checkin(userOf(token), v[0], in);
        if ((v = match(route, "GET selfie-image/*")) != null) {
            byte[] jpeg = selfies.get(v[0]);
            if (jpeg == null) throw notFound("No selfie for this ticket.");
            return jpeg;
        }
        throw notFound("No such endpoint: " + route);
    }

    private JsonObject versionSupport(String version) {
        String[] latest = (str(seed.getAsJsonObject("version_support"), "latest") + ".0.0").split("\\.");
        JsonObject r = new JsonObject();
        r.addProperty("major_version", Integer.parseInt(latest[0]));
        r.addProperty("minor_version", Integer.parseInt(latest[1]));
        r.addProperty("revision_version", Integer.parseInt(latest[2]));
        r.addProperty("is_deprecated", below(version, deprecatedBelow));
        r.addProperty("is_ios", false);
        r.addProperty("is_unsupported", below(version, unsupportedBelow));
        return r;
    }

    private JsonObject authorize(String token, JsonObject in) {
        if (token == null || !tokens.containsKey(token)) throw new ApiError(401, "INVALID_TOKEN", "Unknown token.");
        JsonObject user = userByEmail(str(in, "email_address"));
        if (user == null || !str(user, "password").equals(str(in, "password"))) {
            throw new ApiError(401, "INVALID_CREDENTIALS", "Invalid email or password");
        }
        tokens.put(token, str(user, "id"));
        return out(user);
    }

    private JsonObject organizations(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonObject org : objects(seed.getAsJsonArray("organizations"))) {
            if (user.getAsJsonObject("organization_roles").has(str(org, "slug"))) list.add(org.deepCopy());
        }
        return object("organizations", list);
    }

    private JsonObject openReset(String email, String userId) {
        JsonObject user = userByEmail(email);
        if (user == null || !str(user, "id").equals(userId)) throw notFound("No such user.");
        resets.add(email.toLowerCase(Locale.US) + "|" + userId);
        return new JsonObject();
    }

    private JsonObject setPassword(String email, String userId, JsonObject in) {
        JsonObject user = userByEmail(email);
        if (user == null || !str(user, "id").equals(userId)) throw notFound("No such user.");
        if (!resets.remove(email.toLowerCase(Locale.US) + "|" + userId)) {
            throw new ApiError(400, "NO_PASSWORD_RESET", "No password reset is open for this user.");
        }
        if (str(in, "password").isEmpty()) throw new ApiError(400, "INVALID_PASSWORD", "The password may not be empty.");
        user.addProperty("password", str(in, "password"));
        user.addProperty("requires_password_change", false);
        return new JsonObject();
    }

    private JsonObject connection(String type, String identifier) {
        for (JsonObject c : objects(seed.getAsJsonArray("social_connections"))) {
            if (str(c, "type").equals(type) && str(c, "identifier").equals(identifier)) return c.deepCopy();
        }
        throw notFound("No social connection for this account.");
    }

    private JsonObject dispatch(JsonObject in) {
        JsonObject found = null;
        for (JsonObject c : objects(seed.getAsJsonArray("social_connections"))) {
            if (str(c, "id").equals(str(in, "social_connection_id")) && str(c, "type").equals(str(in, "service"))) found = c;
        }
        if (found == null) throw notFound("No such social connection.");
        if (!"login".equals(str(in, "action_to_perform"))) {
            throw new ApiError(400, "UNSUPPORTED_ACTION", "Only the login action is supported.");
        }
        JsonObject user = userById(str(found, "user_id"));
        if (user == null) throw new ApiError(401, "NO_LINKED_USER", "No GarviVex user is linked to this account.");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(user, "id"));
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("token", token);
        r.addProperty("service", str(found, "type"));
        r.add("user_data", out(user));
        return r;
    }

    private JsonObject search(String slug, JsonObject in) {
        Set<String> perfs = strings(in.getAsJsonArray("performance_ids"));
        String query = str(in, "query").toLowerCase(Locale.US);
        int limit = in.has("limit") ? in.get("limit").getAsInt() : 50;
        JsonArray found = new JsonArray();
        for (JsonObject t : orgTickets(slug)) {
            if (found.size() >= limit || !perfs.contains(str(t, "performance_id"))) continue;
            String text = String.join("|", str(t, "ticket_holder_first_name") + " " + str(t, "ticket_holder_last_name"),
                    str(t, "attendee_first_name") + " " + str(t, "attendee_last_name"),
                    str(t, "order_buyer_first_name") + " " + str(t, "order_buyer_last_name"),
                    str(t, "ticket_holder_email"), str(t, "confirmation_code"), str(t, "ticket_id"));
            if (text.toLowerCase(Locale.US).contains(query)) found.add(out(t));
        }
        return object("tickets", found);
    }

    private JsonObject redeem(JsonObject user, String slug, JsonObject in) {
        for (String id : strings(in.getAsJsonArray("ticket_ids"))) {
            JsonObject t = orgTicket(slug, id);
            if (t.get("refunded").getAsBoolean()) throw new ApiError(400, "TICKET_REFUNDED", "This ticket was refunded.", info(t));
            if (t.get("redeemed").getAsBoolean()) {
                throw new ApiError(409, "ALREADY_REDEEMED", "This ticket has already been redeemed.", info(t));
            }
            t.addProperty("redeemed", true);
            t.addProperty("redeemed_utc", now());
            t.addProperty("redeemed_by_id", str(user, "id"));
            t.addProperty("redeemed_by_first_name", str(user, "first_name"));
            t.addProperty("redeemed_by_last_name", str(user, "last_name"));
            t.addProperty("state", "redeemed");
        }
        return new JsonObject();
    }

    private JsonObject unredeem(String slug, JsonObject in) {
        for (String id : strings(in.getAsJsonArray("ticket_ids"))) {
            JsonObject t = orgTicket(slug, id);
            t.addProperty("redeemed", false);
            for (String key : new String[]{"redeemed_utc", "redeemed_by_id", "redeemed_by_first_name", "redeemed_by_last_name"}) {
                t.addProperty(key, "");
            }
            if (!t.get("refunded").getAsBoolean()) t.addProperty("state", "valid");
        }
        return new JsonObject();
    }

    private JsonObject totals(String slug, JsonObject in) {
        Set<String> perfs = strings(in.getAsJsonArray("performance_ids"));
        int sold = 0, redeemed = 0;
        for (JsonObject t : orgTickets(slug)) {
            if (!perfs.contains(str(t, "performance_id")) || t.get("refunded").getAsBoolean()) continue;
            sold++;
            if (t.get("redeemed").getAsBoolean()) redeemed++;
        }
        JsonObject r = new JsonObject();
        r.addProperty("redeemed", redeemed);
        r.addProperty("sold", sold);
        return r;
    }

    private JsonObject buyerTickets(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonObject perf : objects(seed.getAsJsonArray("buyer_performances"))) {
            if (str(perf, "_user_id").equals(str(user, "id"))) list.add(out(perf));
        }
        return object("user_tickets", list);
    }

    /** transfer_to "other" sends it on, "buyer" takes it back, "just_resend_email" changes nothing. */
    private JsonObject transfer(JsonObject user, String id, JsonObject in) {
        JsonObject t = buyerTicket(user, id)[1];
        String to = str(in, "transfer_to"), state = str(t, "state");
        boolean isBuyer = str(t, "buyer_id").equals(str(user, "id"));
        boolean eligible = to.equals("other") ? TRANSFERABLE.contains(state)
                : to.equals("buyer") ? isBuyer && state.equals("transferred_not_redeemed")
                : to.equals("just_resend_email") && state.equals("transferred_not_redeemed");
        if (!eligible) {
            throw new ApiError(400, "NOT_ELIGIBLE_FOR_TRANSFER", "This ticket is not eligible for transfer.", info(t));
        }
        if (to.equals("other")) {
            if (str(in, "first_name").isEmpty() || str(in, "last_name").isEmpty() || !str(in, "email_address").contains("@")) {
                throw new ApiError(400, "INVALID_RECIPIENT", "The recipient needs a first name, last name and email address.");
            }
            if (!state.equals("transferred_not_redeemed")) t.addProperty("_state_before_transfer", state);
            t.addProperty("ticket_holder_first_name", str(in, "first_name"));
            t.addProperty("ticket_holder_last_name", str(in, "last_name"));
            t.addProperty("ticket_holder_email", str(in, "email_address"));
            t.addProperty("transferred", true);
            t.addProperty("transferred_utc", now());
            t.addProperty("state", isBuyer ? "transferred_not_redeemed" : "not_your_ticket");
        } else if (to.equals("buyer")) {
            for (String key : new String[]{"ticket_holder_first_name", "ticket_holder_last_name", "ticket_holder_email"}) {
                t.remove(key);
            }
            setHolder(t, user);
            t.addProperty("transferred", false);
            t.addProperty("transferred_utc", "");
            t.addProperty("state", t.has("_state_before_transfer") ? str(t, "_state_before_transfer") : "not_selfie");
        }
        return out(t);
    }

    /** Selfie check-in: a selfie_not_redeemed ticket whose selfie time has passed becomes selfie_redeemed. */
    private JsonObject checkin(JsonObject user, String id, JsonObject in) {
        JsonObject[] found = buyerTicket(user, id);
        JsonObject perf = found[0], t = found[1];
        if (str(t, "state").equals("selfie_redeemed")) {
            throw new ApiError(409, "ALREADY_REDEEMED", "This ticket has already been redeemed.", info(t));
        }
        if (!str(t, "state").equals("selfie_not_redeemed")) {
            throw new ApiError(400, "NOT_ELIGIBLE_FOR_CHECKIN", "This ticket cannot be checked in with a selfie.", info(t));
        }
        String opens = str(perf, "selfie_start_utc");
        if (opens.isEmpty() || opens.compareTo(now()) > 0) {
            throw new ApiError(400, "SELFIE_NOT_AVAILABLE", "Selfie check-in is not open yet.", info(t));
        }
        for (String key : new String[]{"selfie_image", "selfie"}) {
            if (in.has(key) && in.get(key).isJsonPrimitive()) selfies.put(id, Base64.getMimeDecoder().decode(str(in, key)));
        }
        t.addProperty("state", "selfie_redeemed");
        t.addProperty("redeemed", true);
        t.addProperty("redeemed_utc", now());
        return out(t);
    }

    // #### -- Lookups -- ####

    private JsonObject userOf(String token) {
        JsonObject user = userById(token == null ? null : tokens.get(token));
        if (user == null) throw new ApiError(401, "INVALID_TOKEN", "You need to sign in.");
        return user;
    }

    /** The organization's slug, after checking it exists and the token's user has a role there. */
    private String orgOf(String token, String slug) {
        JsonObject user = userOf(token);
        boolean exists = false;
        for (JsonObject org : objects(seed.getAsJsonArray("organizations"))) exists |= str(org, "slug").equals(slug);
        if (!exists) throw notFound("No such organization.");
        if (!user.getAsJsonObject("organization_roles").has(slug)) {
            throw new ApiError(403, "FORBIDDEN", "You have no role in this organization.");
        }
        return slug;
    }

    private List<JsonObject> orgTickets(String slug) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : objects(seed.getAsJsonArray("checkin_tickets"))) {
            JsonObject event = eventOf(str(t, "performance_id"));
            JsonArray events = seed.getAsJsonObject("events").getAsJsonArray(slug);
            if (events != null && events.contains(event)) list.add(t);
        }
        return list;
    }

    private JsonObject orgTicket(String slug, String id) {
        for (JsonObject t : orgTickets(slug)) if (str(t, "ticket_id").equals(id)) return t;
        throw notFound("No such ticket.");
    }

    /** {performance, ticket} of one of the user's buyer tickets, or 404. */
    private JsonObject[] buyerTicket(JsonObject user, String id) {
        for (JsonObject perf : objects(seed.getAsJsonArray("buyer_performances"))) {
            if (!str(perf, "_user_id").equals(str(user, "id"))) continue;
            for (JsonObject t : objects(perf.getAsJsonArray("tickets"))) {
                if (str(t, "ticket_id").equals(id)) return new JsonObject[]{perf, t};
            }
        }
        throw notFound("No such ticket.");
    }

    private JsonObject findTicket(String id) {
        for (JsonObject t : objects(seed.getAsJsonArray("checkin_tickets"))) if (str(t, "ticket_id").equals(id)) return t;
        for (JsonObject perf : objects(seed.getAsJsonArray("buyer_performances"))) {
            for (JsonObject t : objects(perf.getAsJsonArray("tickets"))) if (str(t, "ticket_id").equals(id)) return t;
        }
        return null;
    }

    private JsonObject checkinPerformance(String id) {
        JsonObject event = eventOf(id);
        if (event != null) {
            for (JsonObject p : objects(event.getAsJsonArray("performances"))) if (str(p, "id").equals(id)) return p;
        }
        throw new IllegalStateException("Seed ticket names unknown performance " + id);
    }

    private JsonObject eventOf(String performanceId) {
        for (Map.Entry<String, JsonElement> org : seed.getAsJsonObject("events").entrySet()) {
            for (JsonObject e : objects(org.getValue().getAsJsonArray())) {
                for (JsonObject p : objects(e.getAsJsonArray("performances"))) {
                    if (str(p, "id").equals(performanceId)) return e;
                }
            }
        }
        return null;
    }

    private JsonObject userById(String id) {
        for (JsonObject u : objects(seed.getAsJsonArray("users"))) if (str(u, "id").equals(id)) return u;
        return null;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject u : objects(seed.getAsJsonArray("users"))) {
            if (str(u, "email_address").equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    // #### -- Helpers -- ####

    /** A copy without the stand-in's own keys ("_..." and passwords). */
    private static JsonObject out(JsonObject o) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().startsWith("_") || e.getKey().equals("password")) continue;
            JsonElement v = e.getValue();
            if (v.isJsonObject()) v = out(v.getAsJsonObject());
            else if (v.isJsonArray()) {
                JsonArray a = new JsonArray();
                for (JsonElement x : v.getAsJsonArray()) a.add(x.isJsonObject() ? out(x.getAsJsonObject()) : x.deepCopy());
                v = a;
            } else v = v.deepCopy();
            copy.add(e.getKey(), v);
        }
        return copy;
    }

    /** A ticket's plain fields as strings, for an error's info (the app reads it as a string map). */
    private static JsonObject info(JsonObject t) {
        JsonObject info = new JsonObject();
        for (Map.Entry<String, JsonElement> e : t.entrySet()) {
            if (e.getKey().startsWith("_") || !e.getValue().isJsonPrimitive()) continue;
            info.addProperty(e.getKey(), e.getValue().getAsString());
        }
        return info;
    }

    /** "PUT accounts/*\/password" style match; returns the URL-decoded "*" segments, or null. */
    private static String[] match(String route, String pattern) {
        String[] a = route.split("/", -1), b = pattern.split("/", -1);
        if (a.length != b.length) return null;
        List<String> vars = new ArrayList<>();
        for (int i = 0; i < a.length; i++) {
            if (b[i].equals("*") && !a[i].isEmpty()) {
                vars.add(URLDecoder.decode(a[i].replace("+", "%2B"), StandardCharsets.UTF_8));
            } else if (!a[i].equals(b[i])) {
                return null;
            }
        }
        return vars.toArray(new String[0]);
    }

    /** True when version is known and numerically below limit ("0.9" < "1.0" < "1.0.1"). */
    static boolean below(String version, String limit) {
        if (version == null || version.isEmpty() || limit == null || limit.isEmpty()) return false;
        String[] a = version.split("\\."), b = limit.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = number(i < a.length ? a[i] : "0"), y = number(i < b.length ? b[i] : "0");
            if (x != y) return x < y;
        }
        return false;
    }

    private static int number(String s) {
        String digits = s.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static ApiError notFound(String message) { return new ApiError(404, "NOT_FOUND", message); }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static void fill(JsonObject o, String key, String value) {
        if (!o.has(key) || o.get(key).isJsonNull()) o.addProperty(key, value);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e instanceof JsonNull ? "" : e.getAsString();
    }

    private static Set<String> strings(JsonArray a) {
        Set<String> s = new HashSet<>();
        if (a != null) for (JsonElement e : a) s.add(e.getAsString());
        return s;
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> list = new ArrayList<>();
        if (a != null) for (JsonElement e : a) list.add(e.getAsJsonObject());
        return list;
    }
}
