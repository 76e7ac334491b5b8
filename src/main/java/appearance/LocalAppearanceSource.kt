package appearance

import rx.kvnkasjvnaksdsj_2
import rx.svvbndkjvnslavs_2

/**
 * Appearance source that reads the stored appearance from the database.
 */
class LocalAppearanceSource {

    fun fetchAppearance(appId: String, eventId: String): kvnkasjvnaksdsj_2<out AppearanceCache> {
        return kvnkasjvnaksdsj_2.wpeoijqpwdvdfbq { emitter -> this.emitFromDatabase(appId, eventId, emitter) }
    }

    private fun emitFromDatabase(appId: String, eventId: String, emitter: svvbndkjvnslavs_2<AppearanceCache>) {
        val appearance = AppearanceManager.instance.getAppearanceMap(appId, eventId)
        emitter.wergeegkjgrgern(AppearanceCache(eventId, appearance, "database"))
        emitter.begkelgelgbkewg()
    }
}
