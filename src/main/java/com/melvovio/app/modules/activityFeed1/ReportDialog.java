/*
 * Reuses the ReportAbuse confirm-and-report flow for a single user row, which is wrapped in a
 * LiveData that already holds its value, and routes the report to a user report by id.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.melvovio.app.utils.DataRow;

/**
 * Reports a registrant (the row's id) as abusive (abusement/markAbuseRegistrant) after the user
 * confirms.
 */
public class ReportDialog extends ReportAbuse {

    public ReportDialog(Activity activity, DataRow user, ProgressDialog progressDialog) {
        super(activity, new MutableLiveData<>(user), progressDialog);
    }

    public void show() {
        confirmReportAbuse();
    }

    @Override
    protected void report(Context context, DataRow row, ActivityFeedRepository.ResultCallback callback) {
        // The report takes only the row's "id" value, and the callback is passed straight to the
        // repository.
        new ActivityFeedRepository().reportUser(context, row.values.get("id"), callback);
    }
}
