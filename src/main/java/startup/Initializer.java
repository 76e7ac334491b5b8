package startup;

import android.app.Application;
import android.util.Log;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * First step of TCApplication.onCreate: errors that reach RxJava after a stream was disposed
 * (network calls cancelled with their screen) are logged instead of ending the process.
 */
public class Initializer {

    public static void init(Application application) {
        RxJavaPlugins.setErrorHandler(error -> {
            Throwable cause = error instanceof UndeliverableException && error.getCause() != null
                    ? error.getCause() : error;
            Log.w("Initializer", "Undelivered error: " + cause);
        });
    }
}
