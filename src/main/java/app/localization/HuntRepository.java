/*
 * Downloads localization entries from the server, upserts them into the local Localizations table
 * and then emits the stored labels through an Observable. createSyncTask wraps fetchFromNetwork,
 * which runs syncFromApi and then reads the rows back with
 * LocalizationManager.loadLocalizationMap. syncFromApi sends the newest stored timestamp that
 * lastSyncTimestamp finds for the language id, and writes all returned items in one transaction.
 * Errors after the response arrives are only logged, so the read-back still runs.
 */
package app.localization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.database.AppDatabase;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

class HuntRepository {



    /**
     * Emits a LocalizationCache tagged "network" only if the read-back map is non-empty; otherwise
     * it just completes. langid is the id used for the database rows, while lang is only sent to
     * the server.
     */
    private static void fetchFromNetwork(String appid, String langid, String lang, String eventid, ObservableEmitter<LocalizationCache> emitter) throws Exception {
        syncFromApi(appid, langid, lang);
        HashMap<String, String> cached = LocalizationManager.loadLocalizationMap(eventid, langid);

        if (cached != null && !cached.isEmpty()) {
            LocalizationCache newCache = new LocalizationCache(eventid, langid, lang, cached);
            newCache.source = "network";
            emitter.onNext(newCache);
        }
        emitter.onComplete();
    }

    static void syncFromApi(String appid, String langid, String lang) {
        Context context = TCApplication.getInstance().getApplicationContext();

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("appid", appid));
        params.add(new BasicNameValuePair("lang", lang));

        // Only ask for entries changed since the newest one stored locally
        String timestamp = lastSyncTimestamp(context, langid);
        // A blank value, from an empty table or a failed lookup, leaves the parameter out.
        if (!StringUtil.isBlankOrNull(timestamp)) {
            params.add(new BasicNameValuePair("lastsynctimestamp", timestamp));
        }

        // This call sits outside the try below, so its exceptions propagate; through
        // createSyncTask they reach the subscriber's onError.
        String response = ServerApi.postAuthenticated("getApplocalizations", params, context);
        if (response == null || response.isEmpty()) {
            AppConstants.Logger.log("Localization", "Empty response for localization from API");
            return;
        }

        try {
            JSONObject json = new JSONObject(response);
            JSONObject data = json.optJSONObject("data");
            if (data == null) return;

            JSONArray array = data.optJSONArray("localization");
            if (array == null || array.length() <= 0) {
                AppConstants.Logger.log("Localization", "No localization from API");
                return;
            }

            AppDatabase db = AppDatabase.getInstance(context);
            // All upserts share one transaction. setTransactionSuccessful is reached only if every
            // item is processed without throwing, and endTransaction in the finally block runs
            // either way.
            db.beginTransaction();

            try
            {
                int count = array.length();
                for (int i = 0; i < count; i++)
                {
                    JSONObject item = array.getJSONObject(i);
                    String itemEventId = item.optString("event_id");
                    // optString returns "" for a missing field, so blank event ids are stored as
                    // "" and matched below against NULL or ''.
                    if (StringUtil.isBlankOrNull(itemEventId)) itemEventId = "";

                    String itemLangId = item.optString("language_id");
                    String key = item.optString("key");

                    ContentValues cv = new ContentValues();
                    cv.put("event_id", itemEventId);
                    cv.put("language_id", itemLangId);
                    cv.put("key", key);
                    cv.put("value", item.optString("value"));
                    cv.put("timestampupdated", item.optString("timestampupdated"));

                    // Update-then-insert: rows matching language, key and event are overwritten,
                    // and a new row is inserted only when the update changed none.
                    if (StringUtil.isBlankOrNull(itemEventId))
                    {
                        if (db.update("Localizations", cv,
                                "language_id =? AND key =? AND (event_id IS NULL OR event_id = '')",
                                new String[]{itemLangId, key}) == 0)
                            db.insert("Localizations", cv);
                    }
                    else
                    {
                        if (db.update("Localizations", cv,
                                "language_id =? AND key =? AND event_id =?",
                                new String[]{itemLangId, key, itemEventId}) == 0)
                            db.insert("Localizations", cv);
                    }
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }

        }
        catch (Exception e)
        {
            AppConstants.Logger.log("Localization", "Error while getting & storing the localization : " + e.getMessage());

        }
    }

    /**
     * Returns the timestampupdated of the newest row for the language id, across all events, or ""
     * when no row exists, the cursor is null or the query throws. DATETIME yields NULL for text it
     * cannot parse, and such rows sort last here.
     */
    private static String lastSyncTimestamp(Context c, String languageId) {
        try {
            AppDatabase db = AppDatabase.getInstance(c);
            Cursor cursor = db.rawQuery("SELECT * FROM Localizations WHERE language_id = ? ORDER BY DATETIME(timestampupdated) DESC",
                    new String[] { languageId });

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String ts = cursor.getString(cursor.getColumnIndex("timestampupdated"));
                    cursor.close();
                    return ts;
                }
                cursor.close();
            }
        } catch (Exception e) {
            AppConstants.Logger.log("Localization", "Error while getting last timestamp : " + e.getMessage());
        }
        return "";
    }

    /**
     * Nothing runs until subscription; each subscriber triggers its own network call and database
     * write.
     */
    public Observable<LocalizationCache> createSyncTask(String appid, String eventid, String langid, String lang) {
        return Observable.create(emitter -> {
            HuntRepository.fetchFromNetwork(appid, langid, lang, eventid, emitter);
        });
    }
}
