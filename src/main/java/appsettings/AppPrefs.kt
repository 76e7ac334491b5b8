package appsettings

import appearance.AppearanceManager
import com.melvovio.app.utils.EventManager
import app.localization.LocalizationManager

object AppPrefs {
    @JvmStatic
    fun getString(key: String): String {
        return AppearanceManager.instance.getString(key, EventManager.instance.appId)
    }

    @JvmStatic
    fun getInt(key: String): Int {
        return AppearanceManager.instance.getColorFallback(key, EventManager.instance.appId)
    }

    @JvmStatic
    fun setAppId(appId: String) {
        AppearanceManager.instance.refreshAppearance(appId)
    }

    @JvmStatic
    fun selectApp(appId: String) {
        LocalizationManager.selectApp(appId)
    }

    @JvmStatic
    fun getStringOrDefault(key: String, defaultValue: String): String {
        return LocalizationManager.getStringOrDefault(key, defaultValue)
    }

    @JvmStatic
    fun setAppEvent(appId: String, eventId: String) {
        AppearanceManager.instance.refreshEventAppearance(appId, eventId)
    }

    @JvmStatic
    fun resetState() {
        LocalizationManager.clear()
    }

    @JvmStatic
    fun getRawString(key: String): String {
        return LocalizationManager.getRawString(key)
    }

    @JvmStatic
    fun getIntOrDefault(key: String?, defaultValue: Int): Int {
        return if (key == null) defaultValue else AppearanceManager.instance.getColorWithDefault(
            key,
            EventManager.instance.appId,
            defaultValue
        )
    }

    @JvmStatic
    fun trackEvent(appId: String, eventId: String) {
        LocalizationManager.trackEvent(appId, eventId)
    }
}
