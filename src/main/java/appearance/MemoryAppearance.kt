/*
 * Keeps the last AppearanceCache and replays it through an Observable; a cache for a different
 * event id is discarded first.
 */
package appearance

import io.reactivex.Observable

/**
 * Keeps the last loaded appearance in memory.
 */
class MemoryAppearance {

    private var cache: AppearanceCache? = null

    fun setCache(value: AppearanceCache) {
        cache = value
        // Changes the source on the caller's own instance, since that instance is the one stored.
        value.source = "memory"
    }

    fun fetchCache(eventId: String): Observable<AppearanceCache> {
        if (cache == null || !cache?.eventId.equals(eventId))
            cache = null
        return observeCache()
    }

    fun observeCache(): Observable<AppearanceCache> {
        return Observable.create { emitter ->
            if (cache != null && cache!!.hasAppearance()) {
                emitter.onNext(cache!!)
            }
            emitter.onComplete()
        }
    }
}
