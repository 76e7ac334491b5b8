/*
 * Receives Firebase Cloud Messaging callbacks and hands them to PushUtil. Each incoming message's
 * data payload is copied key by key into the extras of a new Intent, which is passed with the
 * application context to PushUtil.handleNotificationIntent. Refreshed registration tokens go to a
 * new PushUtil's async token handler, but only when they are not blank.
 */
package com.melvovio.app.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;

import java.util.Map;
import java.util.Set;

/**
 * Firebase Cloud Messaging notification service.
 *
 * @see PushUtil
 */
public class FCMFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Only the data map is forwarded, and every entry becomes a string extra under the same key. A
     * null message or null data map stops processing.
     */
    private void handlePushMessage(RemoteMessage message) {
        if (message == null || message.getData() == null) {
            return;
        }

        // The whole data map is logged before any key is copied, so a message that is dropped
        // later still appears in the log.
        AppConstants.Logger.log("PUSH_NOTI FCM", message.getData().toString());

        Map<String, String> data = message.getData();

        Set<String> keys = data.keySet();
        if (keys == null) {
            return;
        }

        Intent intent = new Intent();
        for (String key : keys) {
            intent.putExtra(key, data.get(key));
        }

        // The Intent has no action or target, so PushUtil relies only on the copied extras.
        PushUtil.handleNotificationIntent(TCApplication.getInstance().getApplicationContext(), intent);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Blank or null tokens are ignored and never reach the token handler.
        if (!StringUtil.isBlankOrNull(token)) {
            new PushUtil().handleTokenAsync(token);
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        handlePushMessage(remoteMessage);
    }

}
