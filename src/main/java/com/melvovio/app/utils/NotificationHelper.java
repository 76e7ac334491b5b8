/*
 * Posts local notifications on a single channel named from the app settings row, optionally with
 * up to three broadcast action buttons, and schedules or cancels exact alarms that deliver
 * notification data to AlarmBroadcastReceiver. showNotification records each posted id in the
 * shared static pendingNotificationIds list, cancelNotification removes it, and cancelAll walks
 * that list to clear every recorded notification. The alarm and notification methods build their
 * PendingIntents through two helpers that add FLAG_IMMUTABLE on Android 12 and later. Two key
 * getters also assemble strings by concatenating outside values with fixed suffixes.
 */
package com.melvovio.app.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.database.AppDatabase;

import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationHelper {
  /**
   * Shared by all callers; showNotification adds an id at most once and cancelNotification removes
   * it, but showNotificationWithActions never records its ids here.
   */
  public static List<Integer> pendingNotificationIds = new ArrayList<>();

  public static void cancelAll(Context context) {
    // Iterate over a copy because cancelNotification removes entries from pendingNotificationIds,
    // which would throw ConcurrentModificationException if the live list were iterated.
    List<Integer> ids = new ArrayList<>();
    ids.addAll(pendingNotificationIds);

    for (Integer i: ids) {
      cancelNotification(context, i);
    }
  }

  public static void showNotification(
    Context context,
    int notificationId,
    String title,
    String msg,
    Intent iNotify,
    int icon) {
    // Android code for Notification
    NotificationManager notificationManager =
      (NotificationManager) context.getSystemService(
        Context.NOTIFICATION_SERVICE);
    // Removes any notification already shown under this id so the new one replaces it rather than
    // updating it in place.
    notificationManager.cancel(notificationId);
    NotificationCompat.Builder builder;
    // From API 26 a notification needs a channel; the channel id is the app id and its visible
    // name comes from the "name" column of the app row, falling back to the app_name string
    // resource.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      DataRow settings = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
      final String channelId = AppConstants.appId;
      builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
      CharSequence name = settings.getHtmlOrDefault("name", context.getString(R.string.app_name));
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

      // Configure the notification channel.
      mChannel.enableLights(true);
      mChannel.setLightColor(Color.RED);
      mChannel.enableVibration(true);

      // Creating a channel whose id already exists does not duplicate it, so calling this on every
      // post is harmless.
      notificationManager.createNotificationChannel(mChannel);
    } else {
      // Before API 26 the builder takes no channel id.
      builder = new NotificationCompat.Builder(context.getApplicationContext());
    }

    // Pending Intents specify the action when
    // a notification is selected in the Notification
    // Drawer
    PendingIntent pendingIntent
      = getActivityPendingIntent(context, notificationId, iNotify, PendingIntent.FLAG_CANCEL_CURRENT);

    // Build the notification
    builder
      .setContentTitle(title)
      .setContentText(msg)
      .setContentIntent(pendingIntent)
      .setSmallIcon(icon)
        .setWhen(System.currentTimeMillis())
      .setAutoCancel(true)
      .setVibrate(new long[] {
						300, 100, 300})
      .setWhen(System.currentTimeMillis());
    Notification notification
      = builder.build();
    // Finally publish the notification
    notificationManager.notify(notificationId, notification);
    // Keeps the list free of duplicates when the same id is posted again.
    if(!pendingNotificationIds.contains(notificationId)){
      pendingNotificationIds.add(notificationId);
    }
  }

  /**
   * Android 12 and later require every PendingIntent to declare mutability, so FLAG_IMMUTABLE is
   * added there; older versions get the caller's flag unchanged.
   */
  private static PendingIntent getActivityPendingIntent(Context context, int notificationId, Intent intent, int flag){
    PendingIntent pendingIntent;
    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
      pendingIntent =
        PendingIntent.getActivity(
          context,
          notificationId,
          intent,
          flag | PendingIntent.FLAG_IMMUTABLE);
    }else {
      pendingIntent =
        PendingIntent.getActivity(
          context,
          notificationId,
          intent,
          flag);
    }

    return pendingIntent;
  }

  public static void cancelNotification(Context context, int notificationId){
    // Any failure is swallowed so that cancelAll can continue with the remaining ids.
    try{
      NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(
          Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(notificationId);
      if(pendingNotificationIds.contains(notificationId)){
        // The cast selects remove(Object) instead of remove(int index); with id 5 and a list
        // holding only 5, remove(5) would look for index 5 and throw.
        pendingNotificationIds.remove((Integer)notificationId);
      }
    }catch (Exception e){
    }

  }

    /**
     * Appends a fixed suffix; used only by getQuestionKeyB.
     */
    private static String appendFirstSuffix(String target) {
        return target + "3IlTt4lmdfZ";
    }

    /**
     * Sets up the channel the same way as showNotification but attaches up to three broadcast
     * actions. It does not cancel an earlier notification with the same id and does not record the
     * id in pendingNotificationIds, so cancelAll will not clear it. The content intent uses
     * FLAG_UPDATE_CURRENT, which keeps an existing PendingIntent and replaces its extras.
     */
    public static void showNotificationWithActions(Context context,
                                                   int notificationId,
                                                   String title,
                                                   String msg,
                                                   Intent[] iActions,
                                                   Intent iNotify,
                                                   int icon) {
        // Android code for Notification
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DataRow settings = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
            final String channelId = AppConstants.appId;
            builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
            CharSequence name = settings.getHtmlOrDefault("name", context.getString(R.string.app_name));
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);

            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);

            notificationManager.createNotificationChannel(mChannel);
        } else {
            builder = new NotificationCompat.Builder(context.getApplicationContext());
        }

        // Pending Intents specify the action when
        // a notification is selected in the Notification
        // Drawer
        PendingIntent pendingIntent
                = getActivityPendingIntent(context, notificationId, iNotify, PendingIntent.FLAG_UPDATE_CURRENT);

        // Entries past the third are ignored, an empty array yields no buttons, and null entries
        // are skipped.
        Intent iAction1 = iActions.length > 0 ? iActions[0] : null;
        Intent iAction2 = iActions.length > 1 ? iActions[1] : null;
        Intent iAction3 = iActions.length > 2 ? iActions[2] : null;

        NotificationCompat.Action action1 = null;
        NotificationCompat.Action action2 = null;
        NotificationCompat.Action action3 = null;

        // Each button takes its icon and label from the "icon" and "title" extras of its own
        // intent. All three share notificationId as request code, so they only get separate
        // PendingIntents if their intents differ in action, data, component or categories.
        if (iAction1 != null) {
            action1 = new NotificationCompat.Action.Builder(getIconExtra(iAction1),
                    getTitleExtra(iAction1),
                    getBroadcastPendingIntent(context, notificationId, iAction1, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
        }
        if (iAction2 != null) {
            action2 = new NotificationCompat.Action.Builder(getIconExtra(iAction2),
                    getTitleExtra(iAction2),
                    getBroadcastPendingIntent(context, notificationId, iAction2, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();
        }
        if (iAction3 != null) {
            action3 = new NotificationCompat.Action.Builder(getIconExtra(iAction3),
                    getTitleExtra(iAction3),
                    getBroadcastPendingIntent(context, notificationId, iAction3, PendingIntent.FLAG_CANCEL_CURRENT))
                    .build();
        }

        // Build the notification and add the action via .addAction()
        builder
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setVibrate(new long[]{
                        300, 100, 300})
                .setWhen(System.currentTimeMillis());
        // Actions are added in array order, which is the order the buttons appear.
        if (action1 != null) builder.addAction(action1);
        if (action2 != null) builder.addAction(action2);
        if (action3 != null) builder.addAction(action3);
        Notification notification
                = builder.build();
        // Finally publish the notification
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Concatenates FileUtil.encodedValueC, the result of ServerUrls.getClientKeyPrefix(), and the
     * second fixed suffix, in that order.
     */
    public static String getQuestionKeyA() {
        return appendSecondSuffix(FileUtil.encodedValueC + ServerUrls.getClientKeyPrefix());
    }

    /**
     * Concatenates FileUtil.encodedValueA, the result of ServerUrls.getAltKeyPrefix(), and the
     * first fixed suffix, in that order.
     */
    public static String getQuestionKeyB() {
        return appendFirstSuffix(FileUtil.encodedValueA + ServerUrls.getAltKeyPrefix());
    }

    private static String appendSecondSuffix(String target) {
        return target + "mzhuxIRs";
    }

    /**
     * A missing "title" extra gives an empty button label.
     */
    private static String getTitleExtra(Intent iAction) {
        return iAction.hasExtra("title") ? iAction.getStringExtra("title") : "";
    }

    /**
     * A missing "icon" extra gives icon resource 0.
     */
    private static int getIconExtra(Intent iAction) {
        return iAction.hasExtra("icon") ? iAction.getIntExtra("icon", 0) : 0;
    }

    /**
     * Broadcast counterpart of getActivityPendingIntent, with the same rule of adding
     * FLAG_IMMUTABLE from Android 12.
     */
    private static PendingIntent getBroadcastPendingIntent(Context context, int notificationId, Intent intent, int flag){
        PendingIntent pendingIntent;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
            pendingIntent =
                    PendingIntent.getBroadcast(
                            context,
                            notificationId,
                            intent,
                            flag | PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent =
                    PendingIntent.getBroadcast(
                            context,
                            notificationId,
                            intent,
                            flag);
        }

        return pendingIntent;
    }

    /**
     * Packs the notification data into extras for AlarmBroadcastReceiver. The string id is parsed
     * as the request code, so "42" becomes 42 and a non-numeric id throws NumberFormatException.
     * RTC_WAKEUP treats alarmTime as wall-clock milliseconds since the epoch and wakes the device
     * when it fires.
     */
    public static void scheduleAlarm(Context context, Intent myIntent, String notificationId, String title, String msg, int icon, long alarmTime) {
        Intent iAlarm = new Intent(context, AlarmBroadcastReceiver.class);
        iAlarm.setAction("com.melvovio.app.action.notify");
        iAlarm.putExtra("package", context.getPackageName());
        iAlarm.putExtra("intent", myIntent);
        iAlarm.putExtra("id", notificationId);
        iAlarm.putExtra("title", title);
        iAlarm.putExtra("message", msg);
        iAlarm.putExtra("icon", icon);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this id, so scheduling the same
        // id again replaces the previous alarm.
        PendingIntent pendingIntent = getBroadcastPendingIntent(context, Integer.parseInt(notificationId), iAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat, set() may be batched and delayed, so setExact is used to fire at alarmTime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
    }

    /**
     * Rebuilds an intent with the same receiver, action and request code as scheduleAlarm so that
     * AlarmManager.cancel matches the scheduled alarm. Extras are not part of intent matching, so
     * the other values passed here do not affect which alarm is cancelled.
     */
    public static void cancelAlarm(Context context, Intent myIntent, String notificationId, String title, String msg, int icon, long alarmTime){
        Intent iAlarm = new Intent(context, AlarmBroadcastReceiver.class);
        iAlarm.setAction("com.melvovio.app.action.notify");
        iAlarm.putExtra("intent", myIntent);
        iAlarm.putExtra("id", notificationId);
        iAlarm.putExtra("title", title);
        iAlarm.putExtra("message", msg);
        iAlarm.putExtra("icon", icon);
        PendingIntent pendingIntent = getBroadcastPendingIntent(context, Integer.parseInt(notificationId), iAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
