/*
 * Fetches check-in counts for the current event from the server on a background thread and stores
 * them locally, unless the event is set for offline use. The background step posts the event id.
 * On a reply with status 200 it clears that event's stored counts, then parses each record of the
 * data array. It returns an error message or null, after which the UI-thread step sends a
 * package-scoped broadcast and reports to an optional callback.
 */
package app.checkin2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.EventManager;

import app.database.AppDatabase;
import callbacks.ActionCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTask extends AsyncTask<Void, Boolean, String> {

    Context context;

    ActionCallback listener;

    /**
     * Without a listener the task still syncs and broadcasts; only the callbacks are skipped.
     */
    public SyncTask(Context context) {
        this.context = context;
        listener = null;
    }

    public SyncTask(Context context, ActionCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {

        boolean useOffline = PrefsHelper.OfflineCheckinSync.isOfflineUsage(context, EventManager.getInstance().getEventId());

        String error = null;

        // Returning null here makes onPostExecute treat the offline skip as success, so it still
        // broadcasts and calls onCompleted.
        if (useOffline) return null;


        if (context == null) return error;

        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        final String eventId = EventManager.getInstance().getEventId();

        list.add(new BasicNameValuePair("eventid", eventId));

        String json = ServerApi.postAuthenticated("checkin/checkincount", list, context);

        try {
            JSONObject obj = new JSONObject(json);
            // A reply with no status fails just like any status other than 200, and the server's
            // error text is preferred when present.
            if(!obj.has("status") || obj.getInt("status") != 200) {
                if (obj.has("error")) {
                    error = obj.getString("error");
                } else {
                    error = "Something went wrong";
                }
            } else {
                JSONArray data = obj.getJSONArray("data");
                // Replace the stored counts of this event with the fresh ones
                AppDatabase.deleteByColumn("checkincount", "eventid", eventId);
                for (int i = 0; i < data.length(); i++) {
                    JSONObject checkincount = data.getJSONObject(i);
                    JsonSyncParser2.parseNamedRecord("checkincount", checkincount);
                }
            }
        } catch (Exception e) {
            // Any JSON or database exception becomes the returned error, so a malformed reply is
            // reported through onFailed.
            e.printStackTrace();
            error = e.getLocalizedMessage();
        }

        return error;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener != null) listener.onStarted();
    }

    @Override
    protected void onPostExecute(String error) {
        super.onPostExecute(error);

        if (context != null) {
            // Sent whether the sync succeeded or failed; the action is the package name plus a
            // fixed suffix.
            Intent intent = new Intent(context.getPackageName() + ".checkin_count_updated");
            context.sendBroadcast(intent);
        }

        if (listener != null) {
            if (error != null) {
                listener.onFailed(error);
            } else {
                listener.onCompleted();
            }
        }
    }
}
