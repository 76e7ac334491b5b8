/*
 * Shows the chat inbox for the current event as a list of conversations read from the local
 * database, and opens a conversation or a new chat when asked. On resume it loads cached
 * conversations at once, registers four receivers for the chat loading and message broadcasts, and
 * asks ChatManager to refresh, so later broadcasts reload the list. loadChannels stores the query
 * rows in channels and builds one Attendee per row in items, in the same order. ChannelAdapter
 * relies on that order to style each row. The receivers are unregistered in f1, and opening from a
 * notification jumps straight into the conversation.
 */
package app.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.StatusLabel;
import com.melvovio.sisglobalforum20197935.R;

import appsettings.AppPrefs;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import app.database.AppDatabase;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Inbox list screen. rootView is reused across view creations, so the receivers and list state
 * outlive a single inflated view.
 */
public class InboxFragment extends GridListFragment {
    /**
     * One Attendee per entry of channels, at the same index, handed to ChannelAdapter as its
     * display list.
     */
    private List<Object> items;
    /**
     * Raw conversation rows from the last query; onBackPressed rebuilds the list from these
     * without querying again.
     */
    private List<DataRow> channels;
    /**
     * Read from the fragment arguments in T0; when set, onBackPressed re-renders the list from the
     * cached rows.
     */
    private boolean fromNotification;
    /**
     * Shows and styles the loading bar when a channel refresh starts; does nothing if the layout
     * has no loading bar.
     */
    private BroadcastReceiver loadingStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View loadingBar = InboxFragment.this.getLoadingBar();
            if (loadingBar != null) {
                ViewUtils.styleLoadingBar(InboxFragment.this.getActivity(), loadingBar);
                loadingBar.setVisibility(View.VISIBLE);
            }

        }
    };
    /**
     * Any received message reloads the whole list from the database, so unread counts and
     * last-message text stay current.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppConstants.Logger.logWithTag("FRD_REF", "new messages broadcast");
            InboxFragment.this.loadChannels();
        }
    };
    /**
     * Hides the loading bar, then reloads only while a list view exists, so a broadcast that
     * arrives after the view is gone does not touch it.
     */
    private BroadcastReceiver loadingCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (InboxFragment.this.getLoadingBar() != null) {
                InboxFragment.this.getLoadingBar().setVisibility(View.GONE);
            }

            if (InboxFragment.this.getListView() != null) {
                AppConstants.Logger.logWithTag("FRD_REF", "channels refreshed broadcast");
                InboxFragment.this.loadChannels();
            }

        }
    };
    /**
     * Hides the loading bar and shows the broadcast's "error" extra, or a generic configured
     * message when that extra is absent.
     */
    private BroadcastReceiver loadingErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (InboxFragment.this.getLoadingBar() != null) {
                InboxFragment.this.getLoadingBar().setVisibility(View.GONE);
            }

            if (intent.hasExtra("error")) {
                DialogFactory.showAlert(InboxFragment.this.getActivity(), false, "", intent.getStringExtra("error"));
            } else {
                DialogFactory.showAlert(InboxFragment.this.getActivity(), false, "", AppPrefs.getRawString("general_alert_message_something_wrong"));
            }

        }
    };

    /**
     * Needs rootView, which T0 sets, so it must not run before the first view creation.
     */
    private View getLoadingBar() {
        return this.rootView.findViewById(R.id.loading_bar);
    }

    /**
     * Quotes and escapes any value for inline SQL. String.valueOf turns null into the text null,
     * so a missing value becomes the literal 'null' and matches no real id.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Opens the new-chat screen for a result with an empty intent, titled with the configured label; skipped
     * when no activity is returned.
     */
    private void startNewChat() {
        FragmentActivity fragmentActivity = this.getActivity();
        if (fragmentActivity != null) {
            NavigationUtils.startForResult(fragmentActivity, new Intent(), NavigationUtils.participantPicker2FragmentName, AppPrefs.getRawString("inbox_title_new_chat"), 1);
        }

    }

    /**
     * Queries the visible conversations and renders either the list or the empty-inbox
     * placeholder. Each row becomes an Attendee with a display name, an author (hidden when
     * redundant), a relative time and labels.
     */
    private void loadChannels() {
        FragmentActivity fragmentActivity = this.getActivity();
        if (fragmentActivity != null) {
            // Holds the event's messaging settings; its conversationid is excluded from the inbox
            // below.
            DataRow messagingSettingsRow = AppDatabase.getRowWhere("messagingsettings", "eventid", EventManager.getInstance().getEventId());
            // Returns each conversation of the event at most once (GROUP BY). Public ones are kept
            // only if lastmessage is non-empty; private ones only if the logged-in registrant
            // joined them. Public ones come first, then newest lastmessagedate first.
            this.channels = AppDatabase.rawQueryRows("SELECT conversation.* FROM conversation LEFT JOIN conversationmessage ON conversationmessage.isdeleted = '0' AND conversationmessage.conversationid = conversation.id LEFT JOIN conversationparticipant ON conversationparticipant.conversationid = conversation.id LEFT JOIN registrant ON registrant.id = conversationparticipant.registrantid AND registrant.eventid = " + sqlLiteral(EventManager.getInstance().getEventId()) + " LEFT JOIN messagingsettings ON messagingsettings.eventid = " + sqlLiteral(EventManager.getInstance().getEventId()) + " AND messagingsettings.conversationid != conversation.id WHERE conversation.id != " + sqlLiteral(messagingSettingsRow.getHtml("conversationid")) + " AND conversation.eventid = " + sqlLiteral(EventManager.getInstance().getEventId()) + " AND ((conversation.public != '1') OR (conversation.public = '1' AND NULLIF(conversation.lastmessage, '') IS NOT NULL)) AND ((registrant.id = " + sqlLiteral(LoginManager.getRegistrantId(fragmentActivity)) + " AND conversationparticipant.status = 'joined') OR conversation.public = '1') GROUP BY conversation.id ORDER BY conversation.public DESC, conversation.lastmessagedate DESC");
            // The query still runs, but rendering stops once the view is gone.
            if (this.getView() == null) {
                return;
            }

            // A null or empty result shows the placeholder instead of the list.
            if (this.channels != null && !this.channels.isEmpty()) {
                this.getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                this.getView().findViewById(R.id.no_content).setVisibility(View.GONE);
                this.items = new ArrayList<>();
                DataRow loggedInRegistrant = LoginManager.getRegistrant(fragmentActivity);
                // Joined with a single space even when a part is empty, so first name A with no
                // surname gives "A " and must match the author text exactly to hide it.
                String loggedInFullName = loggedInRegistrant.getHtmlOrDefault("firstname", "") + " " + loggedInRegistrant.getHtmlOrDefault("name", "");

                for (DataRow channel : this.channels) {
                    String id = channel.getHtml("id");
                    String name = channel.getHtml("name");
                    String lastMessageAuthor = channel.getHtml("lastmessageauthor");
                    String lastMessage = channel.getHtml("lastmessage");
                    String lastMessageDate = channel.getHtml("lastmessagedate");
                    String imageUrl = channel.getHtmlOrDefault("imageurl", "");
                    // One-on-one chats have no name, so the other participant's registrant row
                    // supplies the name and, if the channel has none, the image.
                    if (name == null && channel.hasValue("one_on_one_registrant_id")) {
                        DataRow participant = AppDatabase.getRowWhere("registrant", "id", channel.getHtmlOrDefault("one_on_one_registrant_id", ""));
                        name = participant.getHtmlOrDefault("firstname", "") + " " + participant.getHtmlOrDefault("name", "");
                        // A channel image always wins over the participant's.
                        imageUrl = imageUrl.equals("") ? participant.getHtmlOrDefault("imageurl", "") : imageUrl;
                    }

                    // For organizer rows, a missing author is replaced by the message text, and
                    // the message line becomes a fixed info label prefixed with a non-breaking
                    // space.
                    if (channel.getHtmlOrDefault("fromorganizer", "0").equals("1")) {
                        if (lastMessageAuthor == null) {
                            lastMessageAuthor = channel.getHtml("lastmessage");
                        }

                        lastMessage = "&nbsp;" + AppPrefs.getRawString("messaging_label_organizer_info_text");
                    }

                    // Hide the author when it is the channel itself or the logged-in user
                    String convertedAuthorName = name != null && lastMessageAuthor != null && (name.equals(lastMessageAuthor) || lastMessageAuthor.equals(loggedInFullName)) ? null : lastMessageAuthor;

                    // lastmessagedate is in seconds; converting to milliseconds, "1.5" gives
                    // 1500.0 and then 1500. An unparsable value is logged and shown raw.
                    if (lastMessageDate != null) {
                        try {
                            double tempDate = Double.valueOf(lastMessageDate) * 1000.0D;
                            long d = (new Double(tempDate)).longValue();
                            // A zero timestamp keeps the raw text, for example "0", instead of a
                            // relative time.
                            if (d != 0L) {
                                lastMessageDate = DateFormatter.formatTimeAgo(d);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The id later becomes the "id" extra when the row is clicked.
                    Attendee channelAttendee = new Attendee(id, name, convertedAuthorName, lastMessage, lastMessageDate, imageUrl);
                    String unreadCount = channel.getHtmlOrDefault("unreadcount", "0");
                    // Muted channels get an extra status label, added before the unread label so
                    // it comes first.
                    if (channel.getHtmlOrDefault("muted", "0").equals("1")) {
                        channelAttendee.addLabel(new StatusLabel(this.getContext(), "\ud83d\udd07", -1, 0));
                    }

                    // Any count other than the exact text "0" is shown as a badge in the
                    // configured navigation colors.
                    if (!unreadCount.equals("0")) {
                        channelAttendee.addLabel(new StatusLabel(this.getContext(), unreadCount, AppPrefs.getInt("navigationColor"), AppPrefs.getInt("navbarColor")));
                    }

                    this.items.add(channelAttendee);
                }

                // The adapter gets channels as well as items so getView can read raw columns for
                // the row at the same position.
                ChannelAdapter adapter = new ChannelAdapter(fragmentActivity, this.items, this.channels);
                adapter.setCellLayout(R.layout.cell_tcobject_with_right_text);
                this.setListAdapter(adapter);
            } else {
                // Shows the empty-inbox image and configured text in place of the list.
                this.getView().findViewById(android.R.id.list).setVisibility(View.GONE);
                this.getView().findViewById(R.id.no_content).setVisibility(View.VISIBLE);
                ((ImageView) this.getView().findViewById(R.id.no_content_img)).setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_no_messages, null));
                ((TextView) this.getView().findViewById(R.id.no_content_text)).setText(AppPrefs.getRawString("messaging_label_empty_inbox_text"));
            }
        }

    }

    /**
     * Records a screen view under the fixed code "70" with type "list".
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen(this, Analytics.buildScreenName("70", "list", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    /**
     * The new-chat action is added only for logged-in users; its item id 1 is what d1 matches.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (LoginManager.isLoggedIn(this.getContext())) {
            MenuItem menuItem = menu.add(0, 1, 0, AppPrefs.getRawString("inbox_title_new_chat"));
            menuItem.setIcon(R.drawable.new_post);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Keeps one rootView across calls. On reuse it detaches the view from its old parent first,
     * because a view can have only one parent, and marks viewReused.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            this.viewReused = true;
            if (this.rootView.getParent() != null)
                ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
        }

        // Missing arguments default to false.
        this.fromNotification = this.getArguments().getBoolean("fromNotification", false);
        if (this.fromNotification) {
            DataRow messagingSettingsRow = AppDatabase.getRowWhere("messagingsettings", "eventid", EventManager.getInstance().getEventId());
            // Chat counts as enabled when the settings row or its enablechat value is absent. Only
            // "0", compared ignoring case, disables it.
            boolean chatEnabled = messagingSettingsRow != null && messagingSettingsRow.hasValue("enablechat") ? !messagingSettingsRow.getHtml("enablechat").equalsIgnoreCase("0") : true;
            FragmentActivity activity = this.getActivity();
            Intent privateChatIntent = new Intent();
            privateChatIntent.putExtra("id", this.getArguments().getString("conversationId"));
            privateChatIntent.putExtra("fromNotification", this.fromNotification);
            // Opens the conversation named by the conversationId argument. If chat is disabled,
            // the host activity is finished after that launch.
            NavigationUtils.openActivity(activity, privateChatIntent, NavigationUtils.conversationFragmentName, "New message");
            if (!chatEnabled) {
                this.getActivity().finish();
            }
        }

        return this.rootView;
    }

    /**
     * The new chat's result (request 1) names the conversation that was made: it is opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentActivity fragmentActivity = this.getActivity();
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("conversationid") && fragmentActivity != null) {
            Intent privateChatIntent = new Intent();
            privateChatIntent.putExtra("id", data.getStringExtra("conversationid"));
            NavigationUtils.openActivity(fragmentActivity, privateChatIntent, NavigationUtils.conversationFragmentName, AppPrefs.getRawString("inbox_title_new_groupchat"));
        }
    }

    /**
     * Only the new-chat item (id 1) is handled here; every item still goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            this.startNewChat();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters through the activity's LocalBroadcasts instance all four receivers that k1
     * registered.
     */
    @Override
    public void onPause() {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            FeatureFlags.unregisterReceiver(activity, this.loadingStartedReceiver);
            FeatureFlags.unregisterReceiver(activity, this.loadingCompletedReceiver);
            FeatureFlags.unregisterReceiver(activity, this.loadingErrorReceiver);
            FeatureFlags.unregisterReceiver(activity, this.messageReceiver);
        }

        super.onPause();
    }

    /**
     * When logged in, it loads cached rows first so the list shows at once. It then registers the
     * receivers before starting the refresh, so its start, completion and error broadcasts are
     * caught. The refresh runs only when the host is a TCActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        Activity activity = this.getActivity();
        if (activity != null) {
            if (LoginManager.isLoggedInNow()) {
                Context applicationContext = activity.getApplicationContext();
                if (applicationContext != null) {
                    this.loadChannels();
                    ChatManager.registerActionReceiver(applicationContext, "TC.PUBNUB.loading_channels_started", this.loadingStartedReceiver);
                    ChatManager.registerActionReceiver(applicationContext, "TC.PUBNUB.loading_channels_completed", this.loadingCompletedReceiver);
                    ChatManager.registerActionReceiver(applicationContext, "TC.PUBNUB.loading_channels_error", this.loadingErrorReceiver);
                    ChatManager.registerActionReceiver(applicationContext, "TC.PUBNUB.message_received", this.messageReceiver);
                    if (activity instanceof TCActivity) {
                        ChatManager.refreshChannels(activity);
                    }
                }
            } else {
                // Without a login nothing is loaded or registered.
                this.ensureLoggedIn();
            }
        }

    }

    /**
     * For notification launches, rebuilds the list from the cached channels using the same per-row
     * rules as loadChannels, without a new query. Every other launch leaves the list unchanged.
     */
    @Override
    public boolean canGoBack() {
        if (this.fromNotification) {
            if (this.channels != null && !this.channels.isEmpty()) {
                this.getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                this.getView().findViewById(R.id.no_content).setVisibility(View.GONE);
                this.items = new ArrayList<>();
                DataRow loggedInRegistrant = LoginManager.getRegistrant(this.getContext());
                String loggedInFullName = loggedInRegistrant.getHtmlOrDefault("firstname", "") + " " + loggedInRegistrant.getHtmlOrDefault("name", "");

                for (DataRow channel : this.channels) {
                    String id = channel.getHtml("id");
                    String name = channel.getHtml("name");
                    String lastMessageAuthor = channel.getHtml("lastmessageauthor");
                    String lastMessage = channel.getHtml("lastmessage");
                    String lastMessageDate = channel.getHtml("lastmessagedate");
                    String imageUrl = channel.getHtmlOrDefault("imageurl", "");
                    if (name == null && channel.hasValue("one_on_one_registrant_id")) {
                        DataRow participant = AppDatabase.getRowWhere("registrant", "id", channel.getHtmlOrDefault("one_on_one_registrant_id", ""));
                        name = participant.getHtmlOrDefault("firstname", "") + " " + participant.getHtmlOrDefault("name", "");
                        if (imageUrl.equals("")) {
                            imageUrl = participant.getHtmlOrDefault("imageurl", "");
                        }
                    }

                    if (channel.getHtmlOrDefault("fromorganizer", "0").equals("1")) {
                        if (lastMessageAuthor == null) {
                            lastMessageAuthor = channel.getHtml("lastmessage");
                        }

                        lastMessage = "&nbsp;" + AppPrefs.getRawString("messaging_label_organizer_info_text");
                    }

                    // Hide the author when it is the channel itself or the logged-in user
                    String convertedAuthorName = name != null && lastMessageAuthor != null && (name.equals(lastMessageAuthor) || lastMessageAuthor.equals(loggedInFullName)) ? null : lastMessageAuthor;

                    if (lastMessageDate != null) {
                        try {
                            double tempDate = Double.valueOf(lastMessageDate) * 1000.0D;
                            long d = (new Double(tempDate)).longValue();
                            if (d != 0L) {
                                lastMessageDate = DateFormatter.formatTimeAgo(d);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Attendee channelAttendee = new Attendee(id, name, convertedAuthorName, lastMessage, lastMessageDate, imageUrl);
                    String unreadCount = channel.getHtmlOrDefault("unreadcount", "0");
                    if (channel.getHtmlOrDefault("muted", "0").equals("1")) {
                        channelAttendee.addLabel(new StatusLabel(this.getContext(), "\ud83d\udd07", -1, 0));
                    }

                    if (!unreadCount.equals("0")) {
                        channelAttendee.addLabel(new StatusLabel(this.getContext(), unreadCount, AppPrefs.getInt("navigationColor"), AppPrefs.getInt("navbarColor")));
                    }

                    this.items.add(channelAttendee);
                }

                ChannelAdapter adapter = new ChannelAdapter(this.getContext(), this.items, this.channels);
                adapter.setCellLayout(R.layout.cell_tcobject_with_right_text);
                this.setListAdapter(adapter);
            } else {
                this.getView().findViewById(android.R.id.list).setVisibility(View.GONE);
                this.getView().findViewById(R.id.no_content).setVisibility(View.VISIBLE);
                ((ImageView) this.getView().findViewById(R.id.no_content_img)).setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_no_messages, null));
                ((TextView) this.getView().findViewById(R.id.no_content_text)).setText(AppPrefs.getRawString("messaging_label_empty_inbox_text"));
            }
        }

        // Always false, whether or not the list was rebuilt.
        return false;
    }

    /**
     * Opens the conversation of the clicked row, titled with the row's title.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        Object object = listView.getItemAtPosition(position);
        FragmentActivity fragmentActivity = this.getActivity();
        if (fragmentActivity != null) {
            // An exact class match, so subclasses of Attendee are ignored.
            if (object.getClass() == Attendee.class) {
                Attendee channel = (Attendee) object;
                Intent privateChatIntent = new Intent();
                privateChatIntent.putExtra("id", channel.getId());
                NavigationUtils.openActivity(fragmentActivity, privateChatIntent, NavigationUtils.conversationFragmentName, channel.getTitle());
            }
        }

    }

    /**
     * Adds per-row styling from the raw conversation rows on top of the base filterable adapter.
     * position indexes channels directly, which holds only while the displayed order matches the
     * query order.
     */
    private class ChannelAdapter extends Attendee.FilterableAdapter {
        List<DataRow> channels;

        public ChannelAdapter(Context context, List list, List<DataRow> channels) {
            super(context, list);
            this.channels = channels;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);
            // Guards against positions with no raw row, where only base rendering applies.
            if (position < this.channels.size()) {
                DataRow channel = this.channels.get(position);
                // Public conversations get a fixed grey background, set explicitly here.
                if (channel.getHtmlOrDefault("public", "0").equals("1")) {
                    itemView.setBackgroundColor(Color.parseColor("#e9e9e9"));
                }

                // The info icon must be sized to the measured text height, which exists only after
                // layout, so it is set in a layout listener. A 24x24 icon in a 48-pixel line gets
                // bounds 48 by 48, since multiplying before dividing avoids integer truncation.
                if (channel.getHtmlOrDefault("fromorganizer", "0").equals("1")) {
                    final TextView subTitle = (TextView) itemView.findViewById(R.id.sub2);
                    subTitle.getViewTreeObserver().
                            addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            Drawable drawable = ContextCompat.getDrawable(InboxFragment.this.getActivity(), R.drawable.list_icon_info);
                                            drawable.setBounds(0, 0, drawable.getIntrinsicWidth() * subTitle.getMeasuredHeight() / drawable.getIntrinsicHeight(), subTitle.getMeasuredHeight());
                                            subTitle.setCompoundDrawables(drawable, null, null, null);
                                            // Removing the listener makes the sizing run once; the
                                            // removal call exists only from API 16, so on older
                                            // versions the listener stays and runs on every
                                            // layout.
                                            if (Build.VERSION.SDK_INT >= 16) {
                                                subTitle.getViewTreeObserver()
                                                        .removeOnGlobalLayoutListener(this);
                                            }
                                        }
                                    });
                }

                // Group chats with no image and no one-on-one partner show a generic group icon
                // instead of the initial.
                if (channel.getHtmlOrDefault("imageurl", "").equals("") && !channel.hasValue("one_on_one_registrant_id")) {
                    itemView.findViewById(R.id.initial).setVisibility(View.GONE);
                    ImageView iconImage = (ImageView) itemView.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon);
                    if (iconImage != null) {
                        iconImage.setVisibility(View.VISIBLE);
                        iconImage.setImageResource(R.drawable.icon_group);
                    }
                }

                // For accessibility, the description is the row's main text, with the unread count
                // and label appended when the count is not "0".
                if (channel.getHtmlOrDefault("unreadcount", "0").equals("0")) {
                    itemView.setContentDescription(((TextView) itemView.findViewById(uk.co.chrisjenx.calligraphy.R.id.text)).getText());
                } else {
                    itemView.setContentDescription(((TextView) itemView.findViewById(uk.co.chrisjenx.calligraphy.R.id.text)).getText() + "," + channel.getHtml("unreadcount") + " " + AppPrefs.getRawString("messaging_label_unread"));
                }
            }

            return itemView;
        }
    }
}
