/*
 * Hosts a camera barcode scanner with a flash toggle, a manual code-entry dialog and a help menu
 * item. Codes reach returnScanResult either from a camera read or from the manual-entry dialog. It
 * sends SCAN_RESULT with RESULT_OK through forwardResult, then presses back to leave the screen.
 * The camera runs only between onResume and onPause. onCreateView may reuse an earlier rootView
 * instead of inflating a new one.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.zxing.Result;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.sisglobalforum20197935.R;

import appsettings.AppPrefs;

public class ScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

    // Const
    public static final int SHOW_MANUAL_INPUT = 65;

    /**
     * Stays null when the layout has no R.id.scanner view, which is why the lifecycle methods
     * check it before use.
     */
    protected ZXingScannerView scannerView;


    /**
     * The positive button dismisses the dialog and returns the typed text as the scan result. The
     * cancel button gets a null listener.
     */
    private void showEnterCodeDialog() {
        DialogFactory.showFullDialog(getContext(), false, AppPrefs
                .getRawString("leadtracking_alert_title_enter_code"), "", "", 1,
                AppPrefs.getRawString("leadtracking_alert_placeholder_enter_code"), AppPrefs.getRawString
                ("general_alert_button_ok"), AppPrefs.getRawString("general_alert_button_cancel"), new InfoDialog
                .PositiveListener() {
            @Override
            public void onPositiveClick(View view, InfoDialog dialog) {
                dialog.dismiss();
                returnScanResult(dialog.getInputText());
            }
        }, null);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Selecting this item opens the help screen, as handled in onOptionsItemSelected.
        MenuItem add = menu.add(0, SHOW_MANUAL_INPUT, 0, AppPrefs.getRawString("scavengerhunt_action_info"));
        add.setIcon(R.drawable.ic_info);
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The hint toast appears on every view creation, including when the view is reused.
        Toast.makeText(getContext(), "Tapping helps to scan", Toast.LENGTH_LONG).show();
        // When NetworkState.isNotPlainGroupChild(rootView) holds, a fresh layout is inflated.
        // Otherwise the kept rootView is detached from its old parent, because a view can have
        // only one parent and re-adding it would throw.
        if (NetworkState.isNotPlainGroupChild(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_scan_manual_input, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // Without this call the fragment would not be asked to build its options menu.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The help activity is opened with screen=lead and the localised help title.
        if (item.getItemId() == SHOW_MANUAL_INPUT) {
            Intent intent = new Intent();
            intent.putExtra("screen", "lead");
            NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.HELP_SCREEN, AppPrefs.getRawString("general_action_help"));
        }

        // The superclass always gets the event, and its return value is passed on.
        return super.onOptionsItemSelected(item);
    }




    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scannerView = view.findViewById(R.id.scanner);
        if (scannerView != null) {
            // Decoded results arrive through handleResult because the fragment registers itself
            // here.
            scannerView.setAutoFocus(true);
            scannerView.setResultHandler(this);
        }
        // run time based scan flash feature hide
        boolean systemHasFlash = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (!systemHasFlash) {
            ImageButton flash_button = rootView.findViewById(R.id.scan_flash);
            flash_button.setVisibility(View.GONE);
        }

        // A tap toggles the torch. The icon then shows the opposite state: flash_on while the
        // torch is off, flash_off while it is on. With a white navbar the icon is tinted in the
        // navigation colour; otherwise the plain drawable is used.
        ViewUtils.setupTidyUpButton(this, R.id.scan_flash, R.drawable.flash_on, AppPrefs.getRawString("scan_label_flash"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton button = (ImageButton) v;

                // Looks up the scanner through the activity rather than using the scannerView
                // field.
                ZXingScannerView scannerView = getActivity().findViewById(R.id.scanner);
                if (scannerView.isFlashAvailable()) {
                    if (scannerView.getFlash()) {
                        scannerView.setFlash(false);
                        if (AppPrefs.getColor("navbarColor") == Color.WHITE) {
                            button.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.flash_on, AppPrefs
                                    .getColor("navigationColor")));
                        } else {
                            button.setImageResource(R.drawable.flash_on);
                        }


                    } else {
                        scannerView.setFlash(true);
                        if (AppPrefs.getColor("navbarColor") == Color.WHITE) {
                            button.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.flash_off, AppPrefs
                                    .getColor("navigationColor")));
                        } else {
                            button.setImageResource(R.drawable.flash_off);
                        }

                    }
                } else {
                    // If the scanner reports no flash at tap time, the button hides itself.
                    button.setVisibility(View.GONE);
                }
            }
        });

        ViewUtils.setupTidyUpButton(this, R.id.scan_manual_input, R.drawable.manual_input, AppPrefs.getRawString("scan_label_keyboard"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManualInput(ScanFragment.this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starting the camera here and stopping it in onPause means the camera is held only while
        // the fragment is visible.
        if (scannerView != null)
            scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scannerView != null)
            scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // ZXing's callback is routed through onBarcodeScanned so a subclass can change how camera
        // reads are handled.
        onBarcodeScanned(rawResult);
    }

    /** A code read by the camera; by default it is returned like a code entered by hand. */
    public void onBarcodeScanned(Result barcodeResult) {
        // Only the value returned by QrCodeEncoder.getFirstSegment is passed on, not the full
        // decoded text.
        returnScanResult(QrCodeEncoder.getFirstSegment(barcodeResult));
    }

    public void returnScanResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", result);
        // The result is forwarded before the back press, so it is set before the screen closes.
        forwardResult(Activity.RESULT_OK, intent);
        getActivity().onBackPressed();
    }

    /**
     * Gives package-level code a way to open the private manual-entry dialog.
     */
    static void showManualInput(ScanFragment fragment) {
        fragment.showEnterCodeDialog();
    }
}
