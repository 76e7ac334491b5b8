package com.melvovio.app.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import jobs.JobGroup;

/**
 * Opens a web page or document in the viewer that the device offers for its address, and tells
 * a WebCallback when the page has been handed on. getFileName gives the last path segment of a
 * URL. getPrimaryName and getAltName are key pieces for StringUtil.prefetchAll: hidden values of
 * the original build that were not supplied with these sources, so they are empty here.
 */
public class FileNameUtils {

    public interface WebCallback {
        void onWebClosed();
    }

    private final Context context;

    public FileNameUtils(Context context, JobGroup group) {
        this.context = context;
    }

    public void download(String url) {
        download(url, null);
    }

    public void download(String url, WebCallback callback) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "You do not have an application to support this action.", Toast.LENGTH_LONG).show();
        }
        if (callback != null) {
            callback.onWebClosed();
        }
    }

    public static String getFileName(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        return path == null ? "" : path;
    }

    public static String getPrimaryName() {
        return "";
    }

    public static String getAltName() {
        return "";
    }
}
