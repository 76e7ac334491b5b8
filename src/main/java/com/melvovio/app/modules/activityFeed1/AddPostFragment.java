/*
 * Lets the user write either a comment or an activity-feed post, optionally with one photo and
 * @mentions of other registrants, and sends it through ActivityFeedRepository on a worker thread.
 * Arguments read in onCreate choose the mode: screen type 2 gets the photo, share and mention
 * controls, any other type gets the plain comment layout, and at submit type 1 sends a comment
 * while any other type sends a post. Typing after "@" runs a registrant search off the main thread
 * and posts the rows to the suggestion list. Picking a row records the user in mentionedIds and
 * mentionIdsByName, and deleting the mention span removes it from mentionedIds again. One shared
 * progress dialog covers both photo loading and uploading, and the submit callbacks close the
 * activity on success.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import app.database.AppDatabase;

import com.linkedin.android.spyglass.mentions.Mentionable;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.melvovio.app.utils.AbstractImageCaptureFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioEditText;
import com.melvovio.sisglobalforum20197935.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The picked image arrives through the onImageLoaded override, and showImageSourceOptions, which
 * the camera icon calls, is inherited from the base class.
 */
public class AddPostFragment extends AbstractImageCaptureFragment implements View.OnClickListener {


    /**
     * -1 means no KEY_SCREEN_TYPE argument was given, and onCreate finishes the activity in that
     * case. 2 builds the post layout, and 1 makes onSubmitClicked send a comment instead of a
     * post.
     */
    private int screenType = -1;

    /**
     * At most one profile load is kept in this field. onViewCreated cancels any earlier task
     * before starting a new one, and onDestroy cancels the current one.
     */
    private RegistrantLoadTask registrantTask;

    /**
     * Photo loading and uploads share this one dialog. The hide methods set it back to null, so
     * the next showProgress builds a fresh dialog.
     */
    private ProgressDialog progressDialog2;

    private RoundedImageView profileImage;
    private TextView initialsView;
    private TextView nameView;
    private MelvovioEditText postText;
    private ImageView postImage;
    private View photoContainer;

    /**
     * Both are set by onImageLoaded and handed unchanged to submitPost.
     */
    private Bitmap photoBitmap;
    private File photoFile;
    /**
     * Comes from the KEY_EXTRA_DATA argument. submitComment passes it to addComment as the checkin
     * id, and submitPost passes it to createPostWithImage as the registrant id.
     */
    private String extraData;

    private int textColor;

    private RecyclerView suggestionView;
    private List<DataRow> suggestions = new ArrayList<>();
    private SuggestionAdapter suggestionAdapter;

    private HashMap<String, String> mentionIdsByName;
    /**
     * Ids of the users currently mentioned. It is joined into the CSV sent with a post, given to
     * searchRegistrants, and read by the adapter to skip rows already mentioned. It stays null
     * until the first mention is added.
     */
    private Set<String> mentionedIds;
    private boolean shareEnabled = false;
    private ImageView shareToggle;
    /**
     * Loaded only in screen type 2. The share toggle shows it while selected.
     */
    private Drawable checkIcon;

    public AddPostFragment() {
    }

    /**
     * Keeps the dialog up for 2000 ms after a preview appears, and only schedules this when the
     * dialog is showing and the view exists. The runnable checks the view again because the
     * fragment may have lost it during the delay. It reads progressDialog2 when it runs, not when
     * it is posted.
     */
    private void hideProgressDelayed() {
        if (progressDialog2 != null && progressDialog2.isShowing() && getView() != null) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) {
                        return;
                    }

                    progressDialog2.dismiss();
                    progressDialog2 = null;
                }
            }, 2000);
        }
    }

    /**
     * Does nothing when there is no dialog or it is hidden. Setting the field to null afterwards
     * means the next showProgress creates a new dialog instead of reusing this one.
     */
    private void hideProgress() {
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog2.dismiss();
            progressDialog2 = null;
        }
    }

    /**
     * Covers three cases: with no dialog it creates, configures and shows one. With a dialog
     * already showing it only swaps the message. With a hidden dialog it reconfigures it and shows
     * it again.
     */
    private void showProgress(String message) {
        if (progressDialog2 == null) {
            progressDialog2 = new ProgressDialog(getActivity());
        } else if (progressDialog2.isShowing()) {
            progressDialog2.setMessage(message);
            return;
        }

        progressDialog2.setMessage(message);
        progressDialog2.setCancelable(false);
        progressDialog2.show();

    }

    /**
     * A comment needs both a target id and non-blank text; a photo alone does not count here. In
     * the callback, result2 must be a non-blank String holding the new comment id, and anything
     * else shows the generic error toast.
     */
    private void submitComment() {
        if (StringUtil.isBlankOrNull(extraData) || StringUtil.isBlankOrNull(postText.getText().toString())) {
            //some issue. Report malfunction.
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress(AppPrefs.getRawString("photosharer_alert_message_uploading"));
        // The worker thread receives the application context rather than the activity.
        sendCommentInBackground(getContext().getApplicationContext(), postText.getText().toString(), extraData, new ActivityFeedRepository.ResultCallback() {
            @Override
            public void onResult(Object result1, Object result2) {
                try {
                    hideProgress();

                    String commentId = null;
                    if (result2 instanceof String) {
                        commentId = (String) result2;
                    }

                    if (StringUtil.isBlankOrNull(commentId)) {
                        Toast.makeText(getActivity(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // After the id check passes, the activity may already be gone, so the callback
                    // returns before using it.
                    if (getActivity() == null) {
                        return;
                    }

                    // The caller receives RESULT_OK with type KEY_COMMENT_SUCCESS and the new
                    // comment id under KEY_EXTRA_DATA.
                    Intent intent = new Intent();
                    intent.putExtra("type", "KEY_COMMENT_SUCCESS");
                    intent.putExtra("KEY_EXTRA_DATA", commentId);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Each call starts its own plain thread. The repository receives the callback and decides when
     * to invoke it.
     */
    private void sendCommentInBackground(final Context context, final String message, final String checkinId, final ActivityFeedRepository.ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityFeedRepository repo = new ActivityFeedRepository();
                repo.addComment(context, message, checkinId, callback);
            }
        }).start();
    }

    /**
     * A blank keyword hides and empties the list without searching. Otherwise each query starts a
     * new thread. The search gets mentionedIds, and its rows are posted to the main looper because
     * showSuggestions changes views.
     */
    private void fetchSuggestions(final String name) {
        AppConstants.Logger.log("AF", "Getting suggestion for : " + name);
        if (StringUtil.isBlankOrNull(name)) {
            suggestionView.setVisibility(View.GONE);
            if (suggestionAdapter != null) {
                suggestionAdapter.clearItems();
                suggestionAdapter.notifyDataSetChanged();
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityFeedRepository repo = new ActivityFeedRepository();

                final List<DataRow> result = repo.searchRegistrants(getContext().getApplicationContext(), name, mentionedIds);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSuggestions(result);
                    }
                });

            }
        }).start();
    }

    private void addMention(DataRow user) {
        suggestionView.setVisibility(View.GONE);
        final String userId = user.values.get("id");

        if (StringUtil.isBlankOrNull(userId)) {
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (mentionedIds == null) {
            mentionedIds = new HashSet<>();
        }
        if (mentionedIds.contains(userId)) {
            //already added
            return;
        }
        mentionedIds.add(userId);

        if (mentionIdsByName == null) {
            mentionIdsByName = new HashMap<>();
        }

        StringBuilder sb = new StringBuilder();
        if (!StringUtil.isBlankOrNull(user.values.get("firstname"))) {
            sb.append(user.values.get("firstname"));
        }
        if (!StringUtil.isBlankOrNull(user.values.get("name"))) {
            if (!StringUtil.isBlankOrNull(sb.toString())) {
                sb.append(" ");
            }
            sb.append(user.values.get("name"));
        }
        final String mentionText = "@" + sb.toString().replaceAll(" ", "_");
        // The text is the key that removeMention later uses to find this id.
        mentionIdsByName.put(mentionText, userId);

        // The suggestible id is the hash of the text. FULL_DELETE makes a backspace into the span
        // remove the whole mention, which reaches removeMention through onMentionDeleted. The
        // parcel methods write nothing.
        postText.insertMention(new Mentionable() {
            @Override
            public String getSuggestiblePrimaryText() {
                return mentionText;
            }

            @Override
            public int getSuggestibleId() {
                return mentionText.hashCode();
            }

            @Override
            public Mentionable.MentionDeleteStyle getDeleteStyle() {
                return Mentionable.MentionDeleteStyle.FULL_DELETE;
            }

            @Override
            public String getTextForDisplayMode(Mentionable.MentionDisplayMode mode) {
                return mentionText;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
            }

        });
        // Gives focus back to the editor after a suggestion row was tapped.
        postText.requestFocus();
    }

    /**
     * Looks up the id by the span's text and drops it from mentionedIds. That user then appears in
     * suggestions again and is left out of the post's CSV. The map entry itself stays. It returns
     * quietly when there is no map, the text is blank, or the text is unknown.
     */
    private void removeMention(String mentionText) {
        if (mentionIdsByName == null) {
            return;
        }

        if (StringUtil.isBlankOrNull(mentionText)) {
            return;
        }
        String userId = mentionIdsByName.get(mentionText);

        if (StringUtil.isBlankOrNull(userId)) {
            return;
        }
        mentionedIds.remove(userId);

    }

    /**
     * Checks connectivity first and hides the keyboard before validating. Blank text passes only
     * when a photo file still exists on disk. For comments that exception does not help, because
     * submitComment rejects blank text on its own.
     */
    private void onSubmitClicked() {
        if (!NetworkState.isOnline(getContext())) {
            Toast.makeText(getContext(), AppPrefs.getRawString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
            return;
        }
        //hide the keyboard
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(postText.getWindowToken(), 0);

        if (StringUtil.isBlankOrNull(postText.getText().toString())) {
            if (photoFile == null || !photoFile.exists()) {
                Toast.makeText(getContext(), AppPrefs.getRawString("activityfeed_alert_message_empty_post"), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Only type 1 sends a comment; every other value, including 2, sends a post.
        if (1 == screenType) {
            submitComment();
        } else {
            submitPost(photoFile, photoBitmap);
        }
    }

    /**
     * Mentioned ids are joined with commas and no spaces: {"12","40"} gives "12,40" in HashSet
     * iteration order, and no mentions give "".
     */
    private void submitPost(File photoFile, Bitmap photoBitmap) {
        showProgress(AppPrefs.getRawString("photosharer_alert_message_uploading"));

        StringBuilder mentionedIdsCsv = new StringBuilder("");
        if (mentionedIds != null && !mentionedIds.isEmpty()) {
            for (String userId : mentionedIds) {
                if (mentionedIdsCsv.toString().isEmpty()) {
                    mentionedIdsCsv.append(userId);
                    continue;
                }
                mentionedIdsCsv.append(",");
                mentionedIdsCsv.append(userId);
            }
        }

        submitPostInBackground(getContext().getApplicationContext(),
                extraData,
                postText.getText().toString(),
                photoFile,
                photoBitmap,
                mentionedIdsCsv.toString(),
                new ActivityFeedRepository.ResultCallback() {
                    @Override
                    public void onResult(Object result1, Object result2) {
                        try {
                            hideProgress();

                            String postId = null;
                            if (result2 instanceof String) {
                                postId = (String) result2;
                            }

                            // result2 must be the new post id as a non-blank String; anything else
                            // counts as a failed upload.
                            if (StringUtil.isBlankOrNull(postId)) {
                                Toast.makeText(getActivity(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (getActivity() == null) {
                                return;
                            }
                            // Reads the feed settings row for the current event. A "moderation"
                            // value of "1" means the post needs approval first. A missing row or
                            // missing value counts as "0".
                            DataRow settings = AppDatabase.getRowWhere("activityfeedsettings",
                                    "eventid", EventManager.getInstance().getEventId());

                            if (settings != null && settings.getString("moderation", "0").equals("1")) {
                                // On a moderated feed the activity finishes only after the user
                                // confirms the dialog, and no result intent is set.
                                InfoDialog.PositiveListener list = new InfoDialog.PositiveListener() {
                                    @Override
                                    public void onPositiveClick(View v, InfoDialog dialog) {
                                        dialog.dismiss();
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    }
                                };

                                DialogFactory.showDialogWithConfirm(getActivity(),
                                        false,
                                        AppPrefs.getRawString("actvityfeed_alert_title_moderation"),
                                        AppPrefs.getRawString("actvityfeed_alert_message_moderation"),
                                        AppPrefs.getRawString("general_alert_button_ok"),
                                        list);
                            } else {
                                // On an unmoderated feed the caller receives RESULT_OK with type
                                // KEY_POST_SUCCESS and the post id.
                                Toast.makeText(getActivity(), AppPrefs.getRawString("activityfeed_label_post_success_msg_text"), Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent();
                                intent.putExtra("type", "KEY_POST_SUCCESS");
                                intent.putExtra("KEY_EXTRA_DATA", postId);
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                getActivity().finish();

                                // The toggle field is null unless the share row was set up, so a
                                // null field means no share. The share code runs after finish()
                                // and reads the stored post row for its image URL, which stays ""
                                // when the row is not found.
                                if (shareToggle != null && shareToggle.isSelected()) {
                                    DataRow post = AppDatabase.getRowWhere("ActivityFeed",
                                            "eventid == " + EventManager.getInstance().getEventId() + " AND PostId",
                                            postId);

                                    String imageUrl = "";
                                    if (post != null) {
                                        imageUrl = post.getString("PostImage");
                                    }

                                    // The share page receives the post text, the stored image URL,
                                    // the local photo path when there is one, and the post id.
                                    Intent args = new Intent();
                                    args.putExtra("KEY_TEXT", postText.getText().toString());
                                    args.putExtra("KEY_IMAGE_URL", imageUrl);
                                    if (AddPostFragment.this.photoFile != null) {
                                        args.putExtra("KEY_IMAGE_PATH", AddPostFragment.this.photoFile.getPath());
                                    }
                                    args.putExtra("id", postId);

                                    //Open share page
                                    NavigationUtils.startWithTarget(getActivity(),
                                            args,
                                            NavigationUtils.FRAGMENT_NAME_SHARE,
                                            AppPrefs.getRawString("activityfeed_title_share_post"),
                                            NavigationUtils.NavigationTarget.Activity,
                                            true);
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions in the result handling are logged, not rethrown.
                            AppConstants.Logger.log("ActivityFeed", "Post result handling failed: " + e);
                        }
                    }
                });
    }

    /**
     * One new thread per post. The photo file and bitmap are passed along as given, and either may
     * be null.
     */
    private void submitPostInBackground(final Context context,
                                        final String registrantId,
                                        final String postText,
                                        final File photoFile,
                                        final Bitmap photoBitmap,
                                        final String mentionedIdsCsv,
                                        final ActivityFeedRepository.ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityFeedRepository repo = new ActivityFeedRepository();
                repo.createPostWithImage(context, registrantId, postText, photoFile, photoBitmap, mentionedIdsCsv, callback);
            }
        }).start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The screen name is built from "103" and "list" with no extra part.
        Analytics.trackScreen(this, Analytics.buildScreenName("103", "list", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps the photo, mentions and task across activity recreation while
        // the view is rebuilt. That is why onViewCreated rewires listeners and restarts the
        // profile load.
        setRetainInstance(true);

        if (getArguments() != null) {
            this.screenType = getArguments().getInt("KEY_SCREEN_TYPE", -1);
            this.extraData = getArguments().getString("KEY_EXTRA_DATA");
            shareEnabled = getArguments().getBoolean("shareEnabled", false);
        }

        // Without a screen type the activity is closed right away. onCreateView can still run
        // afterwards.
        if (-1 == this.screenType) {
            AppConstants.Logger.log("Activity Feed", "Screen type not set");
            this.getActivity().finish();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_add_post, container, false);
        profileImage = view.findViewById(R.id.iv_profile_picture);
        initialsView = view.findViewById(R.id.tv_initial);
        nameView = view.findViewById(R.id.tv_name);
        postText = view.findViewById(R.id.et_post_text);
        postImage = view.findViewById(R.id.iv_post_image);
        suggestionView = view.findViewById(R.id.rv_suggestion);
        photoContainer = view.findViewById(R.id.rl_post_image);

        // Fonts are applied to the whole tree before the text colors below are set.
        ViewUtils.applyFontsRecursively((ViewGroup) view);

        textColor = AppPrefs.getInt("textcolor");
        initialsView.setTextColor(textColor);
        nameView.setTextColor(textColor);
        postText.setTextColor(textColor);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the post mode gets the camera button, the optional share row and mention support;
        // the else branch is the comment layout.
        if (2 == screenType) {
            view.findViewById(R.id.view_add_picture_location).setVisibility(View.VISIBLE);
            view.findViewById(R.id.view_add_picture_location).setBackgroundColor(AppPrefs.getInt("navbarColor"));
            //show the add photo icon
            view.findViewById(R.id.iv_picture).setOnClickListener(this);

            ImageView picture = view.findViewById(R.id.iv_picture);
            picture.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.ic_camera, AppPrefs.getInt("navigationColor")));
            postText.setHint(AppPrefs.getRawString("activityfeed_label_on_your_mind"));
            getActivity().setTitle(AppPrefs.getRawString("activityfeed_action_post"));
            checkIcon = ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.ic_check, AppPrefs.getInt("actionImageOverlayColor"));
            picture.setContentDescription(AppPrefs.getRawString("general_action_add_picture"));

            if (shareEnabled) {
                view.findViewById(R.id.view_share_post_on_social_media).setVisibility(View.VISIBLE);

                TextView tvSharePost = view.findViewById(R.id.tv_share_post_on_social_media);
                tvSharePost.setTextColor(textColor);
                String label = AppPrefs.getRawString("activityfeed_label_share_post_social_media");
                tvSharePost.setText(label);

                shareToggle = view.findViewById(R.id.iv_share_post_on_social_media);
                //unchecked
                shareToggle.setSelected(false);
                // The view's selected state is the checkbox value that submitPost reads. The icon
                // is swapped by hand to match it.
                shareToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.isSelected()) {
                            //uncheck
                            v.setSelected(false);
                            shareToggle.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.checkbox_unchecked));
                        } else {
                            //check
                            v.setSelected(true);
                            shareToggle.setImageDrawable(checkIcon);
                        }
                    }
                });
                shareToggle.setContentDescription(label);
            } else {
                view.findViewById(R.id.view_share_post_on_social_media).setVisibility(View.GONE);
            }

            //apply mention here
            com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig config = new com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig.Builder()
                    .setExplicitChars("@")
                    .setThreshold(Integer.MAX_VALUE)
                    .build();
            postText.setTokenizer(new com.linkedin.android.spyglass.tokenization.impl.WordTokenizer(config));

            com.linkedin.android.spyglass.mentions.MentionSpanConfig.Builder mentionBuilder = new com.linkedin.android.spyglass.mentions.MentionSpanConfig.Builder();
            mentionBuilder.setMentionTextColor(Color.BLUE);
            postText.setMentionSpanConfig(mentionBuilder.build());
            // Only deletion is handled. addMention already records the id when a mention is added,
            // and a partial delete cannot happen with FULL_DELETE.
            postText.addMentionWatcher(new MentionsEditText.MentionWatcher() {
                @Override
                public void onMentionAdded(Mentionable mentionable, String text, int start, int end) {

                }

                @Override
                public void onMentionPartiallyDeleted(Mentionable mentionable, String text, int start, int end) {

                }

                @Override
                public void onMentionDeleted(Mentionable mentionable, String text, int start, int end) {
                    removeMention(mentionable.getSuggestiblePrimaryText());
                }
            });
            // Each query token triggers fetchSuggestions. The one-bucket list returned to the
            // editor is fixed, and the results appear in this fragment's own RecyclerView.
            postText.setQueryTokenReceiver(new com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver() {
                @Override
                public List<String> onQueryReceived(com.linkedin.android.spyglass.tokenization.QueryToken queryToken) {
                    fetchSuggestions(queryToken.getKeywords());
                    return Arrays.asList("Registrant");
                }
            });
        } else {
            postText.setHint(AppPrefs.getRawString("activityfeed_label_your_comment"));
            getActivity().setTitle(AppPrefs.getRawString("activityfeed_action_comment"));

        }
        postText.setTextColor(textColor);
        // A retained fragment gets onViewCreated again after recreation, so the earlier load is
        // cancelled before a new one starts.
        if (registrantTask != null) {
            registrantTask.cancel(true);
            registrantTask = null;
        }
        registrantTask = new RegistrantLoadTask(this);
        registrantTask.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the photo references and stops the pending profile load. The dialog is dismissed
        // so it does not outlive the fragment.
        photoBitmap = null;
        photoFile = null;
        if (registrantTask != null) {
            registrantTask.cancel(true);
            registrantTask = null;
        }
        hideProgress();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 0 is how onOptionsItemSelected recognises submit. Both modes use the same "post"
        // label.
        MenuItem item = menu.add(Menu.NONE, 0, Menu.NONE, AppPrefs.getRawString("activityfeed_action_post"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            onSubmitClicked();
        }
        // The super result is returned even when the item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_picture) {
            showImageSourceOptions();
        }
    }

    //Loading user profile to show.
    private class RegistrantLoadTask extends AsyncTask<Void, Void, DataRow> {
        /**
         * The fragment is reached only through this reference, and each step stops when it has
         * been cleared.
         */
        private WeakReference<AddPostFragment> fragmentRef;

        public RegistrantLoadTask(AddPostFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected DataRow doInBackground(Void... params) {
            if (fragmentRef.get() == null || fragmentRef.get().getContext() == null) {
                return null;
            }

            ActivityFeedRepository repo = new ActivityFeedRepository();
            DataRow data = repo.getCurrentUser(fragmentRef.get().getContext().getApplicationContext());
            return data;
        }

        @Override
        protected void onPostExecute(DataRow data) {
            super.onPostExecute(data);

            if (fragmentRef.get() == null) {
                return;
            }

            fragmentRef.get().showRegistrant(data);
        }
    }

    /**
     * With no picture URL, the initials of first and last name replace the image. Otherwise the
     * image loads with a placeholder.
     */
    private void showRegistrant(DataRow registrant) {
        if (registrant == null) {
            AppConstants.Logger.log("ActivityFeedFragment", "Add Post : Registrant details not found");
            return;
        }
        //take care of nullable fields
        String firstName = registrant.getString("firstname");
        String lastName = registrant.getString("name");
        String pictureUrl = registrant.getString("imageurl", "");
        if (StringUtil.isBlankOrNull(pictureUrl)) {
            profileImage.setVisibility(View.GONE);
            initialsView.setVisibility(View.VISIBLE);
            initialsView.setText(StringUtil.initials(firstName, lastName));
        } else {
            profileImage.setVisibility(View.VISIBLE);
            initialsView.setVisibility(View.GONE);
            ImageUtil.showImageWithPlaceholder(profileImage, pictureUrl, R.drawable.icon_bravano);
            profileImage.setContentDescription(AppPrefs.getRawString("general_label_image"));
        }

        //Show first name and last name
        StringBuilder fullName = new StringBuilder();

        // The first name always gets a trailing space: "Ana" and "Silva" give "Ana Silva", while
        // "Ana" alone gives "Ana ". The adapter uses a different join that adds no trailing space.
        if (!StringUtil.isBlankOrNull(firstName)) {
            fullName.append(firstName);
            fullName.append(" ");
        }
        if (!StringUtil.isBlankOrNull(lastName)) {
            fullName.append(lastName);
        }
        nameView.setText(fullName);
    }

    @Override
    public void onImageLoaded(File path, Bitmap result) {
        photoFile = path;
        photoBitmap = result;
        showProgress(AppPrefs.getRawString("general_alert_message_loading"));
        showPhoto(path);
    }

    /**
     * Each early exit hides the dialog, because nothing later would do it. For a rotated file the
     * bitmap is loaded first and only checked for null; the preview itself is always drawn from
     * the file.
     */
    private void showPhoto(final File file) {
        if (getView() == null) {
            hideProgress();
            return;
        }
        if (!file.exists()) {
            hideProgress();
            return;
        }

        if (ImageUtil.isRotated(file.getPath())) {
            ImageUtil.loadBitmapAsync(file.getPath(), new ImageUtil.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    if (bitmap == null || getView() == null) {
                        hideProgress();
                        return;
                    }
                    showImagePreview(file);
                    hideProgressDelayed();
                }
            });
        } else {
            showImagePreview(file);
            hideProgressDelayed();
        }
    }

    /**
     * The remove button deletes the file and hides the preview. photoFile keeps its value, but
     * onSubmitClicked checks exists(), so a removed photo no longer allows an empty-text post.
     */
    private void showImagePreview(final File file) {
        photoContainer.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.iv_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (file.exists()) {
                    file.delete();
                }
                photoContainer.setVisibility(View.GONE);
            }
        });
        postImage.setVisibility(View.VISIBLE);
        ImageUtil.showImageFromFile(postImage, file.getPath(), 1000, 1000);
    }


    /**
     * The adapter and layout manager are created on the first result. The adapter's rows are
     * replaced each time, while the suggestions field keeps the unfiltered list.
     */
    private void showSuggestions(List<DataRow> items) {
        if (suggestionAdapter == null) {
            //initialization
            suggestionAdapter = new SuggestionAdapter(this, textColor);
            suggestionView.setLayoutManager(new LinearLayoutManager(getContext()));
            suggestionView.setAdapter(suggestionAdapter);
        }

        suggestionAdapter.clearItems();
        if (items == null) {
            suggestions.clear();
        } else {
            suggestions = items;
            suggestionAdapter.addItems(items);
        }

        // The list is visible only when rows remain after the adapter's filter.
        if (suggestionAdapter.getItemCount() > 0) {
            suggestionView.setVisibility(View.VISIBLE);
        } else {
            suggestionView.setVisibility(View.GONE);
        }

        // It is hidden again when the editor has no valid query token or the token is just "@". A
        // result that arrives after the user has left the mention leaves nothing open.
        if (postText.getQueryTokenIfValid() == null) {
            suggestionView.setVisibility(View.GONE);
        } else {
            String query = postText.getQueryTokenIfValid().getTokenString();
            if (StringUtil.isBlankOrNull(query) || "@".equalsIgnoreCase(query)) {
                suggestionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds one suggestion row's picture, initials and name views. The name color is set once per
     * holder rather than on each bind.
     */
    private static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView profileImage;
        private TextView initialsView;
        private TextView nameView;

        public SuggestionViewHolder(View itemView, int textColor) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.iv_profile_picture);
            initialsView = itemView.findViewById(R.id.tv_initial);
            nameView = itemView.findViewById(R.id.tv_name);
            nameView.setTextColor(textColor);
        }
    }

    /**
     * One click listener serves every row. The row's DataRow travels in the view tag, and a tap
     * reaches addMention through the weak fragment reference.
     */
    private static class SuggestionAdapter extends RecyclerView.Adapter<SuggestionViewHolder> implements View.OnClickListener {
        private WeakReference<AddPostFragment> fragmentRef;
        private List<DataRow> items;
        private int textColor;

        public SuggestionAdapter(AddPostFragment fragment, int textColor) {
            this.textColor = textColor;
            fragmentRef = new WeakReference<>(fragment);
            items = new ArrayList<>();
        }

        /**
         * Rows whose id is already in mentionedIds are skipped. When the fragment is gone nothing
         * is added and no change is signalled.
         */
        public void addItems(List<DataRow> items) {
            if (fragmentRef.get() == null) {
                return;
            }

            for (DataRow item : items) {
                if (fragmentRef.get().mentionedIds != null && fragmentRef.get().mentionedIds.contains(item.values.get("id"))) {
                    continue;
                }
                this.items.add(item);
            }
            notifyDataSetChanged();
        }

        public void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_suggestion_item, parent, false);
            SuggestionViewHolder viewHolder = new SuggestionViewHolder(view, textColor);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            if (fragmentRef.get() == null) {
                return;
            }

            DataRow item = items.get(position);
            // The same "firstname", "name" and "imageurl" keys as the header are used. Here the
            // parts are joined with a single space only when both exist: "Silva" alone gives
            // "Silva".
            String firstName = item.values.get("firstname");
            String lastName = item.values.get("name");
            String pictureUrl = item.values.get("imageurl");

            if (StringUtil.isBlankOrNull(pictureUrl)) {
                holder.profileImage.setVisibility(View.GONE);
                holder.initialsView.setVisibility(View.VISIBLE);
                holder.initialsView.setText(StringUtil.initials(firstName, lastName));
            } else {
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.initialsView.setVisibility(View.GONE);
                ImageUtil.showImageWithPlaceholder(holder.profileImage, pictureUrl, R.drawable.icon_bravano);
            }
            StringBuilder fullName = new StringBuilder();
            if (!StringUtil.isBlankOrNull((firstName))) {
                fullName.append(firstName);
            }
            if (!StringUtil.isBlankOrNull(lastName)) {
                if (!StringUtil.isBlankOrNull(fullName.toString())) {
                    fullName.append(" ");
                }
                fullName.append(lastName);
            }

            holder.nameView.setText(fullName.toString());
            // onClick reads the row back from this tag.
            holder.itemView.setTag(item);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Does nothing once the fragment is gone; otherwise the tapped registrant becomes a
         * mention.
         */
        @Override
        public void onClick(View v) {
            if (fragmentRef.get() == null) {
                return;
            }
            DataRow user = (DataRow) v.getTag();
            fragmentRef.get().addMention(user);
        }
    }

}
