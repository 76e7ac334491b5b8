/*
 * Pushes locally recorded check-ins, check-outs and deletions to the server and writes the
 * server's reply back into the local database. Each single check-in runs on a CheckInThread, which
 * reads the row, posts it through processCheckIn and hands the resulting Bundle to a handler on
 * the main looper. That handler calls the caller's callback and then starts a SyncTask.
 * syncPending replays every row still marked synced "0", either as a check-in or as a delete.
 * processCheckIn also overwrites the shared static settings and checkInType on every call.
 */
package app.checkin2;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.database.AppDatabase;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateUtils3;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInSync {

    /**
     * Last check-in settings row read by processCheckIn for the current event; shared by all
     * threads and overwritten on each call.
     */
    private static DataRow settings = null;
    /**
     * Decides how the registrant in a reply is stored; refreshed from the settings row on each
     * processCheckIn, with "fastscan" as the default.
     */
    private static String checkInType = "fastscan";

    /**
     * Returns at once: the row with this local id is posted on a new background thread, and the
     * listener, which may be null, is called later on the main thread.
     */
    public static void checkIn(Context context, String id, CheckinManager.CheckinCallback successListener) {
        new CheckInThread(context, id, successListener).start();
    }

    /**
     * Runs on the main looper, so onError reaches the callback on the UI thread whatever thread
     * sent the message.
     */
    private static class ErrorHandler extends Handler {
        Context context;
        CheckinManager.CheckinCallback listener = null;

        public ErrorHandler(Context context, CheckinManager.CheckinCallback listener) {
            super(Looper.getMainLooper());
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null && listener != null) {
                Bundle result = msg.getData();
                if (result != null) {
                    // The Bundle comes either from processCheckIn on a 400 reply or from the
                    // exception path in CheckInThread, so "error" holds the server's text or the
                    // exception message.
                    listener.onError(result.getString("id"), result.getString("scancode"), result.getString("error"));
                }
            }

            // A SyncTask starts after every error message, even when no listener was given.
            if (context != null) {
                SyncTask syncTask = new SyncTask(context);
                syncTask.execute();
            }
        }
    }

    /**
     * Main-looper counterpart of ErrorHandler for 200 replies and for failures while offline.
     */
    private static class SuccessHandler extends Handler {
        Context context;
        CheckinManager.CheckinCallback listener = null;

        public SuccessHandler(Context context, CheckinManager.CheckinCallback listener) {
            super(Looper.getMainLooper());
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null && listener != null) {
                Bundle result = msg.getData();
                if (result != null) {
                    // An absent "alreadycheckedin" flag, as in the offline Bundle, reads as false.
                    listener.onResult(result.getString("scancode"), result.getBoolean("alreadycheckedin", false));
                }
            }

            // A SyncTask starts after every success message, so each processed check-in is
            // followed by one.
            if (context != null) {
                SyncTask syncTask = new SyncTask(context);
                syncTask.execute();
            }
        }
    }

    /**
     * Lets syncCheckIns replay the pending rows without blocking its caller.
     */
    private static class SyncAllThread extends Thread {

        private Context context;

        public SyncAllThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            super.run();

            syncPendingNow(context);
        }
    }

    /**
     * Returns null when the row is already synced or the server's reply is blank, and a Bundle
     * with "id" and "scancode" otherwise. JSON errors are thrown to the caller. "status" is set
     * only for replies of "200" or "400", so any other status gives a Bundle without one.
     */
    public static Bundle processCheckIn(Context context, String id, DataRow checkinRow) throws JSONException {
        Bundle bundle = null;

        String synced = checkinRow.getStringOrDefault("synced", "");
        if (synced.equals("1")) {
            return bundle;
        }

        String scancode = checkinRow.getString("scancode");
        String category = checkinRow.getString("parenttype");
        String categoryId = checkinRow.getString("parentid");
        String action = checkinRow.getStringOrDefault("action", "");
        // "time" must hold epoch milliseconds as text; a non-numeric or missing value throws here,
        // before anything is posted.
        long _time = Long.valueOf(checkinRow.getString("time"));

        EventManager man = EventManager.getInstance();
        settings = AppDatabase.getRowWhere("checkinsettings", "eventid", man.getEventId());
        // Depends on the event id from EventManager, so the settings row must exist for the
        // current event.
        checkInType = settings.getStringOrDefault("checkintype", "fastscan");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("scancode", scancode));
        nameValuePairs.add(new BasicNameValuePair("parenttype", category));
        nameValuePairs.add(new BasicNameValuePair("parentid", categoryId));

        // The stored local time is sent as a UTC string with seconds precision, so milliseconds
        // are dropped.
        nameValuePairs.add(new BasicNameValuePair("timestamp", DateUtils3.formatUtc(new Date(_time), "yyyy-MM-dd HH:mm:ss")));

        // Only an action of exactly "checkin" uses the check-in endpoint; "checkout", an empty
        // action or anything else posts a check-out.
        String url = (action.equals("checkin")) ? "checkin/checkinRegistrant" : "checkin/checkoutRegistrant";
        String postResult = ServerApi.postAuthenticated(url, nameValuePairs, context);

        if (StringUtil.isBlankOrNull(postResult)) {
            return bundle;
        }

        JSONObject object = new JSONObject(postResult);

        bundle = new Bundle();

        bundle.putString("id", id);

        if (object.getString("status").equals("200")) {
            JSONObject data = object.getJSONObject("data");

            if (data.has("registrant")) {
                JSONObject registrant = data.getJSONObject("registrant");

                if (registrant.has("id")) {
                    registrant.getString("id");
                }

                // The match is case-insensitive, so "ScanWithDetailPages" also sends the
                // registrant to the "tmp_registrant" table instead of parseRegistrant.
                if (!checkInType.equalsIgnoreCase("scanwithdetailpages")) {
                    JsonSyncParser2.parseRegistrant(registrant);
                } else {
                    JsonSyncParser2.parseNamedRecord("tmp_registrant", registrant);
                }
            }

            //parse seating data
            if (data.has("registranteseatingdata")) {
                // Seating rows are matched on registrant, table and seat together; the key order
                // must match the three placeholders in the where clause.
                String[] key = new String[]{"registrantid", "tableid", "seatnumber"};

                String where = "registrantid =? AND tableid =? AND seatnumber=?";

                JsonSyncParser2.upsertRecordsByKey("registranteseatingdata", data.getJSONArray("registranteseatingdata"), where, key);
            }

            //parse meta-values
            if (data.has("metavalues")) {
                JsonSyncParser2.parseRecordArray("registrantmetavalue", data.getJSONArray("metavalues"));
            }

            //parse categories
            if (data.has("categories")) {
                // Category links are matched on the registrant and category pair, in the same
                // order as the placeholders.
                String[] key = new String[]{"registrantid", "categoryid"};
                String where = "registrantid =? AND categoryid =?";
                JsonSyncParser2.upsertRecordsByKey("registrantcategory", data.getJSONArray("categories"), where, key);
            }

            if (data.has("checkin")) {
                JSONObject checkin = data.getJSONObject("checkin");
                // The server's id is moved to server_id and id is replaced by the local one. This
                // server_id is what DeleteCheckInThread later sends to the server.
                checkin.put("server_id", checkin.getString("id"));
                checkin.put("id", id);
                checkin.put("action", "checkin");
                checkin.put("ischeckin", "1");
                checkin.put("synced", "1");
                // The server marks a repeat scan with alreadycheckedin 1; any other value or its
                // absence gives false.
                bundle.putBoolean("alreadycheckedin", (checkin.optInt("alreadycheckedin", 0) == 1));
                JsonSyncParser2.parseNamedRecord("checkins", checkin);
            }

            // A check-out reply is stored in the same "checkins" table, told apart by action
            // "checkout" and ischeckin "0".
            if (data.has("checkout")) {
                JSONObject checkin = data.getJSONObject("checkout");
                checkin.put("server_id", checkin.getString("id"));
                checkin.put("id", id);
                checkin.put("action", "checkout");
                checkin.put("ischeckin", "0");
                checkin.put("synced", "1");
                JsonSyncParser2.parseNamedRecord("checkins", checkin);
            }

            bundle.putString("status", "200");
            bundle.putString("scancode", scancode);

        } else if (object.getString("status").equals("400")) {
            bundle.putString("status", "400");
            bundle.putString("error", object.getString("error"));

            //remove the abandoned checkin request
            AppDatabase.deleteByColumn("checkins", "id", id);
        }

        bundle.putString("scancode", scancode);

        return bundle;
    }

    /**
     * Rows are handled one after another on the calling thread, because run() is called directly
     * rather than start(). Rows whose deleted flag is not "0" go to the delete path instead of
     * being posted again.
     */
    private static void syncPending(Context context) {
        String synced = "0";

        for (DataRow checkinRow : AppDatabase.queryWhere("checkins", "synced", synced)) {
            String deleted = checkinRow.getString("deleted");
            String id = checkinRow.getString("id");

            if (deleted.equals("0")) {
                // With a null listener no callback fires, but the handlers are still built with
                // the context, so each answered row still starts a SyncTask.
                CheckInThread syncThread = new CheckInThread(context, id, null);
                syncThread.run();
            } else {
                DeleteCheckInThread deleteThread = new DeleteCheckInThread(context, id);
                deleteThread.run();
            }
        }
    }

    /**
     * When fromStart is true the network calls run on the caller's thread and finish before this
     * returns; otherwise they run on a new SyncAllThread.
     */
    public static void syncCheckIns(Context context, boolean fromStart) {

        if (fromStart) {
            syncPending(context);
        } else {
            SyncAllThread thr = new SyncAllThread(context);
            thr.start();
        }
    }

    static void syncPendingNow(Context context) {
        syncPending(context);
    }

    /**
     * Asynchronous like checkIn, but there is no callback; the outcome shows only in whether the
     * local row disappears.
     */
    public static void deleteCheckIn(Context context, String checkInId) {
        DeleteCheckInThread thread = new DeleteCheckInThread(context, checkInId);
        thread.start();
    }

    private static class DeleteCheckInThread extends Thread {

        private Context context;
        private String checkInId;

        public DeleteCheckInThread(Context context, String checkInId) {
            this.context = context;
            this.checkInId = checkInId;
        }

        @Override
        public void run() {
            super.run();

            DataRow checkInRow = AppDatabase.getRowWhere("checkins", "id", checkInId);

            // Only rows still marked unsynced are sent for deletion; a synced row is left
            // untouched.
            if (checkInRow.getStringOrDefault("synced", "").equals("1")) {
                return;
            }

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("registrantid", checkInRow.getString("registrantid")));
            // The server is addressed by server_id, which processCheckIn stores from a check-in
            // reply.
            nameValuePairs.add(new BasicNameValuePair("id", checkInRow.getString("server_id")));

            String postResult = ServerApi.postAuthenticated("checkin/delete", nameValuePairs, context);

            // Any parse failure or non-200 status leaves the local row, so a later syncPending
            // tries the delete again.
            try {
                JSONObject jobject = new JSONObject(postResult);

                if (jobject.getString("status").equals("200")) {
                    AppDatabase.deleteByColumn("checkins", "id", checkInId);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * The constructor runs on the caller's thread, while run() does the database read, the post
     * and the reply parsing on the worker thread.
     */
    private static class CheckInThread extends Thread {

        public CheckInThread(Context context, String id, CheckinManager.CheckinCallback listener) {
            this.context = context;
            this.checkInId = id;
            this.listener = listener;

            // Prepares a Looper for the constructing thread if it lacks one; both handlers are
            // bound to the main looper regardless.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            this.successHandler = new SuccessHandler(context, listener);
            this.errorHandler = new ErrorHandler(context, listener);
        }

        private Context context;
        private String checkInId;
        private SuccessHandler successHandler;
        private ErrorHandler errorHandler;
        private CheckinManager.CheckinCallback listener = null;

        @Override
        public void run() {
            super.run();

            if (!LoginManager.isLoggedIn(context)) {
                return;
            }

            DataRow row = AppDatabase.getRowWhere("checkins", "id", checkInId);
            try {

                Bundle bundle = processCheckIn(context, checkInId, row);

                // A null Bundle, meaning already synced or a blank reply, ends the thread with no
                // callback and no SyncTask.
                if (bundle == null) {
                    return;
                }

                Message msg = new Message();
                String result = bundle.getString("status", "");

                if (StringUtil.isBlankOrNull(result)) {
                    return;
                }

                // Statuses other than "200" and "400" never get here, because processCheckIn then
                // leaves "status" unset and the blank check above returns.
                if ("200".equals(result)) {
                    msg.setData(bundle);
                    successHandler.sendMessage(msg);
                } else if ("400".equals(result)) {
                    msg.setData(bundle);
                    errorHandler.sendMessage(msg);
                }

            } catch (Exception e) {

                // With a connection present, an exception is reported as an error carrying its
                // message. Without one, it goes to the success handler, so the scan is reported as
                // done while the row stays unsynced for a later syncPending.
                if (NetworkState.isNetworkConnected()) {
                    Message errorMsg = new Message();
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("id", checkInId);
                    errorBundle.putBoolean("offline", true);
                    errorBundle.putString("scancode", row.getString("scancode"));
                    errorBundle.putString("error", e.getLocalizedMessage());
                    errorMsg.setData(errorBundle);
                    errorHandler.sendMessage(errorMsg);
                } else {
                    Message networkMsg = new Message();
                    Bundle networkBundle = new Bundle();
                    networkBundle.putString("id", checkInId);
                    networkBundle.putBoolean("offline", true);
                    networkBundle.putString("scancode", row.getString("scancode"));
                    networkMsg.setData(networkBundle);
                    successHandler.sendMessage(networkMsg);
                }

            }
        }
    }


    /**
     * Posts one check-out for every registrant of the category, using the current time. Once the
     * server answers 200, it marks local unsynced check-out rows for that category as synced, so
     * syncPending will not post them one by one. Failures are only logged.
     */
    public static void checkOutAll(Context context, String categoryName, String categoryId) {
        Date date = new Date();
        long _time = date.getTime();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("parenttype", categoryName));
        nameValuePairs.add(new BasicNameValuePair("parentid", categoryId));
        nameValuePairs.add(new BasicNameValuePair("timestamp", DateUtils3.formatUtc(new Date(_time), "yyyy-MM-dd HH:mm:ss")));

        String postResult = ServerApi.postAuthenticated("checkin/checkoutAllRegistrants", nameValuePairs, context);

        try {
            JSONObject jobject = new JSONObject(postResult);

            if (jobject.getString("status").equals("200")) {

                String s = "SELECT id FROM checkins WHERE parenttype == '%1$s' AND parentid == '%2$s' AND deleted" +
                        " == '0' AND synced == '0' AND action == 'checkout'";
                // Both values are escaped before they are put inside the quoted literals; for
                // example, a category named O'Hare becomes O''Hare.
                s = String.format(s, escapeSqlLiteral(categoryName), escapeSqlLiteral(categoryId));

                for (DataRow row : AppDatabase.rawQueryRows(s)) {
                    ContentValues values = new ContentValues();
                    values.put("synced", "1");
                    // Each matching row is updated by its own id, again escaped, because the ids
                    // come from the query just run.
                    AppDatabase.updateWhere("checkins", values, "id == '" + escapeSqlLiteral(row.getString("id")) + "'");

                }

            }
        } catch (Exception e) {
            AppConstants.Logger.error("CheckIn", "Error while performing checkout all operation : " + e.getMessage());
        }
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal.
    private static String escapeSqlLiteral(String value) {
        // A null value stays null, and each single quote is doubled, so "it's" becomes "it''s".
        return value == null ? null : value.replace("'", "''");
    }
}
