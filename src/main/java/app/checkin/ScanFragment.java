/*
 * Turns a decoded scan into a check-in or check-out for one parent event or session, then reports
 * the outcome inside the parent fragment's views. newInstance stores the parent and the direction
 * in plain fields. onActivityCreated uses them to build the CheckinManager and to find the
 * parent's popup container, so scans must not be handled before that call. resultListener receives
 * the outcome: a success shows a coloured, uppercase banner for four seconds and, in
 * "scanwithdetailpages" mode, opens the detail screen. An error either opens the detail screen or
 * fills the parent's error view. The fragment has no layout of its own.
 */
package app.checkin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.checkin2.CheckinManager;
import appsettings.AppPrefs;
import app.database.AppDatabase;

import com.google.zxing.Result;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.QrCodeEncoder;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import java.util.List;

public class ScanFragment extends BaseFragment {
    /**
     * Banner background colours in ARGB form with alpha 0x99, so they are partly transparent.
     * Success and fast scan use the same colour.
     */
    private int successColor = Color.parseColor( "#997ED321" );
    private int checkOutColor = Color.parseColor( "#99EC1C19" );
    private int alreadyCheckedColor = Color.parseColor( "#99F5A623" );
    private int fastScanColor = Color.parseColor( "#997ED321" );
    /**
     * Set by the host. Only "fastscan", which changes the check-out colour, and
     * "scanwithdetailpages", which opens detail screens, change the behaviour.
     */
    private String scanMode;


    private CheckinManager scanner;
    private String parentType;
    private String parentId;
    private ViewGroup popupContainer;
    private boolean checkIn;

    /**
     * The values are put into fields rather than a Bundle, and onActivityCreated passes them to
     * CheckinManager.
     */
    public static ScanFragment newInstance(String parentType, String parentId, boolean checkIn ) {
        ScanFragment scanFragment = new ScanFragment();
        scanFragment.parentType = parentType;
        scanFragment.parentId = parentId;
        scanFragment.checkIn = checkIn;
        return scanFragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The fragment has no layout; its result banners and errors are drawn into the parent
        // fragment's views.
        return null;
    }

    /**
     * Sends the code in the direction chosen in newInstance. scanner is null until
     * onActivityCreated has run.
     */
    public void handleScanCode(String code) {
        if (checkIn)
            scanner.checkIn(code, resultListener);
        else
            scanner.checkOut(code, resultListener);
    }

    public void setScanMode(String scanMode) {
        this.scanMode = scanMode;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // Resets the manager right after it is created, so each new screen starts from a fresh
        // scanner state.
        scanner = new CheckinManager(getActivity(), parentType, parentId);
        // Requires a parent fragment whose view has already been created and contains
        // R.id.popupcontainer.
        popupContainer = (ViewGroup) getParentFragment().getView().findViewById(R.id.popupcontainer);

        scanner.reset();

        Toast.makeText(getActivity(), AppPrefs.getRawString("scanner_label_tap_to_focus"), Toast.LENGTH_SHORT ).show();
        setHasOptionsMenu(true);
    }

    /**
     * Id given to the added info menu item so that onOptionsItemSelected can recognise it.
     */
    private int infoMenuId = 0x41;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem mi = menu.add(0, infoMenuId, 0, "info");
        mi.setIcon(R.drawable.icon_question_nav);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Only the first segment of the decoded content, as extracted by QrCodeEncoder, is treated as
     * the scan code.
     */
    public void onScanResult(Result result) {
        handleScanCode(QrCodeEncoder.getFirstSegment(result));
    }

    /**
     * Shared callback for both check-in and check-out. Every method returns early or does nothing
     * visible once the fragment has left its activity.
     */
    private CheckinManager.CheckinCallback resultListener = new CheckinManager.CheckinCallback() {

        private void showResultView(String message, int color) {
            //Create a TextView
            final TextView rowTextView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_result, popupContainer, false);
            rowTextView.setText(message);
            rowTextView.setBackgroundColor(color);

            if (popupContainer != null) {
                popupContainer.addView(rowTextView);
                // remove the result view again after four seconds
                new Thread() {
                    public void run() {
                        try {
                            sleep(4000);
                        } catch(InterruptedException e) {}
                        Activity context = getActivity();
                        if( context != null )
                        {
                            if (popupContainer != null && rowTextView != null) {
                                context.runOnUiThread(new Runnable() {
                                    public void run() {
                                            popupContainer.removeView(rowTextView);
                                    }
                                });
                            }
                        }
                    }
                }.start();
                // Keeps at most four banners on screen. When a fifth one is added, the oldest at
                // index 0 is removed right away.
                if (popupContainer.getChildCount() > 4)
                    popupContainer.removeViewAt(0);
            }
        }

        @Override
        public void onResult(String data, boolean succeeded) {
            // Results can arrive after the fragment has detached, and then there is nothing to
            // show.
            if (getActivity() == null)
                return;
            String name;
            String scanCode = data;

            String reg;

            // Strips a "usr" or "USR" prefix to get the bare code. replace removes every
            // occurrence, not just the prefix. For example, "usr123" gives scanCode "123".
            if (data.indexOf("usr") == 0)
                scanCode = data.replace("usr","");

            if (data.indexOf("USR") == 0)
                scanCode = scanCode.replace("USR","");

            // Tries the raw code, the bare code and both prefixed forms. For "123", it matches
            // "123", "usr123" and "USR123". Single quotes are doubled so that they stay inside the
            // SQL literals.
            reg = ("usr" + scanCode);
            String regupper = ("USR" + scanCode);
            // The last comparison is left open, and its value, regupper, is passed to getRowWhere
            // separately.
            DataRow registrant = AppDatabase.getRowWhere("registrant",
                    "scancode == '" + data.replace("'", "''")+"'" +" OR scancode == '"+scanCode.replace("'", "''")+"'" +" OR scancode == '" + reg.replace("'", "''")+"'" +" OR scancode" ,
                    regupper
                    );
            // Falls back to the temporary registrant table when no stored registrant has an id.
            if (!registrant.has("id"))
                registrant = AppDatabase.getRowWhere("tmp_registrant",
                        "scancode == '" + data.replace("'", "''")+"'" +" OR scancode == '"+scanCode.replace("'", "''")+"'" +" OR scancode == '" + reg.replace("'", "''")+"'" +" OR scancode" ,
                        regupper
                        );

            // With no name found, the raw scanned text is shown instead.
            if (!registrant.has("name") && !registrant.has("firstname")) {
                name =  data;
            } else {
                name = StringUtil.joinWithSpace(registrant.get("firstname"), registrant.get("name"));
            }

            // For check-in, succeeded=true selects the "already checked in" label and false
            // selects the "checked in" label. Check-out always uses the "checked out" label.
            String label = checkIn ?
                    succeeded ? AppPrefs.getRawString("checkin_label_alreadychecked_in") : AppPrefs.getRawString("checkin_label_checked_in")
                    : AppPrefs.getRawString("checkin_label_checked_out");

            String message = name + " " + label;
            // Adds the registrant's category names as a second line, comma separated, such as
            // "VIP, SPEAKER", and then uppercases the whole message.
            List<DataRow> categories = AppDatabase.queryWhere("registrantcategory", "registrantid", registrant.get("id"));
            String categorieslabel = "";
            for (int loop = 0; loop < categories.size(); loop++) {
                if (!categorieslabel.equals("")) {
                    categorieslabel += ", ";
                }
                categorieslabel += categories.get(loop).get("name");
            }
            if (!categorieslabel.equals("")) {
                message += "\n" + categorieslabel;
            }
            message = message.toUpperCase();

            Intent intent = new Intent();
            intent.putExtra( "id" , registrant.get("id") );
            intent.putExtra( "parenttype" , parentType );
            intent.putExtra( "parentid" , parentId );
            // The result string put in the intent matches the colour chosen: already checked in,
            // check-in success or check-out success.
            if ( checkIn ) {
                if( succeeded )
                {
                    showResultView(message, alreadyCheckedColor);
                    intent.putExtra( "result" , "RESULT_ALREADY_CHECK_IN" );
                }
                else
                {
                    showResultView(message, successColor);
                    intent.putExtra("result", "RESULT_CHECK_IN_SUCCESS" );
                }
            } else {
                int resultColor = checkOutColor;
                // Fast scan mode shows check-outs in the success colour instead of the check-out
                // colour.
                if ("fastscan".equals(scanMode)) {
                    resultColor = fastScanColor;
                }
                showResultView(message, resultColor);
                intent.putExtra( "result" , "RESULT_CHECK_OUT_SUCCESS" );
            }

            // The detail screen opens only in "scanwithdetailpages" mode; in other modes the scan
            // ends with the banner.
            if ("scanwithdetailpages".equals(scanMode)) {
                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.CHECKIN_DETAIL, (AppPrefs.getRawString("checkin_title_detail")));
            } else {
                AppConstants.Logger.log("CheckIn Scan", "Skipping checkIn Type as its not with detail");
            }
        }

        @Override
        public void onSkipped() {
            // Shown when the manager reports the scan as skipped. The alert text refers to the
            // connection.
            DialogFactory.showAlert(getActivity(), false, "", AppPrefs.getRawString("general_alert_message_please_check_your_connection"));
        }

        @Override
        public void onError(String path, String input, String message) {

            if (getActivity() == null) {
                return;
            }

            String errorMsg;
            Fragment fragment = getParentFragment();
            // Errors are shown only inside the parent fragment, so without one nothing is
            // displayed.
            if (fragment != null) {
                // In detail mode an invalid registrant opens the detail screen, with the scanned
                // input as the id, instead of the error view.
                if ( "scanwithdetailpages".equals( scanMode ) && ("Invalid registrant".equals(message) || "RESULT_INVALID_REGISTRANT".equals(message))) {

                    Intent intent = new Intent();
                    intent.putExtra( "id" , input );
                    intent.putExtra( "result" , "RESULT_INVALID_REGISTRANT" );
                    intent.putExtra( "error" , message );
                    NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.CHECKIN_DETAIL, (AppPrefs.getRawString("checkin_title_detail")));

                } else {

                    // Only the two invalid-registrant messages map to "invalid code"; every other
                    // error shows "access denied".
                    if ("Invalid registrant".equals(message) || "RESULT_INVALID_REGISTRANT".equals(message)) {
                        errorMsg = AppPrefs.getRawString("checkin_label_invalid_code");
                    } else {
                        errorMsg = AppPrefs.getRawString("checkin_label_access_denied");
                    }

                    //Error
                    View target = fragment.getView();
                    if (target != null) {
                        View error = target.findViewById(R.id.view_error);
                        if (error != null) {
                            ((TextView) error.findViewById(R.id.error_msg)).setText(message);
                            ((ImageView) error.findViewById(R.id.error_icon)).setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_acces_denied, checkOutColor));
                            // The error view is shown with its close button hidden, and the label
                            // chosen above is its final text.
                            error.setVisibility(View.VISIBLE);
                            ((TextView) error.findViewById(R.id.error_msg)).setText(errorMsg);
                            error.findViewById(R.id.bt_close_error).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the check-in info screen for the added item. The event is still passed to the
        // superclass.
        if (item.getItemId() == infoMenuId) {
            Intent intent = new Intent();
            intent.putExtra( "screen" , "checkin");
            NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.SCREEN_INFO, (AppPrefs.getRawString("leadtracking_label_explain_navbar_title")));
        }
        return super.onOptionsItemSelected(item);
    }
}
