/*
 * Shows a self-service check-in/check-out control for an event or one of its sessions, either as a
 * clickable cell in a view group or as an item in the options menu. Both paths pick the target the
 * same way: a null linkedId means the event currentId, otherwise the session linkedId. They build
 * a CheckinManager for that target and ask whether the registrant's scancode is checked in; a
 * checked-in registrant gets checkOut, anyone else checkIn. Callbacks then record an analytics
 * action and relabel the control from the refreshed state. The menu path needs addCheckinMenuItem
 * to have added item 68434 before onCheckinMenuItem will act on a press.
 */
package app.checkin2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;
import inbox.LoginManager;

public class CheckinUi {
    /**
     * Adds the check-in cell only after every gate passes, so a failed check leaves viewGroup's
     * visibility untouched. frontend and setIcon choose the icon style; showProgress and setIcon
     * are handed on to the click listener.
     */
    public static void addCheckinCell(ViewGroup viewGroup, String currentId, String linkedId, FragmentActivity fa, boolean frontend, boolean showProgress, boolean setIcon) {
        // The check-in launcher module must be enabled for this event, or no cell is added.
        if (!LauncherModules.hasLauncherForEvent(LauncherModules.CHECKIN,currentId)) {
            return;
        }

        if (!LoginManager.isLoggedIn(fa)) {
            return;
        }

        // Both id and scancode must be present, because check-in state is looked up and changed by
        // scancode.
        DataRow registrant = LoginManager.getRegistrant(fa);
        if (!registrant.hasColumn("id")) {
            return;
        }

        if(!registrant.hasColumn("scancode")){
            return;
        }

        // Example: linkedId null reads selfserviceeventcheckin from the event's checkinsettings
        // row, linkedId "7" reads selfservicesessioncheckin. A missing value defaults to "0" and
        // hides the cell.
        DataRow settings = AppDatabase.getRowWhere("checkinsettings", "eventid", currentId);
        String selfServiceSetting = linkedId == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin";
        if (settings.getString(selfServiceSetting, "0").equals("0")) {
            return;
        }

        // The container is revealed only here, once all checks above have passed.
        viewGroup.setVisibility(View.VISIBLE);
        String type = linkedId == null ? "event" : "session";
        String id = linkedId == null ? currentId : linkedId;

        CheckinManager checkinManager = new CheckinManager(fa, type, id);
        // The initial label reflects the current state: check-out text when already checked in,
        // check-in text otherwise.
        boolean isCheckedIn = checkinManager.isCheckedIn(registrant.getString("scancode", null));

        Cell checkInCell;
        // Frontend with setIcon uses the tinted generic check-in icon; frontend without it uses a
        // state-specific check-out or check-in icon; non-frontend uses the tinted icon plus a
        // separator color.
        if (frontend) {
            if (setIcon) {
                String text;
                if (isCheckedIn) {
                    text = AppPrefs.getRawString("checkin_label_check_out");
                } else {
                    text = AppPrefs.getRawString("checkin_label_check_in");
                }
                checkInCell = com.melvovio.app.utils.ViewUtils.addClickableCell(viewGroup, text, null, ViewUtils.loadMultiplyTintedDrawable(viewGroup.getContext(), R.drawable.icon_checkin, AppPrefs.getInt("actionImageOverlayColor")));
            } else {
                String text;
                if (isCheckedIn) {
                    text = AppPrefs.getRawString("checkin_label_check_out");
                } else {
                    text = AppPrefs.getRawString("checkin_label_check_in");
                }
                checkInCell = com.melvovio.app.utils.ViewUtils.addClickableCell(viewGroup, text, null, isCheckedIn ? viewGroup.getResources().getDrawable(R.drawable.ic_checkout) : viewGroup.getResources().getDrawable(R.drawable.ic_checkin));
            }
        } else {
            String text;
            if (isCheckedIn) {
                text = AppPrefs.getRawString("checkin_label_check_out");
            } else {
                text = AppPrefs.getRawString("checkin_label_check_in");
            }
            checkInCell = com.melvovio.app.utils.ViewUtils.addClickableCell(viewGroup, text, null, ViewUtils.loadMultiplyTintedDrawable(viewGroup.getContext(), R.drawable.icon_checkin, AppPrefs.getInt("actionImageOverlayColor")));
            checkInCell.setSeparatorColor();
        }

        // The listener keeps the same flags so it can refresh text and icon in the same style
        // after each request.
        checkInCell.setOnClickListener(new CheckinClickListener(checkInCell, currentId, linkedId, fa, showProgress, setIcon));
        checkInCell.setBackgroundDrawable(com.melvovio.app.utils.ViewUtils.getDefaultBackground());
    }

    /**
     * Will handle the case for checkin menu options
     *
     * @param item item that was pressed
     * @param currentId current event id of the activity calling this method
     * @param linkedId linked session id of the pressed item
     * @param fa your activity
     */
    public static void onCheckinMenuItem(MenuItem item, String currentId, String linkedId, FragmentActivity fa) {
        // Only the item created by addCheckinMenuItem, which uses this same id, is handled; other
        // items are ignored.
        if (item.getItemId() != 68434) {
            return;
        }

        // A logged-out user is sent to the login screen rather than attempting a check-in without
        // a registrant.
        if (!LoginManager.isLoggedIn(fa)) {
            startLogin(fa);
            return;
        }

        performCheckin(item, currentId, linkedId, fa);
    }

    /**
     * Will add the checkin menu item and set the title for it
     *
     * @param currentId current event id of the activity calling this method
     * @param linkedId linked session id of the pressed item
     * @param fa your activity
     */
    public static void addCheckinMenuItem(Menu menu, MenuInflater inflater, String currentId, String linkedId, FragmentActivity fa){
        // Same gates as addCheckinCell, plus two menu-specific ones: no item when any my-profile
        // launcher exists, and none for sessions flagged as meetings.
        if (!LauncherModules.hasLauncherForEvent(LauncherModules.CHECKIN, currentId)){
            return;
        }

        if (LauncherModules.hasLauncherOfType(LauncherModules.MY_PROFILE)) {
            return;
        }

        // The registrant stays null when logged out, and the null test below then returns without
        // adding an item.
        DataRow registrant = null;
        if (LoginManager.isLoggedIn(fa)) {
            registrant = LoginManager.getRegistrant(fa.getApplicationContext());
        }

        if (registrant == null || !registrant.hasColumn("id")) {
            return;
        }

        if(!registrant.hasColumn("scancode")){
            return;
        }

        DataRow settings2 = AppDatabase.getRowWhere("checkinsettings", "eventid", currentId);
        String selfServiceSetting2 = linkedId == null ? "selfserviceeventcheckin" : "selfservicesessioncheckin";
        if (settings2.getString(selfServiceSetting2, "0").equals("0")) {
            return;
        }

        // The menu size is captured before any item is added, so zero means this check-in item
        // will be the first entry.
        int isFirstMenuItem = menu.size();
        if (linkedId != null) {
            // A session whose meeting column equals "1" gets no check-in item; other values,
            // including a missing one, continue.
            DataRow sessionSettings = AppDatabase.getRowWhere("sessions",
                    "id", linkedId);

            if (sessionSettings.getString("meeting","").equals("1")) {
                return;
            }
        }
        String type = linkedId == null ? "event" : "session";
        String id = linkedId == null ? currentId : linkedId;
        CheckinManager checkinManager = new CheckinManager(fa, type, id);
        boolean isCheckedIn = checkinManager.isCheckedIn(registrant.getString("scancode"));
        String actionTitle = "";
        if (isCheckedIn) {
            actionTitle = "checkin_label_check_out";
        } else {
            actionTitle = "checkin_label_check_in";
        }
        // The title holds a preference key chosen by state, resolved to display text only when the
        // item is created.
        MenuItem item = menu.add(0, 68434, 0, AppPrefs.getRawString(actionTitle));
        // As the first item it is shown in the action bar with an icon tinted by navigationColor
        // when there is room; otherwise it appears as text only.
        if (isFirstMenuItem == 0) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setIcon(ViewUtils.loadMultiplyTintedDrawable(fa, R.drawable.ic_checkin, AppPrefs.getInt("navigationColor")));
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    /**
     * Opens login for a result with request code 0, passing homebutton and restart flags for the
     * login screen to read.
     */
    private static void startLogin(Activity activity) {
        Intent intent = Login.createIntent(activity);
        intent.putExtra("homebutton", true);
        intent.putExtra("restart", true);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Toggles the target's state for the menu path and, once the result arrives, retitles the same
     * MenuItem to the next available action.
     */
    private static void performCheckin(final MenuItem item, final String currentId, final String linkId, FragmentActivity fa) {
        DataRow registrant = LoginManager.getRegistrant(fa);
        String type = linkId == null ? "event" : "session";
        String id = linkId == null ? currentId : linkId;
        final CheckinManager checkinManager = new CheckinManager(fa, type, id);

        CheckinManager.CheckinCallback callback = new CheckinManager.CheckinCallback() {
            @Override
            public void onResult(String scancode, boolean checkinResult) {
                String name = "";
                if (linkId == null) {
                    name = AppDatabase.getRowWhere("events", "id", currentId).getString("name");
                } else {
                    name = AppDatabase.getRowWhere("sessions", "id", linkId).getString("name");
                }
                // State is re-read after the request rather than assumed from the branch taken, so
                // the analytics action and the title follow what CheckinManager now reports.
                boolean isCheckedIn = checkinManager.isCheckedIn(scancode);
                if (isCheckedIn) {
                    AnalyticsTracker.instance.trackAction("checkin", StringUtil.isBlankOrNull(linkId) ? "event" : "session", StringUtil.isBlankOrNull(linkId) ? currentId : linkId);
                } else {
                    AnalyticsTracker.instance.trackAction("checkout", StringUtil.isBlankOrNull(linkId) ? "event" : "session", StringUtil.isBlankOrNull(linkId) ? currentId : linkId);
                }
                String title;
                if (isCheckedIn) {
                    title = AppPrefs.getRawString("checkin_label_check_out");
                } else {
                    title = AppPrefs.getRawString("checkin_label_check_in");
                }
                item.setTitle(title);
            }

            @Override
            public void onSkipped() {

            }

            @Override
            public void onError(String scancode, String errorMessage, String errorResultHeader) {

            }
        };
        // Toggle rule: a checked-in registrant is checked out, anyone else is checked in, with the
        // same callback serving both.
        if (checkinManager.isCheckedIn(registrant.getString("scancode"))) {
            checkinManager.checkOut(registrant.getString("scancode"), callback);
        } else {
            checkinManager.checkIn(registrant.getString("scancode"), callback);
        }
    }

    /**
     * Package-visible wrapper that lets other code in this package start the same login flow.
     */
    static void openLogin(Activity activity) {
        startLogin(activity);
    }

    /**
     * Click handler for the check-in cell; it keeps the identifiers and display flags given to
     * addCheckinCell and one lazily created progress dialog per cell.
     */
    private static class CheckinClickListener implements View.OnClickListener {
        private Cell checkInCell;
        private String currentId;
        private String linkedId;
        private FragmentActivity fa;
        /**
         * Created on first use and reused on later clicks of the same cell.
         */
        private ProgressDialog progressDialog;
        private boolean showProgress;
        private boolean showIcon;

        public CheckinClickListener(Cell checkInCell, String currentId, String linkedId, FragmentActivity fa, boolean showProgress, boolean showIcon) {
            this.checkInCell = checkInCell;
            this.currentId = currentId;
            this.linkedId = linkedId;
            this.fa = fa;
            this.showProgress = showProgress;
            this.showIcon = showIcon;
        }

        /**
         * Does nothing when showProgress was false; otherwise builds the dialog once and shows it.
         */
        private void showProgress() {
            if (!showProgress) {
                return;
            }
            // The dialog is not cancelable, so the user cannot dismiss it while a request is
            // running; it closes only through hideProgress.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(fa);
                progressDialog.setMessage(AppPrefs.getRawString("general_alert_message_loading"));
                progressDialog.setCancelable(false);
            }

            progressDialog.show();
        }

        /**
         * Safe to call from every callback: it returns when progress is disabled, the dialog was
         * never built, or it is already hidden.
         */
        private void hideProgress() {
            if (!showProgress) {
                return;
            }
            if (progressDialog == null || !progressDialog.isShowing()) {
                return;
            }

            progressDialog.dismiss();
        }

        @Override
        public void onClick(View v) {
            // The cell is disabled first so a second tap cannot start an overlapping request; each
            // exit path below enables it again.
            v.setEnabled(false);
            // No callback will follow here, so the cell is enabled again right away after login
            // opens.
            if (!LoginManager.isLoggedIn(fa)) {
                CheckinUi.openLogin(fa);
                v.setEnabled(true);
                return;
            }
            // The progress dialog is shown before the request and hidden by whichever callback
            // finishes it.
            showProgress();

            DataRow registrant = LoginManager.getRegistrant(fa);
            String type = linkedId == null ? "event" : "session";
            String id = linkedId == null ? currentId : linkedId;

            final CheckinManager checkinManager = new CheckinManager(fa, type, id);

            // Same toggle rule as performCheckin: checked in leads to checkOut, otherwise checkIn,
            // keyed by the registrant's scancode.
            if (checkinManager.isCheckedIn(registrant.getString("scancode"))) {
                checkinManager.checkOut(registrant.getString("scancode"), new CheckinManager.CheckinCallback() {
                    @Override
                    public void onResult(String scancode, boolean checkinResult) {
                        String name = "";
                        if (linkedId == null) {
                            name = AppDatabase.getRowWhere("events", "id", currentId).getString("name");
                        } else {
                            name = AppDatabase.getRowWhere("sessions", "id", linkedId).getString("name");
                        }
                        // After a check-out request the state is read back, so the action logged
                        // is "checkout" unless the registrant still reads as checked in.
                        boolean isCheckedIn = checkinManager.isCheckedIn(registrant.getString("scancode"));
                        if (isCheckedIn) {
                            AnalyticsTracker.instance.trackAction("checkin", StringUtil.isBlankOrNull(linkedId) ? "event" : "session", StringUtil.isBlankOrNull(linkedId) ? currentId : linkedId);
                        } else {
                            AnalyticsTracker.instance.trackAction("checkout", StringUtil.isBlankOrNull(linkedId) ? "event" : "session", StringUtil.isBlankOrNull(linkedId) ? currentId : linkedId);
                        }
                        // Text is chosen from the refreshed state, for example check-in text after
                        // a successful check-out.
                        isCheckedIn = checkinManager.isCheckedIn(registrant.getString("scancode"));
                        checkInCell.setText(AppPrefs.getRawString(isCheckedIn ? "checkin_label_check_out" : "checkin_label_check_in"));
                        // With showIcon the generic check-in icon is kept whatever the state;
                        // without it the icon swaps between check-out and check-in images.
                        if (showIcon) {
                            checkInCell.setIconDrawable(checkInCell.getResources().getDrawable(R.drawable.icon_checkin), true);
                        } else {
                            checkInCell.setIconDrawable(isCheckedIn ? checkInCell.getResources().getDrawable(R.drawable.ic_checkout) : checkInCell.getResources().getDrawable(R.drawable.ic_checkin), false);
                        }
                        hideProgress();
                        v.setEnabled(true);
                    }

                    // A skipped request changes nothing shown, but the dialog must close and the
                    // cell be enabled again, or it would stay unusable.
                    @Override
                    public void onSkipped() {
                        hideProgress();
                        v.setEnabled(true);
                    }

                    @Override
                    public void onError(String scancode, String errorMessage, String errorResultHeader) {
                        // the result code is replaced by a readable label for known codes and shown as the message
                        switch (errorResultHeader) {
                            case "RESULT_INVALID_REGISTRANT":
                                errorResultHeader = AppPrefs.getRawString("checkin_label_invalid_code");
                                break;
                            case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
                            case "RESULT_ACCESS_DENIED":
                                errorResultHeader = AppPrefs.getRawString("checkin_label_access_denied");
                        }
                        // Codes other than the three listed are shown unchanged; for example
                        // RESULT_ACCESS_DENIED becomes the access-denied label,
                        // RESULT_INVALID_REGISTRANT the invalid-code label.
                        DialogFactory.showAlert(fa, false, "", errorResultHeader);
                        hideProgress();
                        v.setEnabled(true);
                    }
                });
            } else {
                // Check-in branch; its callbacks repeat the check-out ones, so changes to
                // relabeling or error handling must be made in both places.
                checkinManager.checkIn(registrant.getString("scancode"), new CheckinManager.CheckinCallback() {
                    @Override
                    public void onResult(String scancode, boolean checkinResult) {
                        String name = "";
                        if (linkedId == null) {
                            name = AppDatabase.getRowWhere("events", "id", currentId).getString("name");
                        } else {
                            name = AppDatabase.getRowWhere("sessions", "id", linkedId).getString("name");
                        }
                        // Refreshed state decides whether "checkin" or "checkout" is recorded for
                        // this event or session.
                        boolean isCheckedIn = checkinManager.isCheckedIn(registrant.getString("scancode"));
                        if (isCheckedIn) {
                            AnalyticsTracker.instance.trackAction("checkin", StringUtil.isBlankOrNull(linkedId) ? "event" : "session", StringUtil.isBlankOrNull(linkedId) ? currentId : linkedId);
                        } else {
                            AnalyticsTracker.instance.trackAction("checkout", StringUtil.isBlankOrNull(linkedId) ? "event" : "session", StringUtil.isBlankOrNull(linkedId) ? currentId : linkedId);
                        }
                        isCheckedIn = checkinManager.isCheckedIn(registrant.getString("scancode"));
                        checkInCell.setText(AppPrefs.getRawString(isCheckedIn ? "checkin_label_check_out" : "checkin_label_check_in"));
                        if (showIcon) {
                            checkInCell.setIconDrawable(checkInCell.getResources().getDrawable(R.drawable.icon_checkin), true);
                        } else {
                            checkInCell.setIconDrawable(isCheckedIn ? checkInCell.getResources().getDrawable(R.drawable.ic_checkout) : checkInCell.getResources().getDrawable(R.drawable.ic_checkin), false);
                        }
                        hideProgress();
                        v.setEnabled(true);
                    }

                    @Override
                    public void onSkipped() {
                        // Like every callback here, it ends by hiding progress and enabling the
                        // cell again.
                        hideProgress();
                        v.setEnabled(true);
                    }

                    @Override
                    public void onError(String scancode, String errorMessage, String errorResultHeader) {
                        // the result code is replaced by a readable label for known codes and shown as the message
                        switch (errorResultHeader) {
                            case "RESULT_INVALID_REGISTRANT":
                                errorResultHeader = AppPrefs.getRawString("checkin_label_invalid_code");
                                break;
                            case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
                            case "RESULT_ACCESS_DENIED":
                                errorResultHeader = AppPrefs.getRawString("checkin_label_access_denied");
                        }
                        // The alert uses an empty title and the mapped code as its message, then
                        // the progress dialog closes and the cell is enabled again for another
                        // try.
                        DialogFactory.showAlert(fa, false, "", errorResultHeader);
                        hideProgress();
                        v.setEnabled(true);
                    }
                });
            }
        }
    }
}
