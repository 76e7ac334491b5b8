/*
 * Decides and records check-ins and check-outs for a fragment, writing each outcome into the
 * caller's DataRow under "result" (plus "error" on a server 400). In offline mode, checkInRefusal
 * and the inline rules in checkOut first test the request against local settings, session and
 * registrant tables. CheckinManager then stores the record locally. Only when offline mode is off
 * and the device is online is the stored row pushed through CheckInSync.processCheckIn, and the
 * returned Bundle is mapped to a result code. The two queue methods start background work under
 * one shared task name, so at most one check-in or check-out task runs at a time.
 */
package app.checkin;

import android.os.Bundle;

import com.melvovio.app.BaseFragment;
import appsettings.AppPrefs;
import app.checkin2.CheckInSync;
import app.checkin2.CheckinManager;
import app.database.AppDatabase;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Abstract fragment that implements only the pre-execute and cancel callbacks, both empty; it
 * passes itself as both owner and callback when it queues a task.
 */
public abstract class CheckInHandler extends BaseFragment implements BackgroundTaskUtil.TaskCallback {

    /**
     * The access rules of a check-in in download (offline) mode, which the scan, the search, the
     * detail and the self-service check-in share: the result that refuses it, or null.
     */
    public static String checkInRefusal(String parentType, String parentId, String scancode) {
        // The event-wide settings row. Its "restrict" flag governs only non-session parents.
        DataRow checkinSettingsRow = AppDatabase.getRowWhere("checkinsettings", "eventid", EventManager.getInstance().getEventId());
        boolean isRestrictRegistrants = checkinSettingsRow.getStringOrDefault("restrict", "0").equals("1");
        //valid check-ins
        if (parentType.equals("session")) {
            //check last checkinpercentage of this session
            DataRow sessionRow = AppDatabase.getRowWhere("sessions", "id", parentId);

            // Session dates are read as local-time "yyyy-MM-dd HH:mm:ss" strings.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate;
            Date endDate;
            // A missing setting defaults to "0", which turns the time cutoff off.
            String lastAllowedPercentage = checkinSettingsRow.getStringOrDefault("sessionlastallowedcheckinpercentage", "0");
            // An unparsable session date throws ParseException and skips only the cutoff; the
            // restriction checks below still run. A non-numeric percentage throws
            // NumberFormatException, which this catch does not handle.
            try {
                int lastAllowedCheckInPercentageInt = Integer.parseInt(lastAllowedPercentage);
                if (lastAllowedCheckInPercentageInt > 0) {
                    startDate = inputFormat.parse(sessionRow.getString("startdate"));
                    endDate = inputFormat.parse(sessionRow.getString("enddate"));
                    long startInSeconds = TimeUnit.MILLISECONDS.toSeconds(startDate.getTime());
                    long endInSeconds = TimeUnit.MILLISECONDS.toSeconds(endDate.getTime());
                    long totalTimeInSeconds = endInSeconds - startInSeconds;
                    long timePassedSinceStart = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - startInSeconds;

                    // The total is divided by 100 before the multiply, so it is truncated. For a
                    // 7200 s session at 50%: 7200/100 = 72, and 72 * 50 = 3600, so check-in is
                    // refused once 3600 s have passed since the start. For a 150 s session,
                    // 150/100 = 1 gives 50 s, not 75 s.
                    long lastAllowedForCheckInInSeconds = (totalTimeInSeconds / 100) * lastAllowedCheckInPercentageInt;
                    // Before the session starts, timePassedSinceStart is negative and stays below
                    // any positive cutoff, so the request passes this check.
                    if (timePassedSinceStart >= lastAllowedForCheckInInSeconds) {
                        return "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED";
                    }
                }
            } catch (ParseException ignored) {

            }

            // Sessions use their own "restrict" flag, and the event-wide flag is ignored for them.
            boolean isRestrictRegistrantSession = sessionRow.getStringOrDefault("restrict", "0").equals("1");
            if (isRestrictRegistrantSession) {
                DataRow registrantRow = CheckinManager.findRegistrantByScancode(scancode);
                // The lookup returns a row without an "id" when no registrant matches the
                // scancode.
                if (!registrantRow.hasValue("id")) {
                    return "RESULT_INVALID_REGISTRANT";
                } else if (AppDatabase.countRows("personal_download", "eventid = ? AND registrantid = ?  AND tableid = ? AND isdeleted = 0", new String[]{EventManager.getInstance().getEventId(), registrantRow.getString("id"), sessionRow.getString("id")}) == 0) {
                    // Reached when the registrant has no live (isdeleted = 0) personal_download
                    // row for this session.
                    return "RESULT_ACCESS_DENIED";
                } else if (AppDatabase.countRows("personal_download", "eventid = ? AND registrantid = ?  AND tableid = ? AND isdeleted = 1", new String[]{EventManager.getInstance().getEventId(), registrantRow.getString("id"), sessionRow.getString("id")}) == 1) {
                    // Reached only with at least one live row; exactly one deleted row for the
                    // same registrant and session still denies access.
                    return "RESULT_ACCESS_DENIED";
                }
            }
        } else {
            // Non-session parents only require that the scancode belongs to a known registrant,
            // and only when the event restricts registrants.
            if (isRestrictRegistrants) {
                DataRow registrantRow = CheckinManager.findRegistrantByScancode(scancode);
                if (!registrantRow.hasValue("id")) {
                    return "RESULT_INVALID_REGISTRANT";
                }
            }
        }
        // Null means no rule refuses the check-in.
        return null;
    }

    /**
     * Fills dataRow "result" with a RESULT_ code and does not rethrow; any exception ends in
     * RESULT_FAILED.
     */
    protected void checkIn(String parentType, String parentId, DataRow dataRow) {
        try {
            // The offline flag is stored per event, keyed by the current event id.
            boolean isOfflineUsage = PrefsHelper.OfflineCheckinSync.isOfflineUsage(getContext(), EventManager.getInstance().getEventId());

            if (isOfflineUsage) {
                // Local rules run only in offline mode; online, the result comes from the server
                // response instead.
                String refusal = checkInRefusal(parentType, parentId, dataRow.getString("scancode"));
                if (refusal != null) {
                    dataRow.values.put("result", refusal);
                    return;
                }
            }

            CheckinManager checkinManager = new CheckinManager(getContext().getApplicationContext(), parentType, parentId);
            // The check-in is stored locally before any sync, so it exists even when the sync then
            // fails.
            final String checkInId = checkinManager.insertCheckin(dataRow.getString("scancode"));

            // Sync happens only when offline mode is off and the network is up; every other case
            // reports success from the local insert alone.
            if (!isOfflineUsage && NetworkState.isOnline(getContext())) {
                final DataRow checkInRow = AppDatabase.getRowWhere("checkins", "id", checkInId);
                CheckInSync checkInSync = new CheckInSync();
                Bundle result = CheckInSync.processCheckIn(getContext().getApplicationContext(), checkInId, checkInRow);
                // A null Bundle from the sync gives RESULT_FAILED here.
                if (result == null) {
                    if (isOfflineUsage) {
                        dataRow.values.put("result", "RESULT_CHECK_IN_SUCCESS");
                    } else {
                        dataRow.values.put("result", "RESULT_FAILED");
                    }
                } else {
                    String status = result.getString("status", "");
                    // A missing "status" arrives as "" from the default and counts as a failure.
                    if (StringUtil.isBlankOrNull(status)) {
                        dataRow.values.put("result", "RESULT_FAILED");
                    } else if ("200".equals(status)) {
                        // A 200 still separates a repeat scan from a new check-in by the
                        // "alreadycheckedin" flag.
                        boolean alreadyCheckedIn = result.getBoolean("alreadycheckedin", false);
                        if (alreadyCheckedIn) {
                            dataRow.values.put("result", "RESULT_ALREADY_CHECK_IN");
                        } else {
                            dataRow.values.put("result", "RESULT_CHECK_IN_SUCCESS");
                        }
                    } else if ("400".equals(status)) {
                        dataRow.values.put("result", "RESULT_FAILED");
                        // The server's message is passed to the caller alongside the failure code.
                        dataRow.values.put("error", result.getString("error"));
                    } else {
                        dataRow.values.put("result", "RESULT_FAILED");
                    }
                }
            } else {
                dataRow.values.put("result", "RESULT_CHECK_IN_SUCCESS");
            }
            // Returning here skips the fallback failure below, which only the catch path reaches.
            return;
        } catch (Exception e) {
            AppConstants.Logger.error("CheckIn Search", "Error while doing checkIn : " + e.getMessage());
        }
        dataRow.values.put("result", "RESULT_FAILED");
    }

    /**
     * Same flow as checkIn but with its own inline offline rules: there is no time cutoff and no
     * deleted-row check, and a 200 always means success.
     */
    protected void checkOut(String parentType, String parentId, DataRow dataRow) {
        try {
            DataRow settingsRow = AppDatabase.getRowWhere("checkinsettings", "eventid", EventManager.getInstance().getEventId());
            // Read before the offline test even though only the offline branch uses it.
            boolean isRestrict = settingsRow.getStringOrDefault("restrict", "0").equals("1");
            boolean isOfflineUsage = PrefsHelper.OfflineCheckinSync.isOfflineUsage(getContext(), EventManager.getInstance().getEventId());

            if (isOfflineUsage) {
                if (parentType.equals("session")) {
                    DataRow sessionRow = AppDatabase.getRowWhere("sessions", "id", parentId);
                    boolean isRestrictRegistrantSession = sessionRow.getStringOrDefault("restrict", "0").equals("1");
                    if (isRestrictRegistrantSession) {
                        DataRow registrantRow = CheckinManager.findRegistrantByScancode(dataRow.getString("scancode"));
                        if (!registrantRow.hasValue("id")) {
                            dataRow.values.put("result", "RESULT_INVALID_REGISTRANT");
                            return;
                        } else if (AppDatabase.countRows("personal_download", "eventid = ? AND registrantid = ? AND tableid = ? AND isdeleted = 0", new String[]{EventManager.getInstance().getEventId(), registrantRow.getString("id"), sessionRow.getString("id")}) == 0) {
                            dataRow.values.put("result", "RESULT_ACCESS_DENIED");
                            return;
                        }
                    }
                } else {
                    if (isRestrict) {
                        DataRow registrantRow = CheckinManager.findRegistrantByScancode(dataRow.getString("scancode"));
                        if (!registrantRow.hasValue("id")) {
                            dataRow.values.put("result", "RESULT_INVALID_REGISTRANT");
                            return;
                        }
                    }
                }
            }

            CheckinManager checkinManager = new CheckinManager(getContext().getApplicationContext(), parentType, parentId);
            // The check-out is saved in the "checkins" table and synced with the same
            // processCheckIn call as a check-in.
            final String checkOutId = checkinManager.insertCheckout(dataRow.getString("scancode"));

            if (!isOfflineUsage && NetworkState.isOnline(getContext())) {
                final DataRow checkOutRow = AppDatabase.getRowWhere("checkins", "id", checkOutId);
                CheckInSync checkInSync = new CheckInSync();
                Bundle result = CheckInSync.processCheckIn(getContext().getApplicationContext(), checkOutId, checkOutRow);

                if (result == null) {
                    if (isOfflineUsage) {
                        dataRow.values.put("result", "RESULT_CHECK_OUT_SUCCESS");
                    } else {
                        dataRow.values.put("result", "RESULT_FAILED");
                    }
                } else {
                    String status = result.getString("status", "");
                    if (StringUtil.isBlankOrNull(status)) {
                        dataRow.values.put("result", "RESULT_FAILED");
                    } else if ("200".equals(status)) {
                        dataRow.values.put("result", "RESULT_CHECK_OUT_SUCCESS");
                    } else if ("400".equals(status)) {
                        dataRow.values.put("result", "RESULT_FAILED");
                        dataRow.values.put("error", result.getString("error"));
                    } else {
                        dataRow.values.put("result", "RESULT_FAILED");
                    }
                }
            } else {
                // Offline mode or no network: the local insert alone counts as a successful
                // check-out.
                dataRow.values.put("result", "RESULT_CHECK_OUT_SUCCESS");
            }
            return;
        } catch (Exception e) {
            AppConstants.Logger.error("CheckIn Search", "Error while doing checkOut : " + e.getMessage());
        }
        dataRow.values.put("result", "RESULT_FAILED");
    }

    /**
     * If a task with this name is already running, the request is dropped rather than queued.
     */
    protected void queueCheckInTask(Object params) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_CHECK_IN_OUT")) {
            return;
        }

        // The progress message is the localized "uploading" string.
        BackgroundTaskUtil.executeWithLifecycleMessage(this, this, "TASK_CHECK_IN_OUT", params, AppPrefs.getString("photosharer_alert_message_uploading"));
    }

    /**
     * Uses the same task name as check-in, so a running check-in also blocks a check-out.
     */
    protected void queueCheckOutTask(Object params) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_CHECK_IN_OUT")) {
            return;
        }

        BackgroundTaskUtil.executeWithLifecycleMessage(this, this, "TASK_CHECK_IN_OUT", params, AppPrefs.getString("photosharer_alert_message_uploading"));
    }

    @Override
    public void onTaskPreExecute(String taskName) {
    }

    @Override
    public void onTaskCancelled(String taskName, Object data) {
    }
}
