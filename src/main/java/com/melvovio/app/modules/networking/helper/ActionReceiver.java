/*
 * Handles the accept and deny actions fired from a contact-request notification. It first
 * dismisses the notification whose id came with the intent. It then builds a DataRow from the
 * request and registrant ids and hands it to the shared ContactManager's async accept or deny
 * call, chosen by the intent action compared case-insensitively.
 */
package com.melvovio.app.modules.networking.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NotificationHelper;
import com.melvovio.app.utils.StringUtil;

import app.networking.ContactManager;

public class ActionReceiver extends BroadcastReceiver {

    ContactManager contactHandler = new ContactManager(com.melvovio.app.TCApplication.getInstance());

    @Override
    public void onReceive(Context context, Intent intent) {
        String notificationId = "";
        if(intent.hasExtra("notificationid")){
            notificationId = intent.getStringExtra("notificationid");
        }

        // A non-blank id must be a decimal int string. A missing or blank id skips cancelling, and
        // the action still runs.
        if (!StringUtil.isBlankOrNull(notificationId))
            NotificationHelper.cancelNotification(TCApplication.getInstance(), Integer.parseInt(notificationId));

        DataRow data = new DataRow();

        if(intent.hasExtra("requestid")){
            data.put("requestid", intent.getStringExtra("requestid"));
        }
        if(intent.hasExtra("registrantid")){
            // The registrant id is stored under the key id, which is the key the ContactManager
            // calls receive.
            data.put("id", intent.getStringExtra("registrantid"));
        }

        if(intent.getAction().equalsIgnoreCase("acceptContactRequest")){
            contactHandler.acceptContactAsync(data);
        }else if(intent.getAction().equalsIgnoreCase("denyContactRequest")){
            contactHandler.denyContactAsync(data);
        }
    }
}
