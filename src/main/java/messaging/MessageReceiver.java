package messaging;

import android.os.Bundle;

/**
 * Implemented by fragments that want the in-app PubNub messages TCApplication hands to the
 * fragment currently on screen.
 */
public interface MessageReceiver {
    void onMessage(String message, Bundle extras);
}
