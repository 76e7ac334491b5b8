/*
 * Wraps a single read of every stored label for language id "4" in an Observable that emits it as
 * a LocalizationCache tagged "database" and then completes.
 */
package app.localization;

import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

class DefaultLocalizationLoader {

    private static void loadDefaultLocalization(ObservableEmitter<LocalizationCache> emitter) throws Exception {
        HashMap<String, String> langMap = LocalizationManager.loadDefaultMap("4");
        LocalizationCache defualt = new LocalizationCache("", "", "", langMap);
        defualt.source = "database";
        emitter.onNext(defualt);
        emitter.onComplete();
    }

    public Observable<LocalizationCache> createDefaultTask() {
        // A thrown exception goes to the subscriber's onError.
        return Observable.create(emitter -> {
            loadDefaultLocalization(emitter);
        });
    }
}
