/*
 * Builds Android share intents for text and images and starts them, either a chooser over every
 * app that accepts a SEND action or a direct intent to one app or to email. A local file is first
 * copied by toShareUri into the public Pictures directory and exposed as a content or file Uri; if
 * that copy fails, callers fall back to plain text. fetchAndShare gets a file path from
 * unwrapParam(imageUrl) and passes it to dispatchShare, which picks the route by a numeric target:
 * 1 or 2 for a single social app, 3 for email, anything else for the chooser. ShareImageTask
 * renders a View to a JPEG and then shares it through shareContent.
 */
package com.melvovio.app.utils;

import image.ImageUtil;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.melvovio.app.TCApplication;

import appsettings.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    /**
     * Always passes an empty string as fetchAndShare's title, which dispatchShare uses as the
     * chooser or email title.
     */
    public static void shareWithCallback(final int shareTarget, final Context context, final String text, final String imageUrl, final CompositeDisposable compositeDisposable) {
        fetchAndShare(shareTarget, context, "", text, imageUrl, compositeDisposable);
    }

    /**
     * Results are returned as a String path, with an empty string meaning any failure;
     * onPostExecute treats blank or missing paths alike.
     */
    public static class ShareImageTask extends AsyncTask<String, Void, String> {
        /**
         * The fragment is held weakly so a finished fragment is not kept alive by the task; both
         * callbacks stop quietly when it has been collected.
         */
        private WeakReference<Fragment> fragmentRef;
        private String page;
        private View view;
        private DataRow postDataRow;

        public ShareImageTask(Fragment fragment, String page, View view, DataRow postDataRow) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.page = page;
            this.view = view;
            this.postDataRow = postDataRow;
        }

        @Override
        protected String doInBackground(String... strings) {
            Fragment fragment = fragmentRef.get();
            if (fragment == null) {
                return "";
            }
            if (view == null) {
                return "";
            }
            try {
                // A null bitmap means nothing could be drawn, so nothing is written.
                final Bitmap bitmap = ImageUtil.captureViewBitmap(view);
                if (bitmap == null) {
                    return "";
                }
                // mkdirs returns false both on failure and when the directory already exists, so
                // existence is checked afterwards instead of the return value.
                final String dirPath = fragment.getContext().getFilesDir() + "/images";
                File parentDir = new File(dirPath);
                parentDir.mkdirs();
                if (!parentDir.exists()) {
                    return "";
                }
                // The name is fixed, so every run overwrites the same ShareImage.jpeg.
                String fileName = "ShareImage";
                String extension = ".jpeg";
                File f = new File(parentDir, fileName + extension);
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(f);
                    // Quality 100 is the highest JPEG quality; the path is returned only after
                    // compress has written to the stream.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    return f.getAbsolutePath();
                } catch (IOException e) {
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            } catch (Exception e) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String filePath) {
            super.onPostExecute(filePath);
            Context context;
            Fragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // The file is checked again here because only an existing file is worth sharing.
            if (!StringUtil.isBlankOrNull(filePath) && new File(filePath).exists()) {
                // The share text and image come from the post row's PostText and PostImage values;
                // the text is URL-decoded only when non-blank, so null or blank is passed on
                // unchanged.
                String message = postDataRow.values.get("PostText");
                if (!StringUtil.isBlankOrNull(message)) {
                    message = StringUtil.urlDecode(message);
                }
                // The application context is used so the share does not depend on the fragment;
                // shareWithApps adds the new-task flag that starting from a non-activity context
                // needs.
                context = fragment.getContext();
                if (context == null) {
                    return;
                }
                shareContent(context.getApplicationContext(),
                        message,
                        postDataRow.values.get("PostImage"),
                        "Share",
                        filePath,
                        this.page);
            } else {
                // Show a fail message
                context = fragment.getContext();
                String errMsg = AppPrefs.getRawString("general_alert_message_something_wrong");
                Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Shares text only: no image URL and no file, so the chooser gets a text/plain intent.
     */
    public static void shareText(Context context, final String message, final String name, final String page) {
        shareWithTitle(context, message, name, page, null);
    }
    /**
     * Always calls shareWithApps with b false.
     */
    public static void shareContent(Context context, final String message, final String imageUrl, final String name, final String filePath, final String page) {
        shareWithApps(context, message, imageUrl, name, filePath, page, false);
    }
    /**
     * No file is attached.
     */
    public static void shareWithTitle(Context context, final String message, final String imageUrl, final String name, final String page) {
        shareContent(context, message, imageUrl, name, null, page);
    }
    /**
     * Targets 1 and 2 pin the intent to one app's package; if that app is absent, the
     * ActivityNotFoundException is swallowed and nothing is shown.
     */
    private static void shareToSocialApp(final int shareTarget, final Context context, final String text, final String filePath) {
        final Intent intent = new Intent("android.intent.action.SEND");
        if (1 == shareTarget) {
            intent.setPackage("com.facebook.katana");
        }
        else if (2 == shareTarget) {
            intent.setPackage("com.twitter.android");
        }
        intent.putExtra("android.intent.extra.SUBJECT", EventManager.getInstance().getEventName(context));
        // An image is attached only when the path names an existing file and the copy succeeds;
        // otherwise the same intent is sent as text.
        if (StringUtil.isBlankOrNull(filePath) || !new File(filePath).exists()) {
            intent.setType("text/plain");
        }
        else {
            final Uri uri = toShareUri(context, filePath);
            if (uri == null) {
                intent.setType("text/plain");
            }
            else {
                intent.setType("image/*");
                intent.putExtra("android.intent.extra.STREAM", uri);
            }
        }
        intent.putExtra("android.intent.extra.TEXT", text);
        // Lets the receiving app read the attached Uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {}
    }

    /**
     * Returns null after showing a toast when the copy fails; every caller then shares as text.
     */
    private static Uri toShareUri(Context context, String filePath) {
        File fileIn = new File(filePath);
        File fileOutDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // The extension is kept from the source, e.g. ".../images/ShareImage.jpeg" gives ".jpeg",
        // so the copy keeps its image type.
        String extension = filePath.substring(filePath.lastIndexOf("."));
        // The name comes from the source path's hash, so one source path always maps to one output
        // file.
        String fileOutPath = fileOutDir + "/TCShare_" + filePath.hashCode() + extension;
        File fileOut = new File(fileOutPath);
        boolean fileOutCreated = false;
        try {
            // A non-empty copy at least as new as the source is reused as is, without copying
            // again; an older or empty leftover is deleted and copied afresh.
            if (fileOut.exists()) {
                if (0 < fileOut.length() && fileOut.lastModified() >= fileIn.lastModified()) {
                    fileOutCreated = true;
                } else {
                    fileOut.delete();
                }
            }
            if (!fileOutCreated) {
                if (fileOut.createNewFile()) {
                    fileOutCreated = FileUtil.copyFile(fileIn, fileOut);
                }
            }
        } catch (Exception e) {
            AppConstants.Logger.logWithTag("Share", "Error while copying file : " + e.getMessage());
        }
        if (!fileOutCreated) {
            String errMsg = AppPrefs.getRawString("general_alert_message_something_wrong");
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
            return null;
        }
        Uri data;
        // From API 24 a file Uri cannot be handed to another app, so a FileProvider Uri is used,
        // with authority package name plus ".fileprovider".
        if (24 <= Build.VERSION.SDK_INT) {
            String authority = context.getPackageName() + ".fileprovider";
            data = FileProvider.getUriForFile(context, authority, fileOut);
        } else {
            data = Uri.fromFile(fileOut);
        }
        return data;
    }

    public static void initApplication() {
        TCApplication.clearSignatures();
    }

    /**
     * Above API 28 the chooser gets only the base intent with the stream attached; at API 28 and
     * below the text is capped and a LabeledIntent tailored per package is built for every
     * matching app and passed as initial intents.
     */
    public static void shareWithApps(Context context, final String message, final String imageUrl, final String name, final String filePath, String image, final boolean b) {
        final Intent intent = new Intent();
        Uri toShareUri = null;
        // toShareUri is called at most once here, and its Uri is reused for the base intent and
        // every per-app intent.
        if (!StringUtil.isBlankOrNull(filePath) && new File(filePath).exists()) {
            // Share image with text
            toShareUri = toShareUri(context, filePath);
            if (toShareUri == null) {
                intent.setType("text/plain");
            } else {
                intent.setType("image/*");
            }
        } else {
            intent.setType("text/plain");
        }
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.SUBJECT", EventManager.getInstance().getEventName(context));
        intent.putExtra("android.intent.extra.TEXT", message);
        Intent chooser = Intent.createChooser(intent, name);
        String realIntentData = message;
        if (28 < Build.VERSION.SDK_INT) {
            if (null != toShareUri) {
                intent.putExtra(Intent.EXTRA_STREAM, toShareUri);
            }
            // The read grant is added even when no Uri is attached.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            if (!StringUtil.isBlankOrNull(realIntentData)) {
                long dataSize = realIntentData.length();
                if (dataSize > 2048) {
                    AppConstants.Logger.logWithTag("Share", "Initial Data Size : " + dataSize);
                    // Text longer than 2048 characters is cut to the first 2047, e.g. a
                    // 3000-character message becomes 2047 characters.
                    realIntentData = realIntentData.substring(0, 2047);
                    dataSize = realIntentData.length();
                    AppConstants.Logger.logWithTag("Share", "Final Data Size : " + dataSize);
                }
            }
            final PackageManager packageManager = context.getPackageManager();
            final List queryIntentActivities = packageManager.queryIntentActivities(intent, 0);
            final ArrayList<LabeledIntent> list = new ArrayList<>();
            for (int i = 0; i < queryIntentActivities.size(); ++i) {
                final ResolveInfo resolveInfo = (ResolveInfo) queryIntentActivities.get(i);
                final String packageName = resolveInfo.activityInfo.packageName;
                final Intent intent2 = new Intent();
                intent2.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                intent2.setPackage(packageName);
                intent2.setAction("android.intent.action.SEND");
                // The type follows filePath alone and is changed again below only when an image is
                // actually attached.
                if (StringUtil.isBlankOrNull(filePath)) {
                    intent2.setType("text/plain");
                } else {
                    intent2.setType("image/*");
                }
                // b2 decides whether this app gets the image: it is true when an image URL is
                // given.
                boolean b2 = !StringUtil.isBlankOrNull(imageUrl);
                // b3 is true only when there is text and no image URL, i.e. a text-only share.
                boolean b3 = true;
                if (StringUtil.isBlankOrNull(realIntentData) || !StringUtil.isBlankOrNull(imageUrl)) {
                    b3 = false;
                }
                if (packageName.contains("facebook") && !b3) {
                    b2 = true;
                }
                if (packageName.contains("facebook") && b && !StringUtil.isBlankOrNull(realIntentData)) {
                    b2 = !realIntentData.contains("http");
                }
                // Attaching also requires the file to still exist; with a null Uri the type falls
                // back to text/plain.
                if (!StringUtil.isBlankOrNull(filePath) && new File(filePath).exists() && b2) {
                    if (toShareUri == null) {
                        intent2.setType("text/plain");
                    } else {
                        intent2.setType("image/*");
                        intent2.putExtra(Intent.EXTRA_STREAM, toShareUri);
                    }
                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                if (packageName.contains("twitter")) {
                    intent2.putExtra("android.intent.extra.TEXT", realIntentData);
                }
                else if (packageName.contains("facebook")) {
                    // Facebook text is the image value when given; a text-only share with no image
                    // value uses the cookie domain URL instead of the message.
                    if (StringUtil.isBlankOrNull(image) && b3) {
                        intent2.putExtra("android.intent.extra.TEXT", ServerUrls.getCookieDomainUrl(context));
                    }
                    else {
                        intent2.putExtra("android.intent.extra.TEXT", image);
                    }
                }
                else if (packageName.contains("android.gm")) {
                    // Gmail gets the text parsed as HTML plus the event name as subject.
                    intent2.putExtra("android.intent.extra.TEXT", realIntentData == null ? null : Html.fromHtml(realIntentData));
                    intent2.putExtra("android.intent.extra.SUBJECT", EventManager.getInstance().getEventName(context));
                }
                else if (packageName.contains("linkedin")) {
                    intent2.putExtra("android.intent.extra.TEXT", realIntentData);
                }
                else {
                    intent2.putExtra("android.intent.extra.TEXT", realIntentData);
                    intent2.putExtra("android.intent.extra.SUBJECT", EventManager.getInstance().getEventName(context));
                }
                // Each entry keeps the app's own label and icon so the chooser shows it as that
                // app.
                LabeledIntent e = new LabeledIntent(intent2, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon);
                list.add(e);
            }
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, list.toArray(new Parcelable[list.size()]));
        }
        // Needed because the context may be the application context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any start failure is only logged, so callers never see an exception.
        try {
            context.startActivity(chooser);
        }
        catch (Exception e2) {
            AppConstants.Logger.logWithTag("Share", "Error while sharing the data : " + e2.getMessage());
        }
    }

    private static void shareByEmail(Context context, final String title, final String text, final String filePath) {
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.SUBJECT", EventManager.getInstance().getEventName(context));
        if (!StringUtil.isBlankOrNull(text)) {
            intent.putExtra("android.intent.extra.TEXT", text);
        }
        // An empty recipient list leaves the address for the user to fill in.
        intent.putExtra("android.intent.extra.EMAIL", new String[0]);
        intent.setType("message/rfc822");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri;
        // The attachment is skipped when no path is given or the copy fails.
        if (!StringUtil.isBlankOrNull(filePath)) {
            uri = toShareUri(context, filePath);
        }
        else {
            uri = null;
        }
        if (uri != null) {
            intent.putExtra("android.intent.extra.STREAM", uri);
        }
        context.startActivity(Intent.createChooser(intent, title));
    }

    private static void dispatchShare(int shareTarget, final Context context, String title, String text, String imageUrl, String filePath) {
        if (1 == shareTarget || 2 == shareTarget) {
            shareToSocialApp(shareTarget, context, text, filePath);
        }
        else if (3 == shareTarget) {
            shareByEmail(context, title, text, filePath);
        }
        else if (!StringUtil.isBlankOrNull(filePath)) {
            // A file is attached through the chooser; the page value is null, so the Facebook text
            // falls back to the cookie domain URL in a text-only share.
            shareContent(context, text, imageUrl, title, filePath, null);
        }
        else {
            // Text-only chooser: no image URL and no page value.
            shareWithTitle(context, text, null, title, null);
        }
    }

    /**
     * Any exception this throws reaches fetchAndShare's error handler.
     */
    private static String unwrapParam(String path) throws Exception {
        return image.ImageUtil.INSTANCE.cacheImage(path);
    }

    /**
     * No file is attached.
     */
    public static void shareImageWithText(Context context, String title, String text, String page) {
        shareContent(context, text, null, title, null, page);
    }
    /**
     * The file path to share is produced by unwrapParam(imageUrl) off the caller's thread; the
     * subscription handle is added to compositeDisposable so the caller can dispose it.
     */
    public static void fetchAndShare(final int shareTarget, final Context context, final String title, final String text, final String imageUrl, final CompositeDisposable compositeDisposable) {
        (Single.fromCallable(() -> unwrapParam(imageUrl)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<String>() {
                    @Override
                    public void onSuccess(final String result) {
                        // The produced result is used as the file path.
                        ShareUtils.dispatchShare(shareTarget, context, title, text, imageUrl, result);
                    }

                    @Override
                    public void onSubscribe(final Disposable disposable) {
                        compositeDisposable.add(disposable);
                    }

                    @Override
                    public void onError(final Throwable t) {
                        // On failure it still shares, but with no image URL and no file, so the
                        // user gets a text-only share.
                        ShareUtils.dispatchShare(shareTarget, context, title, text, null, null);
                    }
                });
    }
}
