/*
 * Wraps a database read of an app's appearance for one event in an Observable. The read runs only
 * when subscribed, then one AppearanceCache tagged "database" is emitted, even for an empty map.
 */
package appearance

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/**
 * Appearance source that reads the stored appearance from the database.
 */
class LocalAppearanceSource {

    fun fetchAppearance(appId: String, eventId: String): Observable<out AppearanceCache> {
        return Observable.create { emitter -> this.emitFromDatabase(appId, eventId, emitter) }
    }

    private fun emitFromDatabase(appId: String, eventId: String, emitter: ObservableEmitter<AppearanceCache>) {
        val appearance = AppearanceManager.instance.getAppearanceMap(appId, eventId)
        emitter.onNext(AppearanceCache(eventId, appearance, "database"))
        emitter.onComplete()
    }
}
