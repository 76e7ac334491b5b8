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
import barcode.DecodeResult;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.sisglobalforum20197935.R;
import permission.PermissionHelper;

public class ScannerFragment extends com.melvovio.app.BaseFragment implements ZXingScannerView.ResultHandler {

    protected ZXingScannerView scannerView;

    @Override
    public void J0(Bundle savedInstanceState) {
        super.J0(savedInstanceState);
        // 185 is the request code of the camera permission request
        if(PermissionHelper.checkPermission(H(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(H(), new String[]{Manifest.permission.CAMERA}, 185);
        } else {
            initScanner();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK && requestCode == 145) {
            String value = data.getStringExtra("SCAN_RESULT");
            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT", value);
            forwardResult(Activity.RESULT_OK, intent);
            H().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (NetworkState.isNotPlainGroupChild(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_scan, container, false);
        } else {
            this.viewReused = true;
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void handleResult(DecodeResult rawResult) {
        String qrCode = ScanResultParser.getFirstSegment(rawResult);
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", qrCode);
        forwardResult(Activity.RESULT_OK, intent);
        ActivityResultHelper.goBack(this);
    }

    private void initScanner() {
        scannerView = s0().findViewById(R.id.scanner);
        if(scannerView == null) return;

        scannerView.setupScanner();
        scannerView.invalidate();
        scannerView.setAutoFocus(true);
        scannerView.startCamera();
        scannerView.setResultHandler(this);
    }

    @Override
    public void f1() {
        super.f1();

        if(scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 185) {
            if (PermissionHelper.checkPermission(H(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (H() != null) initScanner();
            } else {
               ActivityResultHelper.goBack(this);
            }
        }
    }

    @Override
    public void k1() {
        super.k1();
        if(scannerView != null) {
            scannerView.startCamera();
        }
    }
}
