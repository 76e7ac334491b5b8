/*
 * Resolves server base URLs and per-environment values from an environment name such as "aws-eu"
 * or "aws-qa". getEnvironment takes that name from the R.string.environment resource in release
 * builds and from locally stored event, app and container rows in debug builds. The get*BaseUrl
 * methods map the name to string resources, with a default resource for names they do not list,
 * and the path builders combine a base with a path through joinUrl. Cookie-domain URLs come from
 * the "app" row for AppConstants.appId, and parseJsonResponse turns a response stream into a
 * JSONObject.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.views.ColouredToolbar;
import com.melvovio.sisglobalforum20197935.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.AppDatabase;
import transform.StringTransform;

public class ServerUrls {

    /**
     * Null or empty input is rejected first; otherwise the string must construct a java.net.URL
     * without MalformedURLException, which needs a protocol Java knows, and must pass both
     * URLUtil.isValidUrl and the Patterns.WEB_URL matcher.
     */
    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            URL theUrl = new URL(url);
            return URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();

        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * A null context gives ""; otherwise the "cookiedomain" column of the app row for
     * AppConstants.appId is returned, with "" as the default.
     */
    public static String getCookieDomain(Context context) {
        if (context == null) {
            return "";
        }
        DataRow eventRow = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
        return eventRow.getStringOrDefault("cookiedomain", "");
    }

    public static String getCookieDomainUrl(Context context) {
        if (context == null) {
            return "";
        }
        String domain = getCookieDomain(context);
        return "https://" + domain + "/";
    }

    public static String webappUrl(Context context) {
        return getCookieDomainUrl(context);
    }

    /**
     * Each of these builders goes through joinUrl, so a path that is already an absolute http or
     * https URL is returned unchanged and any other path is appended to the base with no separator
     * added.
     */
    public static String buildGlobalServiceUrl(String path) {
        return joinUrl(getGlobalServiceUrl(), path);
    }

    public static String getCookieUrl(Context context, String path) {
        return joinUrl(getCookieDomainUrl(context), path);
    }

    public static String getApiUrl(String path) {
        return joinUrl(getBaseApiUrl(), path);
    }

    public static String getStreamUrl(String path) {
        return joinUrl(getStreamBaseUrl(), path);
    }

    /**
     * Maps each of the nine listed environment names to its API base resource; an empty name (null
     * context) or any unlisted name falls to R.string.base_api_url.
     */
    public static String getBaseApiUrl() {
        Context context = TCApplication.getInstance().getApplicationContext();
        String environment = getEnvironment(context);
        switch (environment) {
            case "aws-us":
                return context.getString(R.string.base_api_url_us);
            case "aws-noram":
                return context.getString(R.string.base_api_url_noram);
            case "aws-syd":
                return context.getString(R.string.base_api_url_syd);
            case "aws-eu":
                return context.getString(R.string.base_api_url_eu);
            case "aws-qa":
                return context.getString(R.string.base_api_url_qa);
            case "aws-stage":
                return context.getString(R.string.base_api_url_stage);
            case "aws-perf":
                return context.getString(R.string.base_api_url_perf);
            case "aws-jpmc":
                return context.getString(R.string.base_api_url_jpmc);
            case "aws-uat":
                return context.getString(R.string.base_api_url_uat);
            default:
                return context.getString(R.string.base_api_url);
        }
    }

    /**
     * Same environment mapping and default as getBaseApiUrl, choosing among the upload URL
     * resources.
     */
    public static String getUploadBaseUrl() {
        Context context = TCApplication.getInstance().getApplicationContext();
        String environment = getEnvironment(context);
        switch (environment) {
            case "aws-us":
                return context.getString(R.string.base_upload_url_us);
            case "aws-noram":
                return context.getString(R.string.base_upload_url_noram);
            case "aws-syd":
                return context.getString(R.string.base_upload_url_syd);
            case "aws-eu":
                return context.getString(R.string.base_upload_url_eu);
            case "aws-qa":
                return context.getString(R.string.base_upload_url_qa);
            case "aws-stage":
                return context.getString(R.string.base_upload_url_stage);
            case "aws-perf":
                return context.getString(R.string.base_upload_url_perf);
            case "aws-jpmc":
                return context.getString(R.string.base_upload_url_jpmc);
            case "aws-uat":
                return context.getString(R.string.base_upload_url_uat);
            default:
                return context.getString(R.string.base_upload_url);
        }
    }

    /**
     * Same environment mapping and default as getBaseApiUrl, choosing among the stream URL
     * resources.
     */
    public static String getStreamBaseUrl() {
        Context context = TCApplication.getInstance().getApplicationContext();
        String environment = getEnvironment(context);
        switch (environment) {
            case "aws-us":
                return context.getString(R.string.base_stream_url_us);
            case "aws-noram":
                return context.getString(R.string.base_stream_url_noram);
            case "aws-syd":
                return context.getString(R.string.base_stream_url_syd);
            case "aws-eu":
                return context.getString(R.string.base_stream_url_eu);
            case "aws-qa":
                return context.getString(R.string.base_stream_url_qa);
            case "aws-stage":
                return context.getString(R.string.base_stream_url_stage);
            case "aws-perf":
                return context.getString(R.string.base_stream_url_perf);
            case "aws-jpmc":
                return context.getString(R.string.base_stream_url_jpmc);
            case "aws-uat":
                return context.getString(R.string.base_stream_url_uat);
            default:
                return context.getString(R.string.base_stream_url);
        }
    }

    public static String getGatewayApiUrl(String path) {
        String gatewayEnvUrl = getBaseApiUrl()
                .replace("gateway/call/1.5/", "");
        return joinUrl(gatewayEnvUrl, path);
    }

    public static String getEnvironmentCode(Context context) {
        // Goes through getEnvironment, so in debug builds the code follows the environment
        // resolved from stored rows rather than the resource.
        String env = getEnvironment(context);
        String code = buildEnvironmentCode(context, env);
        return code;
    }

    private static String getEnvironment(Context context) {
        // The "" returned for a null context matches no case in this class's switches, so callers
        // get their default branch or an empty code.
        if (context == null) {
            return "";
        }
        // Debug builds (BuildFlags.isDebug) resolve the name from stored data; every other build
        // uses the fixed R.string.environment resource.
        if (BuildFlags.isDebug()) {
            return resolveEnvironment();
        } else {
            return context.getString(R.string.environment);
        }
    }

    // Looks up the environment from the current event, its app or the app container, falling back to "aws-eu"
    private static String resolveEnvironment() {
        // Without a current event id, only the first appcontainer row is consulted, with "aws-eu"
        // as its column default.
        String eventId = EventManager.getInstance().getEventId();
        String environment = "";
        if (eventId == null) {
            environment = AppDatabase.getFirstRow("appcontainer")
                    .getStringOrDefault("environment","aws-eu");
        } else {
            DataRow row = AppDatabase.getRowWhere("events", "id", eventId);
            // An environment column on the event row wins outright, even when blank; a blank value
            // is then replaced by "aws-eu" at the end without trying the app or container rows.
            if (row.hasColumn("environment")) {
                environment = row.getString("environment");
            } else {
                DataRow rowApp = new DataRow();
                // The app row is looked up by the event's appid when that column exists, otherwise
                // by AppConstants.appId.
                if (row.hasColumn("appid")) {
                    String appId = row.getString("appid");
                    rowApp = AppDatabase.getRowWhere("app", "id", appId);
                } else {
                    rowApp = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
                }
                if (rowApp.hasColumn("environment")) {
                    environment = rowApp.getString("environment");
                }

                // Container fallback order: first the appcontainer row whose tceventid is this
                // event, then, if still blank and the app row has an id, the row whose tcappid is
                // that id.
                if (StringUtil.isBlankOrNull(environment)) {
                    DataRow rowContainer = AppDatabase.getRowWhere("appcontainer", "tceventid", eventId);
                    environment = rowContainer.getString("environment");
                    if (StringUtil.isBlankOrNull(environment) && rowApp.hasColumn("id")) {
                        rowContainer = AppDatabase.getRowWhere("appcontainer", "tcappid", rowApp.getString("id"));
                        environment = rowContainer.getString("environment");
                    }
                }
            }
        }
        // Catches a blank result from any path above, so the method never returns blank.
        if (StringUtil.isBlankOrNull(environment)) {
            environment = "aws-eu";
        }
        return environment;
    }

    // Assembles the environment-specific client key; unknown environments give an empty string
    public static String buildEnvironmentCode(Context context, String environment) {
        // A null context or environment returns "" as well.
        if (context == null || environment == null) {
            return "";
        }
        String code = "";
        // Every listed environment concatenates three parts in a fixed order:
        // NorteTixApi.getKeyByCode with its own number, MiscUtils.getEndpointKey(environment),
        // then a client part. The empty default leaves code as "".
        switch (environment) {
            case "aws-eu":
                // For aws-eu the client part is a string resource passed through
                // StringTransform.transform before it is appended.
                String clientData = context.getString(R.string.avcvadfaaf);
                clientData = StringTransform.transform(clientData);
                StringBuilder builder = new StringBuilder();
                builder.append(NorteTixApi.getKeyByCode(13))
                        .append(MiscUtils.getEndpointKey(environment))
                        .append(clientData);
                code = builder.toString();
                break;
            case "aws-noram":
            // aws-noram, aws-us and aws-jpmc share this branch and the number 12, so their codes
            // differ only through getEndpointKey.
            case "aws-us":
            case "aws-jpmc":
                // The client part here is ColouredToolbar.getToolbaaaaar(), then a string
                // resource, then a trailing "2", in that order.
                String clientData2 = ColouredToolbar.getToolbaaaaar();
                clientData2 += context.getString(R.string.qreczvrqerq);
                clientData2 += "2";
                StringBuilder builder2 = new StringBuilder();
                builder2.append(NorteTixApi.getKeyByCode(12))
                        .append(MiscUtils.getEndpointKey(environment))
                        .append(clientData2);
                code = builder2.toString();
                break;
            case "aws-syd":
                // For aws-syd the resource value is passed through AsyncInputOperations.withSuffix
                // before it is appended.
                String clientData3 = context.getString(R.string.azcmioqerlcaerq);
                clientData3 = AsyncInputOperations.withSuffix(clientData3);
                StringBuilder builder3 = new StringBuilder();
                builder3.append(NorteTixApi.getKeyByCode(83))
                        .append(MiscUtils.getEndpointKey(environment))
                        .append(clientData3);
                code = builder3.toString();
                break;
            // The remaining four environments end with a fixed literal rather than a
            // resource-derived part.
            case "aws-qa":
                code = NorteTixApi.getKeyByCode(2)
                        + MiscUtils.getEndpointKey(environment)
                        + "Qnbcy:";
                break;
            case "aws-stage":
                code = NorteTixApi.getKeyByCode(51)
                        + MiscUtils.getEndpointKey(environment)
                        + "nfD*;Ti]";
                break;
            case "aws-perf":
                code = NorteTixApi.getKeyByCode(4)
                        + MiscUtils.getEndpointKey(environment)
                        + "gfgnHHDMb2";
                break;
            case "aws-uat":
                code = NorteTixApi.getKeyByCode(6)
                        + MiscUtils.getEndpointKey(environment)
                        + "/*zv++";
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * PushUtil.getPrimaryCode() followed by a fixed four-character suffix.
     */
    public static String getClientKeyPrefix() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(PushUtil.getPrimaryCode())
                .append("4cFU");
        return stringBuilder.toString();
    }

    /**
     * PushUtil.getSecondaryCode() followed by "+".
     */
    public static String getAltKeyPrefix() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(PushUtil.getSecondaryCode())
                .append("+");
        return stringBuilder.toString();
    }

    public static String getGlobalServiceUrl() {
        Context context = TCApplication.getInstance().getApplicationContext();
        // Unlike the other lookups, this reads R.string.environment directly, so debug builds
        // ignore the environment resolved from stored rows here.
        String environment = context.getString(R.string.environment);
        // The production URL is both the default for unlisted names and the choice for the six
        // live-style names; aws-uat and aws-qa share the QA URL and aws-stage has its own.
        String baseServiceUrl = context.getString(R.string.loopd_global_service_prod);
        switch (environment) {
            case "aws-us":
            case "aws-perf":
            case "aws-noram":
            case "aws-syd":
            case "aws-eu":
            case "aws-jpmc":
                baseServiceUrl = context.getString(R.string.loopd_global_service_prod);
                break;
            case "aws-uat":
            case "aws-qa":
                baseServiceUrl = context.getString(R.string.loopd_global_service_qa);
                break;
            case "aws-stage":
                baseServiceUrl = context.getString(R.string.loopd_global_service_stage);
                break;
        }
        return baseServiceUrl;
    }

    public static String getAnalyticsUrl() {
        Context context = TCApplication.getInstance().getApplicationContext();
        String environment = getEnvironment(context);
        String baseUrl = context.getString(R.string.analytics_url_live);
        // Only the five names aws-us, aws-noram, aws-eu, aws-jpmc and aws-syd get the live URL;
        // every other name, including aws-perf, aws-qa and "", gets the dev URL.
        switch (environment) {
            case "aws-us":
            case "aws-noram":
            case "aws-eu":
            case "aws-jpmc":
            case "aws-syd":
                baseUrl = context.getString(R.string.analytics_url_live);
                break;
            default:
                baseUrl = context.getString(R.string.analytics_url_dev);
                break;
        }
        return baseUrl;
    }

    private static String joinUrl(String base, String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        } else {
            return base + path;
        }
    }

    /**
     * Returns null when reading or parsing fails, so callers must check the result; closing the
     * stream is left to the caller.
     */
    public static JSONObject parseJsonResponse(InputStream inputStream) {
        JSONObject jsonObject = null;
        BufferedReader bufferedReader = null;
        try {
            // Above API 18 the StandardCharsets constant is used; older releases name the charset
            // by string, which can throw UnsupportedEncodingException, an IOException caught
            // below.
            if (Build.VERSION.SDK_INT > 18) {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            }
            String line;
            StringBuilder result = new StringBuilder();
            // readLine drops line terminators, so a body spread over several lines is joined
            // without newlines before parsing, which JSON does not need.
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }

            jsonObject = new JSONObject(result.toString());

            AppConstants.Logger.debug("UrlUtil", "Json after parsing the response : " + jsonObject.toString());
        } catch (IOException | JSONException e) {
            // Only the exception message is logged, and jsonObject stays null, or keeps the parsed
            // object if just the debug log line failed.
            AppConstants.Logger.error("UrlUtil", e.getMessage());
        }

        return jsonObject;
    }

}
