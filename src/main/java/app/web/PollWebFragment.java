/*
 * Shows a poll page and lets its JavaScript report votes back to the app. It reuses WebFragment's
 * view setup, then registers a bridge object that page scripts reach as "androidJsInterface". Both
 * bridge calls mark the poll as voted in the local votingpolls table, and alreadyVoted also shows
 * an alert on the UI thread.
 */
package app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.database.AppDatabase;
import appsettings.AppPrefs;

import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import org.json.JSONObject;

public class PollWebFragment extends WebFragment {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        WebView webView = rootView.findViewById(R.id.webview);
        // If the layout holds no webview, super has loaded nothing and no bridge is added.
        if (webView == null) return rootView;

        webView.addJavascriptInterface(new VoteJsInterface(), "androidJsInterface");

        return rootView;
    }

    private class VoteJsInterface {

        private void saveVote(String data) {

            try {
                // Marks the poll as voted in the local database
                JSONObject json = new JSONObject(data).getJSONObject("obj");

                ContentValues values = new ContentValues();
                values.put("isvotesubmitted", "1");
                AppDatabase.updateRows("votingpolls", values, "id = ?", new String[]{ json.getString("id") });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void alreadyVoted(String data) {
            saveVote(data);
            // Bridge calls arrive off the UI thread, so the alert is posted with runOnUiThread;
            // the vote is saved even when the fragment has no activity.
            final Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(() -> DialogFactory.showAlert(activity, false, "", AppPrefs.getRawString("voting_label_poll_open_already_voted")));
        }

        @JavascriptInterface
        public void voteSubmitted(String data) {
            saveVote(data);
        }
    }

}
