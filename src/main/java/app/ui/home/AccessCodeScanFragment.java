/*
 * Scan screen that hands a scanned access code back to its host activity and closes it. A barcode
 * result is reduced to its first segment by QrCodeEncoder, while a code string from
 * returnScanResult passes through unchanged; both end in finishWithResult, which sets result code
 * 752 with the code under the accesscode extra.
 */
package app.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;

import com.melvovio.app.utils.QrCodeEncoder;
import com.melvovio.app.utils.ScanFragment;
import com.melvovio.sisglobalforum20197935.R;

public class AccessCodeScanFragment extends ScanFragment {

    public static int requestCode = 451;
    public static int resultCode = 752;
    public static String accessCodeKey = "accesscode";

    /**
     * Handles a scan result
     *
     * @param accessCode scan result
     */
    @Override
    public void onBarcodeScanned(Result accessCode) {
        String _accessCode = QrCodeEncoder.getFirstSegment(accessCode);
        finishWithResult(_accessCode);

    }

    /**
     * Ends this activity instance with result
     *
     * @param code String
     */
    private void finishWithResult(String code) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(accessCodeKey, code);

        // When the fragment is detached, getActivity is null and the result is dropped without
        // finishing anything.
        Activity host = getActivity();
        if (host != null) {
            host.setResult(resultCode, returnIntent);
            host.finish();
        }
    }

    /**
     * Returns result
     *
     * @param code String
     */
    @Override
    public void returnScanResult(String code) {
        finishWithResult(code);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the base layout's manual input view on this screen.
        view.findViewById(R.id.scan_manual_input).setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewGroup loopdScanContainer = (ViewGroup) getView().findViewById(R.id.container);

    }
}
