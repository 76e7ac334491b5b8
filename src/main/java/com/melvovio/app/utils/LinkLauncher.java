/*
 * Opens destinations outside the app. openWalletApp launches one specific installed package, or
 * shows a localised toast when that package is absent. openResolvedLink fetches JSON from the
 * given URL on a one-off background thread and reads its "data" field as the target. It then opens
 * the target with ACTION_VIEW on the main thread and reports progress through the ActionCallback.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import callbacks.ActionCallback;
import appsettings.AppPrefs;

public class LinkLauncher {

    public static void openWalletApp(Context context) {
        if (context == null) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return;
        }
        Intent intent = packageManager.getLaunchIntentForPackage("com.google.android.apps.walletnfcrel");
        if (intent != null) {
            // getLaunchIntentForPackage returns an intent with launch flags already set; zeroing
            // them starts it as a plain launch from the given context.
            intent.setFlags(0);
            context.startActivity(intent);
        } else {
            // The toast text comes from AppPrefs by key, so its wording follows the app's string
            // settings.
            Toast.makeText(context, AppPrefs.getRawString("general_alert_message_wallet_not_installed_android"), Toast
                    .LENGTH_LONG).show();
        }
    }

    public static void openResolvedLink(final Context activity, final String url, final ActionCallback callback) {
        // onStarted runs synchronously on the calling thread, before any network work begins.
        callback.onStarted();
        // Each call gets its own single-thread executor. The shutdown at the end lets the one
        // queued task finish and then lets the thread end.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String link = null;
                try {
                    // The request runs off the main thread. Any network error, unparsable body or
                    // missing "data" field lands in the catch.
                    String res = ServerApi.get(url, null);
                    JSONObject js = new JSONObject(res);
                    link = js.getString("data");
                } catch (Exception e) {
                    // Failure is reported on the main thread. link stays null, so the success
                    // branch below is skipped and the callback sees only onFailed.
                    handler.post(() -> notifyFailure(callback));
                }
                if (link != null) {
                    final String s = link;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // onCompleted is reported before the view intent is started, on the
                            // main thread.
                            callback.onCompleted();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(s));
                            activity.startActivity(intent);
                        }
                    });
                }
            }

            private void notifyFailure(ActionCallback cb) {
                // The failure message passed to the callback is always empty.
                cb.onFailed("");
            }
        });
        executor.shutdown();
    }


}
