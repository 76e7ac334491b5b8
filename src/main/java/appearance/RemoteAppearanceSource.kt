/*
 * Downloads appearance data for an app, replaces the matching app and event appearance rows in the
 * database inside one transaction, then reads the stored map back and emits it. The download and
 * storage run only when the Observable is subscribed. Network, parsing and storage failures are
 * logged and not passed on, so the emitted value reflects whatever the database holds afterwards,
 * possibly older rows.
 */
package appearance

import app.database.AppDatabase
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.AppConstants
import com.melvovio.app.utils.JsonSyncParser2
import com.melvovio.app.utils.ServerApi
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

/**
 * Appearance source that fetches the appearance from the API and stores it in the database.
 */
class RemoteAppearanceSource {

    fun fetchAppearance(appId: String, eventId: String): Observable<AppearanceCache> {
        return Observable.create { emitter -> this.emitFromNetwork(appId, eventId, emitter) }
    }

    private fun emitFromNetwork(appId: String, eventId: String, emitter: ObservableEmitter<AppearanceCache>) {
        fetchAndStoreAppearance(appId, eventId)
        val appearance = AppearanceManager.instance.getAppearanceMap(appId, eventId)
        // A null or empty map produces no item, only completion.
        if (appearance != null && !appearance.isEmpty()) {
            emitter.onNext(AppearanceCache(eventId, appearance, "network"))
        }
        emitter.onComplete()
    }

    private fun fetchAndStoreAppearance(appId: String, eventId: String) {
        val context = TCApplication.getInstance().applicationContext

        val postParams = ArrayList<BasicNameValuePair>()
        postParams.add(BasicNameValuePair("appid", appId))
        postParams.add(BasicNameValuePair("devicetype", "phoneregular"))

        val response = ServerApi.postAuthenticated("appearance/get", postParams, context)

        // A null or empty body is logged and the method returns without touching the database.
        if (response == null || response.isEmpty()) {
            AppConstants.Logger.logWithTag("Appearance", "Empty response for appearance from API")
            return
        }

        try {
            val jsonResult = JSONObject(response)
            // A body without a data object is dropped silently.
            val jsonData = jsonResult.optJSONObject("data") ?: return

            // The deletes and the record parsing share one transaction; setTransactionSuccessful
            // is reached only if every step before it returns, and endTransaction in finally
            // closes the transaction on every path.
            AppDatabase.beginTransaction()
            try {
                // Old rows for the listed apps and events are cleared before parseRecordArray
                // handles the arrays, so stale rows for those ids are gone first.
                parseAppearanceFromApi(jsonData)
                parseEventAppearanceFromApi(jsonData)

                if (jsonData.has("appearance")) {
                    JsonSyncParser2.parseRecordArray("appearance", jsonData.optJSONArray("appearance"))
                }
                if (jsonData.has("eventappearance")) {
                    JsonSyncParser2.parseRecordArray("eventappearance", jsonData.optJSONArray("eventappearance"))
                }

                AppDatabase.setTransactionSuccessful()
            } finally {
                AppDatabase.endTransaction()
            }
        } catch (e: Exception) {
            // Failures in JSON parsing or storage end up here and are only logged.
            AppConstants.Logger.logWithTag("Localization", "Error while getting & storing the appearance : " + e.message)
        }
    }

    /**
     * Deletes stored appearance rows once for each distinct appid in the payload, and skips
     * entries that are not objects or lack an appid. For example, appids A, A, B give two deletes.
     * Errors are logged here and do not stop the caller from parsing the records.
     */
    private fun parseAppearanceFromApi(jsonData: JSONObject) {
        try {
            if (jsonData.has("appearance")) {
                val jsonArray = jsonData.optJSONArray("appearance")
                if (jsonArray != null && jsonArray.length() > 0) {
                    val changedAppIds = ArrayList<String>()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        if (jsonObject != null && jsonObject.has("appid")) {
                            val appId = jsonObject.getString("appid")
                            if (!changedAppIds.contains(appId)) {
                                AppConstants.Logger.log("Removed appearance for app #$appId")
                                changedAppIds.add(appId)
                                AppDatabase.deleteByColumn("appearance", "appid", appId)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            AppConstants.Logger.logWithTag("Appearance", "Error while parsing app appearance from API")
        }
    }

    /**
     * Applies the same pattern to event rows keyed by eventid: payload ids X, Y, X delete X once
     * and Y once.
     */
    private fun parseEventAppearanceFromApi(jsonData: JSONObject) {
        try {
            if (jsonData.has("eventappearance")) {
                val jsonArray = jsonData.optJSONArray("eventappearance")
                if (jsonArray != null && jsonArray.length() > 0) {
                    val changedEventIds = ArrayList<String>()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.optJSONObject(i)
                        if (jsonObject != null && jsonObject.has("eventid")) {
                            val eventId = jsonObject.getString("eventid")
                            if (!changedEventIds.contains(eventId)) {
                                AppConstants.Logger.log("Removed appearance for event #$eventId")
                                changedEventIds.add(eventId)
                                AppDatabase.deleteByColumn("eventappearance", "eventid", eventId)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            AppConstants.Logger.logWithTag("Appearance", "Error while parsing event appearance from API")
        }
    }
}
