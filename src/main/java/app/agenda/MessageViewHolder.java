package app.agenda;

import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import image.ImageUtil;
import com.melvovio.sisglobalforum20197935.R;

import app.model.Message2;

/**
 * One notification row: title, text, time and, on the first row, its image. Unread rows are bold.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleText;
    private final TextView messageText;
    private final TextView timeText;
    private final ImageView image;

    public MessageViewHolder(View itemView) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.notification_title);
        messageText = (TextView) itemView.findViewById(R.id.notification_message);
        timeText = (TextView) itemView.findViewById(R.id.notification_time);
        image = (ImageView) itemView.findViewById(R.id.notification_image);
    }

    public void bind(Message2 message, int buttonColor) {
        titleText.setText(message.getDisplayText());
        titleText.setTextColor(buttonColor);
        messageText.setText(message.getMessageBody());
        timeText.setText(DateUtils.getRelativeTimeSpanString(message.getTimestampMillis()));
        if (image != null && message.hasImageUrl()) {
            ImageUtil.showImage(image, message.getImageUrl());
        }
        setUnread(!message.isRead());
    }

    /**
     * Shows the row as read.
     */
    public void resetState() {
        setUnread(false);
    }

    private void setUnread(boolean unread) {
        int style = unread ? Typeface.BOLD : Typeface.NORMAL;
        titleText.setTypeface(null, style);
        messageText.setTypeface(null, style);
    }
}
