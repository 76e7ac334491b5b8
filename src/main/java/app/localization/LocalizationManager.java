/*
 * Resolves display strings for keys in two ways: direct queries against the Localizations table
 * (getLocalizedString, getDefaultString) and lookups in a static in-memory LocalizationCache
 * (getLocalized, getCachedString, getString). loadForAppId, refreshLocalization and loadDefaults
 * fill that cache asynchronously by merging two Observables on RxJava io threads. The observer
 * from createCacheObserver stores each emitted LocalizationCache, so the last emission wins. Until
 * a load emits, or after clear, the cache lookups return the key.
 */
package app.localization;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.database.AppDatabase;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.StringUtil;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

public class LocalizationManager {

    /**
     * Replaced on an io scheduler thread by the observer's onNext and set to null by clear; the
     * read methods check it for null and for an empty map.
     */
    private static LocalizationCache cache;

    /** Forgets the cached labels; the next lookups load them again. */
    public static synchronized void clear() {
        cache = null;
    }

    /**
     * Uses defaultString as the lookup key. If the event has no language code set, defaultString
     * comes back untouched; otherwise resolveLocalization picks the event-specific or
     * language-wide text.
     */
    public static String getLocalizedString(String eventId, String defaultString) {

        String lang = AppSettingsUtils.getLanguageCode(TCApplication.getInstance().getApplicationContext(), eventId);
        if (StringUtil.isBlankOrNull(lang)) {
            return defaultString;
        }

        return resolveLocalization(eventId, lang, defaultString);
    }

    /**
     * Reads only the first matching row; when none exists or its value is blank, the key itself
     * comes back, which resolveLocalization treats as a miss.
     */
    private static String queryLocalizationForEvent(String eventId, String languageId, String defaultString) {
        String[] projection = {"key", "value", "event_id"};
        String clause = "key =? AND language_id =? AND event_id =?";
        String[] whereArgs = new String[]{defaultString, languageId, eventId};

        Context c = TCApplication.getInstance().getApplicationContext();
        AppDatabase db = AppDatabase.getInstance(c);
        Cursor cursor = db.getReadableDatabase().query("Localizations", projection, clause, whereArgs, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int keyIndex = cursor.getColumnIndex("key");
                int valueIndex = cursor.getColumnIndex("value");
                int eventIndex = cursor.getColumnIndex("event_id");

                if (-1 != keyIndex && -1 != valueIndex && -1 != eventIndex) {
                    String stringFromServer = cursor.getString(valueIndex);
                    if (!StringUtil.isBlankOrNull(stringFromServer)) {
                        cursor.close();
                        return stringFromServer;
                    }
                }
            }
            cursor.close();
        }

        return defaultString;
    }

    /**
     * Every miss resolves to the key. Example: for event "7" and key "Save" with no row for that
     * event, the event query returns "Save", so the language-wide row is tried; if that is missing
     * as well, "Save" is returned.
     */
    private static String resolveLocalization(String eventId, String languageId, String key) {
        if (StringUtil.isBlankOrNull(key) || StringUtil.isBlankOrNull(languageId)) {
            return key;
        }

        if (StringUtil.isBlankOrNull(eventId)) {
            String fieldValue = queryLocalizationValue(languageId, key);
            if (StringUtil.isBlankOrNull(fieldValue)) {
                return key;
            }
            return fieldValue;
        }

        // Prefer the event-specific translation, fall back to the language-wide one
        String eventValue = queryLocalizationForEvent(eventId, languageId, key);
        // A miss is detected by comparing with the key, since the query returns the key instead of
        // null; a stored text equal to the key is handled the same way.
        if (StringUtil.isBlankOrNull(eventValue) || key.equals(eventValue)) {
            String fallback = queryLocalizationValue(languageId, key);
            if (StringUtil.isBlankOrNull(fallback)) {
                return key;
            }
            return fallback;
        }

        return eventValue;
    }

    /**
     * Always queries the fixed language id "4" instead of a user setting; without a non-blank row
     * the input comes back.
     */
    public static String getDefaultString(String defaultString) {
        String languageId = "4";
        String fieldValue = queryLocalizationValue(languageId, defaultString);
        if (StringUtil.isBlankOrNull(fieldValue)) {
            return defaultString;
        }
        return fieldValue;
    }

    /**
     * No event filter is applied, so a row from any event can match. Only the first row is read,
     * and a blank value or no row yields the key.
     */
    private static String queryLocalizationValue(String languageId, String defaultString) {
        String[] projection = {"key", "value"};
        String clause = "key =? AND language_id =?";
        String[] whereArgs = new String[]{defaultString, languageId};

        Context c = TCApplication.getInstance().getApplicationContext();
        AppDatabase db = AppDatabase.getInstance(c);
        Cursor cursor = db.getReadableDatabase().query("Localizations", projection, clause, whereArgs, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int keyIndex = cursor.getColumnIndex("key");
                int valueIndex = cursor.getColumnIndex("value");

                if (-1 != keyIndex && -1 != valueIndex) {
                    String stringFromServer = cursor.getString(valueIndex);
                    if (!StringUtil.isBlankOrNull(stringFromServer)) {
                        cursor.close();
                        return stringFromServer;
                    }
                }
            }
            cursor.close();
        }

        return defaultString;
    }





    /**
     * Checks key_eventId first, then the plain key, and falls back to defaultString; a missing or
     * empty cache returns key instead. Example: with cache.eventId "12" and key "title",
     * "title_12" wins over "title"; when eventId is "", the first lookup uses "title_".
     */
    public static String getCachedString(String key, String defaultString) {
        String localized;
        if (cache == null || cache.localization == null || cache.localization.isEmpty()) {
            AppConstants.Logger.log("Localization", "Error while get 2 : ResourceCache not found");
            return key;
        }

        String mapKey = key + "_" + cache.eventId;
        String eventValue = cache.localization.get(mapKey);
        String plainValue = cache.localization.get(key);

        if (TextUtils.isEmpty(eventValue))
            localized = TextUtils.isEmpty(plainValue) ? defaultString : plainValue;
        else
            localized = eventValue;

        return localized;
    }




    /**
     * Same lookup order as getCachedString, but the last fallback is the key itself.
     */
    public static String getLocalized(String key) {
        String localized;
        if (cache == null || cache.localization == null || cache.localization.isEmpty()) {
            AppConstants.Logger.log("Localization", "Error while get 1 : ResourceCache not found");
            return key;
        }

        String mapKey = key + "_" + cache.eventId;
        String eventValue = cache.localization.get(mapKey);
        String plainValue = cache.localization.get(key);

        if (TextUtils.isEmpty(eventValue))
            localized = TextUtils.isEmpty(plainValue) ? key : plainValue;
        else
            localized = eventValue;

        return localized;
    }

    public static String getString(String key) {
        return getLocalized(key);
    }

    /**
     * A positive numeric appid loads for no event with the app-level language settings, and zero
     * or negative loads the defaults. A non-numeric appid makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static synchronized void loadForAppId(String appid) {
        if (Integer.parseInt(appid) > 0)
            loadEventLocalization(appid, getLanguageCode(""), getLanguageTag(""));
        else
            loadDefaults();
    }

    /**
     * Reads the language code and tag for this event before starting, so the sync and the cache
     * task both work with that event's language.
     */
    public static synchronized void refreshLocalization(String appid, String event) {
        startLocalizationLoad(appid, event, getLanguageCode(event), getLanguageTag(event));
    }

    /**
     * Turns the stored language into the tag sent to the server, e.g. "zh_TW" becomes "zh-Hant".
     * replace works on substrings, so an occurrence inside a longer value is rewritten too.
     */
    private static String getLanguageTag(String eid) {
        return AppSettingsUtils.getLanguage(TCApplication.getInstance().getApplicationContext(), eid)
                .replace("zh_TW", "zh-Hant")
                .replace("zh_CN", "zh-Hans");
    }

    private static String getLanguageCode(String eid) {
        return AppSettingsUtils.getLanguageCode(TCApplication.getInstance().getApplicationContext(), eid);
    }

    private static void loadEventLocalization(String appid, String lang, String localeTag) {
        startLocalizationLoad(appid, "", lang, localeTag);
    }

    /**
     * The language code goes to both tasks as the database language id, and localeTag goes only to
     * the sync request. Each sync result is passed to cacheLocalization before the observer sees
     * it. merge completes only after both sources complete, and an error from either ends the load
     * through onError.
     */
    private static void startLocalizationLoad(String appid, String eventId, String lang, String localeTag) {
        BuildFlags localizationCacheLoader = new BuildFlags();
        HuntRepository fileInitializerTask = new HuntRepository();
        Observable<LocalizationCache> cacheTask = localizationCacheLoader.createCacheTask(eventId, lang);
        Observable<LocalizationCache> syncTask = fileInitializerTask.createSyncTask(appid,eventId,lang,localeTag);

        syncTask = syncTask.doOnNext(c -> emitCache(localizationCacheLoader, c));

        // Every emitted result replaces the active cache in the observer
        Observable.merge(cacheTask, syncTask).share()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).hide().subscribe(createCacheObserver()
                );
    }

    private static void emitCache(BuildFlags localizationCacheLoader, LocalizationCache data) throws Exception {
        localizationCacheLoader.cacheLocalization(data);
    }

    static HashMap<String, String> loadLocalizationMap(String eventId, String languageId) {
        return queryLocalizationMap(eventId, languageId);
    }

    static HashMap<String, String> loadDefaultMap(String languageId) {
        return queryLocalizationMap("", languageId);
    }

    /**
     * No event and no language reads the whole table; no event reads every row of the language,
     * event-specific ones included. An event id adds the rows whose event_id is NULL, '', '0' or
     * that id. When nothing matches, the result is an empty map.
     */
    private static HashMap<String, String> queryLocalizationMap(String eventId, String languageId) {
        HashMap<String, String> localizationMap = new HashMap<>();

        String[] projection;
        String clause;
        String[] whereArgs;

        if (StringUtil.isBlankOrNull(eventId) && StringUtil.isBlankOrNull(languageId)) {
            projection = new String[]{"key", "value"};
            clause = null;
            whereArgs = null;
        } else {
            if (StringUtil.isBlankOrNull(eventId)) {
                projection = new String[]{"key", "value"};
                clause = "language_id =?";
                whereArgs = new String[]{languageId};
            } else {
                projection = new String[]{"key", "value", "event_id"};
                clause = "language_id =? AND (event_id IS NULL OR event_id = '' OR event_id = '0' OR event_id =?)";
                whereArgs = new String[]{languageId, eventId};
            }
        }

        Context c = TCApplication.getInstance().getApplicationContext();
        AppDatabase db = AppDatabase.getInstance(c);
        Cursor cursor = db.getReadableDatabase().query("Localizations", projection, clause, whereArgs, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int keyIndex = cursor.getColumnIndex("key");
                int valueIndex = cursor.getColumnIndex("value");
                int eventIndex = cursor.getColumnIndex("event_id");

                if (-1 != keyIndex && -1 != valueIndex) {
                    while (true) {
                        String key = cursor.getString(keyIndex);
                        // Read from the value column; rows whose key or value is blank are
                        // skipped.
                        String itemEventId = cursor.getString(valueIndex);

                        if (!StringUtil.isBlankOrNull(key) && !StringUtil.isBlankOrNull(itemEventId)) {
                            // Event-specific entries are stored under "key_eventId"
                            if (-1 == eventIndex || StringUtil.isBlankOrNull(cursor.getString(eventIndex)) || "0".equals(cursor.getString(eventIndex))) {
                                // The plain key is used when the event_id column is absent, blank
                                // or "0". Example: key "title" with event_id "12" goes in as
                                // "title_12", and with "0" as "title". A later row with the same
                                // map key overwrites the earlier one.
                                localizationMap.put(cursor.getString(keyIndex), cursor.getString(valueIndex));
                            } else {
                                String mapKey = cursor.getString(keyIndex) + "_" + cursor.getString(eventIndex);
                                localizationMap.put(mapKey, cursor.getString(valueIndex));
                            }
                        }

                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            }
            cursor.close();
        }

        return localizationMap;
    }

    /**
     * Same merged load as startLocalizationLoad, but the sources are the default cache task and
     * DefaultLocalizationLoader, whose result goes to cacheLocalization first; no appid or event
     * is involved.
     */
    public static void loadDefaults() {
        BuildFlags defaultCacheTask = new BuildFlags();
        DefaultLocalizationLoader defaultLocalizationLoader = new DefaultLocalizationLoader();
        Observable<LocalizationCache> cacheTask = defaultCacheTask.createDefaultCacheTask();
        Observable<LocalizationCache> defaultLocalizationTask = defaultLocalizationLoader.createDefaultTask();

        defaultLocalizationTask = defaultLocalizationTask.doOnNext(c -> emitDefaultCache(defaultCacheTask, c));

        Observable.merge(cacheTask, defaultLocalizationTask).share()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io()).hide().subscribe(createCacheObserver()
                );
    }

    private static void emitDefaultCache(BuildFlags localizationCacheLoader, LocalizationCache data) throws Exception {
        localizationCacheLoader.cacheLocalization(data);
    }

    /**
     * Each call builds a new observer. onNext replaces the static cache with the received object,
     * errors and completion are only logged, and the Disposable passed to onSubscribe is ignored.
     */
    private static Observer<LocalizationCache> createCacheObserver() {
        return new Observer<LocalizationCache>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(LocalizationCache c) {
                AppConstants.Logger.log("Localization", "Got localization data : " + c);
                cache = c;
            }

            @Override
            public void onError(Throwable e) {

                AppConstants.Logger.log("Localization", "Initialization Failed : " + e.getMessage());
            }

            @Override
            public void onComplete() {
                AppConstants.Logger.log("Localization", "Initialization Successful");
            }
        };
    }


}
