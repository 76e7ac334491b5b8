/*
 * Reports whether the device looks rooted by trying three checks in order and returning at the
 * first match. It checks the build tags first, then a fixed list of su file paths, then a fixed
 * list of package names looked up through the PackageManager of the stored Context.
 */
package security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a test-keys build, an su binary on the usual paths, or a
 * root manager app installed.
 */
public class DeviceChecker {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    };

    private static final String[] ROOT_PACKAGES = {
            "com.noshufou.android.su", "eu.chainfire.supersu", "com.koushikdutta.superuser",
            "com.topjohnwu.magisk", "com.thirdparty.superuser"
    };

    private final Context context;

    public DeviceChecker(Context context) {
        this.context = context;
    }

    public boolean isCompromised() {
        String tags = Build.TAGS;
        // Build.TAGS may be null, so it is checked before contains is called.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        PackageManager pm = context.getPackageManager();
        for (String pkg : ROOT_PACKAGES) {
            try {
                // Reaching the return means the package exists. An absent package throws
                // NameNotFoundException, and the loop tries the next name.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
