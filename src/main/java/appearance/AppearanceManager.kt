/*
 * Loads appearance settings (control name to value pairs, read as hex colors by the color getters)
 * and serves them to the UI. The refresh methods choose a remote or local source from the app id
 * and a feature flag. They merge that source with an in-memory cache stream, and each emission
 * goes to a callback that stores it in the shared `cache` field and saves it as JSON in
 * SharedPrefs. The getters read either the "appearance" and "eventappearance" tables directly or
 * `cache`. Event values are keyed as control name + "_" + event id and take precedence over
 * app-wide ones.
 */
package appearance

import android.graphics.Color
import app.database.AppDatabase
import appsettings.SharedPrefs
import io.reactivex.Observable
import io.reactivex.Observer
import com.google.gson.Gson
import com.melvovio.app.utils.AppConstants
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.FeatureFlags
import com.melvovio.app.utils.StringUtil
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Hashtable

object AppearanceManager {
    /**
     * Opaque black, returned by getColorWithDefault and getColorFallback when a key has no value
     * and no special case applies.
     */
    private val defaultColor = Color.parseColor("#000000")
    /**
     * These three keys get a fixed fallback when no value is found: black in getColor but white in
     * the cache-based getters.
     */
    private val titleFontColorKey = "titleFontColor"
    private val navigationColorKey = "navigationColor"
    private val buttonTextColorKey = "textcolorButtons"

    /**
     * Exposes the object itself as a static field so Java callers can reach it.
     */
    @JvmField
    val instance: AppearanceManager = this

    /**
     * Written by the callback on an io thread and read by the getters; stays null until the first
     * emission or a restore from SharedPrefs.
     */
    @JvmStatic
    var cache: AppearanceCache? = null

    /**
     * Each remote emission is written to the memory cache before it reaches the callback. Because
     * merge passes both streams' items on as they arrive, the callback may receive the cached
     * value and then the remote one, and the last to arrive is what stays in `cache`.
     */
    private fun fetchAppearance(appid: String, eventId: String) {
        val cache = MemoryAppearance()
        val manager = RemoteAppearanceSource()

        val cachedData = cache.fetchCache(eventId)

        val remoteData = manager.fetchAppearance(appid, eventId)
            .doOnNext { cache.setCache(it) }

        // subscribeOn and observeOn both use io, so the caller returns at once and the callback's
        // writes to `cache` and SharedPrefs happen off the calling thread.
        Observable.merge(cachedData, remoteData)
            .share()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .hide()
            .subscribe(createCallback())
    }


    /**
     * Same pipeline as fetchAppearance, with the local source in place of the remote one.
     */
    private fun fetchAppearanceLocal(appid: String, eventId: String) {
        val cache = MemoryAppearance()
        val source = LocalAppearanceSource()

        val cachedData = cache.fetchCache(eventId)

        val localData = source.fetchAppearance(appid, eventId)
            .doOnNext { cache.setCache(it) }

        Observable.merge(cachedData, localData)
            .share()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .hide()
            .subscribe(createCallback())
    }

    /**
     * An empty event id makes this an app-level fetch.
     */
    private fun fetchAppearanceForApp(appid: String) {
        fetchAppearance(appid, "")
    }

    private fun createCallback(): Observer<AppearanceCache> = AppearanceCallback()

    /**
     * onNext overwrites `cache` with each emission. onError only logs, so `cache` keeps its
     * previous value. The Disposable from onSubscribe is not kept, so the subscription cannot be
     * cancelled here.
     */
    private class AppearanceCallback : Observer<AppearanceCache> {
        override fun onSubscribe(d: Disposable) {
        }

        override fun onNext(data: AppearanceCache) {
            AppConstants.Logger.info("Appearance", "Got appearance data : " + data)
            cache = data
            SharedPrefs.putString("APPEARANCE_CACHE", Gson().toJson(cache))
        }

        override fun onError(e: Throwable) {
            AppConstants.Logger.info("Appearance","Initialization Failed : ${e.localizedMessage}")
        }

        override fun onComplete() {
            AppConstants.Logger.info("Appearance","Initialization Successful")
        }
    }

    /**
     * toInt throws NumberFormatException for a non-numeric id. For example, "0" or "-5" goes
     * local, and "12" goes remote only while the flag is enabled.
     */
    fun refreshAppearance(appId: String) {
        val idNumber = appId.toInt()
        if (idNumber > 0 && FeatureFlags.isEnabled()) {
            fetchAppearanceForApp(appId)
        } else {
            loadLocalAppearanceForApp(appId)
        }
    }

    private fun loadLocalAppearanceForApp(appid: String)  {
        fetchAppearanceLocal(appid, "")
    }

    /**
     * Rows with a null value are skipped by `return@forEach`, because Hashtable rejects null
     * values. Event rows are stored with a suffixed key: for example "navigationColor" for event
     * "42" becomes "navigationColor_42", so it never overwrites the app-wide entry.
     */
    fun getAppearanceMap(appId: String, eventId: String): Hashtable<String, String> {
        val appMap: Hashtable<String, String> = Hashtable()
        AppDatabase.queryFilter("appearance", "appid =?", arrayOf(appId)).forEach {
            appMap.put(it.getValue("controlname", false), it.getValue("value", false) ?: return@forEach)
        }
        if(eventId.isEmpty()) {
            AppConstants.Logger.info("Appearance", "Event appearance cache skip as event id is empty")
        } else {
            AppDatabase.queryFilter("eventappearance", "eventid =?", arrayOf(eventId)).forEach {
                appMap.put(it.getValue("controlname", false) + "_" + eventId,
                    it.getValue("value", false) ?: return@forEach)
            }
        }
        return appMap
    }

    /**
     * Same remote/local choice as refreshAppearance, but the event id is passed on.
     */
    fun refreshEventAppearance(appId: String, eventId: String) {
        val idNumber = appId.toInt()
        if (idNumber > 0 && FeatureFlags.isEnabled()) {
            fetchAppearance(appId, eventId)
        } else {
            fetchAppearanceLocal(appId, eventId)
        }
    }


    ///////////////////////////////////////////////////////////////
    //getter methods
    ///////////////////////////////////////////////////////////////
    fun getControlValue(
        controlname: String,
        appid: String,
        eventid: String?
    ): String? {
        // Quotes are doubled so the name stays a single SQL literal
        val escapedName = controlname.replace("'", "''")
        // The event row is tried first; if it has no value, the app-wide row for the same control
        // is used instead.
        var row =
            AppDatabase.getRowWhere("eventappearance", "controlname == '$escapedName' AND eventid", eventid)
        if (!row.hasValue("value")) {
            row = AppDatabase.getRowWhere("appearance","controlname == '$escapedName' AND appid", appid)
        }


        if (row.hasValue("value")) {
            return row.getRaw("value")
        }

        return null
    }

    /**
     * Unlike the color getters, this does not restore `cache` from SharedPrefs. With no cache, or
     * an empty one, it returns the key itself; with a cache that lacks the key, it returns "". For
     * example, key "title" with event "7" tries "title_7" and then "title".
     */
    fun getString(key: String, eventId: String?): String {
        var value: String? = ""
        if (cache != null && cache!!.appearance.isNotEmpty()) {
            value = if (eventId != null && eventId.isNotEmpty()) {
                val eventValue = cache?.appearance?.get(key + "_" + eventId) ?: ""
                if (eventValue.isEmpty()) cache?.appearance?.get(key) ?: "" else eventValue

            } else {
                cache?.appearance?.get(key) ?: ""
            }
        } else {
            AppConstants.Logger.info("Appearance","Error while get 1 : ResourceCache not found")
            return key
        }
        return value
    }

    /**
     * A blank eventid goes straight to the app table. Stored values carry no "#", so "FF0000"
     * becomes parseColor("#FF0000"), and malformed text makes parseColor throw
     * IllegalArgumentException. -1 is the "no default" sentinel and equals Color.WHITE's int
     * value, so passing white as the default yields black.
     */
    @JvmOverloads
    fun getColor(
        controlname: String,
        appid: String,
        eventid: String?,
        defaultValue: Int = -1
    ): Int {
        // Quotes are doubled so the name stays a single SQL literal
        val escapedName = controlname.replace("'", "''")
        val row: DataRow
        row = if ( StringUtil.isBlankOrNull(eventid) ) {
            AppDatabase.getRowWhere("appearance","controlname == '$escapedName' AND appid", appid)
        } else {
            var tempRow = AppDatabase.getRowWhere("eventappearance", "controlname == '$escapedName' AND eventid", eventid)
            if(!tempRow.hasValue("value")) {
                tempRow = AppDatabase.getRowWhere("appearance","controlname == '$escapedName' AND appid", appid)
            }
            tempRow
        }
        return if (row.hasValue("value")) {
            Color.parseColor("#" + row.getRaw("value")!!)
        } else {
            if(controlname == titleFontColorKey || controlname == navigationColorKey || controlname == buttonTextColorKey) {
                return Color.BLACK
            }
            return if(-1 == defaultValue) Color.parseColor("#000000") else defaultValue
        }
    }

    /**
     * Gson returns null for the empty string, so `cache` stays null when nothing has been saved
     * yet. If no value is found, the fallback order is: white for the three special keys, black
     * for "buttonBackgroundColor", otherwise defaultValue, or defaultColor when it is -1.
     */
    @JvmOverloads
    fun getColorWithDefault(key: String, eventId: String?, defaultValue: Int = -1): Int {
        var result = ""

        // Restore the cache from the stored settings if it has not been loaded yet
        if(cache == null) {
            cache = Gson().fromJson(SharedPrefs.getString("APPEARANCE_CACHE", ""), AppearanceCache::class.java)
        }

        if(cache != null) {
            if (cache!!.appearance.isNotEmpty()) {
                result = lookupCachedValue(key, eventId)
            } else {
                AppConstants.Logger.info("Appearance", "Error while get 4 : ResourceCache not found so returning default color")
            }
        } else {
            AppConstants.Logger.info("Appearance","Error while get 4 : ResourceCache not found so returning default color")
        }

        if (result.isEmpty()) {
            if (key == titleFontColorKey || key == navigationColorKey || key == buttonTextColorKey) {
                return Color.WHITE
            } else if (key == "buttonBackgroundColor") {
                return Color.BLACK
            } else {
                return if (-1 == defaultValue) defaultColor else defaultValue
            }
        }
        return Color.parseColor("#$result")
    }

    /**
     * Same lookup and fallbacks as getColorWithDefault, except that other keys always fall back to
     * defaultColor.
     */
    fun getColorFallback(key: String, eventId: String?): Int {
        var result = ""

        if(cache == null) {
            cache = Gson().fromJson(SharedPrefs.getString("APPEARANCE_CACHE", ""), AppearanceCache::class.java)
        }

        if(cache != null) {
            if (cache!!.appearance.isNotEmpty()) {
                result = lookupCachedValue(key, eventId)
            } else {
                AppConstants.Logger.info("Appearance", "Error while get 3 : ResourceCache not found so returning default color")
            }
        } else {
            AppConstants.Logger.info("Appearance", "Error while get 3 : ResourceCache not found so returning default color")
        }

        if (result.isEmpty()) {
            if (key == titleFontColorKey || key == navigationColorKey || key == buttonTextColorKey) {
                return Color.WHITE
            } else if (key == "buttonBackgroundColor") {
                return Color.BLACK
            } else {
                return defaultColor
            }
        }
        return Color.parseColor("#$result")
    }

    /**
     * Returns "" when neither the suffixed key nor the plain key is present, and the callers treat
     * "" as "use a fallback color".
     */
    private fun lookupCachedValue(key: String, eventId: String?): String {
        if (eventId != null && eventId.isNotEmpty()) {
            val value = cache?.appearance?.get(key + "_" + eventId) ?: ""
            if (value.isNullOrEmpty()) {
                return cache?.appearance?.get(key) ?: ""
            }
            return value
        } else {
            return cache?.appearance?.get(key) ?: ""
        }
    }
}
