// Stand-in for the event back end that can't be had here: a small working replacement that serves
// the endpoints the app calls from backend/event.json and keeps what the app posts in memory.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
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
        calls.clear();
        eventSettings = new JsonObject();
        while (myAgenda.size() > 0) myAgenda.remove(0);
        while (checkinLog.size() > 0) checkinLog.remove(0);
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
            // codes match in any case, and the row carries the code as asked (the app reads it back by
            // that code); an unknown code is answered [null]
            JsonArray rows = new JsonArray();
            for (JsonElement c : data.getAsJsonArray("appcontainer")) {
                if (!String.valueOf(p.get("accesscode")).equalsIgnoreCase(str(c.getAsJsonObject(), "accesscode"))) continue;
                JsonObject row = c.getAsJsonObject().deepCopy();
                row.addProperty("accesscode", p.get("accesscode"));
                rows.add(row);
            }
            if (rows.size() == 0) rows.add(JsonNull.INSTANCE);
            r.add("data", rows);
            return r;
        });
        routes.put("accesscode/lost", p -> lostAccessCode(p.get("email")));
        routes.put("accountregistration", BackendServer::accountMail);
        routes.put("passwordrecovery", BackendServer::accountMail);
        // download lists: data.{key: rows of the event}
        routes.put("registrant/downloadlist", p -> ok(obj("registrants", table(p.get("eventid"), "registrant"))));
        routes.put("checkin/downloadlist", p -> ok(obj("checkins", filter(checkinLog, "eventid", p.get("eventid")))));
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
        routes.put("myprogram/sessionlist", p -> { JsonArray a = programme(p.get("eventid")); a.addAll(userProgramme(p)); return a; });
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
        // chat (ChatManager reads data[] of conversation/get, the conversation in data{} of add): the
        // event's conversations with their participants (table conversationparticipant)
        routes.put("conversation/get", p -> data(conversations(p)));
        routes.put("conversation/add", p -> ok(saveConversation(p, null)));
        routes.put("conversation/edit", p -> ok(saveConversation(p, p.get("id"))));
        // push: a device's registration for an event's notifications (PushUtil reads data.id and data.isdisabled)
        routes.put("push/register", p -> { JsonObject r = add("pushregistrations", p).getAsJsonObject("pushregistrations"); r.addProperty("isdisabled", "0"); return ok(r); });
        // push/enable and push/disable turn a kept registration (id) on or off (answered as data.id and data.isdisabled)
        routes.put("push/enable", p -> setPushDisabled(p, "0"));
        routes.put("push/disable", p -> setPushDisabled(p, "1"));
        // conversation/leave answers the left conversation's id (ConversationFragment drops it locally by that id)
        routes.put("conversation/leave", p -> { leaveConversation(p); JsonObject left = new JsonObject(); left.addProperty("id", p.get("id")); return ok(left); });
        routes.put("meeting/get", BackendServer::getMeetings);
        routes.put("meeting/add", BackendServer::addMeeting);
        routes.put("meeting/respond", BackendServer::respondToMeeting);
        routes.put("attendees/search", p -> ok(obj("attendees", searchAttendees(p))));
        routes.put("lead/add", BackendServer::addLead);
        routes.put("lead/get", BackendServer::getLeads);
        routes.put("leadform/submit", p -> signedIn(p) ? ok(add("leadnotes", p)) : refused("Not logged in"));
        routes.put("lead/mail", p -> p.getOrDefault("email", "").contains("@") ? ok(obj("email", new com.google.gson.JsonPrimitive(p.get("email")))) : refused("No e-mail address"));
        routes.put("leaderboard/getresults", BackendServer::leaderboard);
        routes.put("registrant/get", p -> { JsonObject r = registrant(p.get("eventid"), p.get("registrantid")); return r == null ? refused("No registrant") : ok(r); });
        routes.put("traveldetail/get", p -> { JsonObject r = ok(null); r.add("data", filter(table(p.get("eventid"), "traveldetailrecords"), "registrantid", p.get("registrantid"))); return r; });
        routes.put("scavengerhunt/add", BackendServer::addHuntScan);
        routes.put("scavengerhunt/get", BackendServer::getHuntScans);
        routes.put("image/upload", p -> { String name = "image-" + ids.incrementAndGet() + ".jpg"; uploads.put(name, p.getOrDefault("file:image", "").getBytes(StandardCharsets.ISO_8859_1)); JsonObject r = ok(null); r.addProperty("data", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload/" + name); return r; });

        // networking (contacts): requests between registrants, kept in the event's contactrequests
        routes.put("networking/1.0/contact/get", p -> mine(p, me -> contactList(p, me)));
        routes.put("networking/1.0/contactrequest/get", p -> mine(p, me -> requestList(p, me)));
        routes.put("networking/1.0/contactrequest/accept", p -> mine(p, me -> answerRequest(p, me, "accepted")));
        routes.put("networking/1.0/contactrequest/deny", p -> mine(p, me -> answerRequest(p, me, "denied")));
        routes.put("networking/1.0/contactrequest/send", p -> mine(p, me -> sendRequest(p, me)));
        routes.put("networking/1.0/contactrequest/cancel", p -> mine(p, me -> endRequest(p, me, "pending", "cancelled")));
        routes.put("networking/1.0/contact/delete", p -> mine(p, me -> endRequest(p, me, "accepted", "deleted")));
        routes.put("networking/1.0/contact/discover", p -> mine(p, me -> discover(p, me)));
        routes.put("networking/1.0/registrant/updatediscoverable", p -> mine(p, me -> { edit(p.get("eventid"), "registrant", me, "isdiscoverable", p.get("discoverable")); return "OK"; }));
        // my profile, interests and status
        routes.put("profile/get", p -> { JsonObject r = registrant(p.get("eventid"), p.get("registrantid")); return r == null ? fail("No registrant found") : ok(r.deepCopy()); });
        routes.put("profile/update", p -> mine(p, me -> { for (String k : new String[]{"firstname", "name", "company", "function", "email", "phonenr", "description", "country"}) if (p.containsKey(k)) edit(p.get("eventid"), "registrant", me, k, p.get(k)); keepProfilePicture(p, me); return "ok"; }));
        routes.put("interest/add", p -> mine(p, me -> { Map<String, String> r = new LinkedHashMap<>(); r.put("eventid", p.get("eventid")); r.put("registrantid", me); r.put("name", p.get("interest")); r.put("isdeleted", "0"); return add("interests", r).get("interests"); }));
        routes.put("interest/delete", p -> mine(p, me -> { edit(p.get("eventid"), "interests", p.get("interestid"), "isdeleted", "1"); return "OK"; }));
        routes.put("mood/update", p -> mine(p, me -> setMood(p, me)));
        // check-in (CheckInSync, SyncTask, CheckinListFragment, RegistrantSearchTask): the check-ins and
        // check-outs the app sends are kept in checkinLog, apart from the event's tables that getEvent sends
        routes.put("checkin/checkinRegistrant", p -> checkinAction(p, "checkin"));
        routes.put("checkin/checkoutRegistrant", p -> checkinAction(p, "checkout"));
        routes.put("checkin/checkincount", p -> data(checkinCounts(p.get("eventid"))));
        routes.put("checkin/delete", p -> { synchronized (BackendServer.class) { checkinLog.remove(checkinById(p.get("id"))); } return ok(new JsonObject()); });
        routes.put("checkin/checkoutAllRegistrants", BackendServer::checkoutAll);
        routes.put("checkin/checkedInRegistrants", p -> ok(obj("checkins", checkinList(p, 0))));
        routes.put("checkin/currentlyInRegistrants", p -> ok(obj("checkins", checkinList(p, 1))));
        routes.put("checkin/checkedOutRegistrants", p -> ok(obj("checkins", checkinList(p, 2))));
        routes.put("registrant/checkinsearch", p -> data(checkinSearch(p)));
        routes.put("form/get", BackendServer::getForm);
        routes.put("form/submit", BackendServer::submitForm);
        routes.put("submitForm", p -> ok(add("formsubmissions", p)));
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
        // the contact requests between registrants stay with the back end (networking/1.0/* answers them)
        for (Map.Entry<String, JsonElement> e : ev.entrySet()) if (!e.getKey().equals("contactrequests")) d.add(e.getKey(), e.getValue().deepCopy());
        // private conversations and who takes part come with the chat's conversation/get, not with the sync
        d.add("conversation", filter(table(eventId, "conversation"), "public", "1"));
        d.remove("conversationparticipant");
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
        if (ok) settings.addProperty("externaluserid", registrant.has("external_id") ? str(registrant, "external_id") : "");
        if (ok && registrant.has("leadformid")) settings.addProperty("leadformid", str(registrant, "leadformid"));
        if (ok && registrant.has("role")) settings.addProperty("role", str(registrant, "role"));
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

    /** The sessions of the user's personal programme that the organisers set (programme rows: userid, sessionid, meetingstatus). */
    private static JsonArray userProgramme(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement pick : filter(table(p.get("eventid"), "programme"), "userid", p.get("userid")))
            for (JsonElement session : filter(table(p.get("eventid"), "sessions"), "id", str(pick.getAsJsonObject(), "sessionid"))) {
                JsonObject s = session.getAsJsonObject();
                s.addProperty("mandatory", "1");
                out.add(s);
            }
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

    /** Marks the event's push registration named by id as disabled ("1") or enabled ("0"). */
    private static synchronized JsonObject setPushDisabled(Map<String, String> p, String disabled) {
        JsonObject ev = event(p.getOrDefault("eventid", "0"));
        if (ev != null && ev.has("pushregistrations")) {
            for (JsonElement r : ev.getAsJsonArray("pushregistrations")) {
                if (p.get("id") != null && p.get("id").equals(str(r.getAsJsonObject(), "id"))) {
                    r.getAsJsonObject().addProperty("isdisabled", disabled);
                    return ok(r.getAsJsonObject().deepCopy());
                }
            }
        }
        return refused("Unknown push registration");
    }

    /** Puts a record into one of the event's tables (record.eventid names the event), as an editor of the back end would. */
    public static void put(String table, Map<String, String> record) {
        add(table, record);
    }

    /** One value of the (last) record of the event's table whose keyColumn holds key, as the back end keeps it (null when there is none). */
    public static synchronized String value(String eventId, String table, String keyColumn, String key, String column) {
        String found = null;
        for (JsonElement r : table(eventId, table))
            if (key.equals(str(r.getAsJsonObject(), keyColumn))) found = str(r.getAsJsonObject(), column);
        return found;
    }

    /** The state of the contact request between two registrants (null when there is none). */
    public static synchronized String contactRequest(String eventId, String from, String to) {
        String state = null;
        for (JsonElement r : table(eventId, "contactrequests"))
            if (from.equals(str(r.getAsJsonObject(), "from")) && to.equals(str(r.getAsJsonObject(), "to"))) state = str(r.getAsJsonObject(), "status");
        return state;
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

    // ---- check-in (kept in checkinLog: id, eventid, registrantid, scancode, parenttype, parentid, action, timestamp) ----
    // The registrants' categories and seats (event.json: registrantcategories, eseating) come with
    // the check-in answers, not with the event's sync.

    private static final JsonArray checkinLog = new JsonArray();

    /** The event of a check-in request: its eventid, the event checked in to, or the event of the session. */
    private static String checkinEvent(Map<String, String> p) {
        if (p.get("eventid") != null) return p.get("eventid");
        if ("event".equals(p.get("parenttype"))) return p.get("parentid");
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("eventdata").entrySet())
            if (filter(e.getValue().getAsJsonObject().getAsJsonArray("sessions"), "id", p.get("parentid")).size() > 0) return e.getKey();
        return null;
    }

    /** The event's registrant with the scan code, with or without its usr prefix. */
    private static JsonObject registrantByScancode(String eventId, String code) {
        if (code == null) return null;
        for (JsonElement r : table(eventId, "registrant")) {
            String own = str(r.getAsJsonObject(), "scancode");
            if (own != null && (own.equalsIgnoreCase(code) || ("usr" + own).equalsIgnoreCase(code) || own.equalsIgnoreCase("usr" + code))) return r.getAsJsonObject();
        }
        return null;
    }

    /** The registrant's last check-in or check-out at the event or session, or null. */
    private static synchronized JsonObject lastCheckin(String registrantId, String parentType, String parentId) {
        JsonObject last = null;
        for (JsonElement c : checkinLog) {
            JsonObject o = c.getAsJsonObject();
            if (registrantId.equals(str(o, "registrantid")) && java.util.Objects.equals(parentType, str(o, "parenttype")) && java.util.Objects.equals(parentId, str(o, "parentid"))) last = o;
        }
        return last;
    }

    private static synchronized JsonObject checkinById(String id) {
        for (JsonElement c : checkinLog) if (java.util.Objects.equals(id, str(c.getAsJsonObject(), "id"))) return c.getAsJsonObject();
        return null;
    }

    /**
     * A check-in or check-out of the registrant with the scan code: an unknown code is refused with
     * "Invalid registrant", a restricted session lets in only registrants who picked it; else the
     * record is kept and answered with the registrant, categories, seating and the record
     * (alreadycheckedin 1 when the registrant was checked in there already).
     */
    private static JsonObject checkinAction(Map<String, String> p, String action) {
        String eventId = checkinEvent(p);
        JsonObject registrant = registrantByScancode(eventId, p.get("scancode"));
        if (registrant == null) return badRequest("Invalid registrant");
        String id = str(registrant, "id");
        if ("session".equals(p.get("parenttype"))) {
            JsonArray session = filter(table(eventId, "sessions"), "id", p.get("parentid"));
            boolean picked = filter(filter(table(eventId, "personal"), "sessionid", p.get("parentid")), "registrantid", id).size() > 0;
            if (session.size() > 0 && "1".equals(str(session.get(0).getAsJsonObject(), "restrict")) && !picked)
                return badRequest("Permission denied! Session is restricted to registrants of this session");
        }
        JsonObject last = lastCheckin(id, p.get("parenttype"), p.get("parentid"));
        JsonObject rec = new JsonObject();
        rec.addProperty("id", String.valueOf(ids.incrementAndGet()));
        rec.addProperty("eventid", eventId);
        rec.addProperty("registrantid", id);
        rec.addProperty("scancode", str(registrant, "scancode"));
        rec.addProperty("parenttype", p.get("parenttype"));
        rec.addProperty("parentid", p.get("parentid"));
        rec.addProperty("action", action);
        rec.addProperty("timestamp", p.getOrDefault("timestamp", ""));
        rec.addProperty("ctime", String.valueOf(System.currentTimeMillis() / 1000));
        synchronized (BackendServer.class) { checkinLog.add(rec); }
        JsonObject answer = rec.deepCopy();
        answer.addProperty("alreadycheckedin", last != null && action.equals(str(last, "action")) ? 1 : 0);
        JsonObject d = new JsonObject();
        d.add("registrant", registrant.deepCopy());
        d.add("categories", filter(table(eventId, "registrantcategories"), "registrantid", id));
        d.add("registranteseatingdata", filter(table(eventId, "eseating"), "registrantid", id));
        d.add(action, answer);
        return ok(d);
    }

    private static JsonObject badRequest(String error) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "400");
        r.addProperty("error", error);
        return r;
    }

    /** The registrants of the event or session by their check-ins: 0 ever checked in, 1 in now, 2 checked out. */
    private static synchronized java.util.List<String> checkinRegistrants(String parentType, String parentId, int which) {
        Map<String, String> last = new LinkedHashMap<>();
        java.util.Set<String> checkedIn = new java.util.LinkedHashSet<>(), checkedOut = new java.util.LinkedHashSet<>();
        for (JsonElement c : checkinLog) {
            JsonObject o = c.getAsJsonObject();
            if (!java.util.Objects.equals(parentType, str(o, "parenttype")) || !java.util.Objects.equals(parentId, str(o, "parentid"))) continue;
            last.put(str(o, "registrantid"), str(o, "action"));
            ("checkin".equals(str(o, "action")) ? checkedIn : checkedOut).add(str(o, "registrantid"));
        }
        java.util.List<String> out = new java.util.ArrayList<>();
        if (which == 0) out.addAll(checkedIn);
        if (which == 2) out.addAll(checkedOut);
        if (which == 1) for (Map.Entry<String, String> e : last.entrySet()) if ("checkin".equals(e.getValue())) out.add(e.getKey());
        return out;
    }

    /** The counts of the event (sessionid null) and of each of its sessions with check-ins. */
    private static JsonArray checkinCounts(String eventId) {
        JsonArray out = new JsonArray();
        java.util.List<String> sessions = new java.util.ArrayList<>();
        sessions.add(null);
        for (JsonElement s : table(eventId, "sessions")) sessions.add(str(s.getAsJsonObject(), "id"));
        for (String session : sessions) {
            String type = session == null ? "event" : "session", id = session == null ? eventId : session;
            JsonObject c = new JsonObject();
            c.addProperty("id", eventId + "-" + id);
            c.addProperty("eventid", eventId);
            c.add("sessionid", session == null ? com.google.gson.JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(session));
            c.addProperty("checkincount", String.valueOf(checkinRegistrants(type, id, 0).size()));
            c.addProperty("checkoutcount", String.valueOf(checkinRegistrants(type, id, 2).size()));
            c.addProperty("incount", String.valueOf(checkinRegistrants(type, id, 1).size()));
            out.add(c);
        }
        return out;
    }

    /** Checks out every registrant who is in at the event or session now. */
    private static JsonObject checkoutAll(Map<String, String> p) {
        for (String id : checkinRegistrants(p.get("parenttype"), p.get("parentid"), 1)) {
            JsonObject r = registrant(checkinEvent(p), id);
            Map<String, String> q = new LinkedHashMap<>(p);
            q.put("scancode", r == null ? "" : str(r, "scancode"));
            checkinAction(q, "checkout");
        }
        return ok(new JsonObject());
    }

    /** One row per registrant of the list (checkedIn 0, currentlyIn 1, checkedOut 2): the registrant's last such record. */
    private static JsonArray checkinList(Map<String, String> p, int which) {
        JsonArray out = new JsonArray();
        for (String id : checkinRegistrants(p.get("parenttype"), p.get("parentid"), which)) {
            JsonObject last = lastCheckin(id, p.get("parenttype"), p.get("parentid"));
            if (last != null) out.add(last.deepCopy());
        }
        return out;
    }

    /** The event's registrants whose name, company or scan code holds the search text. */
    private static JsonArray checkinSearch(Map<String, String> p) {
        String q = p.getOrDefault("search", "").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonElement e : table(p.get("eventid"), "registrant")) {
            JsonObject r = e.getAsJsonObject();
            String text = (str(r, "firstname") + " " + str(r, "name") + " " + str(r, "company") + " " + str(r, "scancode")).toLowerCase();
            if (text.contains(q)) out.add(r);
        }
        return out;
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

    // ---- meetings (backend/event.json: meetings, each with its participants) -----------------

    /** The event's meetings (or the one meeting mId) in which the signed-in registrant's attendee takes part, with their participants. */
    private static synchronized JsonObject getMeetings(Map<String, String> p) {
        JsonObject registrant = registrantByLogin(p.getOrDefault("login", ""));
        if (registrant == null || !signedIn(p)) return refused("Not signed in");
        JsonArray mine = new JsonArray();
        for (JsonElement m : filter(data.getAsJsonArray("meetings"), "eventid", p.get("eventid")))
            if (participant(m.getAsJsonObject(), str(registrant, "id")) != null && (!p.containsKey("mId") || p.get("mId").equals(str(m.getAsJsonObject(), "id")))) mine.add(m);
        return ok(obj("meetings", mine));
    }

    /** A one-to-one meeting request: the asker owns it, each invitee (attendee ids, comma-separated) awaits a response. */
    private static synchronized JsonObject addMeeting(Map<String, String> p) {
        JsonObject registrant = registrantByLogin(p.getOrDefault("login", ""));
        if (registrant == null || !signedIn(p)) return refused("Not signed in");
        String start = p.getOrDefault("startdate", ""), end = p.getOrDefault("enddate", "");
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(ids.incrementAndGet()));
        m.addProperty("eventid", p.get("eventid"));
        m.addProperty("name", p.get("name"));
        m.addProperty("description", p.get("description"));
        m.addProperty("location", p.get("location"));
        m.addProperty("meeting", "1");
        m.addProperty("date", start.length() >= 10 ? start.substring(8, 10) + "/" + start.substring(5, 7) + "/" + start.substring(0, 4) : start);
        m.addProperty("startdate", start);
        m.addProperty("enddate", end);
        m.addProperty("starttime", start.length() >= 16 ? start.substring(11, 13) + "h" + start.substring(14, 16) : "");
        m.addProperty("endtime", end.length() >= 16 ? end.substring(11, 13) + "h" + end.substring(14, 16) : "");
        JsonArray participants = new JsonArray();
        participants.add(participantOf(p.get("eventid"), str(registrant, "id"), "owner", "confirmed"));
        for (String invitee : p.getOrDefault("attendees", "").split(","))
            if (!invitee.trim().isEmpty()) participants.add(participantOf(p.get("eventid"), invitee.trim(), "invitee", "awaiting response"));
        m.add("participants", participants);
        if (!data.has("meetings")) data.add("meetings", new JsonArray());
        data.getAsJsonArray("meetings").add(m);
        return ok(obj("meeting", m.deepCopy()));
    }

    /** The signed-in invitee accepts (confirmed) or declines (with the comment) a meeting. */
    private static synchronized JsonObject respondToMeeting(Map<String, String> p) {
        JsonObject registrant = registrantByLogin(p.getOrDefault("login", ""));
        if (registrant == null || !signedIn(p)) return refused("Not signed in");
        JsonObject m = meeting(p.get("sessionid"));
        JsonObject own = m == null ? null : participant(m, str(registrant, "id"));
        if (own == null) return refused("Not invited");
        own.addProperty("meetingstatus", "accepted".equals(p.get("status")) ? "confirmed" : "declined");
        own.addProperty("comment", p.getOrDefault("message", ""));
        return ok(obj("participant", own.deepCopy()));
    }

    private static JsonObject meeting(String id) {
        for (JsonElement m : data.getAsJsonArray("meetings"))
            if (id != null && id.equals(str(m.getAsJsonObject(), "id"))) return m.getAsJsonObject();
        return null;
    }

    private static JsonObject participant(JsonObject meeting, String attendeeId) {
        for (JsonElement a : meeting.getAsJsonArray("participants"))
            if (java.util.Objects.equals(attendeeId, str(a.getAsJsonObject(), "attendeeid"))) return a.getAsJsonObject();
        return null;
    }

    private static JsonObject participantOf(String eventId, String attendeeId, String role, String status) {
        JsonObject a = new JsonObject();
        a.addProperty("attendeeid", attendeeId);
        a.addProperty("mandatory", "1");
        a.addProperty("meetingrole", role);
        a.addProperty("meetingstatus", status);
        JsonArray attendee = filter(table(eventId, "attendees"), "id", attendeeId);
        if (attendee.size() > 0) a.add("attendee", attendee.get(0));
        return a;
    }

    /** The meeting's participant's status as the back end keeps it (null: not a participant). */
    public static synchronized String meetingStatusOf(String meetingId, String attendeeId) {
        JsonObject m = meeting(meetingId);
        JsonObject a = m == null ? null : participant(m, attendeeId);
        return a == null ? null : str(a, "meetingstatus");
    }

    /** The id of the event's meeting of that name, null when there is none. */
    public static synchronized String meetingNamed(String name) {
        for (JsonElement m : data.getAsJsonArray("meetings"))
            if (name.equals(str(m.getAsJsonObject(), "name"))) return str(m.getAsJsonObject(), "id");
        return null;
    }

    /** The event's attendees whose first name, name or company holds the search text. */
    private static JsonArray searchAttendees(Map<String, String> p) {
        String q = p.getOrDefault("search", "").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonElement a : table(p.get("eventid"), "attendees")) {
            JsonObject o = a.getAsJsonObject();
            String text = (str(o, "firstname") + " " + str(o, "name") + " " + str(o, "company")).toLowerCase();
            if (text.contains(q)) out.add(o);
        }
        return out;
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
        boolean pictured = p.containsKey("image") && !p.get("image").isEmpty();
        rec.addProperty("url", pictured ? "http://127.0.0.1:" + server.getAddress().getPort() + "/upload/post-" + id + ".png" : "");
        if (pictured) uploads.put("post-" + id + ".png", java.util.Base64.getMimeDecoder().decode(p.get("image")));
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

    // ---- chat: conversations and their participants ------------------------------------------

    /** The event's conversations the asker may see (public ones and those she has joined), each with its participants. */
    private static synchronized JsonArray conversations(Map<String, String> p) {
        String eventId = p.get("eventid"), asker = asker(p);
        JsonArray out = new JsonArray();
        for (JsonElement e : table(eventId, "conversation")) {
            JsonObject c = e.getAsJsonObject();
            JsonArray participants = participants(eventId, str(c, "id"));
            boolean joined = false;
            for (JsonElement r : participants) joined |= java.util.Objects.equals(asker, str(r.getAsJsonObject(), "id"));
            if (!"1".equals(str(c, "public")) && !joined) continue;
            c.add("participants", participants);
            out.add(c);
        }
        return out;
    }

    /** The registrants of a conversation, each with its participant status. */
    private static JsonArray participants(String eventId, String conversationId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : filter(table(eventId, "conversationparticipant"), "conversationid", conversationId)) {
            JsonObject r = registrant(eventId, str(e.getAsJsonObject(), "registrantid"));
            if (r == null) continue;
            r = r.deepCopy();
            r.remove("reg_roles"); // a participant is told as a chat partner, without her roles at the event
            r.addProperty("status", str(e.getAsJsonObject(), "status"));
            out.add(r);
        }
        return out;
    }

    /** A new conversation (id null) or an edit of one: its name, channel and participants (the registrants sent and the asker). */
    private static synchronized JsonObject saveConversation(Map<String, String> p, String id) {
        String eventId = p.get("eventid");
        JsonObject ev = event(eventId);
        if (ev == null) return null;
        JsonObject c = null;
        for (JsonElement e : ev.getAsJsonArray("conversation")) if (id != null && id.equals(str(e.getAsJsonObject(), "id"))) c = e.getAsJsonObject();
        if (c == null) {
            c = new JsonObject();
            c.addProperty("id", id != null ? id : String.valueOf(ids.incrementAndGet()));
            c.addProperty("eventid", eventId);
            c.addProperty("public", "0");
            c.addProperty("allowreply", "1");
            c.addProperty("fromorganizer", "0");
            c.addProperty("isexhibitor", p.getOrDefault("exid", "0"));
            ev.getAsJsonArray("conversation").add(c);
        }
        c.addProperty("name", p.getOrDefault("name", ""));
        if (p.get("pubnubchannelid") != null) c.addProperty("pubnubchannelid", p.get("pubnubchannelid"));
        c.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        if (!ev.has("conversationparticipant")) ev.add("conversationparticipant", new JsonArray());
        JsonArray rows = ev.getAsJsonArray("conversationparticipant");
        for (int i = rows.size() - 1; i >= 0; i--) if (str(c, "id").equals(str(rows.get(i).getAsJsonObject(), "conversationid"))) rows.remove(i);
        java.util.Set<String> members = new java.util.LinkedHashSet<>();
        if (asker(p) != null) members.add(asker(p));
        for (JsonElement r : JsonParser.parseString(p.getOrDefault("registrants", "[]")).getAsJsonArray()) members.add(r.getAsString());
        for (String member : members) {
            JsonObject row = new JsonObject();
            row.addProperty("id", String.valueOf(ids.incrementAndGet()));
            row.addProperty("eventid", eventId);
            row.addProperty("conversationid", str(c, "id"));
            row.addProperty("registrantid", member);
            row.addProperty("status", "joined");
            rows.add(row);
        }
        JsonObject out = c.deepCopy();
        out.add("participants", participants(eventId, str(c, "id")));
        return out;
    }

    /** The asker leaves the conversation: her participant row goes. */
    private static synchronized void leaveConversation(Map<String, String> p) {
        JsonObject ev = event(p.get("eventid"));
        JsonArray rows = ev == null ? null : ev.getAsJsonArray("conversationparticipant");
        if (rows == null) return;
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject r = rows.get(i).getAsJsonObject();
            if (java.util.Objects.equals(p.get("id"), str(r, "conversationid")) && java.util.Objects.equals(asker(p), str(r, "registrantid"))) rows.remove(i);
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

    // ---- networking (contacts) and profile -----------------------------------------------------

    /** Answers what f gives for the signed-in registrant (the networking calls name the other one as registrantid). */
    private static JsonObject mine(Map<String, String> p, java.util.function.Function<String, Object> f) {
        JsonObject r = registrantByLogin(p.getOrDefault("login", ""));
        if (r == null || !signedIn(p)) return fail("Invalid login");
        Object d;
        synchronized (BackendServer.class) { d = f.apply(str(r, "id")); }
        if (d instanceof JsonObject && ((JsonObject) d).has("status")) return (JsonObject) d;
        JsonObject out = ok(null);
        if (d instanceof String) out.addProperty("data", (String) d);
        else out.add("data", (JsonElement) d);
        return out;
    }

    private static JsonObject fail(String error) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "500");
        r.addProperty("error", error);
        return r;
    }

    /** The event's contact requests in a state that me sent (from) or got (to). */
    private static java.util.List<JsonObject> requests(String eventId, String me, String state, String side) {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonElement e : event(eventId).getAsJsonArray("contactrequests")) {
            JsonObject r = e.getAsJsonObject();
            if (state.equals(str(r, "status")) && (side == null ? me.equals(str(r, "from")) || me.equals(str(r, "to")) : me.equals(str(r, side)))) out.add(r);
        }
        return out;
    }

    private static String other(JsonObject request, String me) {
        return me.equals(str(request, "from")) ? str(request, "to") : str(request, "from");
    }

    /** Rows of the registrants' interests and moods, as the contact lists carry them. */
    private static void addTraits(JsonObject d, String eventId, java.util.Collection<String> registrants) {
        d.add("interests", traits(eventId, "interests", registrants));
        d.add("moods", traits(eventId, "mood", registrants));
    }

    private static JsonArray traits(String eventId, String table, java.util.Collection<String> registrants) {
        JsonArray out = new JsonArray();
        for (JsonElement e : table(eventId, table)) if (registrants.contains(str(e.getAsJsonObject(), "registrantid"))) out.add(e);
        return out;
    }

    private static JsonObject contactList(Map<String, String> p, String me) {
        JsonArray contacts = new JsonArray();
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (JsonObject r : requests(p.get("eventid"), me, "accepted", null)) {
            JsonObject c = new JsonObject();
            c.addProperty("id", other(r, me));
            c.addProperty("dateconnected", str(r, "date"));
            contacts.add(c);
            ids.add(other(r, me));
        }
        JsonObject d = obj("contacts", contacts);
        addTraits(d, p.get("eventid"), ids);
        return d;
    }

    private static JsonObject requestList(Map<String, String> p, String me) {
        JsonObject d = new JsonObject();
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String side : new String[]{"to", "from"}) {
            JsonArray rows = new JsonArray();
            for (JsonObject r : requests(p.get("eventid"), me, "pending", side)) {
                JsonObject c = new JsonObject();
                c.addProperty("registrantid", other(r, me));
                c.addProperty("requestid", str(r, "id"));
                c.addProperty("dateconnected", str(r, "date"));
                rows.add(c);
                ids.add(other(r, me));
            }
            d.add("to".equals(side) ? "requests" : "sent", rows);
        }
        addTraits(d, p.get("eventid"), ids);
        return d;
    }

    /** Accepts or denies a pending request sent to me. */
    private static Object answerRequest(Map<String, String> p, String me, String state) {
        for (JsonObject r : requests(p.get("eventid"), me, "pending", "to")) {
            if (!str(r, "id").equals(p.get("requestid"))) continue;
            r.addProperty("status", state);
            r.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
            return "OK";
        }
        return fail("No contact request found");
    }

    /** Ends the request in a state between me and the registrant named (cancels a sent one, deletes a contact). */
    private static Object endRequest(Map<String, String> p, String me, String state, String newState) {
        for (JsonObject r : requests(p.get("eventid"), me, state, "pending".equals(state) ? "from" : null)) {
            if (!other(r, me).equals(p.get("registrantid"))) continue;
            r.addProperty("status", newState);
            return "OK";
        }
        return fail("No contact found");
    }

    private static Object sendRequest(Map<String, String> p, String me) {
        String to = p.get("registrantid");
        if (registrant(p.get("eventid"), to) == null || to.equals(me)) return fail("No registrant found");
        for (String state : new String[]{"pending", "accepted"})
            for (JsonObject r : requests(p.get("eventid"), me, state, null)) if (other(r, me).equals(to)) return fail("Already requested");
        JsonObject r = new JsonObject();
        r.addProperty("id", String.valueOf(ids.incrementAndGet()));
        r.addProperty("eventid", p.get("eventid"));
        r.addProperty("from", me);
        r.addProperty("to", to);
        r.addProperty("status", "pending");
        r.addProperty("date", String.valueOf(System.currentTimeMillis() / 1000));
        event(p.get("eventid")).getAsJsonArray("contactrequests").add(r);
        JsonObject d = new JsonObject();
        d.addProperty("registrantid", to);
        d.addProperty("requestid", str(r, "id"));
        return d;
    }

    /** The discoverable registrants that are neither me nor already linked to me by a request. */
    private static Object discover(Map<String, String> p, String me) {
        java.util.Set<String> linked = new java.util.HashSet<>();
        linked.add(me);
        for (String state : new String[]{"pending", "accepted"})
            for (JsonObject r : requests(p.get("eventid"), me, state, null)) linked.add(other(r, me));
        JsonArray found = new JsonArray();
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (JsonElement e : table(p.get("eventid"), "registrant")) {
            JsonObject r = e.getAsJsonObject();
            if ("1".equals(str(r, "isdiscoverable")) && !linked.contains(str(r, "id"))) { found.add(r); ids.add(str(r, "id")); }
        }
        if (found.size() == 0) return fail("No registrants found");
        JsonObject d = obj("registrants", found);
        d.add("interests", traits(p.get("eventid"), "interests", ids));
        return d;
    }

    /** Sets my status: one mood row per registrant. */
    private static Object setMood(Map<String, String> p, String me) {
        JsonObject mood = null;
        for (JsonElement e : event(p.get("eventid")).getAsJsonArray("mood"))
            if (me.equals(str(e.getAsJsonObject(), "registrantid"))) mood = e.getAsJsonObject();
        if (mood == null) {
            Map<String, String> r = new LinkedHashMap<>();
            r.put("eventid", p.get("eventid"));
            r.put("registrantid", me);
            r.put("isdeleted", "0");
            mood = add("mood", r).getAsJsonObject("mood");
            for (JsonElement e : event(p.get("eventid")).getAsJsonArray("mood"))
                if (str(mood, "id").equals(str(e.getAsJsonObject(), "id"))) mood = e.getAsJsonObject();
        }
        mood.addProperty("name", p.get("mood"));
        return mood.deepCopy();
    }

    // ---- lead tracking (lead/*): the leads each scanner sent, with the registrant a code names ----

    /** A scanned lead, kept once per guid; answered with the registrant whose scancode it is, or as "other" with the code. */
    private static synchronized JsonObject addLead(Map<String, String> p) {
        if (!signedIn(p)) return refused("Not logged in");
        String code = p.getOrDefault("leadcode", "");
        JsonObject reg = null;
        for (JsonElement r : table(p.get("eventid"), "registrant"))
            if (code.equalsIgnoreCase(str(r.getAsJsonObject(), "scancode")) || code.equalsIgnoreCase("usr" + str(r.getAsJsonObject(), "scancode"))) reg = r.getAsJsonObject();
        remove("scannedleads", "guid", p);
        Map<String, String> lead = new LinkedHashMap<>();
        lead.put("eventid", p.get("eventid"));
        lead.put("guid", p.get("guid"));
        lead.put("userid", p.get("userid"));
        lead.put("scannedcode", code);
        lead.put("scannedregistrantid", reg == null ? "0" : str(reg, "id"));
        lead.put("timestampcreated", STAMP.format(new java.util.Date()));
        lead.put("isdeleted", "0");
        add("scannedleads", lead);
        JsonObject d = new JsonObject();
        d.addProperty("table", reg == null ? "other" : "registrant");
        if (reg != null) d.add("registrant", reg);
        return ok(d);
    }

    /** A form of the event, by its launcher or by the linked object that points at it, with its screens, fields and options. */
    private static synchronized JsonObject getForm(Map<String, String> p) {
        String eventId = p.get("eventid"), formId = null;
        if (p.containsKey("linkedobjectid")) formId = value(eventId, "linkedobject", "id", p.get("linkedobjectid"), "destinationitemid");
        for (JsonElement f : table(eventId, "forms"))
            if (formId == null ? p.getOrDefault("launcherid", "").equals(str(f.getAsJsonObject(), "launcherid")) : formId.equals(str(f.getAsJsonObject(), "id"))) {
                JsonObject d = obj("form", f);
                String id = str(f.getAsJsonObject(), "id");
                JsonArray screens = filter(table(eventId, "formscreens"), "formid", id), fields = new JsonArray(), options = new JsonArray();
                for (JsonElement sc : screens) fields.addAll(filter(table(eventId, "formfields"), "formscreenid", str(sc.getAsJsonObject(), "id")));
                for (JsonElement fi : fields) options.addAll(filter(table(eventId, "formfieldoptions"), "formfieldid", str(fi.getAsJsonObject(), "id")));
                d.add("formscreens", screens);
                d.add("formfields", fields);
                d.add("formfieldoptions", options);
                return ok(d);
            }
        return fail("No form found");
    }

    /** Keeps a submitted form; a second one from the same device is refused unless the form allows several. */
    private static synchronized JsonObject submitForm(Map<String, String> p) {
        String eventId = p.get("eventid"), formId = p.get("formid");
        if (!"yes".equals(value(eventId, "forms", "id", formId, "allowmutliplesubmissions")))
            for (JsonElement s : all("formsubmissions", "formid", formId))
                if (p.getOrDefault("deviceid", "").equals(str(s.getAsJsonObject(), "deviceid"))) {
                    JsonObject r = new JsonObject();
                    r.addProperty("status", "400");
                    r.addProperty("error", "Multiple submission not allowed.");
                    return r;
                }
        JsonObject r = ok(null);
        r.addProperty("data", str(add("formsubmissions", p).getAsJsonObject("formsubmissions"), "id"));
        return r;
    }

    /** The answers (fields) of the forms submitted for a form, as an editor of the back end sees them. */
    public static synchronized String formAnswersOf(String formId) {
        StringBuilder answers = new StringBuilder();
        for (JsonElement e : all("formsubmissions", "formid", formId)) answers.append(str(e.getAsJsonObject(), "fields")).append('\n');
        return answers.toString();
    }

    /** The codes of the leads the back end keeps for a scanner (user id), as an editor of the back end sees them. */
    public static synchronized String leadCodesOf(String userId) {
        StringBuilder codes = new StringBuilder();
        for (JsonElement e : all("scannedleads", "userid", userId)) codes.append(str(e.getAsJsonObject(), "scannedcode")).append('\n');
        return codes.toString();
    }

    /** The lead forms (notes) the back end keeps for a lead code, as an editor of the back end sees them. */
    public static synchronized String leadNotesOf(String leadCode) {
        StringBuilder notes = new StringBuilder();
        for (JsonElement e : all("leadnotes", "leadcode", leadCode)) notes.append(str(e.getAsJsonObject(), "fields")).append('\n');
        return notes.toString();
    }

    /** The leads the user scanned (an exhibitor admin: all the event's leads), each with its registrant and its scanner. */
    private static synchronized JsonObject getLeads(Map<String, String> p) {
        if (!signedIn(p)) return refused("Not logged in");
        JsonArray out = new JsonArray();
        JsonObject user = registrant(p.get("eventid"), p.get("userid"));
        boolean admin = user != null && "exhibitor admin".equals(str(user, "role"));
        for (JsonElement e : admin ? table(p.get("eventid"), "scannedleads") : filter(table(p.get("eventid"), "scannedleads"), "userid", p.get("userid"))) {
            JsonObject lead = e.getAsJsonObject();
            lead.addProperty("id", str(lead, "guid"));
            JsonObject reg = registrant(p.get("eventid"), str(lead, "scannedregistrantid"));
            if (reg != null) lead.add("registrant", reg);
            JsonObject scanner = registrant(p.get("eventid"), str(lead, "userid"));
            if (scanner != null) {
                JsonObject s = new JsonObject();
                s.addProperty("id", str(scanner, "id"));
                s.addProperty("userid", str(scanner, "id"));
                s.addProperty("username", str(scanner, "email"));
                s.addProperty("firstname", str(scanner, "firstname"));
                s.addProperty("name", str(scanner, "name"));
                lead.add("scanner", s);
            }
            out.add(lead);
        }
        JsonObject r = ok(null);
        r.add("data", out);
        return r;
    }

    // ---- leaderboard, scavenger hunt ----------------------------------------------------------

    /** The registrants ranked by their points (leaderboardpoints), a page of them from offset. */
    private static synchronized JsonObject leaderboard(Map<String, String> p) {
        java.util.List<JsonObject> ranked = new java.util.ArrayList<>();
        for (JsonElement e : table(p.get("eventid"), "leaderboardpoints")) {
            JsonObject reg = registrant(p.get("eventid"), str(e.getAsJsonObject(), "registrantid"));
            if (reg == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("registrantid", str(reg, "id"));
            row.addProperty("firstname", str(reg, "firstname"));
            row.addProperty("name", str(reg, "name"));
            row.addProperty("imageurl", str(reg, "imageurl"));
            row.addProperty("points", str(e.getAsJsonObject(), "points"));
            ranked.add(row);
        }
        ranked.sort((a, b) -> Integer.parseInt(str(b, "points")) - Integer.parseInt(str(a, "points")));
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(p.getOrDefault("limit", "25"));
        JsonArray out = new JsonArray();
        for (int i = offset; i < ranked.size() && i < offset + limit; i++) {
            ranked.get(i).addProperty("position", String.valueOf(i + 1));
            out.add(ranked.get(i));
        }
        JsonObject r = ok(null);
        r.add("data", out);
        return r;
    }

    /** A found item of the hunt, kept per user (or e-mail) and item. */
    private static synchronized JsonObject addHuntScan(Map<String, String> p) {
        // a scan that the app posts again under its id is kept once
        JsonArray known = filter(table(p.get("eventid"), "huntscans"), "id", p.getOrDefault("id", ""));
        if (known.size() > 0) return ok(obj("huntscans", known.get(0).getAsJsonObject()));
        Map<String, String> scan = new LinkedHashMap<>();
        for (String k : new String[]{"id", "eventid", "userid", "email", "catalogid"}) if (p.get(k) != null) scan.put(k, p.get(k));
        scan.put("timestamplastupdate", String.valueOf(System.currentTimeMillis() / 1000));
        return ok(add("huntscans", scan));
    }

    /** The asker's found items since lastsynctimestamp. */
    private static synchronized JsonObject getHuntScans(Map<String, String> p) {
        JsonObject asker = signedIn(p) ? registrantByLogin(p.getOrDefault("login", "")) : null;
        JsonArray out = new JsonArray();
        long since = Long.parseLong(p.getOrDefault("lastsynctimestamp", "0"));
        for (JsonElement e : filter(table(p.get("eventid"), "huntscans"), "userid", asker == null ? "" : str(asker, "id")))
            if (Long.parseLong(str(e.getAsJsonObject(), "timestamplastupdate")) > since) out.add(e);
        JsonObject r = ok(null);
        r.add("data", out);
        return r;
    }

    // ---- plumbing ----------------------------------------------------------------------------

    private static final Map<String, Integer> calls = new java.util.concurrent.ConcurrentHashMap<>();

    /** How many times the app has called an endpoint since the start. */
    public static int calls(String path) {
        return calls.getOrDefault(path, 0);
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        for (String b : BASES) if (path.startsWith(b)) { path = path.substring(b.length()); break; }
        if (path.startsWith("/")) path = path.substring(1);
        if (path.startsWith("images/") || uploads.containsKey(path)) { image(ex, path); return; }
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type == null || !type.startsWith("multipart/")) parseForm(new String(body, StandardCharsets.UTF_8), p);
        else parseMultipart(body, type, p);
        calls.merge(path, 1, Integer::sum);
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
        byte[] uploaded = uploads.get(path);
        if (uploaded != null) {
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, uploaded.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(uploaded); }
            return;
        }
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(120, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        java.util.regex.Matcher named = java.util.regex.Pattern.compile("-([0-9A-Fa-f]{6})\\.png$").matcher(path);
        g.setColor(new java.awt.Color(named.find() ? Integer.parseInt(named.group(1), 16) : 0x808080 | (path.hashCode() & 0x7F7F7F)));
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

    /** The pictures the app uploaded (a profile's photo, a chat's or a post's picture), by the path they are served at. */
    private static final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<>();

    /** A profile update's picture is kept and becomes the registrant's imageurl. */
    private static void keepProfilePicture(Map<String, String> p, String me) {
        String picture = p.get("file:profilepicture");
        if (picture == null) return;
        String path = "images/profile/" + me + "-" + (uploads.size() + 1) + ".jpg";
        uploads.put(path, picture.getBytes(StandardCharsets.ISO_8859_1));
        edit(p.get("eventid"), "registrant", me, "imageurl", "http://127.0.0.1:18080/" + path);
    }

    /** The text fields of a multipart form (the profile update); a file part is kept as "file:" + its name, its bytes as ISO-8859-1. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> p) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]+)\"").matcher(part.substring(0, head));
            if (!m.find()) continue;
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            if (part.substring(0, head).contains("filename=")) { p.put("file:" + m.group(1), value); continue; }
            p.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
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
