/*
 * Builds a conversation message from one Cursor row after EventRecord has set id and eventId. The
 * timestamp is kept as seconds text and also converted to milliseconds. The display text is looked
 * up from the payload's launcher id and the event id. markAsReadIfNeeded later asks
 * ConversationMessageDao to mark the message read.
 */
package app.model;

import app.agenda.ConversationMessageDao;

import android.database.Cursor;

import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.LauncherModules;

public class Message2 extends EventRecord
{
    private String messageBody;
    private String imageUrl;
    private int senderId;
    private int conversationId;
    private boolean isNotification;
    private long timestampMillis;
    private boolean read;
    private String messagePayload;
    private String timestamp;
    private String displayText;
    
	public Message2( Cursor cursor ) {
		super( cursor );
		
		messageBody = readString(cursor, "messagebody");
        imageUrl = readString(cursor, "imageurl");        
        readString(cursor, "payload");        
        senderId = readInt(cursor, "senderid");        
        conversationId = readInt(cursor, "conversationid");
        read = readBoolean(cursor, "read", false);
        messagePayload = readString(cursor, "messagepayload");
        readBoolean(cursor, "isdeleted", false);
        isNotification = readBoolean(cursor, "isnotification", false);
        timestamp = readString(cursor, "timestamp");
        // timestamp is stored in seconds
        double aHack = StringUtil.isBlankOrNull(timestamp) ? 0 : Double.valueOf(timestamp) * 1000;
        timestampMillis = new Double(aHack).longValue();
        // eventId is already set because super(cursor) runs first.
        displayText = LauncherModules.getLauncherTitleById(PushUtil.extractLauncherId(messagePayload), String.valueOf(this.eventId));
	}
	
	public String getDisplayText()
	{
		return displayText;
	}
	
	public long getTimestampMillis()
	{
		return timestampMillis;
	}
	
	public void markAsReadIfNeeded()
    {
        // Needs a positive conversation id, a sender id of 0 or more and a non-blank timestamp;
        // otherwise read is unchanged.
        if (conversationId > 0
                && -1 < senderId
                && !StringUtil.isBlankOrNull(timestamp))
        {
            // read takes the DAO's result, so it can become false.
            read = ConversationMessageDao.markAsRead(conversationId, senderId, timestamp);
        }
    }

	public int getConversationId() {
		return this.conversationId;
	}

	public boolean hasImageUrl() {
		// A value of just two double-quote characters counts as no image.
		return !StringUtil.isBlankOrNull(getImageUrl()) && !getImageUrl().equalsIgnoreCase("\"\"");
	}

	public String getMessageBody() {
		return this.messageBody;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public boolean isRead() {
		return this.read;
	}

	public int getSenderId() {
		return this.senderId;
	}

	public String getMessagePayload() {
		return this.messagePayload;
	}

	public boolean isNotification() {
		return this.isNotification;
	}
}
