package appearance

import java.util.Hashtable

/**
 * Appearance values of an event, together with the source they were loaded from.
 */
class AppearanceCache(
        val eventId: String = "",
        val appearance: Hashtable<String, String> = Hashtable(),
        var source: String = "") {


    fun hasAppearance(): Boolean {
        return appearance.isNotEmpty()
    }

    override fun toString(): String {
        return "AppearanceCache(eventId='$eventId', appearance=${appearance.size}, source='$source')"
    }


}
