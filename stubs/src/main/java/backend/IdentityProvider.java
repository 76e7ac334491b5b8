// Stand-in for the identity provider (the OIDC sign-in service) that can't be had here: a small
// HTTPS server on 127.0.0.1 that runs the authorization code flow with PKCE (S256) and refresh
// tokens for the clients and users in backend/identity.json. Its key and certificate are made at
// start (keytool, into a temp keystore) and the id tokens are signed with that key (RS256).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IdentityProvider {

    private static final char[] PASS = "identity-provider".toCharArray();
    private static final long CODE_LIFE = 60_000, TOKEN_LIFE = 3_600_000;

    /** What a code or token stands for: the user, the client, and for a code its PKCE challenge, nonce and redirect. */
    record Grant(String login, String clientId, String redirectUri, String challenge, String nonce, long expires) {}

    private static HttpsServer server;
    private static JsonObject data;
    private static KeyStore keys;
    private static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private static final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /** Starts on the port (0: any free one) and answers the issuer, https://127.0.0.1:PORT. */
    public static synchronized String start(int port) throws Exception {
        if (server == null) {
            try (InputStream in = IdentityProvider.class.getResourceAsStream("/backend/identity.json")) {
                data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            keys = makeKeys();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASS);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/authorize", IdentityProvider::authorize);
            server.createContext("/token", IdentityProvider::token);
            server.start();
        }
        return issuer();
    }

    public static synchronized void stop() {
        if (server != null) { server.stop(0); server = null; }
    }

    public static String issuer() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The server's certificate, for a client that is to trust it. */
    public static Certificate certificate() throws Exception {
        return keys.getCertificate("idp");
    }

    /** The unexpired access tokens issued to the user with this login (for the back end's check). */
    static List<String> accessTokens(String login) {
        List<String> out = new ArrayList<>();
        accessTokens.forEach((token, g) -> { if (g.login().equalsIgnoreCase(login) && g.expires() > System.currentTimeMillis()) out.add(token); });
        return out;
    }

    private static KeyStore makeKeys() throws Exception {
        File file = File.createTempFile("idp", ".p12");
        file.delete();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(PASS)).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { ks.load(in, PASS); }
        file.delete();
        return ks;
    }

    // ---- /authorize: the sign-in page; a right login and password redirect back with a code ----

    private static void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        JsonObject client = data.getAsJsonObject("clients").getAsJsonObject(q.getOrDefault("client_id", ""));
        String redirect = q.get("redirect_uri");
        if (client == null || !client.get("redirect_uri").getAsString().equals(redirect)) {
            send(ex, 400, "text/plain", "unknown client_id or redirect_uri");
            return;
        }
        // Only S256 is taken as the PKCE method here: a missing or "plain" code_challenge_method
        // gets invalid_request, while RFC 7636 lets a server accept plain and treats a missing
        // method as plain.
        String error = !"code".equals(q.get("response_type")) ? "unsupported_response_type"
                : !("" + q.get("scope")).matches("(.* )?openid( .*)?") ? "invalid_scope"
                : !"S256".equals(q.get("code_challenge_method")) || q.get("code_challenge") == null ? "invalid_request" : null;
        if (error != null) {
            redirect(ex, redirect, "error=" + error, q.get("state"));
            return;
        }
        Map<String, String> body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject user = data.getAsJsonObject("users").getAsJsonObject(body.getOrDefault("login", "").toLowerCase());
        if (!"POST".equals(ex.getRequestMethod()) || user == null || !user.get("password").getAsString().equals(body.get("password"))) {
            send(ex, "POST".equals(ex.getRequestMethod()) ? 401 : 200, "text/html",
                    "<form method=\"post\"><input name=\"login\"><input name=\"password\" type=\"password\"><button>Sign in</button></form>");
            return;
        }
        String code = newToken();
        codes.put(code, new Grant(body.get("login").toLowerCase(), q.get("client_id"), redirect, q.get("code_challenge"), q.get("nonce"),
                System.currentTimeMillis() + CODE_LIFE));
        redirect(ex, redirect, "code=" + enc(code), q.get("state"));
    }

    private static void redirect(HttpExchange ex, String to, String query, String state) throws IOException {
        ex.getResponseHeaders().set("Location", to + "?" + query + (state == null ? "" : "&state=" + enc(state)));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    // ---- /token: a code (with its PKCE verifier) or a refresh token for new tokens ----

    private static void token(HttpExchange ex) throws IOException {
        Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grantType = p.getOrDefault("grant_type", ""), clientId = p.getOrDefault("client_id", "");
        Grant g;
        if (!"POST".equals(ex.getRequestMethod())) {
            error(ex, "invalid_request");
            return;
        } else if (grantType.equals("authorization_code")) {
            g = codes.remove(p.getOrDefault("code", ""));
            if (g == null || !g.redirectUri().equals(p.get("redirect_uri")) || !g.challenge().equals(s256(p.get("code_verifier")))) g = null;
        } else if (grantType.equals("refresh_token")) {
            g = refreshTokens.remove(p.getOrDefault("refresh_token", ""));
        } else {
            error(ex, "unsupported_grant_type");
            return;
        }
        if (g == null || !g.clientId().equals(clientId) || g.expires() < System.currentTimeMillis()) {
            error(ex, "invalid_grant");
            return;
        }
        long now = System.currentTimeMillis();
        String access = newToken(), refresh = newToken();
        accessTokens.put(access, new Grant(g.login(), clientId, null, null, null, now + TOKEN_LIFE));
        refreshTokens.put(refresh, new Grant(g.login(), clientId, null, null, null, now + 30 * TOKEN_LIFE));
        JsonObject r = new JsonObject();
        r.addProperty("access_token", access);
        r.addProperty("token_type", "Bearer");
        r.addProperty("expires_in", TOKEN_LIFE / 1000);
        r.addProperty("refresh_token", refresh);
        r.addProperty("id_token", idToken(g, now / 1000));
        send(ex, 200, "application/json", r.toString());
    }

    /** A JWT signed with the server's key: iss, aud, exp, iat, the nonce of the request, and the user's claims. */
    private static String idToken(Grant g, long now) throws IOException {
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", issuer());
        claims.addProperty("aud", g.clientId());
        claims.addProperty("exp", now + TOKEN_LIFE / 1000);
        claims.addProperty("iat", now);
        if (g.nonce() != null) claims.addProperty("nonce", g.nonce());
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("users").getAsJsonObject(g.login()).entrySet()) {
            if (!e.getKey().equals("password")) claims.add(e.getKey(), e.getValue());
        }
        String signed = b64("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"idp\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign((PrivateKey) keys.getKey("idp", PASS));
            rsa.update(signed.getBytes(StandardCharsets.US_ASCII));
            return signed + "." + b64(rsa.sign());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String s256(String verifier) {
        if (verifier == null) return "";
        try {
            return b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- plumbing ----------------------------------------------------------------------------

    private static void error(HttpExchange ex, String error) throws IOException {
        send(ex, 400, "application/json", "{\"error\":\"" + error + "\"}");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return b64(b);
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> p = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return p;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            // A repeated parameter keeps its last value here, whereas OAuth 2.0 (RFC 6749) forbids
            // repeats and has the server answer invalid_request.
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }
}
