/*
 * Uploads form submissions queued in the local formsubmission table on a background thread,
 * deleting each row once the server accepts it. Rows with a lead code go to the lead form
 * endpoint, whose JSON reply decides deletion; other rows go to the general submit endpoint, where
 * a failed reply stops the whole pass. Built from an Activity, the thread can show server errors
 * as toasts; built from a Context it shows none.
 */
package app.forms;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ServerApi;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import inbox.LoginManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncThread extends Thread {
    /**
     * Null when built from a plain Context, which turns off the error toasts.
     */
    private Activity activity;
    private Context context;

    public SyncThread(Context context) {
        this.context = context;
    }

    public SyncThread(Activity activity) {
        this.activity = activity;
        // The application context is kept for the network and settings calls.
        this.context = activity.getApplicationContext();
    }

    @Override
    public void run() {
        super.run();
        List<DataRow> submissionList = AppDatabase.queryAll("formsubmission");
        for (final DataRow submission : submissionList) {
            List<NameValuePair> params = new ArrayList();

            params.add(new BasicNameValuePair("appid", AppConstants.appId));
            params.add(new BasicNameValuePair("formid", submission.getHtml("formid")));
            params.add(new BasicNameValuePair("deviceid", AppSettingsUtils.getDeviceId(this.context)));
            params.add(new BasicNameValuePair("fields", submission.getHtml("json")));
            if (LoginManager.isLoggedIn(context))
                params.add(new BasicNameValuePair("userid", LoginManager.getUserId(context)));
            String leadcode = submission.getHtmlOrDefault("leadcode", "");
            // A missing lead code reads as empty and sends the row down the general submit path
            // below.
            if (leadcode.equals(""))
                ;
            else {
                params.add(new BasicNameValuePair("leadcode", leadcode));
                String postResult = ServerApi.postAuthenticated("leadform/submit", params, this.context);
                try {
                    JSONObject json = new JSONObject(postResult);
                    // Success is the string status "200" in the reply body; any other status keeps
                    // the row queued for a later run.
                    if (json.getString("status")
                            .equals("200")) {
                        AppDatabase.deleteByColumn("formsubmission", "id", submission.getHtml("id"));
                        AnalyticsTracker.instance.trackAction("submittedform", "form", submission.getHtml("formid"));
                    } else if (activity != null)
                        try {
                            // Toasts must be shown on the UI thread, so the error text is posted
                            // there from this worker.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(activity, json.getString("error"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {

                        }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed lead submission does not stop the loop; the next row is still tried.
                continue;
            }

            String postResult = ServerApi.postAuthenticated("submitForm", params, this.context);
            // A null, empty or ERROR-prefixed reply ends the pass, leaving this and all later rows
            // in the table.
            if (postResult == null || postResult.trim()
                    .startsWith("ERROR")
                    || postResult.equals(""))
                break;
            AppDatabase.deleteByColumn("formsubmission", "id", submission.getHtml("id"));
        }
    }
}
