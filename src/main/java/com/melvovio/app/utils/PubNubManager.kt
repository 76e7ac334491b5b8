/*
 * Holds one PubNub client, built when the object is first used, with a listener that forwards
 * status, presence and message callbacks into RxJava PublishSubjects. Each message payload is
 * parsed with JsonPayload.fromJson2 and logged before it is emitted. Signal, object and
 * message-action callbacks are ignored. The push methods register or unregister a device for GCM
 * pushes on a "networking_<id>" channel. These requests run asynchronously, and their outcome is
 * only logged by the two callback classes.
 */
package com.melvovio.app.utils

import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult
import com.melvovio.app.utils.AppConstants.Logger
import io.reactivex.subjects.PublishSubject

object PubNubManager {

    @JvmField
    val instance: PubNubManager = this

    /**
     * Assigned once in the init block below, which also attaches the listener.
     */
    private var pubnub: PubNub

    /**
     * PublishSubjects do not replay, so subscribers only see items emitted after they subscribe.
     */
    val messageSubject = PublishSubject.create<JsonPayload>()
    val presenceSubject = PublishSubject.create<PNPresenceEventResult>()
    val statusSubject = PublishSubject.create<PNStatus>()

    private val listener = object : SubscribeCallback() {
        override fun status(pubnub: PubNub, status: PNStatus) {
            statusSubject.onNext(status)
        }

        override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {
            presenceSubject.onNext(presence)
        }

        // The raw payload is logged first, then parsed, so a payload that fails to parse has still
        // been logged.
        override fun message(pubnub: PubNub, message: PNMessageResult) {
            Logger.log("pubnub channel: ${message.channel}, message: ${message.message}")
            messageSubject.onNext(JsonPayload.fromJson2(message.message))
        }

        // These callback types receive no handling and reach no subject.
        override fun signal(pubnub: PubNub, pnSignalResult: PNSignalResult) {
        }

        override fun user(pubnub: PubNub, pnUserResult: PNUserResult) {
        }

        override fun space(pubnub: PubNub, pnSpaceResult: PNSpaceResult) {
        }

        override fun membership(pubnub: PubNub, pnMembershipResult: PNMembershipResult) {
        }

        override fun messageAction(pubnub: PubNub, pnMessageActionResult: PNMessageActionResult) {
        }
    }

    init {
        pubnub = PubNub(PNConfiguration().apply {
            setPublishKey("YOUR_PUBNUB_PUBLISH_KEY")
            setSubscribeKey("YOUR_PUBNUB_SUBSCRIBE_KEY")
        }).apply {
            addListener(listener)
        }
    }

    /**
     * redID is used as PubNub's push device id; the result arrives on PushRemoveCallback, which
     * only logs it.
     */
    private fun removePushChannel(redID: String, channel: String) {
        pubnub.removePushNotificationsFromChannels()
                .channels(listOf(channel))
                .deviceId(redID)
                .pushType(PNPushType.GCM)
                .async(PushRemoveCallback(redID, channel))
    }

    private fun addPushChannel(redID: String, channel: String) {
        pubnub.addPushNotificationsOnChannels()
                .channels(listOf(channel))
                .deviceId(redID)
                .pushType(PNPushType.GCM)
                .async(PushAddCallback(redID, channel))

    }

    /**
     * Does nothing unless both arguments are non-null; id 42 targets channel "networking_42".
     */
    fun disablePushNotifications(deviceId: String?, id: Long?) {
        if (deviceId != null && id != null) {
            removePushChannel(deviceId, "networking_$id")
        }
    }

    /**
     * Same null rule and channel naming as disablePushNotifications, but registers the device
     * instead.
     */
    fun enablePushNotifications(deviceId: String?, id: Long?) {
        if (deviceId != null && id != null) {
            addPushChannel(deviceId, "networking_$id")
        }
    }

    /**
     * Keeps redId and channel only so that the success or error log line can name them;
     * status.isError picks which line is written.
     */
    class PushAddCallback(private val redId: String, private val channel: String) : PNCallback<PNPushAddChannelResult> {
        override fun onResponse(result: PNPushAddChannelResult?, status: PNStatus) {
            if (!status.isError) {
                //Operation success
                Logger.log("enablePushNotificationsOnChannel redId: $redId, channel: $channel")
            } else {
                //handle error
                Logger.log("enablePushNotificationsOnChannel error: ${status.errorData}, redId: $redId, channel: $channel")
            }
        }
    }

    class PushRemoveCallback(private val redId: String, private val channel: String) : PNCallback<PNPushRemoveChannelResult> {
        override fun onResponse(result: PNPushRemoveChannelResult?, status: PNStatus) {
            if (!status.isError) {
                //Operation success
                Logger.log("removePushNotificationsFromChannel redId: $redId, channel: $channel")
            } else {
                //handle error
                Logger.log("removePushNotificationsFromChannel error: ${status.errorData}, redId: $redId, channel: $channel")
            }
        }
    }
}
