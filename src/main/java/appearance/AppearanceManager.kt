package appearance

import android.graphics.Color
import app.database.AppDatabase
import appsettings.Settings
import ca.Observable
import ca.Observer
import com.google.gson.Gson
import com.melvovio.app.utils.AppConstants
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.FeatureFlags
import com.melvovio.app.utils.StringUtil
import fa.Disposable
import ua.Schedulers2
import java.util.Hashtable

object AppearanceManager {
    private val defaultColor = Color.parseColor("#000000")
    private val titleFontColorKey = "titleFontColor"
    private val navigationColorKey = "navigationColor"
    private val buttonTextColorKey = "textcolorButtons"

    @JvmStatic
    var cache: AppearanceCache? = null

    private fun fetchAppearance(appid: String, eventId: String) {
        val cache = MemoryAppearance()
        val manager = RemoteAppearanceSource()

        val cachedData = cache.getAppearance(eventId)

        val remoteData = manager.fetch(appid, eventId)
        remoteData.doOnNext { cache.store(it) }

        Observable.merge(cachedData, remoteData)
            .share()
            .subscribeOn(Schedulers2.scheduler())
            .observeOn(Schedulers2.scheduler())
            .toObservable()
            .subscribe(createCallback())
    }


    private fun fetchAppearanceLocal(appid: String, eventId: String) {
        val cache = MemoryAppearance()
        val source = LocalAppearanceSource()

        val cachedData = cache.getAppearance(eventId)

        val localData = source.load(appid, eventId)
        localData.doOnNext { cache.store(it) }

        Observable.merge(cachedData, localData)
            .share()
            .subscribeOn(Schedulers2.scheduler())
            .observeOn(Schedulers2.scheduler())
            .toObservable()
            .subscribe(createCallback())
    }

    private fun fetchAppearanceForApp(appid: String) {
        fetchAppearance(appid, "")
    }

    private fun createCallback(): Observer<AppearanceCache> = AppearanceCallback()

    private class AppearanceCallback : Observer<AppearanceCache> {
        override fun onSubscribe(d: Disposable) {
        }

        override fun onNext(data: AppearanceCache) {
            AppConstants.Logger.info("Appearance", "Got appearance data : " + data)
            cache = data
            Settings.putString("APPEARANCE_CACHE", Gson().toJson(cache))
        }

        override fun onError(e: Throwable) {
            AppConstants.Logger.info("Appearance","Initialization Failed : ${e.localizedMessage}")
        }

        override fun onComplete() {
            AppConstants.Logger.info("Appearance","Initialization Successful")
        }
    }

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

    fun getAppearanceMap(appId: String, eventId: String): Hashtable<String, String> {
        val appMap: Hashtable<String, String> = Hashtable()
        AppDatabase.queryFilter("appearance", "appid =?", arrayOf(appId)).forEach {
            appMap.put(it.getString("controlname", false), it.getString("value", false) ?: return@forEach)
        }
        if(eventId.isEmpty()) {
            AppConstants.Logger.info("Appearance", "Event appearance cache skip as event id is empty")
        } else {
            AppDatabase.queryFilter("eventappearance", "eventid =?", arrayOf(eventId)).forEach {
                appMap.put(it.getString("controlname", false) + "_" + eventId,
                    it.getString("value", false) ?: return@forEach)
            }
        }
        return appMap
    }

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
        var row =
            AppDatabase.getRowWhere("eventappearance", "controlname == '$escapedName' AND eventid", eventid)
        if (!row.has("value")) {
            row = AppDatabase.getRowWhere("appearance","controlname == '$escapedName' AND appid", appid)
        }


        if (row.has("value")) {
            return row["value"]
        }

        return null
    }

    fun getString(key: String, eventId: String?): String {
        var value: String? = ""
        if (cache != null && cache!!.getMap().isNotEmpty()) {
            value = if (eventId != null && eventId.isNotEmpty()) {
                val eventValue = cache?.getMap()?.get(key + "_" + eventId) ?: ""
                if (eventValue.isEmpty()) cache?.getMap()?.get(key) ?: "" else eventValue

            } else {
                cache?.getMap()?.get(key) ?: ""
            }
        } else {
            AppConstants.Logger.info("Appearance","Error while get 1 : ResourceCache not found")
            return key
        }
        return value
    }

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
            if(!tempRow.has("value")) {
                tempRow = AppDatabase.getRowWhere("appearance","controlname == '$escapedName' AND appid", appid)
            }
            tempRow
        }
        return if (row.has("value")) {
            Color.parseColor("#" + row["value"]!!)
        } else {
            if(controlname == titleFontColorKey || controlname == navigationColorKey || controlname == buttonTextColorKey) {
                return Color.BLACK
            }
            return if(-1 == defaultValue) Color.parseColor("#000000") else defaultValue
        }
    }

    @JvmOverloads
    fun getColorWithDefault(key: String, eventId: String?, defaultValue: Int = -1): Int {
        var result = ""

        // Restore the cache from the stored settings if it has not been loaded yet
        if(cache == null) {
            cache = Gson().fromJson(Settings.getString("APPEARANCE_CACHE", ""), AppearanceCache::class.java)
        }

        if(cache != null) {
            if (cache!!.getMap().isNotEmpty()) {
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

    fun getColorFallback(key: String, eventId: String?): Int {
        var result = ""

        if(cache == null) {
            cache = Gson().fromJson(Settings.getString("APPEARANCE_CACHE", ""), AppearanceCache::class.java)
        }

        if(cache != null) {
            if (cache!!.getMap().isNotEmpty()) {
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

    private fun lookupCachedValue(key: String, eventId: String?): String {
        if (eventId != null && eventId.isNotEmpty()) {
            val value = cache?.getMap()?.get(key + "_" + eventId) ?: ""
            if (value.isNullOrEmpty()) {
                return cache?.getMap()?.get(key) ?: ""
            }
            return value
        } else {
            return cache?.getMap()?.get(key) ?: ""
        }
    }
}
