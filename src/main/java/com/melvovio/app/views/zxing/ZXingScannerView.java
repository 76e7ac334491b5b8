/*
 * STAND-IN: the camera is a device, so this is not a camera preview. It is a plain view with the
 * API of the project's copy of the dm7 ZXing scanner view (start/stop camera, flash, autofocus,
 * camera switch, result handler). Code that should be scanned is handed in through
 * deliverScan(text); the view passes it to its ResultHandler as a ZXing Result, as the scanner
 * would after decoding a frame: only while the camera is started, and once per start/resume.
 */
package com.melvovio.app.views.zxing;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class ZXingScannerView extends FrameLayout {

    /** Receives each decoded code. */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;
    private boolean previewing;
    private boolean flash;
    private boolean autoFocus = true;
    private boolean frontCamera;

    public ZXingScannerView(Context context) {
        super(context);
        setupScanner();
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupScanner();
    }

    /** Prepares the (absent) preview: a dark surface where the camera image would be. */
    public void setupScanner() {
        setBackgroundColor(Color.BLACK);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
        previewing = true;
    }

    public void stopCamera() {
        cameraStarted = false;
        previewing = false;
        flash = false;
    }

    /** Delivers results again after one was handled (dm7 resumeCameraPreview). */
    public void resume() {
        if (cameraStarted) previewing = true;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public boolean isFlashAvailable() {
        return getContext().getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean getFlash() {
        return cameraStarted && flash;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    /** Flips between the back and the front camera; a started camera restarts on the other one. */
    public void switchCamera() {
        frontCamera = !frontCamera;
        if (cameraStarted) {
            stopCamera();
            startCamera();
        }
    }

    /**
     * Hands a scanned code to the result handler as a QR-code Result. Returns false when the camera
     * is not running or a result is already being handled (no resume/restart since).
     */
    public boolean deliverScan(String text) {
        if (!previewing || resultHandler == null || text == null) {
            return false;
        }
        previewing = false;
        resultHandler.handleResult(new Result(text, text.getBytes(), null, BarcodeFormat.QR_CODE));
        return true;
    }
}
