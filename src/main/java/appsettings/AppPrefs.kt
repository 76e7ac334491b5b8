/*
 * Static facade that answers string and color lookups by key. Appearance and color queries go to
 * AppearanceManager with the current event id from EventManager, and label queries go to
 * LocalizationManager. getString tries appearance first and falls back to localization. The alias
 * methods forward to getRawString, getInt or getString. setAppId, setAppEvent, selectApp,
 * trackEvent and resetState only trigger reloads or clearing in those two managers.
 */
package appsettings

import appearance.AppearanceManager
import com.melvovio.app.utils.EventManager
import app.localization.LocalizationManager

object AppPrefs {
    @JvmStatic
    fun getString(key: String): String {
        val value = AppearanceManager.instance.getString(key, EventManager.getInstance().eventId)
        // An appearance value that is empty or equal to the key itself counts as a miss; for key
        // "menuTitle", an appearance result of "menuTitle" falls through to the localization
        // lookup.
        if (value.isNotEmpty() && value != key) return value
        // Label keys are not appearance values: they come from the localization
        val label = LocalizationManager.getLocalized(key)
        // If localization also echoes the key, the appearance result is returned, so a double miss
        // yields either an empty string or the key itself.
        return if (label != key) label else value
    }

    @JvmStatic
    fun getInt(key: String): Int {
        return AppearanceManager.instance.getColorFallback(key, EventManager.getInstance().eventId)
    }

    @JvmStatic
    fun setAppId(appId: String) {
        AppearanceManager.instance.refreshAppearance(appId)
    }

    @JvmStatic
    fun selectApp(appId: String) {
        LocalizationManager.loadForAppId(appId)
    }

    @JvmStatic
    fun getStringOrDefault(key: String, defaultValue: String): String {
        return LocalizationManager.getCachedString(key, defaultValue)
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
        return LocalizationManager.getLocalized(key)
    }

    @JvmStatic
    fun getIntOrDefault(key: String?, defaultValue: Int): Int {
        // A null key skips the lookup and returns defaultValue directly.
        return if (key == null) defaultValue else AppearanceManager.instance.getColorWithDefault(
            key,
            EventManager.getInstance().eventId,
            defaultValue
        )
    }

    @JvmStatic
    fun trackEvent(appId: String, eventId: String) {
        LocalizationManager.refreshLocalization(appId, eventId)
    }

    /**
     * getLabel, getTranslation, getLocalizedString and getText give identical results, all passing
     * straight to getRawString.
     */
    @JvmStatic
    fun getLabel(key: String): String {
        return getRawString(key)
    }

    @JvmStatic
    fun getTranslation(key: String): String {
        return getRawString(key)
    }

    @JvmStatic
    fun getLocalizedString(key: String): String {
        return getRawString(key)
    }

    @JvmStatic
    fun getText(key: String): String {
        return getRawString(key)
    }

    @JvmStatic
    fun getColor(key: String): Int {
        return getInt(key)
    }

    @JvmStatic
    fun parseColor(key: String): Int {
        return getInt(key)
    }

    @JvmStatic
    fun getValue(key: String): String {
        return getString(key)
    }
}
