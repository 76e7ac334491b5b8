/*
 * Scans a code with the camera and hands the decoded text back as a SCAN_RESULT extra through
 * forwardResult, then leaves the screen. The camera permission is requested on creation. The
 * scanner view is then set up either from onRequestPermissionsResult, once the user grants the
 * permission, or from onResume, when it was already granted. After that, onPause and onResume stop
 * and restart the camera. A result can also arrive through onActivityResult, and its value is
 * copied into the same extra.
 */
package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import com.google.zxing.Result;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.sisglobalforum20197935.R;
import androidx.core.content.ContextCompat;

public class ScannerFragment extends com.melvovio.app.BaseFragment implements ZXingScannerView.ResultHandler {

    protected ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 185 is the request code of the camera permission request
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 185);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 145 is taken; just its SCAN_RESULT string is
        // copied into a new intent, so other extras in data are not passed on.
        if(resultCode == Activity.RESULT_OK && requestCode == 145) {
            String value = data.getStringExtra("SCAN_RESULT");
            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT", value);
            forwardResult(Activity.RESULT_OK, intent);
            // Leaves through the activity's back handling, while handleResult leaves through
            // NavigationUtils.goBack.
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When NetworkState.isNotPlainGroupChild reports true for rootView, a new layout is
        // inflated. Otherwise the kept rootView is reused and first detached from its old parent,
        // since Android throws when a view that still has a parent is added again.
        if (NetworkState.isNotPlainGroupChild(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_scan, container, false);
        } else {
            this.viewReused = true;
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void handleResult(Result rawResult) {
        // The string from QrCodeEncoder.getFirstSegment is what the receiver gets as SCAN_RESULT.
        String qrCode = QrCodeEncoder.getFirstSegment(rawResult);
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", qrCode);
        forwardResult(Activity.RESULT_OK, intent);
        NavigationUtils.goBack(this);
    }

    private void initScanner() {
        scannerView = getView().findViewById(R.id.scanner);
        // If the layout has no scanner view, nothing is started and scannerView stays null, so
        // onResume tries initScanner again.
        if(scannerView == null) return;

        scannerView.setupScanner();
        scannerView.invalidate();
        scannerView.setAutoFocus(true);
        scannerView.startCamera();
        scannerView.setResultHandler(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if(scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 185) {
            // The current permission state is checked rather than grantResults; on denial the
            // fragment closes, because the scanner cannot run without the camera.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // getActivity returns null once the fragment is detached, and in that case the
                // scanner is not set up.
                if (getActivity() != null) initScanner();
            } else {
               NavigationUtils.goBack(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the first setup, only the camera is restarted, matching the stopCamera call in
        // onPause; before that, setup runs here when the permission was granted earlier.
        if(scannerView != null) {
            scannerView.startCamera();
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            initScanner();
        }
    }
}
