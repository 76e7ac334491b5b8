/*
 * Runs one authenticated POST on a background thread and reports the outcome to an optional
 * ActionCallback on the main thread. The request carries the current event id, the first query
 * string as "search", and any extra pairs. When the response has status "200", its registrants are
 * written record by record into tmp_registrant. A missing context, a blank response, any other
 * status or a parse error ends in onFailed with a fixed message.
 */
package tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import callbacks.ActionCallback;

/**
 * Searches the event's registrants on the server (the given path, with the query as "search")
 * and stores the registrants found in tmp_registrant, where the caller reads them back once
 * the listener's onComplete runs.
 */
public class RegistrantSearchTask extends AsyncTask<String, Void, Boolean> {
    private final ActionCallback listener;
    private final Context context;
    private final String path;
    private final List<? extends NameValuePair> extraParams;

    public RegistrantSearchTask(ActionCallback listener, Context context, String path, List<? extends NameValuePair> extraParams) {
        this.listener = listener;
        // Only the application context is kept, so the task holds no activity while it runs; a
        // null context makes doInBackground fail at once.
        this.context = context != null ? context.getApplicationContext() : null;
        this.path = path;
        this.extraParams = extraParams;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    protected Boolean doInBackground(String... queries) {
        if (context == null) {
            return false;
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        // With no query argument, the search is sent as an empty string.
        params.add(new BasicNameValuePair("search", queries.length > 0 ? queries[0] : ""));
        if (extraParams != null) {
            params.addAll(extraParams);
        }

        String response = ServerApi.postAuthenticated(path, params, context);
        if (StringUtil.isBlankOrNull(response)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(response);
            if (!json.optString("status").equals("200")) {
                return false;
            }
            JSONArray registrants = json.optJSONArray("data");
            // The registrants may arrive with "data" itself as the array, or as an object whose
            // "registrants" array holds them. If neither is present, nothing is stored but the
            // call still counts as a success.
            if (registrants == null && json.optJSONObject("data") != null) {
                registrants = json.getJSONObject("data").optJSONArray("registrants");
            }
            if (registrants != null) {
                for (int i = 0; i < registrants.length(); i++) {
                    JsonSyncParser2.parseNamedRecord("tmp_registrant", registrants.getJSONObject(i));
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener == null) {
            return;
        }
        if (Boolean.TRUE.equals(success)) {
            listener.onCompleted();
        } else {
            listener.onFailed("Something went wrong");
        }
    }
}
