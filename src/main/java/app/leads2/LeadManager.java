/*
 * Stores scanned leads in the local leads table and keeps that table in step with the server.
 * storeLead posts a lead to lead/add when online, records whether the server answered 200, and
 * writes the row keyed by its guid, so an unsynced row can later be re-posted and overwritten in
 * place. A sync pass re-posts the unsynced rows, then fetches the server list, which replaces all
 * synced rows. Results reach the UI only through LeadCallback on the main thread, and only when
 * the Context is an Activity.
 */
package app.leads2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;

import app.database.AppDatabase;
import inbox.LoginManager;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeadManager {

    /**
     * storeLead passes the lead's scanned code, the sync and fetch paths pass null, and the email
     * path passes the raw lead/mail response text.
     */
    public interface LeadCallback {
        void onResult(final String errorMsg);
    }

    /**
     * Runs storeLead on the calling thread, so the network post and database write block the
     * caller; syncLeads and sendLeadEmail start their own threads instead.
     */
    public static void saveLead(final Context c, final LeadCallback callback, final DataRow lead) {
        storeLead(c, callback, lead);
    }

    public static void syncLeads(final Context c, final LeadCallback callback, final int launcherid) {
        new SyncLeadsThread(c, callback, launcherid).start();
    }

    /**
     * Posts the address with the current event and user ids to lead/mail on a new thread; the
     * response text goes to the callback.
     */
    public static void sendLeadEmail(final Context c, final LeadCallback callback, final String email) {
        new EmailLeadThread(c, callback, email).start();
    }

    // STATIC METHODS

    // One at a time with a fetch of the list (FetchLeadsThread): a fetch answered before this upload would otherwise delete its row
    private static synchronized void storeLead(final Context c, final LeadCallback callback, final DataRow lead) {

        // Reuse the lead's guid or create a unique one
        String revId = lead.getStringOrDefault("guid", UUID.randomUUID().toString());
        // A lead without a guid gets a fresh random UUID, so each such save becomes a new row;
        // rows read back from the table carry their stored guid and are updated in place.
        String userId = LoginManager.getUserId(c);
        // leadCode may be replaced by the server's extra value below; the replaced code is what
        // gets stored and used for the local registrant lookup.
        String leadCode = lead.getString("scannedcode");

        // Sync
        boolean synced = false;
        JSONObject data = null;

        ContentValues updateRow = new ContentValues();

        // Offline, no request is made: the row is stored with synced 0 and waits for the next
        // syncLeads pass.
        if (NetworkState.isNetworkConnected()) {
            // Prepare request
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("guid", revId));
            params.add(new BasicNameValuePair("appid", AppConstants.appId));
            params.add(new BasicNameValuePair("eventid", lead.getStringOrDefault("eventid", "0")));
            params.add(new BasicNameValuePair("venueid", lead.getStringOrDefault("venueid", "0")));
            params.add(new BasicNameValuePair("leadcode", lead.getString("scannedcode")));
            params.add(new BasicNameValuePair("userid", userId));


            // Execute request
            String json = ServerApi.postAuthenticated("lead/add", params, c);

            // Validate request
            if (!StringUtil.isBlankOrNull(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // optString also turns a numeric status into text, so both 200 and "200" count
                    // as synced; with any other status the data block below is still applied.
                    if (jsonObject.optString("status", "").equals("200")) {
                        synced = true;
                    }
                    data = jsonObject.optJSONObject("data");
                    if(data != null){
                        String from = data.optString("table","");
                        // Example: scanning ABC with data {table: other, extra: XYZ} stores XYZ as
                        // the scanned code; a missing or empty extra keeps ABC.
                        if (from.equals("other") && data.has("extra") && !data.getString("extra").isEmpty()) {
                            leadCode = data.getString("extra");
                        }

                        JSONObject jsonRegistrant = data.optJSONObject("registrant");
                        if(jsonRegistrant != null){
                            // Saves the returned registrant locally and links the lead to it by
                            // id, which skips the scancode lookup further down.
                            JsonSyncParser2.parseRegistrant(jsonRegistrant);
                            if(jsonRegistrant.has("id")){
                                updateRow.put("scannedregistrantid", jsonRegistrant.getString("id"));
                            }
                        }
                    }

                } catch (Exception ex) {
                    // A malformed response is only logged; synced keeps whatever value was reached
                    // before the error, and the row is still stored below.
                    AppConstants.Logger.log("Lead", "Error while parsing lead response : " + ex.getLocalizedMessage());
                }

            }
        }

        // Store lead
        updateRow.put("guid", revId);
        updateRow.put("userid", userId);
        updateRow.put("scannedcode", leadCode);
        updateRow.put("appid", AppConstants.appId);
        // Each store resets deleted to 0 and the creation timestamp to now, also for an existing
        // row that is being re-posted.
        updateRow.put("deleted", "0");
        updateRow.put("eventid", lead.getString("eventid"));
        // FetchLeadsThread later deletes rows marked 1, while rows marked 0 survive it and are
        // re-posted by syncLeads.
        updateRow.put("synced", synced?"1":"0");

        // The English locale keeps the digits ASCII on any device locale, and GMT makes the stored
        // time independent of the device time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        updateRow.put("timestampcreated", dateFormat.format(new Date()));

        // Without a server-supplied registrant, the code is matched first against
        // registrant.scancode, then against attendees.scancode, whose registrantid is used; with
        // no match the column stays unset.
        if(updateRow.containsKey("scannedregistrantid") == false){
            DataRow registrantRow = AppDatabase.getRowWhere("registrant", "scancode", leadCode);
            if(registrantRow.hasValue("id")){
                updateRow.put("scannedregistrantid", registrantRow.getString("id"));
            }else{
                DataRow attendeeRow = AppDatabase.getRowWhere("attendees", "scancode", leadCode);
                if(attendeeRow.hasValue("registrantid")){
                    updateRow.put("scannedregistrantid", attendeeRow.getString("registrantid"));
                }
            }
        }

        // Update the existing lead, insert it if no row matched
        if (AppDatabase.updateWhere("leads", updateRow, "guid == " + DatabaseUtils.sqlEscapeString(revId)) == 0) {
            AppDatabase.insertRow("leads", updateRow);
        }

        // Reload launcher
        Bundle updateLauncher = new Bundle();
        updateLauncher.putString("MODULE_TYPE_ID", "91");
        FeatureFlags.sendBroadcast(c, c.getPackageName() + "ACTION_UPDATE_LAUNCHER", updateLauncher);

        final Context  tmpContext = c;
        // Without an Activity context or a callback nothing is reported, but the row is written
        // either way.
        if (tmpContext instanceof Activity) {
            if (callback != null) {
                ((Activity)tmpContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reports the code as scanned, not a replacement taken from the server's
                        // extra value.
                        callback.onResult(lead.getString("scannedcode"));
                    }
                });
            }
        }
    }

    // PRIVATE CLASSES

    /**
     * Save lead.
     */
    private static class SaveLeadThread extends Thread {

        private LeadCallback callback;
        private Context context;
        private DataRow lead;

        public SaveLeadThread(final Context context, final LeadCallback callback, final DataRow lead) {
            this.lead = lead;
            this.callback = callback;
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            // SaveLeadThread is only constructed by SyncLeadsThread, which calls run() directly
            // with a null callback, so no separate thread is started.
            runSaveLead(context, callback, lead);
        }

    }

    static void runSaveLead(final Context c, final LeadCallback callback, final DataRow lead) {
        storeLead(c, callback, lead);
    }

    /**
     * Sends all unsynced leads and refreshes the lead list
     */
    private static class SyncLeadsThread extends Thread {

        private LeadCallback callback;
        private Context context;
        private int mode;

        public SyncLeadsThread(final Context context, final LeadCallback callback, final int launcherid) {
            this.context = context;
            this.callback = callback;
            this.mode = launcherid;
        }

        @Override
        public void run() {
            super.run();

            // Send locally saved-leads to server
            List<DataRow> l = AppDatabase.queryWhere("leads", "synced == '0' AND deleted", "0");
            Thread saveLeadThread;
            for (DataRow lead : l) {
                saveLeadThread = new SaveLeadThread(context, null, lead);
                // run() executes on this sync thread, so uploads go one after another and finish
                // before the fetch; each takes storeLead's lock, and its guid makes the write
                // update the existing row.
                saveLeadThread.run();
            }

            boolean isPublic = mode == 65;
            // A launcherid of 65 skips the refresh; otherwise it runs only when a launcher with
            // module type 91 exists, and without one the synced rows are left as they are.
            if (!isPublic && AppDatabase.countWhere("launchers", "moduletypeid", "91") > 0 ) {

                // Refresh lead-list
                Thread t = new FetchLeadsThread(context, null);
                // Called with run(), so it completes before the callback below fires; its own
                // callback is null, so only this thread reports to the UI.
                t.run();

            }

            final Context tmpContext = context;
            if (tmpContext instanceof Activity) {
                if (callback != null) {
                    ((Activity)tmpContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null);
                        }
                    });
                }
            }
        }

    }

    private static class EmailLeadThread extends Thread {

        private LeadCallback callback;
        private Context context;
        private String email;

        public EmailLeadThread(final Context context, final LeadCallback callback, final String email) {
            this.context = context;
            this.callback = callback;
            this.email = email;
        }

        @Override
        public void run() {
            super.run();

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
            params.add(new BasicNameValuePair("userid", LoginManager.getUserId(context)));
            params.add(new BasicNameValuePair("email", email));

            // The raw response body goes to the callback unparsed; its status is not checked here.
            final String msg = ServerApi.postAuthenticated("lead/mail", params, context);

            Context tmpContext = context;
            if (tmpContext instanceof Activity) {
                if (callback != null) {
                    ((Activity)tmpContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(msg);
                        }
                    });
                }
            }

        }

    }

    /**
     * Fetches all leads from the server.
     */
    private static class FetchLeadsThread extends Thread {

        private LeadCallback callback;
        private Context context;

        public FetchLeadsThread(final Context context, final LeadCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();

            // Fetch leads from server
            AppConstants.Logger.log("FRD_LEAD", "Get leads call");
            List<NameValuePair> params = new ArrayList<>();

            String eventId = EventManager.getInstance().getEventId();
            params.add(new BasicNameValuePair("eventid", eventId));
            params.add(new BasicNameValuePair("userid", LoginManager.getUserId(context)));
            params.add(new BasicNameValuePair("lang", AppSettingsUtils.getLanguage(context, eventId)));


            // Not while a lead is stored: its row, uploaded after this answer, would be deleted with the others
            synchronized (LeadManager.class) {
                // The request runs inside the lock shared with static synchronized storeLead, so a
                // store waits for the whole round trip plus the table rewrite.
                String json = ServerApi.postAuthenticated("lead/get", params, context);

                try {

                    JSONObject jsonObject = new JSONObject(json);
                    // A non-200 status returns before anything is deleted and also skips the
                    // launcher broadcast and the callback below.
                    if (!jsonObject.getString("status").equals("200")) {
                        return;
                    }

                    // Clean leads (keep the ones not uploaded yet)

                    AppDatabase.deleteByColumn("leads", "synced", "1");

                    // Parse new leads
                    JSONArray jsonLeadArray = jsonObject.getJSONArray("data");
                    // Rows marked synced 1 are already gone here, so an exception while parsing
                    // leaves only the unsynced rows plus the leads parsed before it.
                    int size = jsonLeadArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject _prop = jsonLeadArray.getJSONObject(i);
                        // Entries with isdeleted 1 are skipped, so their earlier synced copies
                        // stay deleted locally; an entry without isdeleted throws and ends the
                        // loop.
                        if (!_prop.getString("isdeleted").equals("1")) {
                            JsonSyncParser2.parseLead(_prop);
                        }
                    }
                } catch (Exception ex) {
                    // Errors are only printed; the broadcast and callback still run afterwards.
                    ex.printStackTrace();
                }
            }

            // Reload launcher
            Bundle updateLauncher = new Bundle();
            updateLauncher.putString("MODULE_TYPE_ID", "91");
            FeatureFlags.sendBroadcast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", updateLauncher);

            final Context tmpContext = context;
            if (tmpContext instanceof Activity) {
                if (callback != null) {
                    ((Activity)tmpContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null);
                        }
                    });
                }
            }

        }

    }

}
