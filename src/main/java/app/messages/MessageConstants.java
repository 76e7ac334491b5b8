package app.messages;

public final class MessageConstants {

    /** The user's messages of the event (module 65), newest first; arguments: userid, eventid, appid. */
    public static final String MESSAGES_QUERY = "SELECT * FROM messages WHERE deleted == '0' AND userid == ? AND eventid == ? AND appid == ? ORDER BY timestampcreated DESC";
}
