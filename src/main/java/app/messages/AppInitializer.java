package app.messages;

import android.content.Context;
import android.os.Bundle;

import app.chat.ChatManager;

import com.melvovio.app.utils.FeatureFlags;

/**
 * Brings the inbox counts up to date after a sync or when a message list opens: the messages
 * badge of the launcher (module 65) is refreshed from the local messages and push tables, and
 * the chat channels are synced again (ChatManager, which refreshes the chat badge itself).
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            return;
        }
        initMessages(context);
        ChatManager.refreshChannels(context);
    }

    public static void initMessages(Context context) {
        if (context == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("MODULE_TYPE_ID", "65");
        FeatureFlags.sendBroadcast(context, context.getPackageName() + "ACTION_UPDATE_LAUNCHER", bundle);
    }
}
