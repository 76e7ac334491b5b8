/*
 * Static lookups of per-control appearance values and colors through AppearanceManager, keyed by
 * control name, app id and event id. The shorter overloads fill in AppConstants.appId and, where
 * no event is passed, the current event id from EventManager. Every color overload ends in
 * getControlIntInternal. Event, default and label strings come from LocalizationManager or
 * AppPrefs.
 */
package appsettings

import appearance.AppearanceManager
import com.melvovio.app.utils.AppConstants
import com.melvovio.app.utils.EventManager
import app.localization.LocalizationManager

object ControlAppearance {
    @JvmStatic
    fun getControlValue(controlname: String): String? {
        val appId = AppConstants.appId
        return getControlValueForApp(controlname, appId, EventManager.getInstance().eventId)
    }

    @JvmStatic
    fun getControlValueForApp(controlname: String, appid: String, eventId: String?): String? {
        return AppearanceManager.instance.getControlValue(controlname, appid, eventId)
    }

    private fun getControlIntInternal(
        controlName: String,
        appId: String,
        eventId: String?,
        defaultValue: Int
    ): Int {
        return AppearanceManager.instance.getColor(controlName, appId, eventId, defaultValue)
    }

    @JvmStatic
    fun getEventValue(eventId: String, key: String): String {
        return LocalizationManager.getLocalizedString(eventId, key)
    }

    @JvmStatic
    fun getControlInt(controlname: String, appid: String, eventid: String?): Int {
        // Every public color lookup passes -1 as the default; as an ARGB int that is 0xFFFFFFFF,
        // opaque white.
        return getControlIntInternal(controlname, appid, eventid, -1)
    }

    @JvmStatic
    fun getValueFromDb(key: String): String {
        return LocalizationManager.getDefaultString(key)
    }

    @JvmStatic
    fun getControlIntForEvent(controlname: String, eventId: String): Int {
        val appId = AppConstants.appId
        return getControlInt(controlname, appId, eventId)
    }

    @JvmStatic
    fun getControlIntForApp(controlname: String): Int {
        return getControlInt(controlname, AppConstants.appId, EventManager.getInstance().eventId)
    }

    /**
     * Resolved by the same control-value lookup as text values.
     */
    @JvmStatic
    fun getImageLink(controlname: String, appid: String, eventId: String?): String? {
        return getControlValueForApp(controlname, appid, eventId)
    }

    @JvmStatic
    fun getLabel(key: String): String {
        // Gives the same result as AppPrefs.getLabel, since both go to getRawString.
        return AppPrefs.getRawString(key)
    }
}
