/*
 * Runs an update check off the main thread: doInBackground posts the package name, platform, app
 * version and OS release to the "app/checkupdate" endpoint and caches the server's verdict in the
 * preferences from LoginManager.getAppUpdatePrefs. onPostExecute then sends an "appUpdate"
 * broadcast on the main thread, so receivers should read the cached preferences after that
 * broadcast arrives. doInBackground returns true on every path, including parse failures, so the
 * broadcast fires whether or not the check succeeded.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import inbox.LoginManager;

public class AppUpdateChecker extends AsyncTask<Void, Void, Boolean> {

    /**
     * Used on both threads: read in doInBackground for the package name and preferences, then used
     * by onPostExecute to send the broadcast.
     */
    private Context context;

    public AppUpdateChecker(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String bundleId = context.getPackageName();
        // Package names containing ".demoapp" skip the network call and the preferences, but
        // onPostExecute still broadcasts.
        if (bundleId == null || bundleId.contains(".demoapp")) {
            return true;
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("bundleid", bundleId));
        params.add(new BasicNameValuePair("os", "android"));

        String versionName = UpdateChecker.getAppVersion(context);
        SharedPreferences prefs = LoginManager.getAppUpdatePrefs(context);

        params.add(new BasicNameValuePair("appversion", versionName));
        params.add(new BasicNameValuePair("osversion", Build.VERSION.RELEASE));

        // A response that does not parse as a JSON object lands in the empty catch below and
        // leaves the preferences as they were.
        String response = ServerApi.postLegacy("app/checkupdate", params, context, false);

        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.optString("status");
            String error = obj.optString("error");
            // Status is compared as a string; optString turns a numeric 200 in the JSON into
            // "200", so either form matches.
            if (status.equals("200")) {
                JSONObject data = obj.optJSONObject("data");
                if (data != null) {
                    String shouldUpdate = data.optString("shouldupdate");
                    String notifyUser = data.optString("notifyuser");
                    String storeUrl = data.optString("storeurl");
                    // Stores the three server fields as given plus the version sent in the
                    // request.
                    if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("notifyuser", notifyUser);
                        editor.putString("shouldupdate", shouldUpdate);
                        editor.putString("storeurl", storeUrl);
                        editor.putString("version", versionName);
                        // commit writes synchronously and returns once the write is done, here on
                        // the background thread.
                        editor.commit();
                    }
                }
            }
            else if (status.equals("304")) {
                String message = obj.optString("message");
                // A 304 clears the three cached fields to empty strings but still records the
                // current version; 400 below does the same, and any other status leaves the
                // preferences untouched.
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("notifyuser", "");
                    editor.putString("shouldupdate", "");
                    editor.putString("storeurl", "");
                    editor.putString("version", versionName);
                    editor.commit();
                }
            }
            else if (status.equals("400")) {
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("notifyuser", "");
                    editor.putString("shouldupdate", "");
                    editor.putString("storeurl", "");
                    editor.putString("version", versionName);
                    editor.commit();
                }
            }
        } catch (Exception ex) {
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The intent carries no extras, so receivers learn the result only through the preferences
        // written in doInBackground.
        Intent intent = new Intent("appUpdate");
        context.sendBroadcast(intent);
    }

}
