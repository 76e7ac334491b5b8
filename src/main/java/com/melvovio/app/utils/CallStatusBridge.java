/*
 * Turns call-status strings posted from JavaScript into native effects. generalCallBack runs the
 * branch for the first marker the string contains: it plays or stops the device ringtone, shows or
 * hides the video call view on the current activity, or relays the status back through ChatManager
 * under the stored callback name. setJsCallbackName and setUnavailableOnCancel set state that the
 * UNAVAILABLE and CALLENDED branches clear again, so both must be set again before each call that
 * should report back.
 */
package com.melvovio.app.utils;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import app.chat.ChatManager;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;

public class CallStatusBridge {

    /**
     * Name passed to ChatManager with status reports; while it is null, MEETINGJOINED and
     * UNAVAILABLE are not relayed.
     */
    private String jsCallbackName = null;
    private boolean unavailableOnCancel = false;
    /**
     * Kept between callbacks so that any later status can stop the ringtone started for
     * CALLRECEIVED.
     */
    private Ringtone ringtone;

    // Stops the ringtone if it is still playing after 30 seconds.
    private void scheduleRingtoneStop() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ringtone != null && ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }
        }, 30 * 1000);
    }

    public void setJsCallbackName(String jsCallbackName) {
        this.jsCallbackName = jsCallbackName;
    }

    /**
     * Exposed to the WebView's JavaScript, which calls it with a status string.
     */
    @JavascriptInterface
    public void generalCallBack(String result) {
        Log.v("FRD_VIDEO", result);

        // A cancelled call is reported as unavailable when requested.
        if(unavailableOnCancel && result.contains("CALLCANCELLED")) {
            if(ringtone != null) {
                ringtone.stop();
            }
            // The rewritten value matches no branch before UNAVAILABLE, so in this mode a
            // CALLCANCELLED input is relayed as UNAVAILABLE and clears the stored state, instead
            // of only stopping the ringtone.
            result = "UNAVAILABLE";
        }

        // Markers are found with contains and checked in this order, so a string that holds
        // several of them runs only the first matching branch.
        if(result.contains("CALLRECEIVED")) {
            TCActivity tcActivity = TCApplication.getInstance().getCurrentActivity();
            if(tcActivity == null) return;
            try {
                // Stopping the previous ringtone before the field is replaced keeps a repeated
                // CALLRECEIVED from leaving an earlier ringtone playing with no reference to it.
                if (ringtone != null) {
                    ringtone.stop();
                }
                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                ringtone = RingtoneManager.getRingtone(tcActivity, ringtoneUri);
                // Looping needs API 28; on older devices the ringtone plays once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                ringtone.play();
                scheduleRingtoneStop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            tcActivity.displayVideoCall();
        }
        else if(result.contains("CALLJOINING")) {
            TCActivity tcActivity = TCApplication.getInstance().getCurrentActivity();
            if(tcActivity == null) return;

            tcActivity.displayVideoCall();
            if(ringtone != null) {
                ringtone.stop();
            }
        }
        else if(result.contains("CALLCANCELLED")) {
            if(ringtone != null) {
                ringtone.stop();
            }
        }
        else if(result.contains("MEETINGJOINED")) {
            if(jsCallbackName == null) return;
            ChatManager.sendVideoCallStatus(TCApplication.getInstance().getCurrentActivity(), "MEETINGJOINED", jsCallbackName);
        }
        else if(result.contains("UNAVAILABLE")) {
            if(jsCallbackName != null) {
                ChatManager.sendVideoCallStatus(TCApplication.getInstance().getCurrentActivity(), "UNAVAILABLE", jsCallbackName);
            }
            unavailableOnCancel = false;
            jsCallbackName = null;
        }
        else if(result.contains("CALLENDED")) {
            unavailableOnCancel = false;
            jsCallbackName = null;
            if(ringtone != null) {
                ringtone.stop();
            }
            TCActivity tcActivity = TCApplication.getInstance().getCurrentActivity();
            if(tcActivity == null) return;
            tcActivity.hideVideoCallContainer();
        }
    }

    public void setUnavailableOnCancel(boolean unavailableOnCancel) {
        this.unavailableOnCancel = unavailableOnCancel;
    }
}
