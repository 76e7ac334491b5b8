/*
 * Shows one chat conversation from the local database as a scrolling list of message bubbles, and
 * lets the user send text or a picture, attach a launcher link, mute or leave the conversation,
 * and start a video call. The conversation row is loaded lazily by getConversation and cached in a
 * field that several actions reset to null so that the next read reloads it. Between onResume and
 * onPause, broadcast receivers react to channel loading and to incoming messages by rebuilding the
 * list through updateMessageList, which inserts a synthetic unread separator row. The nested
 * MessageAdapter reads the same messages field and maps each row to a numeric view type that picks
 * the cell layout and the binding. A picked picture is rotated off the main thread and previewed,
 * and the send button then uploads it before sending its url.
 */
package app.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pubnub.api.PubNubException;
import com.pubnub.api.enums.PNPushType;
import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.pubnub.views.ChatMessageView;
import com.melvovio.app.utils.AbstractImageCaptureFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.NotificationHelper;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.FeatureFlags;
import image.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import com.melvovio.app.utils.PushUtil;
import inbox.LoginManager;
import app.agenda2.SessionDetailFragment;
import callbacks.UploadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationFragment extends AbstractImageCaptureFragment {

    /**
     * Created by refreshAdapter on the first non-empty rebuild and null until then, which is why
     * the scroll calls check it first.
     */
    private MessageAdapter adapter;
    private RecyclerView messageList;
    private LinearLayoutManager layoutManager;
    private EditText messageInput;
    private ImageView cameraButton;
    private ImageView videoCallButton;
    /**
     * Read directly by the adapter by position. loadMessages and updateMessageList replace the
     * whole list rather than changing it, so a notify after the swap is enough. It can hold the
     * separator row as well as message rows.
     */
    private List<DataRow> messages;
    /**
     * A non-null value switches the send button into upload mode. It is set as soon as a picture
     * is picked and cleared by clearPreview after a send.
     */
    private String imagePath;
    /**
     * Synthetic row whose only value is type "unread_separator". updateMessageList creates it only
     * while it is null, so the list gets at most one such row, and while it is set the list
     * scrolls to its index instead of to the end.
     */
    private DataRow unreadSeparator = null;
    /**
     * Filled from the host activity's "id" intent extra on the first getConversation call. It is
     * also published as ChatManager.currentConversationId while the fragment is resumed.
     */
    private String conversationId;
    /**
     * Cache for getConversation. Setting it to null, as the mute toggle and onResume do, forces a
     * fresh database read on the next access.
     */
    private DataRow conversation;
    private MenuItem muteMenuItem;
    private MenuItem attachMenuItem;
    /**
     * Filled in onResume from LoginManager. getItemViewType and the video call code compare each
     * senderid or registrantid with it to tell the user's own rows from other people's.
     */
    private String myRegistrantId = "";
    /**
     * Only names found in the registrant table are stored here. The fallback name taken from the
     * message row is not cached, so that sender is looked up again on each bind.
     */
    private HashMap<String, String> senderNameCache = new HashMap<>();
    /**
     * Set from the event's messaging settings in onCreateView. When false, the message controls,
     * the toolbar tap action and the mute and leave menu items are hidden.
     */
    private boolean chatEnabled = true;

    /**
     * Shows the styled loading bar while chat channels are loading. The null check covers layouts
     * without a loading bar.
     */
    private BroadcastReceiver loadingStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View loadingBar = getLoadingBar();
            if (loadingBar != null) {
                ViewUtils.styleLoadingBar(getActivity(), loadingBar);
                loadingBar.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Hides the loading bar on a loading error and leaves the message list as it is.
     */
    private BroadcastReceiver loadingErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getLoadingBar() != null) {
                getLoadingBar().setVisibility(View.GONE);
            }
        }
    };
    /**
     * Hides the loading bar, then rebuilds the list from the database, which the finished channel
     * load may have updated.
     */
    private BroadcastReceiver loadingCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getLoadingBar() != null) {
                getLoadingBar().setVisibility(View.GONE);
            }
            updateMessageList();
        }
    };

    /**
     * Ignores messages for other conversations. The hasExtra check keeps the equals call from
     * running on a missing extra.
     */
    private BroadcastReceiver messageReceivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("conversationid")) {
                if (intent.getStringExtra("conversationid").equals(conversationId)) {
                    loadMessages();
                }
            }
        }
    };


    /**
     * Rotates the decoded bitmap to match the orientation recorded for the image file, found by
     * its absolute path. It runs on the io scheduler. In RxJava 2 a null returned from
     * fromCallable is delivered as an error, so a null bitmap leads to onImageError.
     */
    private static Bitmap processImage(Bitmap bitmap, File imageFile) throws Exception {
        if (bitmap == null) return null;

        return ImageUtil.fixImageOrientation(bitmap, imageFile.getAbsolutePath());
    }

    @Override
    public void onImageLoaded(File imageFile, Bitmap image) {
        // Stored before processing, because the send button uploads this original file, not the
        // rotated bitmap that is only previewed.
        this.imagePath = imageFile.getAbsolutePath();

        // Processes the picture off the main thread and shows the preview afterwards
        io.reactivex.Single.fromCallable(() -> processImage(image, imageFile))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnError(this::onImageError)
                .subscribe(this::onImageReady, this::onImageError);
    }

    /**
     * Only closes the progress dialog and shows no message to the user.
     */
    private void onImageError(Throwable error) throws Exception {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on the main thread through observeOn, so touching the preview view here is allowed.
     */
    private void onImageReady(Bitmap image) throws Exception {
        if (image != null) {
            showPreview(image);
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Resets the input and the picture state after a send. Setting the text to an empty string
     * fires the TextWatcher, which re-binds the send button.
     */
    private void clearPreview() {
        messageInput.setText("");
        imagePath = null;

        ImageView imgPreview = rootView.findViewById(R.id.img_preview);
        imgPreview.setImageDrawable(null);
        imgPreview.setVisibility(View.GONE);
    }

    /**
     * Reloads from the database and then rebuilds the adapter's list through updateMessageList.
     * The message receiver calls it, and so does onResume when the screen was opened from a
     * notification.
     */
    private void loadMessages() {
        messages = AppDatabase.rawQueryRows(
                "SELECT * FROM conversationmessage WHERE " +
                        "isdeleted = '0' " +
                        "AND conversationid = '" + getConversation().getString("id") + "' " +
                        "GROUP BY timestamp " +
                        "ORDER BY timestamp");

        updateMessageList();

        // Animates towards the end of the rebuilt list. It is skipped when the adapter was never
        // created because the list is still empty.
        if (messageList != null && adapter != null) {
            messageList.smoothScrollToPosition(adapter.getItemCount());
        }

    }

    /**
     * Creates the adapter once and attaches it to the RecyclerView; later calls only notify, since
     * the adapter reads the messages field directly.
     */
    private void refreshAdapter() {
        if (this.adapter == null) {
            this.adapter = new MessageAdapter();
            messageList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the chosen launcher so that the user can pick an item to share. Request code 9 matches
     * the check in onActivityResult, which sends the returned "path" as a payload message. When no
     * launcher row has this id, nothing happens.
     */
    private void openLauncher(int launcherId) {
        DataRow launcher = AppDatabase.getRowWhere("launchers", "id", String.valueOf(launcherId));
        if (launcher.hasKey("id")) {
            Intent intent = new Intent();
            intent.putExtra("launcherid", launcher.getString("id"));
            intent.putExtra("isPreviousScreenChat", true);
            FragmentActivity activity = getActivity();
            // A missing module type defaults to an empty string, which takes the plain launcher
            // branch.
            String moduleTypeId = launcher.getOrDefault("moduletypeid", "");
            // Module type 107 is opened with the current event id
            if (moduleTypeId.equals("107")) {
                if (activity != null) {
                    intent.putExtra("eventid", EventManager.getInstance().getEventId());
                    NavigationUtils.startForResult(activity, intent, NavigationUtils.eventLauncherFragment, launcher.getString("title"), 9);
                }
            } else {
                if (activity != null) {
                    NavigationUtils.startForResult(activity, intent, NavigationUtils.launcherFragment, launcher.getString("title"), 9);
                }
            }
        }
    }

    /**
     * Rebuilds the adapter's list from the database and toggles between the list and the empty
     * state. Ordering by "timestamp +0" makes SQLite compare timestamps as numbers, so 999 sorts
     * before 1000 even when they are stored as text.
     */
    private void updateMessageList() {
        List<DataRow> rawMessages = AppDatabase.queryList("conversationmessage",
                "isdeleted = '0' AND conversationid ",
                getConversation().getString("id"),
                "timestamp +0");

        messages = new ArrayList<>();

        // The separator goes before the first row whose read value is "0", and a missing read
        // value counts as unread. Example: read values 1, 1, 0, 0 give m1, m2, separator, m3, m4,
        // and the list later scrolls to index 2.
        for (DataRow message : rawMessages) {
            if (unreadSeparator == null && message.getOrDefault("read", "0").equals("0")) {
                unreadSeparator = new DataRow();
                unreadSeparator.values.put("type", "unread_separator");
                messages.add(unreadSeparator);
            }
            messages.add(message);
        }

        // The separator is only ever added together with a message, so a size of 0 means the
        // conversation has no messages left.
        if (messages.size() == 0) {
            messageList.setVisibility(View.GONE);
            rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);

            ImageView noCotentImg = rootView.findViewById(R.id.no_content_img);
            noCotentImg.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_no_messages, null));

            TextView emptyTextLabel = rootView.findViewById(R.id.no_content_text);
            emptyTextLabel.setText(AppPrefs.getRawString("messaging_label_empty_inbox_text"));
        } else {
            messageList.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.no_content).setVisibility(View.GONE);

            // The adapter must exist before getItemCount is called on it below, so refreshAdapter
            // runs first.
            refreshAdapter();
            // With no unread rows the list jumps to the last item; otherwise it jumps to the
            // separator so that the first unread message is in view.
            if (unreadSeparator == null) {
                messageList.scrollToPosition(adapter.getItemCount() - 1);
            } else {
                messageList.scrollToPosition(messages.indexOf(unreadSeparator));
            }

            messageInput = rootView.findViewById(R.id.editText);
            // Public conversations get no options menu, so they have no mute, leave or attach
            // items.
            setHasOptionsMenu(!getConversation().getOrDefault("public", "0").equals("1"));
        }
    }

    /**
     * Called after the mute toggle has cleared the cached conversation, so getConversation reads
     * the muted value just written.
     */
    private void updateMuteTitle() {
        if (getConversation().getOrDefault("muted", "0").equals("1")) {
            muteMenuItem.setTitle(AppPrefs.getRawString("inbox_label_unmute"));
        } else {
            muteMenuItem.setTitle(AppPrefs.getRawString("inbox_label_mute"));
        }
    }

    /**
     * While a picture preview is shown, the video call button is hidden and the send button is
     * re-bound, so a click takes the upload branch.
     */
    private void showPreview(Bitmap image) {
        ImageView imgPreview = rootView.findViewById(R.id.img_preview);
        imgPreview.setImageBitmap(image);
        imgPreview.setVisibility(View.VISIBLE);
        videoCallButton.setVisibility(View.GONE);
        setupSendButton(getContext());
    }

    /**
     * Marks every message of the conversation as read. The unread counter on the conversation row
     * is reset only when at least one message row was updated.
     */
    private void markConversationRead() {
        ContentValues cv = new ContentValues();
        cv.put("read", "1");

        int affectedRows = AppDatabase.updateWhere("conversationmessage", cv,
                "conversationid = '" + getConversation().getString("id") + "'");

        if (affectedRows > 0) {
            ContentValues unreadCountCV = new ContentValues();
            unreadCountCV.put("unreadcount", "0");
            AppDatabase.updateWhere("conversation", unreadCountCV, "id = '" + getConversation().getString("id") + "'");
        }
    }

    /**
     * Skips the work when the fragment is detached and has no context.
     */
    private void refreshSendButton() {
        Context context = getContext();
        if (context != null) {
            setupSendButton(context);
        }
    }

    /**
     * Wires the input, the list and the toolbar once the activity exists. It uses the views that
     * onCreateView looked up, so onCreateView must run before it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Analytics.trackScreen(this, Analytics.buildScreenName("70", "detail", conversationId));

        ViewTextHelper.setTextByIdAsHint(rootView, R.id.editText, "inbox_placeholder_message");

        // Each keystroke re-binds the send button. The click handler reads the text and imagePath
        // when clicked, so the latest values are used.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Keeps the last message visible when the keyboard shrinks the list
        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom edge means the list shrank, which happens when the keyboard
                // opens. The scroll waits 100 ms after the layout change.
                if (bottom < oldBottom) {
                    messageList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messageList.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }, 100);
                }
            }
        });

        // Only private group conversations, neither public nor one-on-one, get the "tap for more"
        // subtitle and a toolbar that opens the conversation info screen, and only while chat is
        // enabled.
        if (getConversation().getOrDefault("public", "0").equals("0") && !getConversation().hasKey("one_on_one_registrant_id") && chatEnabled) {
            FragmentActivity hostActivity = getActivity();
            if (hostActivity != null && hostActivity instanceof TCActivity) {
                TCActivity hostTCActivity = (TCActivity) hostActivity;

                hostTCActivity.getSupportActionBar().setSubtitle(AppPrefs.getRawString("inbox_label_tap_for_more"));

                hostTCActivity.findColouredToolbar().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("id", getConversation().getString("id"));
                        NavigationUtils.openActivity(hostActivity, intent, NavigationUtils.conversationInfoFragment, StringUtil.getDisplayName(getConversation()));
                    }
                });
            }
        }

        // A missing allowreply value counts as "1", so replies stay allowed unless the row
        // explicitly says "0".
        if (getConversation().getOrDefault("allowreply", "1").equals("0")) {
            rootView.findViewById(R.id.message_controls).setVisibility(View.GONE);
        }

        Context context = getContext();
        if (context != null) {
            // The video call icon is tinted with the action bar content colour, on top of the
            // colour filter set in onCreateView.
            videoCallButton.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(context, R.drawable.video_call, AppPrefs.getInt("actionbarContentColor")));
        }
    }

    /**
     * Loads the conversation row by id and caches it. On the first call the host activity must be
     * attached, because the id comes from its intent.
     */
    private DataRow getConversation() {
        if (conversation == null) {
            if (conversationId == null) {
                conversationId = getActivity().getIntent().getStringExtra("id");
            }

            conversation = AppDatabase.getRowWhere("conversation", "id", conversationId);
        }

        return conversation;
    }

    /**
     * Sends the launcher item path chosen on the launcher screen as a payload message. The
     * activity is cast without a check, so the host must be a TCActivity.
     */
    private void handleAttachmentResult(Intent data) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (data.hasExtra("path")) {
            String path = data.getStringExtra("path");
            ChatManager.sendPayloadMessage((TCActivity) activity, conversationId, path);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results with request code 9, the one openLauncher uses, are handled; all
        // results are still passed to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9) {
                handleAttachmentResult(data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Menu item ids 1 (mute), 2 (leave) and 3 (attach) are the ids that onOptionsItemSelected
     * switches on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


        // The title shows the action that will happen: "unmute" when the conversation is muted
        // now.
        if (getConversation().getOrDefault("muted", "0").equals("1")) {
            muteMenuItem = menu.add(0, 1, 0, AppPrefs.getRawString("inbox_label_unmute"));
        } else {
            muteMenuItem = menu.add(0, 1, 0, AppPrefs.getRawString("inbox_label_mute"));
        }
        muteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // Leaving is offered only for group conversations that did not come from the organizer,
        // and the item is hidden when chat is disabled.
        if (!getConversation().hasKey("one_on_one_registrant_id") && conversation != null && conversation.getOrDefault("fromorganizer", "0").equals("0")) {
            MenuItem level = menu.add(0, 2, 0, AppPrefs.getRawString("inbox_label_leave"));
            level.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            if (!chatEnabled) {
                level.setVisible(false);
            }
        }
        if (!chatEnabled) {
            muteMenuItem.setVisible(false);
        }
        // The attach item has only an icon and no title, and it is shown as an action button.
        attachMenuItem = menu.add(0, 3, 0, "");
        attachMenuItem.setIcon(R.drawable.ic_attachment_white);
        attachMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Opening from the session detail screen hides the attach item. Any other source shows it,
        // and a missing FROM extra makes it visible explicitly.
        if (getActivity().getIntent().hasExtra("FROM")) {
            if (getActivity().getIntent().getStringExtra("FROM").equalsIgnoreCase(SessionDetailFragment.class.getSimpleName())) {
                attachMenuItem.setVisible(false);
            }
        } else {
            attachMenuItem.setVisible(true);
        }
    }

    /**
     * The root view is kept across view recreation. A View can have only one parent, so a reused
     * root must be detached from its old container before it is returned again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.recyclerview, container, false);
        } else {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            viewReused = true;
        }

        messageInput = rootView.findViewById(R.id.editText);
        videoCallButton = rootView.findViewById(R.id.iv_video_call);
        // Send and video call buttons share the configured button background colour as their tint.
        videoCallButton.setColorFilter(AppPrefs.getInt("buttonBackgroundColor"));

        AppPrefs.getInt("navbarColor");
        AppPrefs.getInt("navigationColor");
        cameraButton = rootView.findViewById(R.id.iv_camera);
        // The camera button opens the image source chooser of the base class, whose result comes
        // back through onImageLoaded.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceOptions();
            }
        });
        messageList = rootView.findViewById(R.id.messages);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messageList.setLayoutManager(layoutManager);

        // Messaging settings for the current event drive the chat and video call switches below.
        DataRow messageConfig = AppDatabase.getRowWhere("messagingsettings", "eventid", EventManager.getInstance().getEventId());

        videoCallButton.setContentDescription(AppPrefs.getRawString("messaging_action_add_attachment"));
        videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoCall();
            }
        });

        // chatEnabled changes only when the settings row has an enablechat value, and "0",
        // compared without regard to case, disables chat and hides the input controls.
        if (messageConfig.hasKey("enablechat")) {
            if (messageConfig.getString("enablechat").equalsIgnoreCase("0")) {
                rootView.findViewById(R.id.message_controls).setVisibility(View.GONE);
                chatEnabled = false;
            } else {
                chatEnabled = true;
            }
        }

        // Sets the first visibility of the video call button from the event setting; onResume
        // refines it through updateVideoCallVisibility.
        if (messageConfig.getOrDefault("is_video_chat_enabled", "0").equals("1")) {
            videoCallButton.setVisibility(View.VISIBLE);
        } else {
            videoCallButton.setVisibility(View.GONE);
        }

        // Public conversations show no options menu; updateMessageList applies the same rule again
        // after each rebuild.
        setHasOptionsMenu(!getConversation().getOrDefault("public", "0").equals("1"));

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the muted flag in the database, then clears the cache so that updateMuteTitle
        // reads the new value.
        if (item.getItemId() == 1) {
            DataRow conversation = getConversation();

            ContentValues cv = new ContentValues();

            if (conversation.getOrDefault("muted", "0").equals("1")) {
                cv.put("muted", "0");
            } else {
                cv.put("muted", "1");
            }

            AppDatabase.updateWhere("conversation", cv, "id = '" + conversation.getString("id") + "'");

            this.conversation = null;
            updateMuteTitle();

        } else if (item.getItemId() == 2) {
            Context context = getContext();
            if (context != null) {
                String conversationChannel = getConversation().getString("pubnubchannelid");

                FragmentActivity hostActivity = getActivity();
                if (hostActivity != null && hostActivity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) hostActivity;

                    List<String> channels = new ArrayList<>();
                    channels.add(conversationChannel);

                    TCApplication.getPubNub().unsubscribe()
                            .channels(channels)
                            .execute();

                    // The push removal uses the blocking sync call, so it runs on its own thread
                    // instead of the main thread. Errors are only printed.
                    new Thread(() -> {
                        try {
                            TCApplication.getPubNub().removePushNotificationsFromChannels().channels(channels).pushType(PNPushType.GCM).deviceId(PushUtil.getStoredRegistrationId(context)).sync();
                        } catch (PubNubException e) {
                            e.printStackTrace();
                        }
                    }).start();
                }

                // The server reply carries the id of the conversation that was left. Only when
                // that id is present are the conversation, its participants and its messages
                // deleted locally and the screen closed.
                new RequestBuilder(context, "conversation/leave")
                        .addParam("id", getConversation().getString("id"))
                        .addParam("eventid", EventManager.getInstance().getEventId())
                        .setProgressDialog(progressDialog)
                        .setCallback(new RequestBuilder.RequestCallback() {
                            @Override
                            protected void onReceivedJsonObject(JSONObject response) throws JSONException {
                                super.onReceivedJsonObject(response);

                                if (response.has("id")) {
                                    String leftConversationId = response.getString("id");
                                    AppDatabase.deleteByColumn("conversation", "id", leftConversationId);
                                    AppDatabase.deleteByColumn("conversationparticipant", "conversationid", leftConversationId);
                                    AppDatabase.deleteByColumn("conversationmessage", "conversationid", leftConversationId);

                                    NavigationUtils.goBack(ConversationFragment.this);
                                }
                            }
                        }).executeAsync();
            }
        } else if (item.getItemId() == 3) {
            // Opens the list of launchers that can be shared into the chat.
            showAttachmentMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resolves six fixed module types to launcher ids for the current event and skips the types
     * that have no launcher. The launcher id is parsed as an int for the list item, so stored
     * launcher ids must be numeric. Choosing an entry calls openLauncher with that id.
     */
    private void showAttachmentMenu() {
        List<ListItem> launchers = new ArrayList<>();
        String[] launcherNames =  {LauncherModules.BRAVANO, LauncherModules.SESSIONS, LauncherModules.SPEAKERS, LauncherModules.SPONSORS, LauncherModules.ATTENDEES, LauncherModules.PLACES};
        String eventId = EventManager.getInstance().getEventId();
        for (String launcherName : launcherNames) {
            String availableLauncherId = LauncherModules.getLauncherIdByTypeName(launcherName, eventId);
            if (!availableLauncherId.equals("")) {
                DataRow launcher = AppDatabase.getRowWhere("launchers", "id", availableLauncherId);
                if (launcher.hasKey("id")) {
                    launchers.add(new ListItem(Integer.parseInt(launcher.getString("id")), launcher.getString("title")));
                }
            }
        }

        DialogFactory.showListDialog(getContext(), launchers, new DialogFactory.ItemSelectListener() {
            @Override
            public void onItemSelected(int id, String title) {
                openLauncher(id);
            }
        });
    }

    /**
     * Undoes what onResume set up: clears the published current conversation and unregisters the
     * four receivers.
     */
    @Override
    public void onPause() {
        super.onPause();

        ChatManager.currentConversationId = null;

        FragmentActivity hostActivity = getActivity();
        if (hostActivity != null) {
            FeatureFlags.unregisterReceiver(hostActivity, loadingStartedReceiver);
            FeatureFlags.unregisterReceiver(hostActivity, loadingErrorReceiver);
            FeatureFlags.unregisterReceiver(hostActivity, messageReceivedReceiver);
            FeatureFlags.unregisterReceiver(hostActivity, loadingCompletedReceiver);
        }
    }

    /**
     * Rebuilds the list before marking the conversation read, so the unread separator reflects the
     * state from before the screen was opened.
     */
    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context != null) {
            updateMessageList();
            // All four receivers are registered here and unregistered in onPause, so list updates
            // only happen while the fragment is resumed.
            ChatManager.registerActionReceiver(context, "TC.PUBNUB.loading_channels_started", loadingStartedReceiver);
            ChatManager.registerActionReceiver(context, "TC.PUBNUB.loading_channels_error", loadingErrorReceiver);
            ChatManager.registerActionReceiver(context, "TC.PUBNUB.loading_channels_completed", loadingCompletedReceiver);
            ChatManager.registerActionReceiver(context, "TC.PUBNUB.message_received", messageReceivedReceiver);

            // The registrant id must be known before updateVideoCallVisibility, which skips the
            // user's own participant row.
            myRegistrantId = LoginManager.getRegistrantId(context);
            updateVideoCallVisibility();
        }

        // Published even without a context, so ChatManager can see which conversation is open.
        ChatManager.currentConversationId = conversationId;

        if (!StringUtil.isBlankOrNull(conversationId)) {
            // The notification id is the conversation id parsed as an int, so a non-numeric id
            // throws NumberFormatException here.
            NotificationHelper.cancelNotification(getActivity(), Integer.parseInt(conversationId));
        }

        refreshSendButton();

        markConversationRead();

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof TCActivity) {
            ChatManager.refreshChannels(activity);
            // Cleared after refreshChannels so that the title below is read from a fresh
            // conversation row.
            conversation = null;

            TCActivity tcActivity = (TCActivity) activity;
            ActionBar actionBar = tcActivity.getSupportActionBar();
            if (!StringUtil.isBlankOrNull(StringUtil.getDisplayName(getConversation()))) {
                actionBar.setTitle(StringUtil.getDisplayName(getConversation()));
            }

            // Screens opened from the session detail view get no video call button, no subtitle
            // and no toolbar click action.
            if (getActivity().getIntent().hasExtra("FROM") && getActivity().getIntent().getStringExtra("FROM").equalsIgnoreCase(SessionDetailFragment.class.getSimpleName())) {
                videoCallButton.setVisibility(View.GONE);
                actionBar.setSubtitle(null);
                tcActivity.findColouredToolbar().setOnClickListener(null);
            }

            // getArguments must not be null here. A launch from a notification reloads the
            // messages and jumps to the last item, 5 pixels from the top.
            if (getArguments().getBoolean("fromNotification", false)) {
                loadMessages();
                if (layoutManager != null && adapter != null) {
                    layoutManager.scrollToPositionWithOffset(adapter.getItemCount() - 1, 5);
                }
            }
        }
    }

    /**
     * Returns null when the layout has no loading bar; the receivers check for that.
     */
    private View getLoadingBar() {
        return rootView.findViewById(R.id.loading_bar);
    }

    /**
     * Re-binds the send button's click handler on each call. Empty text with no picture sends
     * nothing. With a picture, the upload runs first, and the url is sent together with the typed
     * text.
     */
    private void setupSendButton(Context context) {
        if (context != null) {
            final ImageView sendButton = rootView.findViewById(R.id.iv_send);

            sendButton.setContentDescription(AppPrefs.getRawString("messaging_action_send"));
            sendButton.setColorFilter(AppPrefs.getInt("buttonBackgroundColor"));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof TCActivity) {
                        String text = messageInput.getText().toString();

                        if (imagePath == null) {
                            if (!TextUtils.isEmpty(text)) {
                                ChatManager.sendTextMessage((TCActivity) activity, conversationId, text);
                                clearPreview();
                            }
                        } else {
                            if (progressDialog != null) {
                                progressDialog.show();
                            }

                            // Uploads the picture first, then sends its url with the text
                            ServerApi.uploadPicture(activity.getApplicationContext(), imagePath, new UploadCallback() {
                                @Override
                                public void onStart() {
                                    if (progressDialog != null) {
                                        if (!progressDialog.isShowing()) {
                                            progressDialog.show();
                                        }
                                    }
                                }

                                // On an upload failure, the preview and the text stay in place so
                                // that the user can try again.
                                @Override
                                public void onError(String message) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    Context ctx = getContext();
                                    if (ctx != null) {
                                        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onSuccess(String url) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    ChatManager.sendImageMessage((TCActivity) activity, conversationId, url, text);

                                    clearPreview();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Counts the other participants whose registrant external id contains the same prefix that the
     * current user's external id must contain. Example: the user has the prefix and two other
     * participants exist, one of them with the prefix; the count is 1, so the button shows when
     * the event setting is "1".
     */
    private void updateVideoCallVisibility() {
        int totalVideoCallUsers = 0;
        String currentUserExternalId = LoginManager.getExternalUserId(getActivity());
        boolean possibleCall = currentUserExternalId.contains("etouches_") ? true : false;
        List<DataRow> participants = AppDatabase.queryWhere("conversationparticipant", "conversationid", getConversation().getString("id"));
        if (possibleCall) {
            for (DataRow dataRow : participants) {
                if (!dataRow.getOrDefault("registrantid", "").equals(myRegistrantId)) {
                    DataRow registrant = AppDatabase.getRowWhere("registrant", "id", dataRow.getString("registrantid"));
                    if (registrant.getOrDefault("external_id", "").contains("etouches_")) {
                        totalVideoCallUsers++;
                    }
                }
            }
        }

        if (totalVideoCallUsers > 0 && AppDatabase.getRowWhere("messagingsettings", "eventid", EventManager.getInstance().getEventId()).getOrDefault("is_video_chat_enabled", "0").equals("1")) {
            videoCallButton.setVisibility(View.VISIBLE);
        } else {
            videoCallButton.setVisibility(View.GONE);
        }
    }

    /**
     * Derives the video chat address from the launcher's mobile url: "/messaging/" becomes
     * "/network/", and "/videochat" goes before the query string, or at the end when there is
     * none. Example: ".../messaging/app?e=5" becomes ".../network/app/videochat?e=5".
     */
    private void startVideoCall() {
        String videoChatUrl;
        String videoChatLaunchUrl;
        videoChatLaunchUrl = LauncherModules.loadLauncher("101", EventManager.getInstance().getEventId()).getOrDefault("mobileurl", "");
        videoChatLaunchUrl = videoChatLaunchUrl.replace("/messaging/", "/network/");
        videoChatUrl = videoChatLaunchUrl.contains("?") ? videoChatLaunchUrl.replace("?", "/videochat?") : videoChatLaunchUrl + "/videochat";

        // Every participant except the user becomes a recipient with an id that has two fixed
        // prefixes stripped and a name made of first name and surname.
        List<DataRow> participants = AppDatabase.queryWhere("conversationparticipant", "conversationid", getConversation().getString("id"));
        JSONArray recipients = new JSONArray();
        for (DataRow participant : participants) {
            if (!participant.getOrDefault("registrantid", "").equals(myRegistrantId)) {
                DataRow registrant = AppDatabase.getRowWhere("registrant", "id", participant.getString("registrantid"));

                JSONObject recipient = new JSONObject();
                try {
                    recipient.put("recipientId", registrant.getOrDefault("external_id", "").replace("melvovio_", "").replace("etouches_", ""));
                    recipient.put("recipientName", StringUtil.joinWithSpace(registrant.getString("firstname"), registrant.getString("name")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                recipients.put(recipient);
            }
        }


        DataRow registrant = LoginManager.getRegistrant(getContext());
        DataRow currentConversation = getConversation();
        // A conversation with a one-on-one registrant id is sent as a single call ("0"), and any
        // other as a group call.
        String isGroupCall = currentConversation.hasKey("one_on_one_registrant_id") ? "0" : "1";
        String groupName = currentConversation.getOrDefault("name", "NAME NOT SET");

        // appendQueryParameter encodes each value, so the recipients JSON array can travel as one
        // query parameter.
        Uri.Builder builder = Uri.parse(videoChatUrl).buildUpon();
        builder.appendQueryParameter("platform", "android");
        builder.appendQueryParameter("isGroupCall", isGroupCall);
        builder.appendQueryParameter("groupName", groupName);
        builder.appendQueryParameter("reqCall", "1");
        builder.appendQueryParameter("converstionId", currentConversation.getString("id"));
        builder.appendQueryParameter("senderId", registrant.getOrDefault("external_id", ""));
        builder.appendQueryParameter("senderName", StringUtil.joinWithSpace(registrant.getString("firstname"), registrant.getString("name")));
        builder.appendQueryParameter("recipients", recipients.toString());

        final String url = builder.build().toString();

        FragmentActivity activity = getActivity();
        if (activity instanceof TCActivity) {
            // The shared helper is set up with the conversation id as the JavaScript callback name
            // before the call view is shown.
            TCApplication.getInstance().getHelper().setUnavailableOnCancel(true);
            TCApplication.getInstance().getHelper().setJsCallbackName(getConversation().getString("id"));

            ((TCActivity) activity).displayVideoCall();
        }

        // The url is loaded into the application's shared WebView even when the host is not a
        // TCActivity.
        TCApplication.getInstance().getWebView().loadUrl(url);
    }

    /**
     * Reads the fragment's messages list directly, so each swap of that list must be followed by a
     * notify.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder> {

        /**
         * Picks a cell layout from the view type that getItemViewType returns. Unknown types fall
         * back to the plain incoming text cell. The holder classes differ only in type, and
         * binding checks the view type itself.
         */
        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_message_self, parent, false);
                return new SelfTextHolder(v);
            } else if (viewType == 1) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_message_image_self, parent, false);
                return new SelfImageHolder(v);
            } else if (viewType == 2) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_message_linked_self, parent, false);
                return new LinkedMessageHolder(v);
            } else if (viewType == 3) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_message, parent, false);
                return new TextMessageHolder(v);
            } else if (viewType == 4) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_message_image, parent, false);
                return new GroupMessageHolder(v);
            }  else if (viewType == 11) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_message_full_image, parent, false);
                return new FullImageHolder(v);
            } else if (viewType == 5) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_message_linked, parent, false);
                return new LinkedMessageHolder(v);
            } else if (viewType == 6) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_message_group, parent, false);
                return new GroupMessageHolder(v);
            } else if (viewType == 7) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_message_image_group, parent, false);
                return new GroupMessageHolder(v);
            } else if (viewType == 8) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_message_linked_group, parent, false);
                return new LinkedMessageHolder(v);
            } else if (viewType == 10) {
                // The separator uses its own layout, wrapped in a plain holder.
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_unread_separator, parent, false);
                return new SelfTextHolder(v);
            } else if (viewType == 12) {
                ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cell_chat_message_status, parent, false);
                return new StatusHolder(v);
            }

            ChatMessageView v = (ChatMessageView) LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.cell_chat_message, parent, false);
            return new TextMessageHolder(v);
        }

        /**
         * Binds one row. The separator returns early, own bubbles are tinted with the navbar
         * colour, and group rows of other people get a sender name. Picture rows open a gallery
         * screen on tap.
         */
        @Override
        public void onBindViewHolder(final MessageHolder holder, int position) {
            final DataRow message = messages.get(position);

            // The separator row has no message fields, so it returns before the message values are
            // read.
            if (holder.getItemViewType() == 10) {
                holder.messageView.setText(AppPrefs.getRawString("messaging_label_unread"));
                TextView text = holder.messageView.findViewById(uk.co.chrisjenx.calligraphy.R.id.text);
                text.setTextColor(AppPrefs.getInt("navbarColor"));
                View leftStrip = holder.messageView.findViewById(R.id.left_stripe);
                leftStrip.setBackgroundColor(AppPrefs.getInt("navbarColor"));
                View rightStrip = holder.messageView.findViewById(R.id.right_stripe);
                rightStrip.setBackgroundColor(AppPrefs.getInt("navbarColor"));
                return;
            }
            holder.messageView.setText(message.getString("messagebody"));
            holder.messageView.setTime(message.getString("timestamp"));
            // Only organizer pictures, type 11, are drawn at full size.
            boolean fullSize = holder.getItemViewType() == 11 ? true : false;
            holder.messageView.setImage(message.getString("imageurl"), fullSize);
            View bgView = holder.messageView.findViewById(R.id.should_get_bg);

            // Own text and link bubbles use the text background and own pictures use the picture
            // background, each tinted with the navbar colour.
            if (holder.getItemViewType() == 0 || holder.getItemViewType() == 1 || holder.getItemViewType() == 2) {
                if (bgView != null) {
                    if (holder.getItemViewType() == 0 || holder.getItemViewType() == 2) {
                        Drawable background = getContext().getResources().getDrawable(R.drawable.msg_text_self_bg);
                        background.setColorFilter(AppPrefs.getInt("navbarColor"), PorterDuff.Mode.SRC_IN);
                        bgView.setBackgroundDrawable(background);
                    } else if (holder.getItemViewType() == 1) {
                        Drawable background = getContext().getResources().getDrawable(R.drawable.msg_background_with_image);
                        background.setColorFilter(AppPrefs.getInt("navbarColor"), PorterDuff.Mode.SRC_IN);
                        bgView.setBackgroundDrawable(background);
                    }
                }

                // Own link messages pass true to bindMessage and use blue links; other own rows
                // take the navigation colour for text, links and time.
                if (holder.getItemViewType() == 2) {
                    holder.messageView.bindMessage(getActivity(), message.getString("messagebody"), message.getString("messagepayload"), true);
                    holder.messageView.setLinkTextColor(Color.BLUE);
                } else {
                    TextView text = holder.messageView.findViewById(uk.co.chrisjenx.calligraphy.R.id.text);
                    text.setTextColor(AppPrefs.getInt("navigationColor"));
                    text.setLinkTextColor(AppPrefs.getInt("navigationColor"));
                    TextView timestamp = holder.messageView.findViewById(R.id.timestamp);
                    timestamp.setTextColor(AppPrefs.getInt("navigationColor"));
                }
            } else {
                // Link messages from others pass false to bindMessage and colour links with the
                // navigation colour.
                if (holder.getItemViewType() == 5 || holder.getItemViewType() == 8) {
                    holder.messageView.bindMessage(getActivity(), message.getString("messagebody"), message.getString("messagepayload"), false);
                    holder.messageView.setLinkTextColor(AppPrefs.getInt("navigationColor"));
                }

                // Group rows of others show a sender name from the registrant table. When both
                // first name and surname are empty, the name stored on the message is used.
                if (holder.getItemViewType() == 6 || holder.getItemViewType() == 7 || holder.getItemViewType() == 8) {
                    String senderId = message.getString("senderid");
                    String senderName;
                    if (senderNameCache.containsKey(senderId)) {
                        senderName = senderNameCache.get(senderId);
                    } else {
                        DataRow senderRegistrant = AppDatabase.getRowWhere("registrant", "id", senderId);
                        if (TextUtils.isEmpty(senderRegistrant.getString("firstname")) &&
                                TextUtils.isEmpty(senderRegistrant.getString("name"))) {
                            senderName = message.getString("name");
                        } else {
                            senderNameCache.put(senderId, senderRegistrant.getString("firstname") + " " + senderRegistrant.getString("name"));

                            senderName = senderNameCache.get(senderId);
                        }
                    }

                    holder.messageView.setSender(senderName);
                }

                // Public conversations show the bubbles of others at full width
                if (conversation.getOrDefault("public", "0").equals("1")) {
                    if (holder.messageView.getChildCount() > 0) {
                        View child = holder.messageView.getChildAt(0);

                        if (child != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();

                            // Mirrors the left margin on the right, so together with the full
                            // width the bubble sits centred across the list.
                            params.rightMargin = params.leftMargin;
                            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;

                            child.setLayoutParams(params);
                        }
                    }
                }
            }

            // Every picture type, own or other, opens the gallery with the picture url and a close
            // button.
            if (holder.getItemViewType() == 4 || holder.getItemViewType() == 7 || holder.getItemViewType() == 1 || holder.getItemViewType() == 11) {
                holder.messageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), Gallery.class);
                        intent.putExtra("urls", message.getOrDefault("imageurl", ""));
                        intent.putExtra("showClose", true);
                        startActivity(intent);
                    }
                });
            }
        }

        // 10: unread separator, 12: video call status, 0-2: own messages,
        // 6-8: group messages of others, 3-5 and 11: messages in one-on-one or organizer conversations
        @Override
        public int getItemViewType(int position) {
            // Checks run in a fixed order: separator, video call status, own message, group
            // message of others, then the rest. Inside each group, a picture wins over a payload,
            // and a payload wins over plain text.
            DataRow message = messages.get(position);

            if (message.getOrDefault("type", "").equals("unread_separator")) {
                return 10;
            }

            boolean isVideoCallStatusMsg = message.getOrDefault("isvideocallstatusmsg", "0").equals("1");
            if (isVideoCallStatusMsg) {
                return 12;
            }

            String senderId = message.getString("senderid");

            if (senderId != null && senderId.equals(myRegistrantId)) {
                if (message.hasKey("imageurl")) {
                    return 1;
                } else if (message.hasKey("messagepayload")) {
                    return 2;
                } else {
                    return 0;
                }
            } else {
                // A senderid that is missing or "0" is not treated as group traffic. Example: such
                // a text row in a group conversation gets type 3.
                if (!message.getOrDefault("senderid", "0").equals("0") && !getConversation().hasKey("one_on_one_registrant_id")) {
                    if (message.hasKey("imageurl")) {
                        return 7;
                    } else if (message.hasKey("messagepayload")) {
                        return 8;
                    } else {
                        return 6;
                    }
                } else {
                    if (message.hasKey("imageurl")) {
                        // Pictures from organizer conversations use the full-size cell, type 11;
                        // other incoming pictures use type 4.
                        if (conversation != null && conversation.getOrDefault("fromorganizer", "0").equals("1")) {
                            return 11;
                        } else {
                            return 4;
                        }
                    } else if (message.hasKey("messagepayload")) {
                        return 5;
                    } else {
                        return 3;
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * Base holder that exposes the cell as a ChatMessageView, which onBindViewHolder uses for
         * every binding.
         */
        public class MessageHolder extends RecyclerView.ViewHolder {
            public ChatMessageView messageView;

            public MessageHolder(ChatMessageView v) {
                super(v);
                messageView = v;
            }
        }

        public class SelfTextHolder extends MessageHolder {
            public SelfTextHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class FullImageHolder extends MessageHolder {
            public FullImageHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class SelfImageHolder extends MessageHolder {
            public SelfImageHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class GroupMessageHolder extends MessageHolder {
            public GroupMessageHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class TextMessageHolder extends MessageHolder {
            public TextMessageHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class LinkedMessageHolder extends MessageHolder {
            public LinkedMessageHolder(ChatMessageView v) {
                super(v);
            }
        }

        public class StatusHolder extends MessageHolder {
            public StatusHolder(ChatMessageView v) {
                super(v);
            }
        }
    }
}
