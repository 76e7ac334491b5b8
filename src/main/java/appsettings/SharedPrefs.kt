package appsettings

import android.content.Context
import android.content.SharedPreferences

/**
 * Plain key/value settings of the app, kept in the app's shared preferences.
 */
object SharedPrefs {
    private lateinit var prefs: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        prefs = context.getSharedPreferences(context.packageName + ".settings", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun getString(key: String, defaultValue: String?): String? {
        return prefs.getString(key, defaultValue)
    }

    @JvmStatic
    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    @JvmStatic
    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
