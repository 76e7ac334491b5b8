// Stand-in for the PubNub cloud that the app's chat talks to through the pubnub-gson SDK, which
// can't be had here: a small HTTPS server on 127.0.0.1 that speaks the part of PubNub's REST
// protocol the app calls, from what clients send: publish, subscribe (long poll by timetoken),
// leave and heartbeat, history (with paging by timetoken), push channels per device and time.
// Messages are kept per channel in memory with timetokens in PubNub's unit (100 ns since 1970);
// the channels' earlier history comes from pubnub/history.json. It speaks plain HTTP: under
// Robolectric the JDK's TLS server does not start beside the Conscrypt provider that the host
// installs, so the app's pubnub_secure setting is off here.
package pubnub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PubNubServer {

    /** How long a subscribe long poll waits for a message before it answers with none. */
    private static final long POLL_MILLIS = 10_000;

    /** A published message: its channel, timetoken, payload and publisher's uuid. */
    record Message(String channel, long timetoken, JsonElement payload, String publisher) {}

    private static HttpServer server;
    private static final List<Message> messages = new ArrayList<>();
    private static final Map<String, Set<String>> pushChannels = new ConcurrentHashMap<>();
    private static long lastTimetoken;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
        System.out.println("PubNub stand-in listening on " + server.getAddress().getPort());
        Thread.currentThread().join();
    }

    public static synchronized void start(int port) throws Exception {
        if (server != null) return;
        synchronized (messages) {
            messages.clear();
            // the channels' history from before the start (pubnub/history.json)
            try (InputStream in = PubNubServer.class.getResourceAsStream("/pubnub/history.json")) {
                JsonObject seed = JsonParser.parseReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement e : seed.getAsJsonArray("messages")) {
                    JsonObject m = e.getAsJsonObject();
                    long tt = Long.parseLong(m.getAsJsonObject("message").get("messageTimestamp").getAsString()) * 10_000_000L;
                    messages.add(new Message(m.get("channel").getAsString(), tt, m.get("message"), "seed"));
                }
            }
        }
        pushChannels.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", PubNubServer::serve);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            synchronized (messages) { messages.notifyAll(); }
        }
    }

    /** Publishes as another client would: the message goes to the channel's subscribers and history. */
    public static long publish(String channel, JsonElement message, String publisher) {
        return store(channel, message, publisher).timetoken();
    }

    /** The channels that push notifications go to for a device (its push token). */
    public static Set<String> pushChannels(String deviceId) {
        return new LinkedHashSet<>(pushChannels.getOrDefault(deviceId, Set.of()));
    }

    /** Messages of a channel, oldest first. */
    public static List<JsonElement> history(String channel) {
        List<JsonElement> out = new ArrayList<>();
        synchronized (messages) { for (Message m : messages) if (m.channel().equals(channel)) out.add(m.payload()); }
        return out;
    }

    private static Message store(String channel, JsonElement payload, String publisher) {
        synchronized (messages) {
            // messages published in the same instant lie a microsecond apart (10 ticks), not next to
            // each other: the app asks for history from a page's last timetoken + 1
            long tt = Math.max(System.currentTimeMillis() * 10_000, lastTimetoken + 10);
            lastTimetoken = tt;
            Message m = new Message(channel, tt, payload, publisher);
            messages.add(m);
            messages.notifyAll();
            return m;
        }
    }

    // ---- protocol ----------------------------------------------------------------------------

    private static void serve(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getRawPath().substring(1).split("/");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        JsonElement res;
        int code = 200;
        try {
            if (path[0].equals("time")) {
                res = array(new com.google.gson.JsonPrimitive(now()));
            } else if (path[0].equals("publish") && path.length >= 6) {
                // publish/{pub}/{sub}/0/{channel}/0[/{message}]; POST carries the message as its body
                String text = path.length > 6 ? decode(path[6]) : new String(body, StandardCharsets.UTF_8);
                Message m = store(decode(path[4]), JsonParser.parseString(text), q.get("uuid"));
                res = array(new com.google.gson.JsonPrimitive(1), new com.google.gson.JsonPrimitive("Sent"),
                        new com.google.gson.JsonPrimitive(String.valueOf(m.timetoken())));
            } else if (path[0].equals("v2") && path[1].equals("subscribe")) {
                // v2/subscribe/{sub}/{channels}/0?tt=
                res = subscribe(channels(decode(path[3])), Long.parseLong(q.getOrDefault("tt", "0")));
            } else if (path[0].equals("v2") && path[1].equals("history")) {
                // v2/history/sub-key/{sub}/channel/{channel}
                res = history(decode(path[5]), q);
            } else if (path[0].equals("v2") && path[1].equals("presence")) {
                // leave, heartbeat
                JsonObject o = new JsonObject();
                o.addProperty("status", 200);
                o.addProperty("message", "OK");
                o.addProperty("service", "Presence");
                res = o;
            } else if (path[0].equals("v1") && path[1].equals("push")) {
                // v1/push/sub-key/{sub}/devices/{token}[/remove]?add=|remove=&type=gcm
                String device = decode(path[5]);
                Set<String> set = pushChannels.computeIfAbsent(device, k -> ConcurrentHashMap.newKeySet());
                if (path.length > 6 && path[6].equals("remove")) set.clear();
                if (q.containsKey("add")) set.addAll(channels(q.get("add")));
                if (q.containsKey("remove")) set.removeAll(channels(q.get("remove")));
                if (q.containsKey("add") || q.containsKey("remove") || path.length > 6) {
                    res = array(new com.google.gson.JsonPrimitive(1), new com.google.gson.JsonPrimitive("Modified Channels"));
                } else {
                    JsonArray list = new JsonArray();
                    for (String c : set) list.add(c);
                    res = list;
                }
            } else {
                code = 404;
                JsonObject o = new JsonObject();
                o.addProperty("status", 404);
                o.addProperty("error", true);
                o.addProperty("message", "Not Found");
                res = o;
            }
        } catch (RuntimeException e) {
            code = 400;
            JsonObject o = new JsonObject();
            o.addProperty("status", 400);
            o.addProperty("error", true);
            o.addProperty("message", "Invalid request: " + e);
            res = o;
        }
        byte[] out = new Gson().toJson(res).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /**
     * Subscribe: tt=0 answers at once with the current timetoken (the client's start); otherwise
     * the messages of the channels newer than tt, waiting up to POLL_MILLIS for one.
     */
    private static JsonObject subscribe(List<String> channels, long tt) {
        List<Message> found = new ArrayList<>();
        long next = tt == 0 ? now() : tt;
        if (tt != 0) {
            long until = System.currentTimeMillis() + POLL_MILLIS;
            synchronized (messages) {
                while (true) {
                    for (Message m : messages) {
                        if (m.timetoken() > tt && channels.contains(m.channel())) {
                            found.add(m);
                            next = Math.max(next, m.timetoken());
                        }
                    }
                    long wait = until - System.currentTimeMillis();
                    if (!found.isEmpty() || wait <= 0 || server == null) break;
                    try { messages.wait(wait); } catch (InterruptedException e) { break; }
                }
            }
        }
        JsonArray m = new JsonArray();
        for (Message msg : found) {
            JsonObject e = new JsonObject();
            e.addProperty("a", "1");
            e.addProperty("f", 0);
            if (msg.publisher() != null) e.addProperty("i", msg.publisher());
            e.add("p", timetoken(msg.timetoken()));
            e.addProperty("k", "sub-key");
            e.addProperty("c", msg.channel());
            e.add("d", msg.payload());
            m.add(e);
        }
        JsonObject res = new JsonObject();
        res.add("t", timetoken(next));
        res.add("m", m);
        return res;
    }

    /**
     * History of a channel: [[items], start, end]. reverse=true walks from the oldest message
     * newer than start; otherwise the newest messages older than start. count per page (100 at
     * most); items are {message, timetoken} when include_token=true.
     */
    private static JsonArray history(String channel, Map<String, String> q) {
        boolean reverse = "true".equals(q.get("reverse"));
        long start = Long.parseLong(q.getOrDefault("start", "0"));
        long end = Long.parseLong(q.getOrDefault("end", "0"));
        int count = Math.min(100, Integer.parseInt(q.getOrDefault("count", "100")));
        List<Message> all = new ArrayList<>();
        synchronized (messages) { for (Message m : messages) if (m.channel().equals(channel)) all.add(m); }
        List<Message> page = new ArrayList<>();
        if (reverse) {
            for (Message m : all)
                if ((start == 0 || m.timetoken() > start) && (end == 0 || m.timetoken() <= end) && page.size() < count) page.add(m);
        } else {
            for (int i = all.size() - 1; i >= 0; i--) {
                Message m = all.get(i);
                if ((start == 0 || m.timetoken() < start) && (end == 0 || m.timetoken() >= end) && page.size() < count) page.add(0, m);
            }
        }
        boolean withToken = "true".equals(q.get("include_token"));
        JsonArray items = new JsonArray();
        for (Message m : page) {
            if (withToken) {
                JsonObject o = new JsonObject();
                o.add("message", m.payload());
                o.addProperty("timetoken", m.timetoken());
                items.add(o);
            } else {
                items.add(m.payload());
            }
        }
        JsonArray res = new JsonArray();
        res.add(items);
        res.add(page.isEmpty() ? 0 : page.get(0).timetoken());
        res.add(page.isEmpty() ? 0 : page.get(page.size() - 1).timetoken());
        return res;
    }

    // ---- plumbing ----------------------------------------------------------------------------

    private static long now() {
        synchronized (messages) { return Math.max(System.currentTimeMillis() * 10_000, lastTimetoken); }
    }

    private static JsonObject timetoken(long tt) {
        JsonObject t = new JsonObject();
        t.addProperty("t", String.valueOf(tt));
        t.addProperty("r", 1);
        return t;
    }

    private static JsonArray array(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private static List<String> channels(String list) {
        List<String> out = new ArrayList<>();
        for (String c : list.split(",")) if (!c.isEmpty() && !c.equals(",")) out.add(c);
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String s) {
        Map<String, String> p = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return p;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }
}
