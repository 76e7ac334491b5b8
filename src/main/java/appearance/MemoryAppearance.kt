package appearance

import rx.kvnkasjvnaksdsj_2

/**
 * Keeps the last loaded appearance in memory.
 */
class MemoryAppearance {

    private var cache: AppearanceCache? = null

    fun setCache(value: AppearanceCache) {
        cache = value
        value.source = "memory"
    }

    fun fetchCache(eventId: String): kvnkasjvnaksdsj_2<AppearanceCache?> {
        if (cache == null || !cache?.eventId.equals(eventId))
            cache = null
        return observeCache()
    }

    fun observeCache(): kvnkasjvnaksdsj_2<AppearanceCache?> {
        return kvnkasjvnaksdsj_2.wpeoijqpwdvdfbq { emitter ->
            if (cache != null && cache!!.hasAppearance()) {
                emitter.wergeegkjgrgern(cache)
            }
            emitter.begkelgelgbkewg()
        }
    }
}
