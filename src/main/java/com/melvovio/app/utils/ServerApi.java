/*
 * Sends the app's HTTP requests to its API server and turns the replies into strings or streams,
 * with upload and sync helpers built on top. Most string requests run from request, post or
 * postLegacy into sendRequest, which adds login, language and device-language data, then through
 * requestText, openStream and openConnection2 to readStream. openConnection2 resolves relative
 * paths through ServerUrls, sets the socket factory, can check the server's public keys against
 * certificatePins, and writes the pairs as a form-encoded body. A 304 reply becomes a small JSON
 * text with httpstatus 304, and most failures come back as null streams or empty strings instead
 * of exceptions. syncPersonalProgramme and uploadPicture do their network work off the calling
 * thread and report through a Handler or an UploadCallback.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.X509TrustManagerExtensions;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.melvovio.app.TCApplication;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.sisglobalforum20197935.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import callbacks.UploadCallback;
import app.database.AppDatabase;
import imageloading.ImageLoader;
import inbox.LoginManager;

/**
 * Holds only static members, so the connectivity receiver and the unsynced flag are process-wide
 * state shared by every caller.
 */
public class ServerApi {


    /**
     * Set by registerConnectivityReceiver; each call there registers a new receiver and replaces
     * this reference, so the earlier receiver stays registered.
     */
    private static NetworkChangeReceiver connectivityReceiver;

    /**
     * Validates the server chain against the platform's default trust store, then requires at
     * least one certificate's public key to match certificatePins; it throws, and so aborts the
     * request, when either step fails.
     */
    private static void pinCertificate(HttpsURLConnection conn) throws IOException, NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        X509TrustManager defaultTm = null;

        // A null KeyStore makes the factory use the system's installed trust anchors.
        tmf.init((KeyStore) null);

        // Takes the first X509 trust manager the factory offers; if none is offered, defaultTm
        // stays null.
        for (TrustManager tm1 : tmf.getTrustManagers()) {
            if (tm1 instanceof X509TrustManager) {
                defaultTm = (X509TrustManager) tm1;
                break;
            }
        }

        X509TrustManagerExtensions defaultTrustManager = new X509TrustManagerExtensions(defaultTm);

        // The handshake has to finish before getServerCertificates can be read in getServerChain,
        // so the connection is opened here; openConnection2 has already set the request method and
        // doOutput, which cannot change once connected.
        conn.connect();

        // The pins go into a set so each chain entry needs only one hash lookup.
        HashSet<String> pinSet = new HashSet<String>(Arrays.asList(certificatePins));

        checkPins(defaultTrustManager, conn, pinSet);
    }

    /**
     * Set to true whenever unsynced rows are counted; nothing in this class sets it back to false,
     * so after the first time, later calls take the upload path even when the count is zero.
     */
    static boolean hasUnsyncedRecords;

    /**
     * Uploads each row of the personal table whose synced value is not 1, one request per row, on
     * a new background thread, and sends message 0 to handler after the loop. When offline it
     * shows a short toast instead.
     */
    public static void syncPersonalProgramme(final Context context, final Handler handler){
        try {
            // countAll gets a table name followed by a WHERE clause, so only rows whose synced
            // column is not 1 are counted.
            int countNotSynced = AppDatabase.countAll("personal WHERE synced <> 1");
            if(countNotSynced > 0){
                hasUnsyncedRecords = true;
            }

            if(hasUnsyncedRecords){
                if(NetworkState.isNetworkConnected()){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The email is read once per run and reused for every row.
                            String emailAddress = LoginManager.getEmail(context.getApplicationContext());
                            List<DataRow> result = AppDatabase.rawQueryRows("SELECT * FROM personal WHERE synced <> 1");
                            for(DataRow row : result){
                                List<NameValuePair> params = new ArrayList<>();
                                // The key parameter is md5Hex of the fixed prefix joined to this
                                // row's id, so it differs for each row.
                                String key = "tcadm" + row.getValue("id", "");

                                params.add(new BasicNameValuePair("key", MiscUtils.md5Hex(key)));
                                params.add(new BasicNameValuePair("id", row.getValue("id", "")));
                                params.add(new BasicNameValuePair("appid", AppConstants.appId));
                                params.add(new BasicNameValuePair("eventid", row.getValue("eventid", "")));
                                params.add(new BasicNameValuePair("email", emailAddress));
                                params.add(new BasicNameValuePair("table", row.getValue("table_value", "")));
                                params.add(new BasicNameValuePair("tableid", row.getValue("tableid", "")));
                                params.add(new BasicNameValuePair("extra", row.getValue("extra", "")));
                                params.add(new BasicNameValuePair("type", row.getValue("type", "")));
                                // A null user id leaves the userid parameter out, while the
                                // literal text "null" is sent as an empty value.
                                String userId = LoginManager.getUserId(context);
                                if(userId != null){
                                    if(userId.equals("null")){
                                        userId = "";
                                    }
                                    params.add(new BasicNameValuePair("userid", userId));
                                }

                                String response;
                                // Rows whose deleted value is anything but 0 go to the delete
                                // endpoint; a missing deleted value defaults to 0, which means an
                                // add.
                                if(row.getValue("deleted", "0").equals("0")){
                                    response = postAuthenticated("addToPersonalProgramme", params, context);
                                }else{
                                    response = postAuthenticated("deleteFromPersonalProgramme", params, context);
                                }
                                // postAuthenticated yields an empty string on any network failure,
                                // so a blank reply leaves the row unsynced for the next call. Any
                                // non-blank reply, including an error body from a non-200 status,
                                // marks the row synced.
                                if(StringUtil.isBlankOrNull(response)){
                                    continue;
                                }

                                ContentValues cv = new ContentValues();
                                cv.put("synced", "1");
                                // Only the row with this id is flagged, so rows added while the
                                // loop runs stay unsynced until the next call.
                                AppDatabase.updateWhere("personal", cv, "id == '" + row.getValue("id", "") + "'");
                            }

                            // The message is sent from the worker thread; the handler delivers it
                            // on its own looper.
                            if(hasUnsyncedRecords){
                                if(handler != null){
                                    handler.sendEmptyMessage(0);
                                }
                            }
                        }
                    }).start();
                }else{
                    // Toast.makeText needs a thread with a Looper, so this branch expects the
                    // method to be called from such a thread.
                    if(hasUnsyncedRecords){
                        Toast.makeText(context, "Connect to the internet to sync your conference bag...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception ex){
            // Sync failures are ignored
        }
    }

    /**
     * Registers on the application context, so the registration does not end with the caller's
     * lifetime.
     */
    public static void registerConnectivityReceiver(Context context){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new NetworkChangeReceiver();
        context.getApplicationContext().registerReceiver(connectivityReceiver, filter);
    }

    /**
     * Base64 SHA-256 digests of encoded public keys; checkPins accepts a connection when any
     * certificate in the validated chain hashes to one of these.
     */
    public static final String[] certificatePins = new String[]{
        "9xXH5BQ3/ZpyaRZ4hH9syjsxWi8khOaFOq8imIQ7g5E=",
        "QGwt1wESD8WetUi0CdqzTrCiFZSR0TNetTLm61CTRo0=",
        "0h/yeOQUr5OIH9SC8mtOzjtIO4LVV/RF6pEpgVH4GIY="
    };

    /**
     * Hashes each chain certificate's encoded public key and returns on the first match in pinSet;
     * otherwise it throws SSLPeerUnverifiedException, whose message lists every hash and subject
     * it computed.
     */
    private static void checkPins(X509TrustManagerExtensions defaultTrustManager, HttpsURLConnection conn, Set<String> pinSet) throws SSLException {
        String chainPins = "";

        try{
            boolean foundPin = false;

            // One digest object is reused: digest() resets it after each call, so each certificate
            // is hashed on its own.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            List<X509Certificate> chain = getServerChain(defaultTrustManager, conn);

            for(X509Certificate pin : chain){
                byte[] publicKey = pin.getPublicKey().getEncoded();
                digest.update(publicKey, 0, publicKey.length);
                String pinHash = android.util.Base64.encodeToString(digest.digest(), android.util.Base64.NO_WRAP);

                // Each line reads "sha256/<hash> : <subject>", the same notation as the pins, so a
                // failing chain can be compared with certificatePins.
                String log = "    sha256/" + pinHash + " : " + pin.getSubjectDN().toString() + "\n";
                chainPins += log;

                if(pinSet.contains(pinHash)){
                    foundPin = true;
                    break;  // Success
                }
            }

            if(foundPin){
                return;
            }

        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 provider is reported as an SSLException, so callers handle only
            // SSL failures.
            throw new SSLException(e);
        }

        // If we got here, the certificate chain did not match any pinned public key
        throw new SSLPeerUnverifiedException(
                "Certificate pinning failure\n"
                        + "  Peer certificate chain:\n"
                        + chainPins);
    }

    /**
     * Returns the chain as validated by the default trust store for this host, not just the
     * certificates the server sent; a validation failure becomes an SSLException.
     */
    private static List<X509Certificate> getServerChain(X509TrustManagerExtensions defaultTrustManager, HttpsURLConnection conn) throws SSLException {
        Certificate[] serverCerts = conn.getServerCertificates();
        // getServerCertificates returns Certificate[], so the entries are copied into an
        // X509Certificate array for the trust manager.
        X509Certificate[] x509ServerCerts = Arrays.copyOf(serverCerts, serverCerts.length, X509Certificate[].class);

        // getAuthority includes any explicit port, e.g. host:8443, and that whole value is passed
        // as the host.
        String host = conn.getURL().getAuthority();
        // The auth type passed to the trust check is fixed to RSA.
        String authType = "RSA";

        List<X509Certificate> chain = null;

        try {
            chain = defaultTrustManager.checkServerTrusted(x509ServerCerts, authType, host);
        } catch (CertificateException e) {
            throw new SSLException(e);
        }

        return chain;
    }

    /**
     * Always POSTs; requestByMethod applies the null-context and relative-URL rules.
     */
    public static String request(String url, List<? extends NameValuePair> nameValuePairs, Context context) {
        return requestByMethod("POST", url, nameValuePairs, context);
    }

    public static String requestByMethod(String requestType, String url, List<? extends NameValuePair> params, Context context) {
        // The copy keeps later additions off the caller's list.
        List<NameValuePair> nameValuePairs = params == null ? null : new ArrayList<NameValuePair>(params);
        if (context == null) {
            return "";
        }
        if (nameValuePairs == null) {
            nameValuePairs = new ArrayList<>();
        }
        if (!url.contains("http://") && !url.contains("https://")) {
            url = ServerUrls.getApiUrl(url);
        }
        switch (requestType) {
            case "GET":
                // A GET URL is made to end in '?' when it has no query yet, so getWithParams and
                // sendRequest see a query and put the parameters, login and language data in the
                // URL: a path p becomes its API URL plus "?", then the pairs follow.
                return getWithParams(!url.contains("?") ? url + "?" : url, nameValuePairs, true);
            case "POST":
                return post(url, nameValuePairs);
            default:
                // Any other method string is logged and falls back to POST.
                AppConstants.Logger.log("Internet", "Unknown requestType so requesting post");
                return post(url, nameValuePairs);
        }
    }

    /**
     * The context is ignored; the list is copied so the login and language entries sendRequest
     * adds never reach the caller's list, and login chooses whether login fields are sent.
     */
    @Deprecated
    public static String postLegacy(String url, List<? extends NameValuePair> nameValuePairs, Context context, boolean login) {
        return postInternal(url, nameValuePairs == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(nameValuePairs), login);
    }

    private static String postInternal(String urlPath, List<NameValuePair> nameValuePairs, boolean login) {
        return sendRequest(urlPath, nameValuePairs, login, "POST");
    }
    /**
     * Appends the pairs to url as an encoded query and sends a GET with no body; e.g. "u?" with
     * a=1 and b="x y" gives "u?a=1&b=x%20y". With login true, sendRequest then adds the login
     * fields to the URL as well.
     */
    public static String getWithParams(String url, List<NameValuePair> nameValuePairs, boolean login) {

        if(nameValuePairs != null && !nameValuePairs.isEmpty()){
            Uri.Builder builder = new Uri.Builder();
            for(NameValuePair pair : nameValuePairs){
                builder.appendQueryParameter(pair.getName(), pair.getValue());
            }
            String queryParams = builder.build().getEncodedQuery();
            if (url.endsWith("?")){
                url += queryParams;
            }else{
                url += "?" + queryParams;
            }
        }

        // The parameters now live in the URL, so no body list is passed; sendRequest makes an
        // empty one when the URL holds a '?'.
        return sendRequest(url, null, login, "GET");
    }

    /**
     * Adds login, language and device-language data and sends the request through requestText. If
     * urlPath already contains '?', the data is appended to the URL; otherwise it goes into
     * nameValuePairs, which must then be a non-null, mutable list.
     */
    private static String sendRequest(String urlPath, List<NameValuePair> nameValuePairs, boolean login, String requestType) {

        boolean urlContainsParams = urlPath.contains("?");

        if(urlContainsParams && nameValuePairs == null){
            nameValuePairs = new ArrayList<>();
        }

        // Add user info
        if (login) {
            // The hash is computed from the same timestamp that is sent alongside it as
            // currenttimestamp.
            String login2 = LoginManager.getLogin(TCApplication.getInstance().getApplicationContext());
            String timestamp = DateFormatter.currentTimestamp();
            String password = LoginManager.computeHash(TCApplication.getInstance().getApplicationContext(), timestamp);

            if (urlContainsParams) {
                // In the URL form the login fields are sent even when login2 is blank, unlike the
                // body form below, which skips them then.
                if (urlPath.endsWith("?")) {
                    urlPath += "login=" + Uri.encode(login2) + "&hash=" + Uri.encode(password) + "&currenttimestamp=" + Uri.encode(timestamp) + "&hashversion=2";
                } else {
                    urlPath += "&login=" + Uri.encode(login2) + "&hash=" + Uri.encode(password) + "&currenttimestamp=" + Uri.encode(timestamp) + "&hashversion=2";
                }
            } else {
                if (!StringUtil.isBlankOrNull(login2)) {
                    nameValuePairs.add(new BasicNameValuePair("login", login2));
                    nameValuePairs.add(new BasicNameValuePair("hash", password));
                    nameValuePairs.add(new BasicNameValuePair("currenttimestamp", timestamp));
                    nameValuePairs.add(new BasicNameValuePair("hashversion", "2"));
                }
            }
        }

        // lang holds the event id; it is used to look up the language and, below, is only tested
        // for null.
        String lang = EventManager.getInstance().getEventId();

        // Get lang
        String language = AppSettingsUtils.getLanguage(TCApplication.getInstance().getApplicationContext(), lang);

        // For Chinese settings an existing lang pair is replaced: zh_CN becomes zh-Hans, zh_TW
        // becomes zh-Hant, and any other zh value is sent unchanged. This always edits the body
        // list, even when the URL carries the query.
        if(!StringUtil.isBlankOrNull(language) && language.startsWith("zh")){
            for(NameValuePair pair : nameValuePairs){
                if(pair.getName().equals("lang")){
                    nameValuePairs.remove(pair);
                    // Breaking right after remove ends the for-each loop before its iterator can
                    // throw ConcurrentModificationException.
                    break;
                }
            }
            if (language.equals("zh_CN")) {
                language = "zh-Hans";
            }
            if (language.equals("zh_TW")) {
                language = "zh-Hant";
            }

            nameValuePairs.add(new BasicNameValuePair("lang", language));
        }

        if(urlContainsParams){
            if (urlPath.endsWith("?")) {
                // Locale.getLanguage() gives a code such as "en"; split("_")[0] keeps whatever
                // comes before an underscore.
                urlPath += "devicelang=" + Locale.getDefault().getLanguage().split("_")[0];
            } else {
                urlPath += "&devicelang=" + Locale.getDefault().getLanguage().split("_")[0];
            }

            // Appended whenever the event id is set, even if language is blank, and even when the
            // zh branch above also put a lang pair in the body list.
            if(lang != null){
                urlPath += "&lang=" + language;
            }
        }else{
            // In the body form lang is added only when the event id is set and no lang pair exists
            // yet, so a caller's own lang, or the zh value set above, takes precedence.
            nameValuePairs.add(new BasicNameValuePair("devicelang", Locale.getDefault().getLanguage().split("_")[0]));
            boolean hasLang = false;
            for (NameValuePair pair : nameValuePairs) {
                if ("lang".equals(pair.getName())) {
                    hasLang = true;
                    break;
                }
            }
            if (lang != null && !hasLang) {
                nameValuePairs.add(new BasicNameValuePair("lang", language));
            }
        }


        if(AppConstants.Logger.enabled){
            AppConstants.Logger.log("REQ", urlPath + "?" + nameValuePairs.toString());
        }

        // A non-empty list is written as the request body even for GET, because openConnection2
        // decides that from the list alone.
        return requestText(urlPath, nameValuePairs, requestType);
    }

    /**
     * Yields "" when no connection or stream could be had, since readStream maps a null stream to
     * an empty string.
     */
    private static String requestText(String urlPath, List<NameValuePair> nameValuePairs, String requestType){
        return readStream(openStream(urlPath, nameValuePairs, requestType, null));
    }

    /**
     * Same as requestText, but the given headers are set on the connection.
     */
    private static String requestString(String urlPath, List<NameValuePair> nameValuePairs, String requestType, Map<String, String> headers){
        return readStream(openStream(urlPath, nameValuePairs, requestType, headers));
    }

    /**
     * Builds and configures the connection, runs the optional pin check and writes any body; the
     * response is read later by the caller's getResponseCode or getInputStream. Any exception, a
     * pin failure included, is logged and yields null.
     */
    private static HttpURLConnection openConnection2(String urlPath, List<NameValuePair> nameValuePairs, String requestType, Map<String, String> headers){
        TCApplication.getInstance().getApplicationContext();

        HttpURLConnection conn = null;

        // The same relative-path resolution as requestByMethod, so direct callers such as get can
        // pass API paths.
        if (!urlPath.contains("http://") && !urlPath.contains("https://")) {
            urlPath = ServerUrls.getApiUrl(urlPath);
        }

        try {

            URL url = new URL(urlPath);
            if(URLUtil.isHttpsUrl(urlPath)){
                conn = (HttpsURLConnection) url.openConnection();
            }else{
                conn = (HttpURLConnection) url.openConnection();
            }

            if (headers != null && !headers.isEmpty()) {
                Set<String> keys = headers.keySet();
                for (String key : keys) {
                    conn.setRequestProperty(key, headers.get(key));
                }
            }

            // Don't use a cached copy.
            conn.setUseCaches(false);

            conn.setRequestMethod(requestType);

            // doOutput has to be set before pinCertificate connects, and is true only when there
            // is a body; a request with no pairs sends none.
            conn.setDoOutput(nameValuePairs != null && !nameValuePairs.isEmpty());

            // The socket factory is set before pinCertificate connects, so the handshake uses it;
            // pinning runs only when the enableCertificatePinning resource is true.
            if(URLUtil.isHttpsUrl(urlPath)){
                ((HttpsURLConnection)conn).setSSLSocketFactory(new TlsSocketFactory());

                if(TCApplication.getInstance().getResources().getBoolean(R.bool.enableCertificatePinning)){
                    pinCertificate((HttpsURLConnection) conn);
                }
            }

            // The builder is made even without pairs so the log line below can run; its query is
            // then null.
            Uri.Builder builder = new Uri.Builder();

            if(nameValuePairs != null && !nameValuePairs.isEmpty()){
                for(NameValuePair pair : nameValuePairs){
                    builder.appendQueryParameter(pair.getName(), pair.getValue());
                }

                // getEncodedQuery joins the pairs as a=1&b=2, with each name and value
                // percent-encoded.
                String queryParams = builder.build().getEncodedQuery();

                // A blank query means no body is written, even though doOutput may be set.
                if(!StringUtil.isBlankOrNull(queryParams)){
                    OutputStream os = conn.getOutputStream();
                    // The body is written as UTF-8, and closing the streams finishes sending it
                    // before the response is read.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(queryParams);
                    writer.flush();
                    writer.close();
                    os.close();
                }
            }

            if(AppConstants.Logger.enabled){
                AppConstants.Logger.log("REQ", urlPath + "?" + builder.build().getEncodedQuery());
            }

        } catch (Exception ex){
            ex.printStackTrace();
            AppConstants.Logger.log("Internet", "Error while request : " + ex.getMessage());
            // A null return makes openStream and openGzipStream return null as well.
            return null;
        }

        return conn;
    }

    /**
     * Returns the body stream for 200, a JSON stream holding {"httpstatus":"304"} for 304, and the
     * error stream for other codes, which may be null; any exception yields null.
     */
    private static InputStream openStream(String urlPath, List<NameValuePair> nameValuePairs, String requestType, Map<String, String> headers) {
        try {
            HttpURLConnection conn = openConnection2(urlPath, nameValuePairs, requestType, headers);

            if (conn == null) {
                return null;
            }

            if (200 == conn.getResponseCode()) {
                // Read Server Response
                return conn.getInputStream();
            } else if(304 == conn.getResponseCode()){
                // Gives callers a JSON body to parse in place of the empty 304 reply; getBytes
                // uses the platform default charset.
                JSONObject object = new JSONObject();
                String stream = object.put("httpstatus", "304").toString();
                return new ByteArrayInputStream(stream.getBytes());
            }else{
                return conn.getErrorStream();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            AppConstants.Logger.log("Internet", "Error while request : " + ex.getMessage());
            return null;
        }
    }

    /**
     * POSTs with login fields; the context is ignored, as in postLegacy.
     */
    public static String postAuthenticated(String url, List<? extends NameValuePair> nameValuePairs, Context context) {
        return postLegacy(url, nameValuePairs, context, true);
    }

    /**
     * Requests the getApp endpoint as a gzip stream without login fields. A non-null list from the
     * caller is changed: builds whose package name contains ".demoapp" get a status=pre-event pair
     * added to it.
     */
    public static InputStream openAppStream(List<NameValuePair> nameValuePairs){
        if(nameValuePairs == null){
            nameValuePairs = new ArrayList<>();
        }

        String url = ServerUrls.getApiUrl("getApp");

        String packageName = TCApplication.getInstance().getApplicationContext().getPackageName();
        if(packageName != null && packageName.contains(".demoapp")){
            nameValuePairs.add(new BasicNameValuePair("status", "pre-event"));
        }

        InputStream stream = openGzipStream(url, nameValuePairs, true);

        return stream;
    }

    // Posts on a copy of the given parameters, asking for a gzip response; login data is added only when skipLogin is false
    public static InputStream openGzipStream(String url, List<? extends NameValuePair> nameValuePairs, boolean skipLogin) {
        // Copying the pairs keeps the language, login and devicelang additions off the caller's
        // list.
        List<NameValuePair> params = new ArrayList<>();
        if (nameValuePairs != null) {
            for (int i = 0; i < nameValuePairs.size(); i++) {
                params.add(new BasicNameValuePair(nameValuePairs.get(i).getName(), nameValuePairs.get(i).getValue()));
            }
        }

        // The same Chinese language rewrite as sendRequest, but without the event-id check; for
        // any other language no lang pair is added.
        String language = AppSettingsUtils.getLanguage(TCApplication.getInstance().getApplicationContext(),
                EventManager.getInstance().getEventId());

        if (!StringUtil.isBlankOrNull(language) && language.startsWith("zh")) {
            for (int i = 0; i < params.size(); i++) {
                if ("lang".equals(params.get(i).getName())) {
                    params.remove(i);
                    break;
                }
            }
            if (language.equals("zh_CN")) {
                language = "zh-Hans";
            }
            if (language.equals("zh_TW")) {
                language = "zh-Hant";
            }
            params.add(new BasicNameValuePair("lang", language));
        }

        if (!skipLogin) {
            String login = LoginManager.getLogin(TCApplication.getInstance().getApplicationContext());
            String timestamp = DateFormatter.currentTimestamp();
            if (!StringUtil.isBlankOrNull(login)) {
                params.add(new BasicNameValuePair("login", login));
                params.add(new BasicNameValuePair("hashversion", "2"));
                params.add(new BasicNameValuePair("hash",
                        LoginManager.computeHash(TCApplication.getInstance().getApplicationContext(), timestamp)));
                params.add(new BasicNameValuePair("currenttimestamp", timestamp));
            }
        }

        // devicelang is always added, since this path always sends a POST body.
        params.add(new BasicNameValuePair("devicelang", Locale.getDefault().getLanguage().split("_")[0]));

        try {
            // With Accept-Encoding set by the caller, the connection leaves the reply compressed,
            // so the body is unwrapped below.
            Map<String, String> headers = new HashMap<>(0);
            headers.put("Accept-Encoding", "gzip");

            HttpURLConnection conn = openConnection2(url, params, "POST", headers);

            if (conn == null) {
                return null;
            }

            // Reading the content encoding sends the request and reads the reply headers; when the
            // server used gzip, both success and error bodies are wrapped in GZIPInputStream.
            String contentEncoding = conn.getContentEncoding();
            if (!StringUtil.isBlankOrNull(contentEncoding) && contentEncoding.equalsIgnoreCase("gzip")) {
                if (200 == conn.getResponseCode()) {
                    return new GZIPInputStream(conn.getInputStream());
                } else if (304 == conn.getResponseCode()) {
                    JSONObject object = new JSONObject();
                    String stream = object.put("httpstatus", "304").toString();
                    return new ByteArrayInputStream(stream.getBytes());
                } else {
                    return new GZIPInputStream(conn.getErrorStream());
                }
            }

            // Uncompressed replies are handled as in openStream.
            if (200 == conn.getResponseCode()) {
                return conn.getInputStream();
            } else if (304 == conn.getResponseCode()) {
                JSONObject object = new JSONObject();
                String stream = object.put("httpstatus", "304").toString();
                return new ByteArrayInputStream(stream.getBytes());
            } else {
                return conn.getErrorStream();
            }

        } catch (Exception ex) {
            // Any failure, including an error from the gzip wrapper, yields null.
            AppConstants.Logger.log("Internet", "Error while getting input stream : " + ex.getMessage());
            return null;
        }
    }

    /**
     * POSTs without login fields; sendRequest still adds language and devicelang.
     */
    public static String postPlain(String url, List<? extends NameValuePair> nameValuePairs){
        return sendRequest(url, nameValuePairs == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(nameValuePairs), false, "POST");
    }

    /**
     * POSTs with login fields on a copy of the pairs; a path without '?', such as "x", is resolved
     * in openConnection2, and the login and language data go into the body.
     */
    public static String post(String url, List<? extends NameValuePair> nameValuePairs){
        return sendRequest(url, nameValuePairs == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(nameValuePairs), true, "POST");
    }

    /**
     * Goes through request, so a null context returns "" without sending anything.
     */
    public static String post(String url, List<? extends NameValuePair> nameValuePairs, Context context){
        return request(url, nameValuePairs, context);
    }

    /**
     * Only an Activity has a focused view whose window token can be used; any other context does
     * nothing.
     */
    public static void hideKeyboard(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        View focused = ((Activity) context).getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focused != null && imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * GETs without login or language fields, since it skips sendRequest. The query is joined with
     * '?', nothing or '&': "u" gives "u?a=1", "u?" gives "u?a=1", "u?b=2" gives "u?b=2&a=1".
     */
    public static String get(String url, List<? extends NameValuePair> nameValuePairs){
        if(nameValuePairs != null && !nameValuePairs.isEmpty()){
            Uri.Builder builder = new Uri.Builder();
            for(NameValuePair pair : nameValuePairs){
                builder.appendQueryParameter(pair.getName(), pair.getValue());
            }
            url += (url.contains("?") ? (url.endsWith("?") ? "" : "&") : "?") + builder.build().getEncodedQuery();
        }
        return requestText(url, null, "GET");
    }

    /**
     * A GET with the given headers and no login or language fields.
     */
    public static String getWithHeaders(String urlPath, Map<String, String> headers){
        return requestString(urlPath, null, "GET", headers);
    }

    /**
     * POSTs the multipart entity and returns the reply text, mapping a 304 to JSON as openStream
     * does. It opens the connection itself, so url must be absolute, and unlike the other methods
     * its I/O and JSON errors propagate to the caller.
     */
    public static String postMultipart(String url, MultipartEntity multipartEntity, Map<String, String> headers) throws IOException, JSONException{
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        if (headers != null && !headers.isEmpty()) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }

        conn.setRequestMethod("POST");
        // Length and content type come from the entity; the content type carries the multipart
        // boundary that the entity writes.
        conn.addRequestProperty("Content-length", multipartEntity.getContentLength() + "");
        conn.addRequestProperty(multipartEntity.getContentType().getName(), multipartEntity.getContentType().getValue());

        conn.setUseCaches(false);
        conn.setDoOutput(true);

        OutputStream outputStream = conn.getOutputStream();
        multipartEntity.writeTo(conn.getOutputStream());
        outputStream.close();

        conn.connect();

        if (200 == conn.getResponseCode()) {
            return readStream(conn.getInputStream());
        }else if(304 == conn.getResponseCode()){
            JSONObject object = new JSONObject();
            String stream = object.put("httpstatus", "304").toString();
            return readStream(new ByteArrayInputStream(stream.getBytes()));
        }else{
            return readStream(conn.getErrorStream());
        }
    }

    /**
     * Returns the Base64-decoded value from ViewUtils.getSessionKey, followed by the TIMESTAMP
     * value read through PrefsHelper when that value is not blank.
     */
    public static String getVersionTag(Context context) {
        String eventTimeStamp = PrefsHelper.getPlainValue(context.getApplicationContext(),
                AppNameEncoder.encodedAppName(), "TIMESTAMP", "");

        if (StringUtil.isBlankOrNull(eventTimeStamp)) {
            return new String(Base64.decode(ViewUtils.getSessionKey(), 0));
        }
        return new String(Base64.decode(ViewUtils.getSessionKey(), 0)) + eventTimeStamp;
    }

    /**
     * The context is ignored; behaves exactly like get.
     */
    @Deprecated
    public static String getLegacy(String urlPath, List<? extends NameValuePair> nameValuePairs, Context context) {
        return get(urlPath, nameValuePairs);
    }

    /**
     * Scales the image at path to fit 1000x1000, saves it as a temporary JPEG and uploads it with
     * login fields on an AsyncTask. The callback gets onStart first, then onSuccess with the
     * reply's data value, or onError; a null context does nothing, and callback must not be null.
     */
    public static void uploadPicture(final Context context, final String path, final UploadCallback callback){

        if(context != null){
            new AsyncTask<Void, Void, String>() {

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // Null and empty results both count as failure, which covers every early
                    // return in doInBackground.
                    if(s != null && !s.equals("")){
                        callback.onSuccess(s);
                    }else{
                        callback.onError("Something went wrong uploading the picture");
                    }
                }

                @Override
                protected String doInBackground(Void... voids) {

                    String url = null;

                    Bitmap bitmap = null;
                    try{
                        // The image loader is tried first; any exception falls back to decoding
                        // the file directly.
                        bitmap = ImageLoader.with(context)
                                .load(new File(path))
                                .resize(1000, 1000)
                                .keepAspect()
                                .asBitmap()
                                .get();
                    }catch (Exception ex){
                        try {
                            bitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath(), null);
                            if(bitmap != null){
                                // The scale fits the larger side to 1000 and keeps the aspect:
                                // 4000x3000 gives min(0.25, 0.333) = 0.25, so 1000x750; smaller
                                // images are scaled up, e.g. 500x400 gives 1000x800.
                                float scale = Math.min(1000F/bitmap.getWidth(), 1000F/bitmap.getHeight());
                                int newWidth = Math.round(bitmap.getWidth() * scale);
                                int newHeight = Math.round(bitmap.getHeight() * scale);
                                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                            }
                        } catch (Exception ex1){
                            AppConstants.Logger.log("Internet", "Error while uploading the file : " + ex1.getMessage());
                            return null;
                        }
                    }

                    try {
                        // A millisecond timestamp names the file, so each upload writes a new temp
                        // file.
                        String filePath = FileUtil.getOrCreateImageFile("tmp_" + System.currentTimeMillis() + ".jpg");

                        File imageFile = new File(filePath);

                        if(bitmap == null){
                            return null;
                        }

                        OutputStream outStream = null;
                        try {
                            outStream = new FileOutputStream(imageFile);
                            // Quality 100; a failed compress ends the upload with null.
                            if(!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)){
                                return null;
                            }
                            outStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        } finally {
                            if(outStream != null){
                                try {
                                    outStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        MultipartEntity reqEntity = new MultipartEntity();

                        // The same login fields sendRequest adds to bodies, with the hash computed
                        // from the timestamp that is sent.
                        String login2 = LoginManager.getLogin(context);
                        String currentTimeStamp = DateFormatter.currentTimestamp();

                        String eventId = EventManager.getInstance().getEventId();

                        reqEntity.addPart("eventid", new StringBody(eventId));
                        reqEntity.addPart("login", new StringBody(login2));
                        reqEntity.addPart("hashversion", new StringBody("2"));
                        reqEntity.addPart("hash", new StringBody(LoginManager.computeHash(context, currentTimeStamp)));
                        reqEntity.addPart("currenttimestamp", new StringBody(currentTimeStamp));

                        FileBody bab = new FileBody(imageFile);
                        reqEntity.addPart("image", bab);

                        String uploadUrl = ServerUrls.getApiUrl("image/upload");

                        Map<String, String> headers = new HashMap<>(1);
                        headers.put("Accept", "text/plain");

                        String result = postMultipart(uploadUrl, reqEntity, headers);

                        AppConstants.Logger.log("Internet", "Upload response : " + result);

                        // A result comes only from a JSON reply whose status reads "200" and which
                        // has data; getString also turns a numeric 200 into that text.
                        if(!StringUtil.isBlankOrNull(result)){
                            JSONObject object = new JSONObject(result);
                            if(object.has("status")){
                                 if(object.getString("status").equals("200")){
                                     if(object.has("data")){
                                         url = object.getString("data");
                                     }
                                 }
                            }
                        }

                    } catch (Exception ex){
                        // Any failure here leaves url null, which onPostExecute reports through
                        // onError.
                        AppConstants.Logger.log("Internet", "Error while uploading the file : " + ex.getMessage());
                    }

                    return url;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    callback.onStart();
                }
            }.execute();
        }
    }


    /**
     * Reads all lines of the stream into one string, without line breaks.
     *
     * @param is the stream to read
     * @return the text read, or an empty string when the stream is null
     */
    private static String readStream(InputStream is) {
        String result = "";

        if (is == null) {
            return result;
        }

        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        try {
            String tmp;

            // InputStreamReader decodes with the platform default charset.
            reader = new BufferedReader(new InputStreamReader(is));

            while ((tmp = reader.readLine()) != null) {
                buffer.append(tmp);
            }

        } catch (IOException e) {
            AppConstants.Logger.log("Internet", "Error while reading stream : " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    AppConstants.Logger.log("Internet", "Error while closing the reader : " + e.getMessage());
                }
            }
            // Set in finally, so any text read before an IOException is still returned.
            result = buffer.toString();
        }

        return result;
    }
}
