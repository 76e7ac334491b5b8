/*
 * Relay activity that, on each resume, installs the security provider through Play Services on
 * Android 4.1 to 4.4, then starts Splash with this activity's extras and finishes itself.
 */
package com.melvovio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.melvovio.app.utils.AppConstants;

public class SplashPicker extends Activity {

    public static String fromRestartKey = "from_restart";

    private void checkPlayServices() {
        // Only API levels 16 through 19 try the install; newer versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException e) {
                // Install failures are only logged, and the launch continues regardless.
                Log.e("SecurityException", "Google Play Services not installed, up-to-date, or enabled");

            } catch (GooglePlayServicesNotAvailableException e) {
                Log.e("SecurityException", "Google Play Services not available.");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppConstants.Logger.log("Splash Picker", "onNewIntent()");
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppConstants.Logger.log("Splash Picker", "onResume()");

        checkPlayServices();

        Intent intent = new Intent(this, Splash.class);
        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            Bundle b = thisIntent.getExtras();
            if (b != null) {
                // Forwarding the extras lets Splash see notification and deep-link data given to
                // this activity.
                intent.putExtras(b);
            }
        }
        startActivity(intent);
        // Finishing here keeps this activity off the back stack, so it runs once per launch.
        finish();
    }

}
