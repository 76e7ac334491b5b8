/*
 * Sends analytics to Countly for the event that EventManager currently reports. init reads that
 * event's row in the "analyticssettings" table and starts Countly, again whenever the event id
 * changes. The public track and log methods build a map from the entity, optional entity id,
 * optional extra and caller pairs, then pass it to sendEvent. sendEvent turns the map into string
 * segmentation, adds event, language, device and version fields, and records one event named
 * "<name>_<entity>". Call init first: until Countly is initialized, every tracking call is
 * silently dropped.
 */
package com.melvovio.app.utils

import android.content.Context
import app.database.AppDatabase
import ly.count.android.sdk.Countly
import ly.count.android.sdk.CountlyConfig
import java.util.Locale

object AnalyticsTracker {

    @JvmField
    val instance: AnalyticsTracker = this

    @JvmField
    val sharedInstance: AnalyticsTracker = this

    /**
     * Set by init and read by sendEvent for the language, device id and version lookups; it stays
     * null until init runs.
     */
    private var appContext: Context? = null
    private var countly: CountlyConfig? = null
    /**
     * Event id Countly was last configured for, 0 until a configuration succeeds; init compares it
     * with EventManager's id to decide whether to reconfigure.
     */
    private var currentEventId = 0

    fun init(context: Context) {
        appContext = context.applicationContext //Set app context

        // With no current event nothing is configured, though appContext has already been stored.
        val eventId = EventManager.getInstance().eventId ?: return
        if (!Countly.sharedInstance().isInitialized()) {
            val attachedEvent = AppDatabase.getRowWhere("analyticssettings", "eventid", eventId)

            // Countly starts only when the row has countlyenabled "1" (a missing value reads as
            // "0") and a countlyappkey; otherwise it stays uninitialized and sendEvent drops
            // everything.
            if (attachedEvent.getValueOrDefault("countlyenabled", "0", false) == "1" &&
                    attachedEvent.hasValue("countlyappkey")) {
                // Segmentation attached to every automatically tracked view, so those views also
                // carry the event id.
                val application = HashMap<String, Any>()
                application["eventid"] = eventId

                countly = CountlyConfig(appContext, attachedEvent.getValue("countlyappkey", false),
                        ServerUrls.getAnalyticsUrl())
                        .setDeviceId(AppSettingsUtils.getDeviceId(appContext))
                        .enableCrashReporting()
                        .setViewTracking(true)
                        .setAutomaticViewSegmentation(application)
                        .setAutoTrackingUseShortName(true)
                Countly.sharedInstance().init(countly)
                // eventId is a String here, so toInt throws if it is not a decimal integer.
                currentEventId = eventId.toInt()
            }
        } else {
            // Reconfigures only on a change of event: with currentEventId 12 and EventManager
            // reporting "15", row 15 is read and Countly is initialized again; if event 15 has
            // analytics disabled, currentEventId stays 12 and the earlier setup remains.
            if (currentEventId != eventId.toInt()) {
                val attachedEvent = AppDatabase.getRowWhere("analyticssettings", "eventid", eventId)

                if (attachedEvent.getValueOrDefault("countlyenabled", "0", false) == "1" &&
                        attachedEvent.hasValue("countlyappkey")) {
                    val application = HashMap<String, Any>()
                    application["eventid"] = eventId

                    countly = CountlyConfig(appContext, attachedEvent.getValue("countlyappkey", false),
                            ServerUrls.getAnalyticsUrl())
                            .setDeviceId(AppSettingsUtils.getDeviceId(appContext))
                            .enableCrashReporting()
                            .setViewTracking(true)
                            .setAutomaticViewSegmentation(application)
                            .setAutoTrackingUseShortName(true)
                    Countly.sharedInstance().init(countly)
                    currentEventId = eventId.toInt() //update the id
                }
            }
        }
    }

    /**
     * Caller pairs go in first and entity/entityid are put after them, so these keys override
     * same-named params; a null entityId omits "entityid", but an empty string is still sent.
     */
    fun trackPageView(pageEntity: String, entityId: String?, vararg params: Pair<String, Any>) {
        val entityMap = mutableMapOf(*params)
        entityMap.putAll(
                if (entityId != null) arrayOf(
                        Pair("entity", pageEntity),
                        Pair("entityid", entityId)
                ).toMap() else mapOf(Pair("entity", pageEntity))
        )
        sendEvent("pageview", entityMap)
    }

    /**
     * Unlike trackPageView, an empty entityId is treated like null and dropped; extra is always
     * sent under "extra".
     */
    fun trackPageViewWithExtra(pageEntity: String, entityId: String?, extra: String, vararg params: Pair<String, Any>) {
        val entityMap = mutableMapOf(*params)
        entityMap.putAll(
                if (!entityId.isNullOrEmpty()) arrayOf(
                        Pair("entity", pageEntity),
                        Pair("entityid", entityId),
                        Pair("extra", extra)
                ).toMap() else arrayOf(
                        Pair("entity", pageEntity),
                        Pair("extra", extra)
                ).toMap()
        )
        sendEvent("pageview", entityMap)
    }

    /**
     * actionName becomes the event name prefix, e.g. ("share", "session", "7") is recorded as
     * "share_session" with entityid "7".
     */
    fun trackAction(actionName: String, pageEntity: String, entityId: String?, vararg params: Pair<String, Any>) {
        val entityMap = mutableMapOf(*params)
        entityMap.putAll(
                if (entityId != null) arrayOf(
                        Pair("entity", pageEntity),
                        Pair("entityid", entityId)
                ).toMap() else mapOf(Pair("entity", pageEntity))
        )
        sendEvent(actionName, entityMap)
    }

    fun trackActionWithExtra(actionName: String, pageEntity: String, entityId: String?, extra: String, vararg params: Pair<String, Any>) {
        val entityMap = mutableMapOf(*params)
        entityMap.putAll(
                if (!entityId.isNullOrEmpty()) arrayOf(
                        Pair("entity", pageEntity),
                        Pair("entityid", entityId),
                        Pair("extra", extra)
                ).toMap() else arrayOf(
                        Pair("entity", pageEntity),
                        Pair("extra", extra)
                ).toMap()
        )
        sendEvent(actionName, entityMap)
    }

    /**
     * Overload without varargs; extra ends up under the "extra" key with no other caller pairs.
     */
    fun trackAction(actionName: String, pageEntity: String, entityId: String?, extra: String) {
        trackActionWithExtra(actionName, pageEntity, entityId, extra)
    }

    fun trackEvent(actionName: String, pageEntity: String, entityId: String?, extra: String) {
        trackActionWithExtra(actionName, pageEntity, entityId, extra)
    }

    /**
     * Resolves to the vararg trackAction with no extra pairs, so only entity and entityid are
     * sent.
     */
    fun logAction(actionName: String, pageEntity: String, entityId: String?) {
        trackAction(actionName, pageEntity, entityId)
    }

    /**
     * The code is sent under the "extra" key, not a key of its own.
     */
    fun logActionWithCode(actionName: String, pageEntity: String, entityId: String?, code: String) {
        trackActionWithExtra(actionName, pageEntity, entityId, code)
    }

    /**
     * logView, trackView and track all send the same "pageview" event.
     */
    fun logView(pageEntity: String, entityId: String?) {
        trackPageView(pageEntity, entityId)
    }

    fun trackView(pageEntity: String, entityId: String?) {
        trackPageView(pageEntity, entityId)
    }

    fun track(pageEntity: String, entityId: String?) {
        trackPageView(pageEntity, entityId)
    }

    private fun sendEvent(eventName: String, map: Map<String, Any>) {
        // Covers both an init that was never called and an event with analytics disabled.
        if (!Countly.sharedInstance().isInitialized()) return

        val attachments = mutableMapOf<String, String>()
        var entity: String? = null
        // "entity" is pulled out to form the event name; every other value is sent as its toString
        // form.
        map.forEach { entry: Map.Entry<String, Any> ->
            if (entry.key == "entity") entity = entry.value.toString() else attachments[entry.key] = entry.value.toString()
        }

        // Read again at send time, so the eventid sent is EventManager's current one, even if init
        // has not yet reconfigured for it.
        val eventId = EventManager.getInstance().eventId
        if (eventId != null) {
            attachments["eventid"] = eventId
        }
        val language = AppSettingsUtils.getLanguage(appContext, eventId)

        if (language != null) {//INFO: set only when language is available
            attachments["language"] = language
        }

        // This and the fields below are set after the caller's pairs, so they override caller keys
        // with the same names.
        val deviceId = AppSettingsUtils.getDeviceId(appContext)
        attachments["deviceid"] = deviceId

        try {//get device language
            val deviceLocale = Locale.getDefault().language//e.g. "en" or "de"
            attachments["devicelanguage"] = deviceLocale
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Falls back to "1.1" when init has not stored a context or the package has no
        // versionName.
        attachments["appversionnumber"] = appContext?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName } ?: "1.1"

        val key = "${eventName}_$entity"
        if (key != null) {
            // Each call records one occurrence (count 1) with the collected segmentation.
            Countly.sharedInstance().recordEvent(key, attachments, 1)
        }
    }
}
