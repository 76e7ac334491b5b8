package app.agenda;

import android.content.ContentValues;

import app.database.AppDatabase;

/**
 * Read state of stored chat messages (table conversationmessage).
 */
public class ConversationMessageDao {

    /**
     * Marks the message of the sender at the timestamp in the conversation read; true when a row
     * was updated.
     */
    public static boolean markAsRead(int conversationId, int senderId, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("read", "1");
        int rows = AppDatabase.updateRows("conversationmessage", values,
                "conversationid = ? AND senderid = ? AND timestamp = ?",
                new String[]{String.valueOf(conversationId), String.valueOf(senderId), timestamp});
        return rows > 0;
    }
}
