package app.localization;

import android.content.Context;

import com.google.gson.Gson;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import io.reactivex.Observable;

/**
 * The file cache of the localizations: the labels last loaded for an event and language are
 * kept in a file, so they are at hand at the next start before the database or network answers.
 */
class BuildFlags {

    /** Emits the cached labels of the event and language, when there are any. */
    public Observable<LocalizationCache> createCacheTask(String eventId, String language) {
        return Observable.create(emitter -> {
            LocalizationCache cached = readCache(cacheFile(eventId, language));
            if (cached != null && cached.hasLocalization()) {
                cached.source = "cache";
                emitter.onNext(cached);
            }
            emitter.onComplete();
        });
    }

    /** Emits the cached default labels, when there are any. */
    public Observable<LocalizationCache> createDefaultCacheTask() {
        return createCacheTask("", "");
    }

    /** Stores the labels for the next start. */
    public void cacheLocalization(LocalizationCache cache) throws Exception {
        File file = cacheFile(cache.eventId, cache.language);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Gson().toJson(cache, writer);
        }
    }

    private static LocalizationCache readCache(File file) {
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, LocalizationCache.class);
        } catch (Exception e) {
            AppConstants.Logger.log("Localization", "Error while reading the cached localization : " + e.getMessage());
            return null;
        }
    }

    private static File cacheFile(String eventId, String language) {
        Context context = TCApplication.getInstance().getApplicationContext();
        String name = "localization_" + (StringUtil.isBlankOrNull(eventId) ? "default" : eventId)
                + "_" + (StringUtil.isBlankOrNull(language) ? "default" : language) + ".json";
        return new File(context.getFilesDir(), name);
    }
}
