/*
 * Each public method turns its arguments into form parameters and hands them, with an endpoint
 * path, to post. post runs the request on a new thread through ServerApi.openGzipStream and parses
 * the reply. It reduces the reply to an error string and reports on the activity's UI thread. An
 * empty string means success; any other string goes to onError as the message.
 */
package meeting.api;

import android.app.Activity;

import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.ServerUrls;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Server calls for one-to-one meetings: create a meeting request, answer an invitation.
 * The call runs on a thread; the callback is told on the main thread.
 */
public class MeetingApi {

    public interface MeetingCallback {
        void onSuccess();

        void onError(String message);
    }

    public static void createMeeting(Activity activity, MeetingCallback callback, String eventId, String title,
                                     String message, String startDate, String endDate, String location,
                                     String invitees) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("eventid", eventId));
        params.add(new BasicNameValuePair("name", title));
        params.add(new BasicNameValuePair("description", message));
        params.add(new BasicNameValuePair("startdate", startDate));
        params.add(new BasicNameValuePair("enddate", endDate));
        params.add(new BasicNameValuePair("location", location));
        params.add(new BasicNameValuePair("attendees", invitees));
        post(activity, callback, "meeting/add", params);
    }

    public static void respondToMeetingWithMessage(Activity activity, MeetingCallback callback, String sessionId,
                                                   boolean accept, String message) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("sessionid", sessionId));
        // accept true sends "accepted", false sends "declined".
        params.add(new BasicNameValuePair("status", accept ? "accepted" : "declined"));
        params.add(new BasicNameValuePair("message", message));
        post(activity, callback, "meeting/respond", params);
    }

    private static void post(final Activity activity, final MeetingCallback callback, final String endpoint,
                             final List<NameValuePair> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The empty string is the success marker that the UI-thread runnable tests.
                String error = "";
                InputStream is = ServerApi.openGzipStream(endpoint, params, false);
                // Both a missing stream and a null parse result end as the "No response" error.
                JSONObject response = is != null ? ServerUrls.parseJsonResponse(is) : null;
                if (response == null) {
                    error = "No response";
                } else if (!"200".equals(response.optString("status"))) {
                    error = response.optString("error");
                    // A reply of status 500 with no error field yields "Error 500".
                    if (error.isEmpty()) {
                        error = "Error " + response.optString("status");
                    }
                }
                final String message = error;
                // The callback runs on the activity's UI thread, and the thread holds the activity
                // until then.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message.isEmpty()) {
                            callback.onSuccess();
                        } else {
                            callback.onError(message);
                        }
                    }
                });
            }
        }).start();
    }
}
