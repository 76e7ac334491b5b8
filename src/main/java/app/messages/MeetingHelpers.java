package app.messages;

import android.content.Context;

import appsettings.AppPrefs;

/**
 * Meeting-request state of a message row (column meetingconfirmed): "0" or "pending" waits for
 * the recipient's answer, "1" or "accepted" is confirmed, "2" or "declined" is declined; any other
 * value (a plain message) has no state and no label.
 */
public final class MeetingHelpers {

    private MeetingHelpers() {
    }

    public static class MeetingStatus {
        private final String labelKey;
        private final boolean awaitingResponse;

        public MeetingStatus(Context context, String confirmed) {
            String value = confirmed == null ? "" : confirmed.trim().toLowerCase();
            switch (value) {
                case "0":
                case "pending":
                    labelKey = "meetingrequest_label_PENDING";
                    awaitingResponse = true;
                    break;
                case "1":
                case "accepted":
                    labelKey = "meetingrequest_label_ACCEPTED";
                    awaitingResponse = false;
                    break;
                case "2":
                case "declined":
                    labelKey = "meetingrequest_label_DECLINED";
                    awaitingResponse = false;
                    break;
                default:
                    labelKey = null;
                    awaitingResponse = false;
            }
        }

        public boolean hasLabel() {
            return labelKey != null;
        }

        public String getLabel() {
            return labelKey == null ? "" : AppPrefs.getRawString(labelKey);
        }

        public boolean isAwaitingResponse() {
            return awaitingResponse;
        }
    }
}
