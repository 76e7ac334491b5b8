/*
 * A RecyclerView adapter for notification messages that uses a separate layout for the first row
 * when that row has an image. A tap marks the message read and routes it by comparing the launcher
 * id in its payload with the launcher ids LauncherModules reports for types "102", "103",
 * "107"/"10" and "95". Meeting and session links are handed to AgendaFragment as a "path"; other
 * non-notification messages open MessageDetailFragment. The button colour and detail title are
 * read once from AppPrefs in the constructor.
 */
package app.agenda;

import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtil;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import inbox.LoginManager;
import app.model.Message2;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    private List<Message2> items = new ArrayList<>();
    private FragmentActivity activity;
    /**
     * Shared by all rows, so the one-second debounce covers taps on any row, not just the same
     * one.
     */
    private long lastClickTime = 0;
    private int buttonColor;
    private String detailTitle;

    public NotificationAdapter(FragmentActivity activity) {
        this.activity = activity;
        buttonColor = AppPrefs.getInt("buttonBackgroundColor");
        detailTitle = AppPrefs.getRawString("notifications_title_detail");
    }

    /**
     * Only the list reference is swapped; the adapter is not notified here.
     */
    public void setItems(List<Message2> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 appears only at position 0 and only when that message has an image. For
        // example, three messages where the first has an image give types 0, 1, 1.
        if (position == 0 && items.get(0).hasImageUrl()) {
            return 0;
        }

        return 1;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == 0 ? R.layout.cell_notification_first : R.layout.cell_notification;

        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        holder.bind(items.get(position), buttonColor);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ignore repeated taps within a second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                if (activity != null) {
                    // The message is looked up through holder.getAdapterPosition() at tap time rather
                    // than through the position captured when the row was bound.
                    Message2 message = items.get(holder.getAdapterPosition());

                    message.markAsReadIfNeeded();
                    holder.resetState();

                    // The checks run in this order and the first match wins. A message that
                    // matches none and reports isNotification() true does nothing beyond being
                    // marked read.
                    if (isType102(message)) {
                        openQuestion(message);
                    } else if (isType103(message)) {
                        openAttendee(message);
                    } else if (isAnyQuestionType(message)) {
                        openSessionDetail(message);
                    } else if (isType95(message)) {
                        openMeetingDetail(message);
                    } else if (!message.isNotification()) {
                        Intent intent = MessageDetailFragment.createIntentFor(activity, message);
                        NavigationUtils.startBaseActivityForClass(activity, intent, MessageDetailFragment.class, detailTitle);
                    }
                }
            }
        });
    }

    /**
     * Case-insensitive match of the payload's launcher id against the id LauncherModules returns
     * for type "102" and the message's type id. A blank launcher id yields false.
     */
    private boolean isType102(Message2 message) {
        String launcherId = getItemType(message);
        if (StringUtil.isBlankOrNull(launcherId)) {
            return false;
        }
        return launcherId.equalsIgnoreCase(LauncherModules.getLauncherIdOfType("102", String.valueOf(message.getEventId())));
    }

    private boolean isType103(Message2 message) {
        String launcherId = getItemType(message);
        if (StringUtil.isBlankOrNull(launcherId)) {
            return false;
        }
        return launcherId.equalsIgnoreCase(LauncherModules.getLauncherIdOfType("103", String.valueOf(message.getEventId())));
    }

    /**
     * Takes an already extracted launcher id so the payload is not parsed again.
     */
    private boolean isType10(String launcherId, String typeId) {
        if (StringUtil.isBlankOrNull(launcherId)) {
            return false;
        }
        return launcherId.equalsIgnoreCase(LauncherModules.getLauncherIdOfType("10", typeId));
    }

    /**
     * Types "107" and "10" both lead to the session detail screen.
     */
    private boolean isAnyQuestionType(Message2 message) {
        String launcherId = getItemType(message);
        if (StringUtil.isBlankOrNull(launcherId)) {
            return false;
        }
        return isType107(launcherId, String.valueOf(message.getEventId())) || isType10(launcherId, String.valueOf(message.getEventId()));
    }

    private boolean isType95(Message2 message) {
        String launcherId = getItemType(message);
        if (StringUtil.isBlankOrNull(launcherId)) {
            return false;
        }
        return launcherId.equalsIgnoreCase(LauncherModules.getLauncherIdOfType("95", String.valueOf(message.getEventId())));
    }

    private boolean isType107(String launcherId, String typeId) {
        if (StringUtil.isBlankOrNull(launcherId)) {
            return false;
        }
        return launcherId.equalsIgnoreCase(LauncherModules.getLauncherIdOfType("107", typeId));
    }

    private String getItemType(Message2 message) {
        return PushUtil.extractLauncherId(message.getMessagePayload());
    }

    /**
     * Returns "" unless the payload contains "detailId" and has at least two segments. Escaped
     * "\/" sequences become "/", the result is split on "/", and the "detailId:" prefix is removed
     * from the second segment. For example, "launcher:7/detailId:42" yields "42".
     */
    private String extractDetailId(Message2 message) {
        String detailIdd = "";
        String payload = message.getMessagePayload();
        // the second path segment carries "detailId:<id>"
        if (payload != null && payload.contains("detailId")) {
            String[] parsed = payload.replace("\\/", "/").split("\\/");
            if (parsed.length > 1) {
                detailIdd = parsed[1].replace("detailId:", "");
            }
        }
        return detailIdd;
    }

    /**
     * Opens the attendee screen for the extracted id, passing the event id, the share setting for
     * type "103" and the notification flag.
     */
    private void openAttendee(Message2 message) {
        String detailId = extractDetailId(message);
        Intent intent = new Intent();
        intent.putExtra("eventid", EventManager.getInstance().getEventId());
        intent.putExtra("KEY_EXTRA_DATA", detailId);
        intent.putExtra("shareEnabled", LauncherModules.isSocialShareEnabled("103", EventManager.getInstance().getEventId()));
        intent.putExtra("FROM_NOIFICATION", true);
        NavigationUtils.startWithTarget(activity, intent, NavigationUtils.fragmentNameF, AppPrefs.getRawString("attendee_title_detail"), NavigationUtils.NavigationTarget.Activity, true);
    }

    private void openQuestion(Message2 message) {
        String detailId = extractDetailId(message);
        Intent intent = new Intent();
        intent.putExtra("eventid", EventManager.getInstance().getEventId());
        intent.putExtra("questionid", detailId);
        intent.putExtra("FROM_NOIFICATION", true);
        intent.putExtra("speakerAsAttendee", true);
        NavigationUtils.openActivity(activity, intent, NavigationUtils.fragmentNameL, AppPrefs.getRawString(Constants.labelQuestions));
    }

    /**
     * Does nothing when the current attendee's persprog row for this session has meetingstatus
     * "declined". Otherwise the whole payload is passed as "path" for AgendaFragment to parse as a
     * deep link.
     */
    private void openMeetingDetail(Message2 message) {
        String sessionid = extractDetailId(message);
        if (AppDatabase.getFirstMatch("persprog", "sessionid =? AND attendeeid =? AND meetingstatus =?", new String[]{sessionid, LoginManager.getAttendeeId(activity), "declined"}).hasValue("sessionid")) {
            AppConstants.Logger.logWithTag("Notification", "Meeting is already decline : " + sessionid);
        } else {
            Intent intent = new Intent();
            intent.putExtra("path", message.getMessagePayload());
            NavigationUtils.startBaseActivityForClass(activity, intent, AgendaFragment.class, detailTitle);
        }
    }

    /**
     * Same hand-off to AgendaFragment as for meetings, but with no declined check and under the
     * session detail title.
     */
    private void openSessionDetail(Message2 message) {
        Intent intent = new Intent();
        intent.putExtra("path", message.getMessagePayload());
        NavigationUtils.startBaseActivityForClass(activity, intent, AgendaFragment.class, AppPrefs.getRawString("session_title_detail"));
    }
}
