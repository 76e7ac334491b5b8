package appsettings

import android.content.Context

/**
 * Sets up the app's settings store when the application starts.
 */
object AppSettingsInit {
    @JvmStatic
    fun init(context: Context) {
        SharedPrefs.init(context)
    }
}
