// Stand-in for the event back end that can't be had here: a small working replacement that serves
// the endpoints the app calls from backend/event.json and keeps what the app posts in memory.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

public class BackendServer {

    /** Base paths: R.string.base_api_url = http://127.0.0.1:PORT/api/, base_upload_url = .../upload/,
     *  base_stream_url = .../stream/, loopd_global_service_* = .../global/. */
    static final String[] BASES = {"/api/", "/upload/", "/stream/", "/global/"};

    interface Handler { JsonElement handle(Map<String, String> p); }

    private static HttpServer server;
    private static JsonObject data;
    private static String clientKey = "";
    private static JsonObject eventSettings = new JsonObject();
    private static String identityProvider;
    private static final Map<String, Handler> routes = new LinkedHashMap<>();
    private static final AtomicLong ids = new AtomicLong(900000);

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("backend stand-in listening on " + server.getAddress().getPort());
        Thread.currentThread().join();
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/event.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        routes();
        eventSettings = new JsonObject();
        while (myAgenda.size() > 0) myAgenda.remove(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", BackendServer::serve);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) { server.stop(0); server = null; }
    }

    // ---- route table -------------------------------------------------------------------------

    private static void routes() {
        routes.clear();
        // app / event sync (JsonSyncParser reads the top-level keys as tables)
        routes.put("getApp", p -> oidcSettings(appTables(true), p));
        routes.put("app/get", p -> ok(appTables(false)));
        routes.put("getEvent", p -> withSettings(eventTables(p.get("eventid"), p)));
        routes.put("checkLogin", p -> ok(checkLogin(p)));
        routes.put("getApplocalizations", p -> ok(obj("localization", filter(data.getAsJsonArray("localization"), "language_id", null))));
        routes.put("appearance/get", p -> {
            JsonObject d = new JsonObject();
            d.add("appearance", filter(data.getAsJsonArray("appearance"), "appid", p.get("appid")));
            d.add("eventappearance", filter(data.getAsJsonArray("eventappearance"), "appid", p.get("appid")));
            return ok(d);
        });
        routes.put("containerapps", p -> {
            JsonObject r = new JsonObject();
            r.addProperty("status", "200");
            r.add("data", filter(data.getAsJsonArray("appcontainer"), "accesscode", p.get("accesscode")));
            return r;
        });
        routes.put("accesscode/lost", p -> lostAccessCode(p.get("email")));
        routes.put("accountregistration", BackendServer::accountMail);
        routes.put("passwordrecovery", BackendServer::accountMail);
        // download lists: data.{key: rows of the event}
        routes.put("registrant/downloadlist", p -> ok(obj("registrants", table(p.get("eventid"), "registrant"))));
        routes.put("checkin/downloadlist", p -> ok(obj("checkins", table(p.get("eventid"), "checkins"))));
        routes.put("myprogram/downloadlist", p -> ok(obj("personal", table(p.get("eventid"), "personal"))));
        // notes
        routes.put("addNote", p -> { remove("note", "guid", p); return ok(add("note", p)); }); // an edit comes with the note's guid
        routes.put("sendNote", p -> ok(add("sentnotes", p)));
        routes.put("sendOblevio", p -> ok(add("sentoblevio", p)));
        routes.put("removeNote", p -> ok(remove("note", "guid", p)));
        routes.put("getNotes", p -> { JsonObject r = ok(new JsonObject()); r.add("notes", all("note", "userid", p.get("userid"))); return r; });
        // personal programme
        routes.put("addToPersonalProgramme", p -> ok(add("personal", p)));
        routes.put("deleteFromPersonalProgramme", p -> ok(remove("personal", "id", p)));
        routes.put("myprogram/add", p -> ok(add("personal", p)));
        routes.put("myprogram/remove", p -> ok(remove("personal", "sessionid", p)));
        routes.put("myprogram/sessionlist", p -> programme(p.get("eventid")));
        // questions (QuestionApi reads data.question[] and data.registrant{}; actions answer data.questionid and the new state)
        routes.put("question/add", BackendServer::addQuestion);
        routes.put("question/get", BackendServer::getQuestions);
        routes.put("question/approve", p -> questionAction(p, "question_questionstatus", "approved"));
        routes.put("question/deny", p -> questionAction(p, "question_questionstatus", "denied"));
        routes.put("question/sendtospeaker", p -> questionAction(p, "question_questionstatus", "senttospeaker"));
        routes.put("question/pullbackfromspeaker", p -> questionAction(p, "question_questionstatus", "pending"));
        routes.put("question/markanswered", p -> questionAction(p, "question_isanswered", "1"));
        routes.put("question/markunanswered", p -> questionAction(p, "question_isanswered", "0"));
        routes.put("question/showonexternalscreen", p -> questionAction(p, "question_showonexternalscreen", "1"));
        routes.put("question/removedfromexternalscreen", p -> questionAction(p, "question_showonexternalscreen", "0"));
        routes.put("question/delete", p -> questionAction(p, "question_isdeleted", "1"));
        routes.put("question/answer", p -> questionAction(p, "question_answer", p.getOrDefault("answer", "")));
        routes.put("question/addlike", p -> questionVote(p, "like"));
        routes.put("question/adddislike", p -> questionVote(p, "dislike"));
        routes.put("question/removelike", p -> questionVote(p, null));
        routes.put("question/removedislike", p -> questionVote(p, null));
        // activity feed (ActivityFeedRepository reads data.posts[] of a list, data[] otherwise): posts
        // and comments (parentpostid) are kept in "posts", likes in "postlikes", reports in "abuse"
        routes.put("activityFeed/addPost", p -> data(feedPost(p, newPost(p))));
        routes.put("activityFeed/listPosts", p -> { JsonObject d = obj("posts", feed(p, "")); d.addProperty("deletedposts", ""); return ok(d); });
        routes.put("activityFeed/addComment", p -> data(feedPost(p, newPost(p))));
        routes.put("activityFeed/listcomments", p -> data(feed(p, p.get("postid"))));
        routes.put("activityFeed/getPost", p -> data(feedPost(p, post(p.get("eventid"), p.get("postid")))));
        routes.put("activityFeed/addlike", p -> like(p, true));
        routes.put("activityFeed/removelike", p -> like(p, false));
        routes.put("activityFeed/likeby", p -> data(likers(p.get("eventid"), p.get("postid"))));
        routes.put("abusement/markAbuse", p -> ok(add("abuse", p)));
        routes.put("registrant/search", p -> data(searchRegistrants(p)));
        routes.put("activityFeedChannel/listChannels", p -> data(marked(p, "activityfeedchannels", "topicsubscriptions", "activityfeedchannelid", "subscribed")));
        routes.put("speaker/following", p -> data(marked(p, "speakers", "speakerfollowers", "speakerid", "follower")));
        routes.put("speaker/follow", p -> link(p, "speakerfollowers", "speakerid", true, "follower"));
        routes.put("speaker/unfollow", p -> link(p, "speakerfollowers", "speakerid", false, "follower"));
        routes.put("activityFeedChannel/subscribe", p -> link(p, "topicsubscriptions", "activityfeedchannelid", true, "subscribed"));
        routes.put("activityFeedChannel/unsubscribe", p -> link(p, "topicsubscriptions", "activityfeedchannelid", false, "subscribed"));
        // news (NewsRepository reads data[]: the event's news items, tweets among them)
        routes.put("getNews/complete", p -> { JsonObject r = ok(null); r.add("data", table(p.get("eventid"), "news")); return r; });
        // polls
        routes.put("voting/listpolls", BackendServer::listPolls);
        routes.put("voting/getpoll", BackendServer::getPoll);
        routes.put("voting/answerpollquestion", BackendServer::answerPollQuestion);
        routes.put("voting/votingpollresults", BackendServer::pollResults);
        // ratings and reviews of sessions (sessionid) and speakers (speakerid)
        routes.put("rating/add", BackendServer::addRating);
        routes.put("rating/results", BackendServer::ratingResults);
        routes.put("rating/reviews", BackendServer::reviews);
        // my agenda (AgendaManager reads data{} of add, data.myagenda[] and data.sessions[] of get)
        routes.put("myagenda/add", BackendServer::addToMyAgenda);
        routes.put("myagenda/remove", BackendServer::removeFromMyAgenda);
        routes.put("myagenda/get", BackendServer::getMyAgenda);
        routes.put("image/upload", p -> { JsonObject r = ok(null); r.addProperty("data", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload/image-" + ids.incrementAndGet() + ".jpg"); return r; });
    }

    // ---- handlers ----------------------------------------------------------------------------

    private static JsonObject appTables(boolean withAppearance) {
        JsonObject d = new JsonObject();
        d.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        for (String t : new String[]{"app", "events", "venues", "languages"}) d.add(t, data.get(t).deepCopy());
        if (withAppearance) {
            d.add("appearance", data.get("appearance").deepCopy());
            d.add("eventappearance", data.get("eventappearance").deepCopy());
        }
        return d;
    }

    /** getEvent answers the event's login settings, when there are any, after its message. */
    private static JsonObject withSettings(JsonObject d) {
        if (eventSettings.size() == 0) return d;
        d.addProperty("message", "OK");
        d.add("settings", eventSettings.deepCopy());
        return d;
    }

    /** One of the event's login settings, as the back end's configuration has it (e.g. passwordrecovery "1"). */
    public static void setEventSetting(String name, String value) {
        eventSettings.addProperty(name, value);
    }

    /**
     * With an identity provider (setIdentityProvider), getApp also answers the app's sign-in
     * settings (backend/event.json: oidc, with the provider's endpoints) and whether the login
     * sent is signed in; the app reads the settings after the message.
     */
    private static JsonObject oidcSettings(JsonObject d, Map<String, String> p) {
        if (identityProvider == null) return d;
        JsonObject settings = data.getAsJsonObject("oidc").deepCopy();
        settings.addProperty("appid", str(data.getAsJsonArray("app").get(0).getAsJsonObject(), "id"));
        settings.addProperty("authorizationendpoint", identityProvider + "/authorize");
        settings.addProperty("tokenendpoint", identityProvider + "/token");
        d.addProperty("message", signedIn(p) ? "OK" : "NOT OK");
        d.add("settings", settings);
        return d;
    }

    /** One value of the event's row as the back end sends it with the app and event sync (e.g. launcherview "tile"). */
    public static synchronized void setEventValue(String eventId, String name, String value) {
        for (JsonElement ev : data.getAsJsonArray("events"))
            if (eventId.equals(str(ev.getAsJsonObject(), "id"))) ev.getAsJsonObject().addProperty(name, value);
    }

    /** The issuer URL of the identity provider the app's sign-in uses; null (the default): none. */
    public static void setIdentityProvider(String issuer) {
        identityProvider = issuer;
    }

    private static JsonObject eventTables(String eventId, Map<String, String> p) {
        JsonObject d = new JsonObject();
        d.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        JsonObject ev = event(eventId);
        if (ev == null) { d.addProperty("error", "User has no access to this event"); return d; }
        d.add("events", filter(data.getAsJsonArray("events"), "id", eventId));
        d.add("venues", filter(data.getAsJsonArray("venues"), "eventid", eventId));
        for (Map.Entry<String, JsonElement> e : ev.entrySet()) d.add(e.getKey(), e.getValue().deepCopy());
        String login = p.getOrDefault("login", "");
        // the app sends login=null when no one has signed in
        if (!login.isEmpty() && !login.equals("null")) d.add("checklogin", signIn(p));
        return d;
    }

    /**
     * The event sync's sign-in: the app sends login, currenttimestamp and
     * hash = sha512(login + timestamp + passwordhash + clientkey + appid), where
     * passwordhash = sha512(md5(password + salt) + clientkey + appid). The registrant's stored
     * password (backend/event.json: passwords) must give the same hash; only then are the
     * registrant's ids handed back.
     */
    private static JsonObject signIn(Map<String, String> p) {
        String login = p.getOrDefault("login", "");
        JsonObject registrant = registrantByLogin(login);
        String appId = str(data.getAsJsonArray("app").get(0).getAsJsonObject(), "id");
        boolean ok = registrant != null && signedIn(p);
        JsonObject settings = new JsonObject();
        settings.addProperty("appid", appId);
        settings.addProperty("permissions", "loginenabled");
        settings.addProperty("stayloggedin", "1");
        settings.addProperty("userid", ok ? str(registrant, "id") : "0");
        if (ok) settings.addProperty("attendeeid", str(registrant, "id"));
        if (ok) settings.addProperty("userregistrantid", str(registrant, "id"));
        JsonObject cl = new JsonObject();
        cl.add("settings", settings);
        cl.addProperty("message", ok ? "OK" : "NOT OK");
        return cl;
    }

    /**
     * A lost access code: the codes of the events where the e-mail address is registered go out by
     * mail (here: nothing is sent); answered with httpstatus 200, or 400 and the error.
     */
    private static JsonObject lostAccessCode(String email) {
        JsonObject r = new JsonObject();
        boolean found = false;
        if (email != null && !email.isEmpty()) {
            for (JsonElement ev : data.getAsJsonArray("events")) {
                String id = str(ev.getAsJsonObject(), "id");
                if (str(ev.getAsJsonObject(), "accesscode") != null && filter(table(id, "registrant"), "email", email.toLowerCase()).size() > 0) found = true;
            }
        }
        r.addProperty("httpstatus", found ? "200" : "400");
        if (email == null || email.isEmpty()) r.addProperty("error", "Parameter not set");
        else if (!found) r.addProperty("error", "No events with accesscode for this e-mail address found.");
        return r;
    }

    /**
     * Account activation and password recovery: a registrant of the event gets the mail that
     * sets her password (here: nothing is sent); any other address is refused.
     */
    private static JsonObject accountMail(Map<String, String> p) {
        String email = p.getOrDefault("email", "").toLowerCase();
        if (!email.isEmpty() && filter(table(p.get("eventid"), "registrant"), "email", email).size() > 0) return ok(obj("email", new com.google.gson.JsonPrimitive(email)));
        JsonObject r = new JsonObject();
        r.addProperty("status", "400");
        r.addProperty("error", "No registrant with this e-mail address");
        return r;
    }

    /**
     * Whether hash fits the login with one of its secrets: the password hash of the stored
     * password or, after a sign-in at the identity provider, an access token issued to it.
     */
    private static boolean signedIn(Map<String, String> p) {
        String login = p.getOrDefault("login", "");
        String appId = str(data.getAsJsonArray("app").get(0).getAsJsonObject(), "id");
        JsonObject passwords = data.getAsJsonObject("passwords");
        java.util.List<String> secrets = IdentityProvider.accessTokens(login);
        if (passwords.has(login.toLowerCase())) secrets.add(sha512(md5(passwords.get(login.toLowerCase()).getAsString() + "HASH_SALT_PLACEHOLDER") + clientKey + appId));
        for (String secret : secrets) {
            if (sha512(login + p.getOrDefault("currenttimestamp", "") + secret + clientKey + appId).equals(p.get("hash"))) return true;
        }
        return false;
    }

    /** The app's client key for its environment, which the real back end knows by configuration. */
    public static void setClientKey(String key) {
        clientKey = key;
    }

    private static String sha512(String s) {
        return hex("SHA-512", s);
    }

    private static String md5(String s) {
        return hex("MD5", s);
    }

    private static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The sessions picked for the programme, as the plain array of session rows that NorteTixApi reads. */
    private static JsonArray programme(String eventId) {
        JsonArray out = new JsonArray();
        for (JsonElement pick : table(eventId, "personal"))
            for (JsonElement session : table(eventId, "sessions"))
                if (java.util.Objects.equals(str(session.getAsJsonObject(), "id"), str(pick.getAsJsonObject(), "sessionid"))) out.add(session);
        return out;
    }

    private static JsonObject checkLogin(Map<String, String> p) {
        JsonObject settings = new JsonObject();
        settings.addProperty("appid", p.getOrDefault("appid", ""));
        settings.addProperty("userid", "0");
        settings.addProperty("permissions", "");
        settings.addProperty("stayloggedin", "1");
        JsonObject cl = new JsonObject();
        cl.add("settings", settings);
        String login = p.get("login");
        cl.addProperty("message", login == null || login.isEmpty() ? "OK" : (registrantByLogin(login) != null ? "OK" : "NOT OK"));
        return obj("checklogin", cl);
    }

    private static JsonObject registrantByLogin(String login) {
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("eventdata").entrySet()) {
            JsonArray regs = e.getValue().getAsJsonObject().getAsJsonArray("registrant");
            if (regs == null) continue;
            for (JsonElement r : regs) if (login.equalsIgnoreCase(str(r.getAsJsonObject(), "email"))) return r.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject event(String eventId) {
        JsonObject all = data.getAsJsonObject("eventdata");
        return eventId != null && all.has(eventId) ? all.getAsJsonObject(eventId) : null;
    }

    /** Rows of one table of the event (data file rows plus rows posted since). */
    private static synchronized JsonArray table(String eventId, String name) {
        JsonObject ev = event(eventId);
        return ev != null && ev.has(name) ? ev.getAsJsonArray(name).deepCopy() : new JsonArray();
    }

    /** Rows of a table over all events, filtered by one column. */
    private static synchronized JsonArray all(String name, String column, String value) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("eventdata").entrySet()) {
            JsonArray rows = e.getValue().getAsJsonObject().getAsJsonArray(name);
            if (rows != null) out.addAll(filter(rows, column, value));
        }
        return out;
    }

    /** Stores the posted record (without login data) in the event's table; answers with it. */
    private static synchronized JsonObject add(String name, Map<String, String> p) {
        JsonObject rec = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().matches("login|hash|hashversion|currenttimestamp|devicelang")) rec.addProperty(e.getKey(), e.getValue());
        }
        if (!rec.has("id")) rec.addProperty("id", String.valueOf(ids.incrementAndGet()));
        rec.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String eventId = p.getOrDefault("eventid", "0");
        JsonObject events = data.getAsJsonObject("eventdata");
        if (!events.has(eventId)) events.add(eventId, new JsonObject());
        JsonObject ev = events.getAsJsonObject(eventId);
        if (!ev.has(name)) ev.add(name, new JsonArray());
        ev.getAsJsonArray(name).add(rec);
        return obj(name, rec.deepCopy());
    }

    /** Puts a record into one of the event's tables (record.eventid names the event), as an editor of the back end would. */
    public static void put(String table, Map<String, String> record) {
        add(table, record);
    }

    /** Changes one value of a record of the event's table, as an editor of the back end would. */
    public static synchronized void edit(String eventId, String table, String id, String column, String value) {
        for (JsonElement r : event(eventId).getAsJsonArray(table))
            if (id.equals(str(r.getAsJsonObject(), "id"))) r.getAsJsonObject().addProperty(column, value);
    }

    private static synchronized JsonObject remove(String name, String key, Map<String, String> p) {
        int removed = 0;
        String value = p.get(key);
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("eventdata").entrySet()) {
            JsonArray rows = e.getValue().getAsJsonObject().getAsJsonArray(name);
            if (rows == null || value == null) continue;
            for (int i = rows.size() - 1; i >= 0; i--) {
                JsonObject r = rows.get(i).getAsJsonObject();
                if (value.equals(str(r, key)) || value.equals(str(r, "id"))) { rows.remove(i); removed++; }
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("removed", removed);
        return d;
    }

    // ---- my agenda (kept per registrant, apart from the event's tables that getEvent sends) -------

    private static final JsonArray myAgenda = new JsonArray();

    /** The registrant's bookmark of a session; answered with the stored row. */
    private static synchronized JsonObject addToMyAgenda(Map<String, String> p) {
        JsonObject registrant = registrantByLogin(p.getOrDefault("login", ""));
        if (registrant == null || !signedIn(p)) return refused("Not signed in");
        removeFromMyAgenda(p);
        JsonObject rec = new JsonObject();
        rec.addProperty("id", String.valueOf(ids.incrementAndGet()));
        rec.addProperty("eventid", p.get("eventid"));
        rec.addProperty("sessionid", p.get("sessionid"));
        rec.addProperty("registrantid", str(registrant, "id"));
        myAgenda.add(rec);
        return ok(rec.deepCopy());
    }

    private static synchronized JsonObject removeFromMyAgenda(Map<String, String> p) {
        JsonObject registrant = registrantByLogin(p.getOrDefault("login", ""));
        if (registrant == null || !signedIn(p)) return refused("Not signed in");
        int removed = 0;
        for (int i = myAgenda.size() - 1; i >= 0; i--) {
            JsonObject r = myAgenda.get(i).getAsJsonObject();
            if (java.util.Objects.equals(str(r, "registrantid"), str(registrant, "id")) && java.util.Objects.equals(str(r, "sessionid"), p.get("sessionid"))) { myAgenda.remove(i); removed++; }
        }
        JsonObject d = new JsonObject();
        d.addProperty("removed", removed);
        return ok(d);
    }

    /** The records of a table over all events, as the back end keeps them (JSON). */
    public static String records(String table) {
        return all(table, null, null).toString();
    }

    /** The sessions in the registrant's my agenda, as the back end keeps them. */
    public static synchronized String myAgendaOf(String registrantId) {
        StringBuilder sessions = new StringBuilder();
        for (JsonElement r : filter(myAgenda, "registrantid", registrantId)) sessions.append(sessions.length() > 0 ? "," : "").append(str(r.getAsJsonObject(), "sessionid"));
        return sessions.toString();
    }

    /** The registrant's bookmarks of the event, with the event's sessions. */
    private static synchronized JsonObject getMyAgenda(Map<String, String> p) {
        JsonObject registrant = registrantByLogin(p.getOrDefault("login", ""));
        if (registrant == null || !signedIn(p)) return refused("Not signed in");
        JsonObject d = new JsonObject();
        d.add("myagenda", filter(filter(myAgenda, "registrantid", str(registrant, "id")), "eventid", p.get("eventid")));
        d.add("sessions", table(p.get("eventid"), "sessions"));
        return ok(d);
    }

    // ---- questions (backend/event.json: questions, the back end's rows) -----------------------

    /** A question sent by the app: kept as pending, with the asker's registrant id or typed name. */
    private static synchronized JsonObject addQuestion(Map<String, String> p) {
        if (p.containsKey("login") && !signedIn(p)) return refused("Not signed in");
        JsonObject q = new JsonObject();
        q.addProperty("question_questionid", String.valueOf(ids.incrementAndGet()));
        q.addProperty("question_eventid", p.get("eventid"));
        q.addProperty("question_sessionid", p.getOrDefault("sessionid", ""));
        q.addProperty("question_speakerid", p.getOrDefault("speakerid", ""));
        q.addProperty("question_registrantid", p.getOrDefault("registrant", ""));
        q.addProperty("question_askedbyname", p.getOrDefault("askbyname", ""));
        q.addProperty("question_askedbycompany", p.getOrDefault("askbycompany", ""));
        q.addProperty("question_description", p.getOrDefault("description", ""));
        q.addProperty("question_anonymous", p.getOrDefault("anonymous", "0"));
        q.addProperty("question_questionstatus", "pending");
        q.addProperty("question_isanswered", "0");
        q.addProperty("question_answer", "");
        q.addProperty("question_showonexternalscreen", "0");
        q.addProperty("question_timestampcreated", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        questions(p.get("eventid")).add(q);
        return ok(obj("question", shown(q, p.get("registrant"))));
    }

    /**
     * The questions of a session or speaker (or the one asked for by qId), newest or most liked
     * first, a page of them; moderated: only those a moderator has handled or that are answered.
     */
    private static synchronized JsonObject getQuestions(Map<String, String> p) {
        java.util.List<JsonObject> rows = new java.util.ArrayList<>();
        for (JsonElement e : questions(p.get("eventid"))) {
            JsonObject q = e.getAsJsonObject();
            if ("1".equals(str(q, "question_isdeleted"))) continue;
            if (p.containsKey("qId") && !p.get("qId").equals(str(q, "question_questionid"))) continue;
            if (p.containsKey("sessionid") && !p.get("sessionid").equals(str(q, "question_sessionid"))) continue;
            if (p.containsKey("speakerid") && !p.get("speakerid").equals(str(q, "question_speakerid"))) continue;
            if ("1".equals(p.get("moderated")) && !"1".equals(str(q, "question_isanswered"))
                    && !java.util.Arrays.asList("approved", "senttospeaker", "denied").contains(str(q, "question_questionstatus"))) continue;
            rows.add(shown(q, p.get("registrant")));
        }
        java.util.Comparator<JsonObject> newest = java.util.Comparator.comparing(q -> str(q, "question_timestampcreated"));
        if ("popular".equals(p.get("viewtype")))
            rows.sort(java.util.Comparator.<JsonObject>comparingInt(q -> q.get("like_count").getAsInt() - q.get("dislike_count").getAsInt()).reversed().thenComparing(newest.reversed()));
        else rows.sort(newest.reversed());
        int offset = Integer.parseInt(p.getOrDefault("offset", "0")), limit = Integer.parseInt(p.getOrDefault("limit", "10000"));
        JsonArray page = new JsonArray();
        JsonObject registrants = new JsonObject();
        for (int i = offset; i < rows.size() && i < offset + limit; i++) {
            JsonObject q = rows.get(i);
            page.add(q);
            JsonArray asker = filter(table(p.get("eventid"), "registrant"), "id", str(q, "question_registrantid"));
            if (!"1".equals(str(q, "question_anonymous")) && asker.size() > 0) {
                JsonObject r = new JsonObject();
                for (Map.Entry<String, JsonElement> f : asker.get(0).getAsJsonObject().entrySet())
                    if (f.getValue().isJsonPrimitive()) r.addProperty("registrant_" + f.getKey(), f.getValue().getAsString());
                registrants.add(str(q, "question_registrantid"), r);
            }
        }
        JsonObject d = obj("question", page);
        d.add("registrant", registrants);
        return ok(d);
    }

    /** A signed-in user's action on a question: sets one value and answers the question's new state. */
    private static synchronized JsonObject questionAction(Map<String, String> p, String column, String value) {
        JsonObject q = question(p);
        if (!signedIn(p)) return refused("Not signed in");
        if (q == null) return refused("Unknown question");
        q.addProperty(column, value);
        if (column.equals("question_answer")) {
            q.addProperty("question_isanswered", "1");
            q.addProperty("question_answeredtimestamp", String.valueOf(System.currentTimeMillis() / 1000));
        }
        JsonObject d = new JsonObject();
        d.addProperty("questionid", str(q, "question_questionid"));
        d.addProperty("questionstatus", str(q, "question_questionstatus"));
        d.addProperty("isanswered", str(q, "question_isanswered"));
        d.addProperty("answer", str(q, "question_answer"));
        d.addProperty("answeredtimestamp", str(q, "question_answeredtimestamp"));
        return ok(d);
    }

    /** A signed-in user's like or dislike (null: takes it back); answers the new counts. */
    private static synchronized JsonObject questionVote(Map<String, String> p, String vote) {
        JsonObject q = question(p);
        if (!signedIn(p)) return refused("Not signed in");
        if (q == null) return refused("Unknown question");
        if (!q.has("votes")) q.add("votes", new JsonObject());
        String voter = p.getOrDefault("registrant", p.get("login"));
        if (vote == null) q.getAsJsonObject("votes").remove(voter);
        else q.getAsJsonObject("votes").addProperty(voter, vote);
        JsonObject shown = shown(q, voter);
        JsonObject d = new JsonObject();
        d.addProperty("questionid", str(q, "question_questionid"));
        d.addProperty("registrant", voter);
        d.addProperty("likecount", shown.get("like_count").getAsString());
        d.addProperty("dislikecount", shown.get("dislike_count").getAsString());
        return ok(d);
    }

    private static JsonArray questions(String eventId) {
        JsonObject ev = event(eventId);
        if (ev == null) return new JsonArray();
        if (!ev.has("questions")) ev.add("questions", new JsonArray());
        return ev.getAsJsonArray("questions");
    }

    private static JsonObject question(Map<String, String> p) {
        for (JsonElement e : questions(p.get("eventid")))
            if (java.util.Objects.equals(p.get("questionid"), str(e.getAsJsonObject(), "question_questionid"))) return e.getAsJsonObject();
        return null;
    }

    /** A question as the app reads it: its counts of likes and dislikes, and the viewer's own vote. */
    private static JsonObject shown(JsonObject q, String viewer) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> f : q.entrySet()) if (!f.getKey().equals("votes")) out.add(f.getKey(), f.getValue().deepCopy());
        int likes = 0, dislikes = 0;
        JsonObject votes = q.has("votes") ? q.getAsJsonObject("votes") : new JsonObject();
        for (Map.Entry<String, JsonElement> v : votes.entrySet()) {
            if (v.getValue().getAsString().equals("like")) likes++; else dislikes++;
        }
        out.addProperty("like_count", String.valueOf(likes));
        out.addProperty("dislike_count", String.valueOf(dislikes));
        out.addProperty("registrant_id", str(q, "question_registrantid"));
        // no vote of the viewer: the back end's null, which the app reads as the text "null"
        out.addProperty("like_dislike", viewer != null && votes.has(viewer) ? votes.get(viewer).getAsString() : "null");
        return out;
    }

    // ---- polls (backend/event.json: votingpolls, votingpollquestions with their options, votingpollanswers) ----

    /** Who votes: the signed-in registrant, else the device (udid) of an anonymous voter. */
    private static String voter(Map<String, String> p) {
        JsonObject registrant = signedIn(p) ? registrantByLogin(p.getOrDefault("login", "")) : null;
        return registrant != null ? str(registrant, "id") : "udid:" + p.getOrDefault("udid", "");
    }

    /** The event's polls, each with its count of voters, whether this voter has voted, and the registrants who voted. */
    private static synchronized JsonObject listPolls(Map<String, String> p) {
        JsonArray polls = new JsonArray();
        String me = voter(p);
        for (JsonElement e : table(p.get("eventid"), "votingpolls")) {
            JsonObject poll = e.getAsJsonObject();
            java.util.Set<String> voters = new java.util.LinkedHashSet<>();
            for (JsonElement a : filter(table(p.get("eventid"), "votingpollanswers"), "votingpollid", str(poll, "id")))
                voters.add(str(a.getAsJsonObject(), "voter"));
            JsonArray participants = new JsonArray();
            for (String v : voters) {
                JsonArray reg = filter(table(p.get("eventid"), "registrant"), "id", v);
                if (reg.size() == 0) continue;
                JsonObject r = reg.get(0).getAsJsonObject(), part = new JsonObject();
                part.addProperty("participantid", v);
                part.addProperty("name", str(r, "name"));
                part.addProperty("firstname", str(r, "firstname"));
                part.addProperty("imageurl", str(r, "imageurl") == null ? "" : str(r, "imageurl"));
                part.addProperty("votingpollid", str(poll, "id"));
                participants.add(part);
            }
            poll.addProperty("pollcount", String.valueOf(voters.size()));
            poll.addProperty("isvotesubmitted", voters.contains(me) ? "1" : "0");
            poll.add("participants", participants);
            polls.add(poll);
        }
        JsonObject r = ok(null);
        r.add("data", polls);
        return r;
    }

    /** One poll with its questions and their options; a question this voter has answered is marked. */
    private static synchronized JsonObject getPoll(Map<String, String> p) {
        JsonArray poll = filter(table(p.get("eventid"), "votingpolls"), "id", p.get("pollid"));
        if (poll.size() == 0) return refused("Unknown poll");
        String me = voter(p);
        JsonArray answers = filter(table(p.get("eventid"), "votingpollanswers"), "voter", me);
        JsonArray questions = new JsonArray();
        for (JsonElement e : filter(table(p.get("eventid"), "votingpollquestions"), "votingpollid", p.get("pollid"))) {
            JsonObject q = e.getAsJsonObject();
            q.addProperty("isanswered", filter(answers, "votingpollquestionid", str(q, "id")).size() > 0 ? "1" : "0");
            questions.add(q);
        }
        JsonObject d = obj("polldetails", poll.get(0));
        d.add("questiondata", questions);
        return ok(d);
    }

    /** A vote on one question: one per voter, unless the poll allows more submissions; the option must be the question's. */
    private static synchronized JsonObject answerPollQuestion(Map<String, String> p) {
        JsonArray poll = filter(table(p.get("eventid"), "votingpolls"), "id", p.get("votingpollid"));
        JsonArray question = filter(filter(table(p.get("eventid"), "votingpollquestions"), "id", p.get("votingpollquestionid")), "votingpollid", p.get("votingpollid"));
        if (poll.size() == 0 || question.size() == 0) return refused("Unknown poll question");
        if (filter(question.get(0).getAsJsonObject().getAsJsonArray("options"), "id", p.get("votingpollquestionanswerid")).size() == 0) return refused("No answer picked");
        String me = voter(p);
        boolean again = "1".equals(str(poll.get(0).getAsJsonObject(), "allowmultiplesubmission"));
        if (!again && filter(filter(table(p.get("eventid"), "votingpollanswers"), "votingpollquestionid", p.get("votingpollquestionid")), "voter", me).size() > 0)
            return refused("Already voted");
        Map<String, String> vote = new LinkedHashMap<>();
        for (String k : new String[]{"eventid", "votingpollid", "votingpollquestionid", "votingpollquestionanswerid"}) vote.put(k, p.get(k));
        vote.put("voter", me);
        return ok(add("votingpollanswers", vote));
    }

    /** The results of a poll: per question the number of votes, per option its votes and share in percent. */
    private static synchronized JsonObject pollResults(Map<String, String> p) {
        JsonArray answers = filter(table(p.get("eventid"), "votingpollanswers"), "votingpollid", p.get("votingpollid"));
        JsonArray results = new JsonArray();
        for (JsonElement e : filter(table(p.get("eventid"), "votingpollquestions"), "votingpollid", p.get("votingpollid"))) {
            JsonObject q = e.getAsJsonObject(), res = new JsonObject();
            int total = filter(answers, "votingpollquestionid", str(q, "id")).size();
            res.addProperty("questionid", str(q, "id"));
            res.addProperty("question", str(q, "name"));
            res.addProperty("questionvotecount", String.valueOf(total));
            JsonArray options = new JsonArray();
            for (JsonElement o : q.getAsJsonArray("options")) {
                JsonObject option = o.getAsJsonObject();
                int votes = filter(answers, "votingpollquestionanswerid", str(option, "id")).size();
                option.addProperty("answervotecount", String.valueOf(votes));
                option.addProperty("percentage", String.valueOf(total == 0 ? 0 : Math.round(votes * 100f / total)));
                options.add(option);
            }
            res.add("options", options);
            results.add(res);
        }
        JsonObject r = ok(null);
        r.add("data", results);
        return r;
    }

    // ---- ratings and reviews (backend/event.json: ratingsandreviews, ratingsnreviewssettings) ----

    /** The rated item: sessionid or speakerid, as the app sends it. */
    private static String[] ratedItem(Map<String, String> p) {
        return p.containsKey("speakerid") ? new String[]{"rr_speakerid", p.get("speakerid")} : new String[]{"rr_sessionid", p.get("sessionid")};
    }

    /** The ratings of the item that the registrant (or, without one, the device) gave. */
    private static JsonArray ownRatings(Map<String, String> p, JsonArray rows) {
        String registrant = p.getOrDefault("registrantid", "");
        return registrant.isEmpty() ? filter(filter(rows, "rr_registrantid", ""), "rr_udid", p.get("udid")) : filter(rows, "rr_registrantid", registrant);
    }

    /** A rating and/or review: one per registrant (or device) and item, else "Already rated."; a review waits for a moderator when the event moderates. */
    private static synchronized JsonObject addRating(Map<String, String> p) {
        String[] item = ratedItem(p);
        JsonArray rows = filter(table(p.get("eventid"), "ratingsandreviews"), item[0], item[1]);
        if (item[1] == null || (!p.containsKey("score") && !p.containsKey("review"))) return refused("Parameter not set");
        if (ownRatings(p, rows).size() > 0) {
            JsonObject r = new JsonObject();
            r.addProperty("status", "400");
            r.addProperty("error", "Already rated.");
            return r;
        }
        JsonArray settings = table(p.get("eventid"), "ratingsnreviewssettings");
        boolean moderated = settings.size() > 0 && "1".equals(str(settings.get(0).getAsJsonObject(), "sessionmoderation"));
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("eventid", p.get("eventid"));
        rec.put("rr_eventid", p.get("eventid"));
        rec.put(item[0], item[1]);
        rec.put("rr_registrantid", p.getOrDefault("registrantid", ""));
        rec.put("rr_anonymous", p.getOrDefault("anonymous", "0"));
        rec.put("rr_udid", p.getOrDefault("udid", ""));
        rec.put("rr_score", p.getOrDefault("score", ""));
        rec.put("rr_review", p.getOrDefault("review", ""));
        rec.put("rr_ratingreviewstatus", moderated && p.containsKey("review") ? "pending" : "approved");
        rec.put("rr_timestampcreated", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        JsonObject added = add("ratingsandreviews", rec);
        added.getAsJsonObject("ratingsandreviews").addProperty("rr_id", str(added.getAsJsonObject("ratingsandreviews"), "id"));
        return ok(added);
    }

    /** The item's ratings counted: average, number, per star, and the asker's own. */
    private static synchronized JsonObject ratingResults(Map<String, String> p) {
        String[] item = ratedItem(p);
        JsonArray rows = filter(table(p.get("eventid"), "ratingsandreviews"), item[0], item[1]);
        int[] stars = new int[6];
        int count = 0;
        float sum = 0;
        for (JsonElement e : rows) {
            String score = str(e.getAsJsonObject(), "rr_score");
            if (score == null || score.isEmpty()) continue;
            float s = Float.parseFloat(score);
            stars[Math.max(1, Math.min(5, Math.round(s)))]++;
            sum += s;
            count++;
        }
        JsonObject d = new JsonObject();
        d.addProperty("averagerating", count == 0 ? "0" : String.format(java.util.Locale.ROOT, "%.1f", sum / count));
        d.addProperty("numberofrates", String.valueOf(count));
        JsonArray own = ownRatings(p, rows);
        d.addProperty("ownrating", own.size() > 0 && str(own.get(0).getAsJsonObject(), "rr_score") != null ? str(own.get(0).getAsJsonObject(), "rr_score") : "0");
        for (int i = 1; i <= 5; i++) d.addProperty("rated_" + i, String.valueOf(stars[i]));
        d.addProperty("ratingstatus", own.size() > 0 ? str(own.get(0).getAsJsonObject(), "rr_ratingreviewstatus") : "");
        return ok(d);
    }

    /** The item's reviews (the asker's own when registrantid or udid is sent), each with its author unless posted anonymously. */
    private static synchronized JsonObject reviews(Map<String, String> p) {
        String[] item = ratedItem(p);
        JsonArray rows = filter(table(p.get("eventid"), "ratingsandreviews"), item[0], item[1]);
        if (p.containsKey("registrantid") || p.containsKey("udid")) rows = ownRatings(p, rows);
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) {
            JsonObject r = e.getAsJsonObject().deepCopy(), reg = new JsonObject();
            if (str(r, "rr_review") == null || str(r, "rr_review").isEmpty()) continue;
            r.addProperty("rr_id", str(r, "id"));
            JsonArray author = filter(table(p.get("eventid"), "registrant"), "id", str(r, "rr_registrantid"));
            if ("1".equals(str(r, "rr_anonymous"))) r.addProperty("rr_registrantid", "");
            else if (author.size() > 0)
                for (Map.Entry<String, JsonElement> f : author.get(0).getAsJsonObject().entrySet())
                    if (f.getValue().isJsonPrimitive()) reg.addProperty("reg_" + f.getKey(), f.getValue().getAsString());
            JsonObject row = obj("ratings", r);
            row.add("registrant", reg);
            out.add(row);
        }
        JsonObject r = ok(null);
        r.add("data", out);
        return r;
    }

    private static JsonObject refused(String error) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "401");
        r.addProperty("error", error);
        return r;
    }

    // ---- activity feed -----------------------------------------------------------------------

    private static final java.text.SimpleDateFormat STAMP = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);
    static { STAMP.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); }

    /** A post or comment the app sends, stored as the back end keeps it; its author is the registrant. */
    private static synchronized JsonObject newPost(Map<String, String> p) {
        JsonObject rec = new JsonObject();
        String id = String.valueOf(ids.incrementAndGet());
        rec.addProperty("postid", id);
        rec.addProperty("eventid", p.get("eventid"));
        for (String k : new String[]{"parentpostid", "type", "text", "width", "height", "channelid", "mentions", "registrantid"}) rec.addProperty(k, p.getOrDefault(k, ""));
        rec.addProperty("url", p.containsKey("image") && !p.get("image").isEmpty() ? "http://127.0.0.1:" + server.getAddress().getPort() + "/upload/post-" + id + ".png" : "");
        rec.addProperty("sourcetype", "attendee");
        rec.addProperty("timestampcreated", STAMP.format(new java.util.Date()));
        JsonObject ev = event(p.get("eventid"));
        if (!ev.has("posts")) ev.add("posts", new JsonArray());
        ev.getAsJsonArray("posts").add(rec);
        return rec;
    }

    private static synchronized JsonObject post(String eventId, String postId) {
        JsonArray found = filter(table(eventId, "posts"), "postid", postId);
        return found.size() > 0 ? found.get(0).getAsJsonObject() : null;
    }

    /**
     * The posts of the event (parent "") or the comments of a post, as the app asks: by source,
     * topic and hashtag, most recent or most popular first, from offset, limit rows.
     */
    private static JsonArray feed(Map<String, String> p, String parent) {
        java.util.List<JsonObject> rows = new java.util.ArrayList<>();
        for (JsonElement e : table(p.get("eventid"), "posts")) {
            JsonObject r = feedPost(p, e.getAsJsonObject());
            String source = str(r, "sourcetype");
            if (!parent.equals(r.has("parentpostid") ? str(r, "parentpostid") : "")) continue;
            if (parent.isEmpty() && "no".equals(p.get(source + "posts"))) continue;
            if (p.containsKey("activityfeedchannelid") && !p.get("activityfeedchannelid").equals(str(r, "channelid"))) continue;
            if (p.containsKey("hashtag") && !URLDecoder.decode(String.valueOf(str(r, "text")), StandardCharsets.UTF_8).contains("#" + p.get("hashtag"))) continue;
            rows.add(r);
        }
        java.util.Comparator<JsonObject> recent = java.util.Comparator.comparing(r -> str(r, "timestampcreated"));
        if (parent.isEmpty()) rows.sort("mostpopular".equals(p.get("filter"))
                ? java.util.Comparator.comparing((JsonObject r) -> r.get("numberoflikes").getAsInt()).reversed() : recent.reversed());
        else rows.sort(recent);
        int offset = Integer.parseInt(p.getOrDefault("offset", "0")), limit = Integer.parseInt(p.getOrDefault("limit", "25"));
        JsonArray out = new JsonArray();
        for (int i = offset; i < rows.size() && i < offset + limit; i++) out.add(rows.get(i));
        return out;
    }

    /** A stored post as the back end answers it: with its author, counts, the asker's like and its mentions. */
    private static JsonObject feedPost(Map<String, String> p, JsonObject stored) {
        if (stored == null) return null;
        JsonObject r = stored.deepCopy();
        String eventId = str(r, "eventid"), postId = str(r, "postid");
        JsonObject registrant = registrant(eventId, str(r, "registrantid"));
        if (!r.has("author") && registrant != null) {
            JsonObject author = new JsonObject();
            author.addProperty("authorid", str(registrant, "id"));
            author.addProperty("registrantid", str(registrant, "id"));
            author.addProperty("attendeeid", str(registrant, "id"));
            author.addProperty("firstname", str(registrant, "firstname"));
            author.addProperty("name", str(registrant, "name"));
            author.addProperty("username", str(registrant, "email"));
            author.addProperty("imageurl", "");
            r.add("author", author);
        }
        JsonArray likes = filter(table(eventId, "postlikes"), "postid", postId);
        r.addProperty("numberoflikes", String.valueOf(likes.size()));
        String asker = asker(p);
        r.addProperty("liked", asker != null && filter(likes, "registrantid", asker).size() > 0 ? "1" : "0");
        JsonObject last = likes.size() > 0 ? registrant(eventId, str(likes.get(likes.size() - 1).getAsJsonObject(), "registrantid")) : null;
        r.addProperty("lastlikeby", last == null ? "" : str(last, "firstname") + " " + str(last, "name"));
        r.addProperty("numberofcomments", String.valueOf(filter(table(eventId, "posts"), "parentpostid", postId).size()));
        JsonArray mentions = new JsonArray();
        for (String id : String.valueOf(str(stored, "mentions")).split(",")) {
            JsonObject m = registrant(eventId, id);
            if (m != null) mentions.add(m);
        }
        r.add("mentions", mentions);
        return r;
    }

    /** The registrant asking: the one named, else the one signed in with the request's login. */
    private static String asker(Map<String, String> p) {
        if (p.get("registrantid") != null) return p.get("registrantid");
        JsonObject r = registrantByLogin(p.getOrDefault("login", ""));
        return r != null && signedIn(p) ? str(r, "id") : null;
    }

    private static JsonObject registrant(String eventId, String id) {
        JsonArray found = filter(table(eventId, "registrant"), "id", id);
        return id == null || found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    /** Likes or unlikes the post for the registrant; answers its like state, count and last liker. */
    private static JsonObject like(Map<String, String> p, boolean like) {
        synchronized (BackendServer.class) {
            remove("postlikes", "postid", p, "registrantid");
            if (like) add("postlikes", p);
        }
        JsonObject r = feedPost(p, post(p.get("eventid"), p.get("postid")));
        JsonObject d = new JsonObject();
        for (String k : new String[]{"liked", "numberoflikes", "lastlikeby"}) d.add(k, r.get(k));
        JsonArray a = new JsonArray();
        a.add(d);
        return data(a);
    }

    /** The registrants who like the post. */
    private static JsonArray likers(String eventId, String postId) {
        JsonArray out = new JsonArray();
        for (JsonElement l : filter(table(eventId, "postlikes"), "postid", postId)) {
            JsonObject r = registrant(eventId, str(l.getAsJsonObject(), "registrantid"));
            if (r != null) out.add(r);
        }
        return out;
    }

    /** The event's rows of a table (topics, speakers), each flagged "1" where the registrant has a link to it, else "0". */
    private static JsonArray marked(Map<String, String> p, String name, String links, String key, String flag) {
        JsonArray out = table(p.get("eventid"), name);
        JsonArray mine = filter(table(p.get("eventid"), links), "registrantid", p.get("registrantid"));
        for (JsonElement t : out) {
            boolean in = p.get("registrantid") != null && filter(mine, key, str(t.getAsJsonObject(), "id")).size() > 0;
            t.getAsJsonObject().addProperty(flag, in ? "1" : "0");
        }
        return out;
    }

    /** Links the registrant to a row (a topic subscription, a speaker follow) or ends it; answered with the flag "1" once done. */
    private static JsonObject link(Map<String, String> p, String links, String key, boolean on, String flag) {
        remove(links, key, p, "registrantid");
        if (on) add(links, p);
        JsonObject d = new JsonObject();
        d.addProperty(flag, "1");
        return ok(d);
    }

    /** Registrants whose name starts with the search text, leaving out those already mentioned. */
    private static JsonArray searchRegistrants(Map<String, String> p) {
        String q = p.getOrDefault("search", "").toLowerCase().replaceFirst("^@", "");
        java.util.List<String> mentioned = java.util.Arrays.asList(p.getOrDefault("mentions", "").split(","));
        JsonArray out = new JsonArray();
        for (JsonElement e : table(p.get("eventid"), "registrant")) {
            JsonObject r = e.getAsJsonObject();
            boolean match = String.valueOf(str(r, "firstname")).toLowerCase().startsWith(q) || String.valueOf(str(r, "name")).toLowerCase().startsWith(q);
            if (match && !mentioned.contains(str(r, "id")) && out.size() < Integer.parseInt(p.getOrDefault("limit", "5"))) out.add(r);
        }
        return out;
    }

    /** Removes the event's rows of a table that match the request in the given columns. */
    private static synchronized void remove(String name, String key, Map<String, String> p, String key2) {
        JsonObject ev = event(p.get("eventid"));
        JsonArray rows = ev == null ? null : ev.getAsJsonArray(name);
        if (rows == null) return;
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject r = rows.get(i).getAsJsonObject();
            if (java.util.Objects.equals(p.get(key), str(r, key)) && java.util.Objects.equals(p.get(key2), str(r, key2))) rows.remove(i);
        }
    }

    private static JsonObject data(JsonElement d) {
        JsonObject r = ok(null);
        if (d instanceof JsonObject) {
            JsonArray a = new JsonArray();
            a.add(d);
            d = a;
        }
        r.add("data", d == null ? new JsonArray() : d);
        return r;
    }

    // ---- plumbing ----------------------------------------------------------------------------

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        for (String b : BASES) if (path.startsWith(b)) { path = path.substring(b.length()); break; }
        if (path.startsWith("/")) path = path.substring(1);
        if (path.startsWith("images/")) { image(ex, path); return; }
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type == null || !type.startsWith("multipart/")) parseForm(new String(body, StandardCharsets.UTF_8), p);
        Handler h = routes.get(path);
        JsonElement res;
        int code = 200;
        if (h == null) {
            code = 404;
            JsonObject error = new JsonObject();
            error.addProperty("status", "404");
            error.addProperty("error", "Unknown endpoint " + path);
            res = error;
        } else {
            res = h.handle(p);
        }
        byte[] out = new Gson().toJson(res).getBytes(StandardCharsets.UTF_8);
        String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (enc != null && enc.contains("gzip")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) { gz.write(out); }
            out = bos.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** The images the data names (launcher icons, appearance images): a plain PNG in a colour taken from its name. */
    private static void image(HttpExchange ex, String path) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(120, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0x808080 | (path.hashCode() & 0x7F7F7F)));
        g.fillRect(0, 0, 120, 120);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", bos);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bos.size());
        try (OutputStream os = ex.getResponseBody()) { os.write(bos.toByteArray()); }
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            if (!k.isEmpty()) p.put(k, v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static JsonArray filter(JsonArray rows, String column, String value) {
        JsonArray out = new JsonArray();
        if (rows == null) return out;
        for (JsonElement r : rows) if (value == null || value.equals(str(r.getAsJsonObject(), column))) out.add(r.deepCopy());
        return out;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static JsonObject obj(String k, JsonElement v) {
        JsonObject o = new JsonObject();
        o.add(k, v);
        return o;
    }

    private static JsonObject ok(JsonObject d) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "200");
        if (d != null) r.add("data", d);
        return r;
    }
}
