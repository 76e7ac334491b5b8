/*
 * Shows one activity-feed post with its comments, lets the user like, comment on, share or report
 * it, and follows links in its text. P0 reads the post id and starts CommentsLoadTask, which reads
 * the feed settings, publishes the post to bindPost, then hands the first page of comments to
 * applyComments. The comment list fetches further pages through loadMoreComments when the user
 * drags to its end, and CommentAdapter reads the fragment's own comments list rather than a copy.
 * Like and comment changes are kept in the updated* fields and returned through canGoBack, so the
 * screen that opened this one can refresh its row.
 */
package com.melvovio.app.modules.activityFeed1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import appsettings.AppPrefs;
import androidx.core.content.ContextCompat;
import app.database.AppDatabase;
import inbox.LoginManager;
import viewmodel.PostViewModel;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.IntentHelper;
import image.ImageUtil;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.sisglobalforum20197935.R;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same instance is the click listener for every tappable post view and for pull-to-refresh;
 * onClick picks the action by view id.
 */
public class PostDetailFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Id of the shown post, taken from the KEY_EXTRA_DATA extra and passed to every fetch. If it
     * is blank, P0 finishes getActivity() before any loading starts.
     */
    private String postId;
    /**
     * Offset of the next comment page. It equals the number of comments already held and is reset
     * to 0 on refresh.
     */
    private int commentOffset = 0;
    /**
     * At most one share task runs at a time: downloadAndSharePost cancels the previous one before
     * it starts a new one.
     */
    private ShareUtils.ShareImageTask shareTask;
    /**
     * Post held while the storage permission request is open. onRequestPermissionsResult shares it
     * if permission is granted and clears it either way.
     */
    private DataRow pendingSharePost;
    /**
     * Written from the feed settings during CommentsLoadTask's background work, before the post is
     * bound. When true, bindLikes hides the like row.
     */
    private boolean disableLikes = false;
    /**
     * Written the same way as disableLikes. When true, bindPost hides the reply row.
     */
    private boolean disableComments = false;
    /**
     * Comes from the shareEnabled extra and controls both the action-bar share item and the share
     * row under the post.
     */
    private boolean shareEnabled = false;

    // data
    private DataRow post;
    /**
     * Comments in display order, shared with CommentAdapter by reference. It is null until the
     * first non-empty page arrives and becomes null again in U0.
     */
    private List<DataRow> comments;
    private HashMap<String, String> mentionIds;

    // ui
    private SwipeRefreshLayout swipeRefresh;
    private TextView likeDetailText;
    private ImageView likeDetailIcon;
    private RoundedImageView profilePicture;
    private TextView profileInitial;
    private TextView authorName;
    private MelvovioTextView postText;
    private ImageView postImage;
    /**
     * The like, reply and share containers get the post as their tag and this fragment as their
     * click listener in bindPost.
     */
    private View likeContainer;
    private View replyContainer;
    private View shareContainer;
    private TextView location;
    private TextView commentsTitle;
    private RecyclerView commentsList;
    /**
     * Obtained from ViewModelProviders with getActivity() as the owner. It holds the row chosen for a report
     * and supplies the user data passed to ReportAbuse.
     */
    private PostViewModel viewModel;

    // interaction
    private CommentsLoadTask commentsTask;
    /**
     * Created with the first non-empty comment page. Its existence also means the scroll listener
     * is already attached.
     */
    private CommentAdapter commentAdapter;
    /**
     * Set when a drag starts and cleared when a page load fires, so one drag triggers at most one
     * loadMoreComments.
     */
    private boolean userScrolling;
    /**
     * List position snapshot taken only while scrolling down, used for the end-of-list test in the
     * scroll listener.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    /**
     * Latest values after a like or a new comment. If any of the three is non-blank, canGoBack
     * returns them to the opening screen.
     */
    private String updatedLikeCount;
    private String updatedCommentCount;
    private String updatedLikedBy;

    /**
     * Requests the page that follows the comments already held; with 20 comments the offset
     * becomes 20. Before the first page arrives, comments is null and the call does nothing. Both
     * flags are false, so the post itself is not fetched again.
     */
    private void loadMoreComments() {
        if (comments == null) {
            return;
        }
        commentOffset = comments.size();
        loadComments(false, false, commentOffset);
    }

    /**
     * Passed to the share task together with the post; looked up once in onCreateView.
     */
    private View postImageTextContainer;
    private ImageView shareIcon;
    private ImageView postTypeIcon;
    private TextView postTime;
    /**
     * Theme text color read once in onCreateView and handed to every comment row through
     * CommentAdapter.
     */
    private int textColor;

    private ImageView likeIcon;
    private TextView likeCount;

    private ImageView replyIcon;
    private TextView replyCountText;
    private ImageView reportAbuseIcon;
    /**
     * Parses server timestamps in yyyy-MM-dd HH:mm:ss form as UTC. It is null until P0 runs, and
     * bindPost hides the time while it is null.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Loads the post (optionally) and one page of comments off the UI thread. It holds the
     * fragment weakly so a pending task does not keep a closed fragment alive, and it checks that
     * reference before each use.
     */
    private static class CommentsLoadTask extends AsyncTask<String, DataRow, List<DataRow>> {
        private WeakReference<PostDetailFragment> fragmentRef;
        /**
         * When true, the post row is fetched and published before the comments.
         */
        private boolean loadPost;
        /**
         * Comment offset sent to fetchComments as a string. loadComments compares it to decide
         * whether a new request repeats the page this task is already loading.
         */
        private int offset;

        private CommentsLoadTask(PostDetailFragment fragment, boolean loadPost, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.loadPost = loadPost;
            this.offset = offset;
        }

        @Override
        protected List<DataRow> doInBackground(String... params) {
            // Returns early when the fragment is gone; onPostExecute then finds nothing to update.
            if (this.fragmentRef.get() == null || this.fragmentRef.get().getContext() == null) {
                return null;
            }
            DataRow activityFeedSettings = AppDatabase.getRowWhere("activityfeedsettings", "eventid", EventManager.getInstance().getEventId());
            // A setting of "1" disables likes or comments. Any other value, or a missing one that
            // defaults to "0", leaves the feature on.
            String disableLikesValue = activityFeedSettings.getHtmlOrDefault("disable_likes", "0");
            this.fragmentRef.get().disableLikes = "1".equals(disableLikesValue);
            String disableCommentsValue = activityFeedSettings.getHtmlOrDefault("disable_comments", "0");
            this.fragmentRef.get().disableComments = "1".equals(disableCommentsValue);
            if (this.loadPost) {
                // The post is sent through publishProgress so that bindPost runs on the UI thread
                // and the post appears before the comments finish loading.
                DataRow databaseDataRow = new ActivityFeedRepository().fetchPost(this.fragmentRef.get().getContext().getApplicationContext(), params[0]);
                publishProgress(new DataRow[]{ databaseDataRow });
            }
            // Skips the comment fetch when the task was cancelled after the post load, for example
            // by a refresh or an offset change in loadComments.
            if (isCancelled()) {
                return null;
            }
            // Fetches comments for params[0], the post id, starting at this task's offset.
            return new ActivityFeedRepository().fetchComments(this.fragmentRef.get().getContext().getApplicationContext(), params[0], String.valueOf(this.offset));
        }

        /**
         * Read by loadComments to detect a repeated request for the same page.
         */
        public int getOffset() {
            return this.offset;
        }

        @Override
        protected void onProgressUpdate(DataRow... postArgs) {
            super.onProgressUpdate(postArgs);
            // A null row means the post could not be fetched; the loading views are left as they
            // are.
            if (this.fragmentRef.get() == null || postArgs[0] == null) {
                AppConstants.Logger.logWithTag("TC: ActivityFeedFragment", "Post Details UI Or Details not available");
                return;
            }
            this.fragmentRef.get().bindPost(postArgs[0]);
        }

        @Override
        protected void onPostExecute(List<DataRow> comments) {
            super.onPostExecute(comments);
            // The page at offset 0 replaces the held list and later pages are appended;
            // applyComments ignores a null or empty page.
            if (this.fragmentRef.get() == null) {
                AppConstants.Logger.logWithTag("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }
            if (this.fragmentRef.get().commentsTask == this) {
                this.fragmentRef.get().commentsTask = null;
            }
            this.fragmentRef.get().applyComments(comments, this.offset == 0);
        }

        @Override
        protected void onCancelled(List<DataRow> comments) {
            super.onCancelled(comments);
            if (this.fragmentRef.get() == null) {
                AppConstants.Logger.logWithTag("TC: ActivityFeedFragment", "Comments UI not available");
                return;
            }
            AppConstants.Logger.logWithTag("TC: ActivityFeedFragment", "Comments load cancelled");
        }
    }

    /**
     * Starts a CommentsLoadTask unless one for the same page is already running. An existing task
     * is cancelled and replaced when loadPost is true or its offset differs; otherwise the call is
     * skipped, so repeated scroll triggers for offset 20 start only one request. The task's own
     * post flag comes from the second argument, loadComments, while loadPost only forces the
     * replacement.
     */
    private void loadComments(boolean loadPost, boolean loadComments, int offset) {
        if (this.commentsTask != null) {
            if (loadPost || offset != this.commentsTask.getOffset()) {
                this.commentsTask.cancel(true);
                this.commentsTask = null;
            } else {
                AppConstants.Logger.logWithTag("TC : ActivityFeedFragment", "Skipping ");
                return;
            }
        }
        this.commentsTask = new CommentsLoadTask(this, loadComments, offset);
        this.commentsTask.execute(new String[]{this.postId});
    }

    /**
     * Registers the screen for analytics under a tag built from "103", "detail" and the current
     * postId.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String screenId = Analytics.buildScreenName("103", "detail", this.postId);
        Analytics.trackScreen(this, screenId);
    }

    /**
     * Acts only on request code 0 with an OK result. A KEY_COMMENT_SUCCESS result carries the new
     * comment's id in KEY_EXTRA_DATA, and onCommentAdded appends that comment. Any missing or
     * blank extra ends handling without a message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 0) {
            return;
        }
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        if (data == null) {
            return;
        }
        String dataType = data.getStringExtra("type");
        String extraData = data.getStringExtra("KEY_EXTRA_DATA");
        if (StringUtil.isBlankOrNull(dataType)) {
            return;
        }
        if (StringUtil.isBlankOrNull(extraData)) {
            return;
        }
        if ("KEY_COMMENT_SUCCESS".equals(dataType)) {
            onCommentAdded(extraData);
        }
    }

    /**
     * Checked before like, comment and share; when it returns false, those actions start the login
     * flow instead.
     */
    private boolean isUserLoggedIn() {
        return LoginManager.isLoggedIn(getContext());
    }

    /**
     * Reads the post id and share flag from the extras and finishes getActivity() when the id is blank, so
     * no later code sees a blank id. The date parser is created before the first load so that
     * bindPost and the comment rows can format times. The post and the first comment page at
     * offset 0 are then loaded together.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {
            this.postId = extras.getString("KEY_EXTRA_DATA", "");
            this.shareEnabled = extras.getBoolean("shareEnabled", false);
        }
        if (StringUtil.isBlankOrNull(this.postId)) {
            AppConstants.Logger.logWithTag("TC : ActivityFeedFragment", "Detail screen data not available");
            getActivity().finish();
            return;
        }
        AnalyticsTracker.instance.trackPageViewWithExtra("post", this.postId, "postDetail");
        setRetainInstance(true);
        setHasOptionsMenu(true);
        this.viewModel = ViewModelProviders.of(getActivity()).get(PostViewModel.class);
        // Locale.ENGLISH keeps parsing independent of the device locale, and the UTC zone reads
        // every timestamp as UTC before it is turned into time-ago text.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        loadComments(true, true, this.commentOffset);
    }

    /**
     * The share item's id, 77, is what d1 checks for. Its icon is tinted with the navigationColor
     * setting.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (this.shareEnabled) {
            MenuItem shareAction = menu.add(Menu.NONE, 77, Menu.NONE, AppPrefs.getRawString("general_action_share"));
            shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareAction.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.ic_holo_share, AppPrefs.getInt("navigationColor")));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the detail layout, caches its views and wires the post text's link handler. Text
     * colors come from the textcolor setting so every label follows the theme.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_post_detail, container, false);

        likeDetailText = root.findViewById(R.id.tv_like_detail);
        likeDetailIcon = root.findViewById(R.id.iv_like_detail);
        profilePicture = root.findViewById(R.id.iv_profile_picture);
        profileInitial = root.findViewById(R.id.tv_initial);
        authorName = root.findViewById(R.id.tv_name);
        postText = root.findViewById(R.id.tv_post_text);
        postImage = root.findViewById(R.id.iv_post_image);
        likeContainer = root.findViewById(R.id.view_like);
        likeIcon = root.findViewById(R.id.iv_like);
        likeCount = root.findViewById(R.id.tv_like);
        replyContainer = root.findViewById(R.id.view_reply);
        replyIcon = root.findViewById(R.id.iv_reply);
        replyCountText = root.findViewById(R.id.tv_reply);
        shareIcon = root.findViewById(R.id.iv_share);
        shareContainer = root.findViewById(R.id.ll_share);
        postTypeIcon = root.findViewById(R.id.iv_post_type);
        reportAbuseIcon = root.findViewById(R.id.iv_report_abuse_post);
        postTime = root.findViewById(R.id.tv_post_time);
        commentsTitle = root.findViewById(R.id.tv_comments);
        commentsList = root.findViewById(R.id.rv_comments);
        location = root.findViewById(R.id.tv_location);
        postImageTextContainer = root.findViewById(R.id.view_post_image_text);
        swipeRefresh = root.findViewById(R.id.view_swipe_refresh);

        // Enable the clickable text modes handled by the listener below
        postText.setModeType(4);
        postText.setModeType(2);
        postText.setModeType(0);

        // Link types match the modes set above and in bindPost. Type 0 trims the text and drops
        // its first character before openMention, so " #news " becomes "news". Type 2 opens a URL,
        // 4 starts an email, and 5 resolves a custom mention pattern using extraIntVal as its
        // index.
        postText.setClickListener(new MelvovioTextView.OnLinkClickListener() {
            @Override
            public void onLinkClick(Context context, int linkType, String text, int extraIntVal, int extraIntVal2) {
                // Blank link text shows the generic error toast instead of opening anything.
                if (StringUtil.isBlankOrNull(text)) {
                    Toast.makeText(context, AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                } else {
                    switch (linkType) {
                        case 0:
                            PostDetailFragment.this.openMention(text.trim().substring(1));
                            return;
                        case 2:
                            PostDetailFragment.this.openUrl(text);
                            return;
                        case 4:
                            IntentHelper.sendEmail(PostDetailFragment.this.getActivity(), text.trim());
                            return;
                        case 5:
                            PostDetailFragment.this.openMentionAtIndex(text.trim(), extraIntVal);
                            return;
                        default:
                            return;
                    }
                }
            }
        });

        ViewUtils.applyFontsRecursively((ViewGroup) root);
        textColor = AppPrefs.getInt("textcolor");
        profileInitial.setTextColor(textColor);
        authorName.setTextColor(textColor);
        postText.setTextColor(textColor);
        likeCount.setTextColor(textColor);
        replyCountText.setTextColor(textColor);
        postTime.setTextColor(textColor);
        commentsTitle.setTextColor(textColor);
        location.setTextColor(textColor);
        postImage.setOnClickListener(this);

        // Accessibility descriptions come from the app's string settings, like every other label
        // here.
        profilePicture.setContentDescription(AppPrefs.getRawString("general_label_image"));
        postImage.setContentDescription(AppPrefs.getRawString("general_label_image"));
        postTypeIcon.setContentDescription(AppPrefs.getRawString("general_label_image"));
        shareIcon.setContentDescription(AppPrefs.getRawString("general_action_share"));
        reportAbuseIcon.setContentDescription(AppPrefs.getRawString("general_label_image"));
        reportAbuseIcon.setOnClickListener(this);

        return root;
    }

    /**
     * Cancels any running comment load and drops the list, so getItemCount reports 0 and a later
     * loadMoreComments does nothing until a new page arrives.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.commentsTask != null) {
            this.commentsTask.cancel(true);
            this.commentsTask = null;
        }
        this.comments = null;
    }

    /**
     * Share item 77 does nothing until the post is bound, and a logged-out user is sent to login
     * first. The super result is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 77) {
            if (this.post == null) {
                return super.onOptionsItemSelected(item);
            }
            if (isUserLoggedIn()) {
                sharePost(this.post);
            } else {
                startLogin();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 77 comes from sharePost. Only the first result is checked, and 0 is
     * PackageManager.PERMISSION_GRANTED. The pending post is cleared whether or not permission was
     * granted, so after a denial the user has to tap share again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 77) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                downloadAndSharePost(this.pendingSharePost);
            }
            this.pendingSharePost = null;
        }
    }

    /**
     * Tints the liked-by icon and text with the actionImageOverlayColor setting and attaches
     * pull-to-refresh.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.parseColor("#eeeeee"));
        int actionColor = AppPrefs.getInt("actionImageOverlayColor");
        likeDetailText.setTextColor(actionColor);
        Drawable actionIcon = ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.liked, actionColor);
        likeDetailIcon.setImageDrawable(actionIcon);
        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Dispatches on the tapped view's id. Most actions need the bound post and return without
     * effect before it arrives. Like, reply and share also require login and call startLogin
     * otherwise.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.iv_post_image:
                PostDetailFragment.this.openPostImage(PostDetailFragment.this.post);
                return;

            case R.id.iv_report_abuse_post:
                // The reported row is stored in the view model before the confirmation dialog is
                // shown.
                viewModel.setReportedPost(post);
                new ReportAbuse(getActivity(), viewModel.getUserLiveData(), progressDialog).confirmReportAbuse();
                return;

            case R.id.ll_profile_picture:
            case R.id.tv_name:
                if (PostDetailFragment.this.post == null) {
                    return;
                }
                PostDetailFragment.this.openPosterProfile(PostDetailFragment.this.post);
                return;
            case R.id.ll_share:
                if (PostDetailFragment.this.post == null) {
                    return;
                }
                if (isUserLoggedIn()) {
                    PostDetailFragment.this.sharePost(PostDetailFragment.this.post);
                } else {
                    startLogin();
                }
                return;
            case R.id.tv_like_detail:
                if (PostDetailFragment.this.post == null) {
                    return;
                }
                // Opens the liked-by list using the bound post's PostId.
                PostDetailFragment.this.openLikedBy(PostDetailFragment.this.post.values.get("PostId"));
                return;
            case R.id.view_like:
                if (PostDetailFragment.this.post == null) {
                    return;
                }
                if (isUserLoggedIn()) {
                    PostDetailFragment.this.likePost(PostDetailFragment.this.post);
                } else {
                    startLogin();
                }
                return;
            case R.id.view_on_social:
                openSocialPost(this.post);
                return;
            case R.id.view_reply:
                if (PostDetailFragment.this.post == null) {
                    return;
                }
                if (isUserLoggedIn()) {
                    PostDetailFragment.this.openComment(PostDetailFragment.this.post);
                } else {
                    startLogin();
                }
                return;
            default:
                return;
        }
    }

    /**
     * When a like or comment changed here, sets an OK result of type KEY_UPDATE_POST that carries
     * only the changed values. After one like, for example, the intent holds KEY_LIKE_COUNT and
     * KEY_POST_LIKED_BY_USER but no comment count. Back navigation itself is always left to super.
     */
    @Override
    public boolean canGoBack() {
        if (StringUtil.isBlankOrNull(this.updatedLikeCount) && StringUtil.isBlankOrNull(this.updatedCommentCount) && StringUtil.isBlankOrNull(this.updatedLikedBy)) {
            return super.canGoBack();
        }
        Intent intent = new Intent();
        intent.putExtra("type", "KEY_UPDATE_POST");
        if (!StringUtil.isBlankOrNull(this.updatedLikeCount)) {
            intent.putExtra("KEY_LIKE_COUNT", this.updatedLikeCount);
        }
        if (!StringUtil.isBlankOrNull(this.updatedCommentCount)) {
            intent.putExtra("KEY_COMMENT_COUNT", this.updatedCommentCount);
        }
        if (!StringUtil.isBlankOrNull(this.updatedLikedBy)) {
            intent.putExtra("KEY_POST_LIKED_BY_USER", this.updatedLikedBy);
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
        return super.canGoBack();
    }

    /**
     * Reloads the post and comments from offset 0, and the new page replaces the list. The refresh
     * spinner is stopped at once, not when loading ends.
     */
    @Override
    public void onRefresh() {
        this.commentOffset = 0;
        loadComments(true, true, 0);
        this.swipeRefresh.setRefreshing(false);
    }

    // Always reports the app as missing, so social links are opened through openUrl
    private boolean isAppInstalled(Context context, String packageName) {
        return false;
    }

    /**
     * Opens a second activity feed for the tag, with KEY_SOURCE_HASHTAG as the source type.
     */
    private void openHashtag(String hashtag) {
        Intent intent = new Intent();
        intent.putExtra("type", "KEY_SOURCE_HASHTAG");
        intent.putExtra("KEY_EXTRA_DATA", hashtag);
        NavigationUtils.startWithTarget(getActivity(), intent, ActivityFeedFragment2.class.getCanonicalName(), AppPrefs.getRawString("attendee_title_detail"), NavigationUtils.NavigationTarget.Activity, true);
    }

    /**
     * Builds the tag's hashtag page URL on Twitter and opens it through openUrl, which checks the
     * network.
     */
    private void openHashtagOnTwitter(String hashtag) {
        String twitterUrl = "https://twitter.com/hashtag/" + hashtag;
        if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
            PrefsHelper.LoginStore.setSkipNextLogout(getContext(), Boolean.TRUE);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setPackage("com.twitter.android");
            intent.setData(Uri.parse(twitterUrl));
            openUrl(twitterUrl);
            return;
        }
        openUrl(twitterUrl);
    }

    /**
     * ids come from a PostId split on "_", so ["12", "34"] gives the URL for page 12, post 34. A
     * null array or a single part opens nothing, and parts after the second are ignored.
     */
    private void openFacebookPost(String[] ids) {
        if (ids != null) {
            if (2 <= ids.length) {
                String facebookUrl = String.format("https://www.facebook.com/%1$s/posts/%2$s", new Object[]{ids[0], ids[1]});
                if (isAppInstalled(getContext().getApplicationContext(), "com.facebook.katana")) {
                    PrefsHelper.LoginStore.setSkipNextLogout(getContext(), Boolean.TRUE);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setPackage("com.facebook.katana");
                    intent.setData(Uri.parse(facebookUrl));
                    openUrl(facebookUrl);
                    return;
                }
                openUrl(facebookUrl);
            }
        }
    }

    /**
     * Both the user name and the status id must be non-blank; otherwise nothing opens.
     */
    private void openTwitterStatus(String userName, String postId) {
        if (!StringUtil.isBlankOrNull(userName)) {
            if (!StringUtil.isBlankOrNull(postId)) {
                String statusUrl = String.format("https://twitter.com/%1$s/status/%2$s", new Object[]{userName, postId});
                if (isAppInstalled(getContext().getApplicationContext(), "com.twitter.android")) {
                    PrefsHelper.LoginStore.setSkipNextLogout(getContext(), Boolean.TRUE);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setPackage("com.twitter.android");
                    intent.setData(Uri.parse(statusUrl));
                    openUrl(statusUrl);
                    return;
                }
                openUrl(statusUrl);
            }
        }
    }

    /**
     * Translates a mention handle into the stored user id through mentionIds, and an unknown
     * handle shows the error toast. The attendee opens when the user is logged in or when the
     * permissions string is anything other than loginenabled; otherwise the tap is only logged.
     */
    private void openEvbeRa(String id, int offset) {
        String externalId = null;
        if (this.mentionIds != null) {
            externalId = this.mentionIds.get(id);
        }
        if (StringUtil.isBlankOrNull(externalId)) {
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
        } else if (LoginManager.isLoggedIn(getContext()) || !LoginManager.getPermissions(getContext()).equals("loginenabled")) {
            Intent intent = new Intent();
            intent.putExtra("id", externalId);
            NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameAttendee, AppPrefs.getRawString("attendee_title_detail"));
        } else {
            AppConstants.Logger.logWithTag("Leaderboard", "No permission for details");
        }
    }

    /**
     * Builds the Facebook link from the current post's PostId. A blank PostId opens nothing.
     */
    private void openFacebookPostById(String id) {
        String postId = this.post.values.get("PostId");
        if (StringUtil.isBlankOrNull(postId)) {
            return;
        }
        openFacebookPost(postId.split("_"));
    }

    /**
     * Opens the status identified by the current post's UserName and PostId.
     */
    private void openTwitterStatusByPost(String id) {
        String postId = this.post.values.get("PostId");
        openTwitterStatus(this.post.values.get("UserName"), postId);
    }

    /**
     * Common exit for every external link. A blank URL shows the error toast and no network shows
     * the no-internet toast; otherwise the trimmed URL opens through IntentHelper.
     */
    private void openUrl(String url) {
        if (StringUtil.isBlankOrNull(url)) {
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
        } else if (NetworkState.isNetworkConnected()) {
            IntentHelper.openUrlFromFragment(this, url.trim(), "");
        } else {
            Toast.makeText(getContext(), AppPrefs.getRawString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Increments the stored reply count and appends the new comment. With ReplyCount "4", the
     * label and the row become "5" and updatedCommentCount is set to "5" for canGoBack. A blank or
     * non-numeric count leaves everything unchanged, including the list.
     */
    private void onCommentAdded(String commentId) {
        if (this.post == null) {
            return;
        }
        String replyCount = this.post.values.get("ReplyCount");
        if (StringUtil.isBlankOrNull(replyCount)) {
            return;
        }
        try {
            int replyCount2 = Integer.parseInt(replyCount) + 1;
            this.post.values.put("ReplyCount", String.valueOf(replyCount2));
            replyCountText.setText(String.valueOf(replyCount2));
            replyIcon.setAlpha(0.2f);
            // The new comment is read by id through findPost and appended with clearCurrentList
            // false, so the existing comments stay.
            DataRow comment = new ActivityFeedRepository().findPost(commentId);
            List<DataRow> comments = new ArrayList<>();
            comments.add(comment);
            applyComments(comments, false);
            this.updatedCommentCount = this.post.values.get("ReplyCount");
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Runs togglePostLike on a new thread and passes the callback through unchanged.
     */
    private void likePostInBackground(final Context context, final DataRow post, final ActivityFeedRepository.ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityFeedRepository activityFeedRepository = new ActivityFeedRepository();
                activityFeedRepository.togglePostLike(context, post, callback);
            }
        }).start();
    }

    /**
     * Toggles the like when online. The callback expects the displayed row and the server's row;
     * it copies Like, LikeCount and LastLike into the displayed row, records them for canGoBack
     * and rebinds the like views. A null or non-DataRow argument leaves the screen unchanged.
     */
    private void likePost(DataRow post) {
        if (NetworkState.isNetworkConnected()) {
            likePostInBackground(getContext().getApplicationContext(), post, new ActivityFeedRepository.ResultCallback() {
                @Override
                public void onResult(Object param1, Object param2) {
                    if (param1 != null) {
                        if (param2 != null) {
                            DataRow old = null;
                            if (param1 instanceof DataRow) {
                                old = (DataRow) param1;
                            }
                            if (param2 instanceof DataRow) {
                                DataRow updated = (DataRow) param2;
                                if (!(old == null || updated == null)) {
                                    old.values.put("Like", updated.values.get("Like"));
                                    old.values.put("LikeCount", updated.values.get("LikeCount"));
                                    old.values.put("LastLike", updated.values.get("LastLike"));
                                    PostDetailFragment.this.updatedLikedBy = updated.values.get("Like");
                                    PostDetailFragment.this.updatedLikeCount = updated.values.get("LikeCount");
                                    PostDetailFragment.this.bindLikes(old);
                                }
                            }
                        }
                    }
                }
            });
        } else {
            Toast.makeText(getContext(), AppPrefs.getRawString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens the post screen with screen type 1 and the post id, titled with the comment action
     * label.
     */
    private void openComment(DataRow post) {
        openPostScreen(1, AppPrefs.getRawString("activityfeed_action_comment"), post.values.get("PostId"));
    }

    /**
     * Below API 23, storage permissions are granted at install, so sharing starts at once. From
     * API 23 on, both read and write storage must already be granted (a check result of 0).
     * Otherwise the post waits in pendingSharePost and the permission request uses code 77, which
     * onRequestPermissionsResult handles.
     */
    private void sharePost(DataRow post) {
        if (23 > Build.VERSION.SDK_INT) {
            downloadAndSharePost(post);
        } else if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0 && ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE") == 0) {
            downloadAndSharePost(post);
        } else {
            this.pendingSharePost = post;
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 77);
        }
    }

    /**
     * Only picture posts pass an image URL to the task; other types pass an empty string. The
     * template URL is built by filling the event id and the post's PostId into the activityfeed2
     * path.
     */
    private void downloadAndSharePost(DataRow post) {
        AnalyticsTracker.instance.trackAction("share", "post", this.postId);
        String postType = post.values.get("Type");
        String url = (StringUtil.isBlankOrNull(postType) || !"picture".equals(postType)) ? "" : post.values.get("PostImage");
        if (this.shareTask != null) {
            this.shareTask.cancel(true);
            this.shareTask = null;
        }
        String templateUrl = String.format(ServerUrls.getCookieUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"), new Object[]{EventManager.getInstance().getEventId(), post.getHtml("PostId"), ""});
        this.shareTask = new ShareUtils.ShareImageTask(this, templateUrl, this.postImageTextContainer, post);
        this.shareTask.execute(new String[]{url});
    }

    /**
     * Merges a page into the held list: clearCurrentList true replaces it, false appends. A null
     * or empty page returns before anything changes, so the comments title stays hidden until a
     * comment arrives. The first call creates the layout manager, adapter and scroll listener;
     * later calls only notify the adapter.
     */
    private void applyComments(List<DataRow> comments, boolean clearCurrentList) {
        if (comments == null || comments.isEmpty()) {
            return;
        }
        this.commentsTitle.setVisibility(View.VISIBLE);
        if (this.comments == null) {
            this.comments = new ArrayList<>();
        }
        if (clearCurrentList) {
            this.comments.clear();
        }
        this.comments.addAll(comments);
        if (this.commentAdapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            this.commentsList.setLayoutManager(layoutManager);
            this.commentsList.setNestedScrollingEnabled(false);
            this.commentAdapter = new CommentAdapter(this, this.textColor);
            this.commentsList.setAdapter(this.commentAdapter);
            this.commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // 1 is RecyclerView.SCROLL_STATE_DRAGGING, so only a user's drag arms paging.
                    if (newState == 1) {
                        PostDetailFragment.this.userScrolling = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls are checked. With first visible 8, 3 visible and 11 in
                    // total, 8 + 3 >= 11, so the next page loads and userScrolling stays cleared
                    // until the next drag.
                    if (dy > 0) {
                        PostDetailFragment.this.firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        PostDetailFragment.this.totalItemCount = layoutManager.getItemCount();
                        PostDetailFragment.this.visibleItemCount = layoutManager.getChildCount();
                        if (PostDetailFragment.this.userScrolling && PostDetailFragment.this.firstVisibleItem + PostDetailFragment.this.visibleItemCount >= PostDetailFragment.this.totalItemCount) {
                            PostDetailFragment.this.userScrolling = false;
                            PostDetailFragment.this.loadMoreComments();
                        }
                    }
                }
            });
            // A new adapter reads the list when it is attached, so no notify is needed on this
            // path.
            return;
        }
        this.commentAdapter.notifyDataSetChanged();
    }

    /**
     * Fills every post view from the row and stores the row as the current post. It does nothing
     * for a null row or while getView() is null. It shows view_data and hides pb_loading first.
     */
    private void bindPost(DataRow post) {

        if (post != null && getView() != null) {

            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
            this.post = post;

            String authorFirstName = post.values.get("FirstName");
            String authorLastName = post.values.get("name");
            String mentions = post.values.get("Mentions");

            // Mentions is a JSON array of users, and each one becomes a handle with spaces turned
            // into underscores. FirstName "A B" with name "C" gives "@A_B_C", and name "C" alone
            // gives "@C". Handles are mapped to their id and set on the text as custom pattern
            // mode 5, which the link listener resolves. Malformed JSON skips mentions without
            // affecting the rest of the binding.
            if (!StringUtil.isBlankOrNull(mentions)) {
                try {
                    JSONArray mentionsList = new JSONArray(mentions);
                    int count = mentionsList.length();
                    if (count > 0) {
                        this.mentionIds = new HashMap<>(count);
                        ArrayList<String> users = new ArrayList<>(count);

                        for (int i = 0; i < count; i++) {

                            JSONObject rowData = mentionsList.getJSONObject(i);
                            StringBuilder mentionHandle = new StringBuilder();

                            String firstname = rowData.optString("FirstName");
                            if (!StringUtil.isBlankOrNull(firstname)) {
                                mentionHandle.append("@").append(firstname);
                            }

                            String lastname = rowData.optString("name");
                            if (!StringUtil.isBlankOrNull(lastname)) {
                                if (StringUtil.isBlankOrNull(mentionHandle.toString())) {
                                    mentionHandle.append("@");
                                } else {
                                    mentionHandle.append("_");
                                }
                                mentionHandle.append(lastname);
                            }

                            String handle = mentionHandle.toString().replaceAll(" ", "_");
                            users.add(handle);
                            this.mentionIds.put(handle, rowData.optString("id"));
                        }

                        if (!users.isEmpty()) {
                            this.postText.setModeType(5);
                            this.postText.setCustomPattern(users);
                        }
                    }

                } catch (JSONException ignored) {
                }
            }

            // Without an image URL, the author's initials are shown in place of the picture.
            String profilePicUrl = post.values.get("imageurl");
            if (StringUtil.isBlankOrNull(profilePicUrl)) {
                profilePicture.setVisibility(View.GONE);
                profileInitial.setVisibility(View.VISIBLE);
                profileInitial.setText(StringUtil.initials(authorFirstName, authorLastName));
            } else {
                profilePicture.setVisibility(View.VISIBLE);
                profileInitial.setVisibility(View.GONE);
                ImageUtil.showImageWithPlaceholder(profilePicture, profilePicUrl, R.drawable.icon_bravano);
            }

            View profileContainer = getView().findViewById(R.id.ll_profile_picture);
            profileContainer.setOnClickListener(this);
            profileContainer.setTag(post);

            // The display name is the first name, a space, then the last name. When both are
            // blank, the UserName value is used instead.
            StringBuilder displayName = new StringBuilder();
            if (!StringUtil.isBlankOrNull(authorFirstName)) {
                displayName.append(authorFirstName).append(" ");
            }

            if (!StringUtil.isBlankOrNull(authorLastName)) {
                displayName.append(authorLastName);
            }

            if (StringUtil.isBlankOrNull(displayName.toString())) {
                String userName = post.getHtmlOrDefault("UserName", "");
                if (!StringUtil.isBlankOrNull(userName)) {
                    displayName.append(userName);
                }
            }

            this.authorName.setText(displayName);
            authorName.setOnClickListener(this);
            authorName.setTag(post);

            String text = post.values.get("PostText");
            if (StringUtil.isBlankOrNull(text)) {
                postText.setVisibility(View.GONE);
            } else {
                postText.setVisibility(View.VISIBLE);
                // The text is URL-decoded first, and then the &#39; entity is turned into an
                // apostrophe.
                String decodedText = StringUtil.urlDecode(text);
                String modifiedText = decodedText;
                if (decodedText.contains("&#39;")) {
                    modifiedText = decodedText.replace("&#39;", "'");
                }
                postText.setText(modifiedText);
            }

            String postTypeForImage = post.values.get("Type");
            // Only posts of Type "picture" show an image; every other type gets an empty URL and
            // the image view is hidden.
            String postImageUrl = (StringUtil.isBlankOrNull(postTypeForImage) || !"picture".equals(postTypeForImage)) ? "" : post.values.get("PostImage");
            if (StringUtil.isBlankOrNull(postImageUrl)) {
                postImage.setVisibility(View.GONE);
            } else {

                // Upper bound for scaled images: the screen width minus 40dp.
                int maxWidth = getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(40);

                postImage.setVisibility(View.VISIBLE);

                int width = 0;
                int height = 0;
                String postImageWidth = post.values.get("width");
                String postImageHeight = post.values.get("height");

                // Landscape images, and rows without usable sizes, load unscaled; portrait or
                // square images are scaled within maxWidth by maxWidth. A number that fails to
                // parse sets width to 0 while height is still 0, so the image then loads unscaled.
                if (StringUtil.isBlankOrNull(postImageWidth) || StringUtil.isBlankOrNull(postImageHeight)) {
                    ImageUtil.showImage(postImage, postImageUrl);
                } else {

                    try {
                        width = Integer.parseInt(postImageWidth);
                        height = Integer.parseInt(postImageHeight);
                    } catch (NumberFormatException error) {
                        width = 0;
                    }

                    if (height == 0 && width == 0) {
                        ImageUtil.showImage(postImage, postImageUrl);
                    } else if (width > height) {
                        ImageUtil.showImage(postImage, postImageUrl);
                    } else {
                        ImageUtil.showImageScaled(postImage, postImageUrl, maxWidth, maxWidth);
                    }
                }

                postImage.setTag(post);
                postImage.setOnClickListener(this);
            }

            // Location is URL-decoded as UTF-8. If decoding throws, the raw value is shown
            // instead.
            String postLocation = post.getHtmlOrDefault("Location", "");
            if (StringUtil.isBlankOrNull(postLocation)) {
                location.setVisibility(View.GONE);
            } else {
                try {
                    postLocation = URLDecoder.decode(postLocation, "UTF-8");
                } catch (Exception e) {
                }
                location.setVisibility(View.VISIBLE);
                location.setText(postLocation);
            }

            bindLikes(post);

            String postType = post.getValueOrDefault("SourceType", "", false);

            // Replies are hidden when comments are disabled or the row has no ReplyCount. For
            // twitter, instagram and facebook posts the count is shown but tapping it is turned
            // off.
            if (this.disableComments) {
                replyContainer.setVisibility(View.GONE);
            } else {
                String replyCount = post.values.get("ReplyCount");
                if (StringUtil.isBlankOrNull(replyCount)) {
                    replyContainer.setVisibility(View.GONE);
                } else {
                    replyContainer.setVisibility(View.VISIBLE);

                    switch (postType) {
                        case "twitter":
                        case "instagram":
                        case "facebook": {
                            replyContainer.setEnabled(false);
                            replyContainer.setOnClickListener(null);
                        }
                        break;

                        default: {
                            replyContainer.setEnabled(true);
                            replyContainer.setOnClickListener(this);
                        }
                    }

                    replyContainer.setTag(post);
                    replyIcon.setAlpha(0.2f);
                    replyCountText.setText(replyCount);
                    replyContainer.setContentDescription(String.format(AppPrefs.getRawString("activityfeed_message_users_commented"), replyCount));
                    replyIcon.setContentDescription(AppPrefs.getRawString("activityfeed_action_comment"));
                }
            }

            // The share row is shown only when sharing was enabled through the extras.
            if (this.shareEnabled) {
                shareContainer.setVisibility(View.VISIBLE);
                shareContainer.setTag(post);
                shareContainer.setOnClickListener(this);
            } else {
                shareContainer.setVisibility(View.GONE);
            }

            // The created time is shown as time-ago text. A parse failure, or a missing timestamp
            // or parser, hides it.
            String postTimeStamp = post.values.get("TimeStampCreated");

            if (!StringUtil.isBlankOrNull(postTimeStamp) && dateFormat != null) {

                try {

                    Date createdAt = dateFormat.parse(postTimeStamp);
                    String timeAgo = DateFormatter.formatTimeAgo(createdAt.getTime());
                    postTime.setVisibility(View.VISIBLE);
                    postTime.setText(timeAgo);

                } catch (ParseException parseException) {
                    postTime.setVisibility(View.GONE);
                }
            } else {
                postTime.setVisibility(View.GONE);
            }

            // The type icon follows SourceType and is tinted with the overlay color. The three
            // social sources also show the open-on-network banner, and blank or unknown types get
            // the message icon.
            int actionColor = AppPrefs.getInt("actionImageOverlayColor");

            if (StringUtil.isBlankOrNull(postType)) {
                Drawable drawable = ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.icon_activity_message, actionColor);
                postTypeIcon.setImageDrawable(drawable);
            } else {
                switch (postType) {

                    case "instagram": {
                        Drawable drawable = ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.icon_activity_instagram, actionColor);
                        postTypeIcon.setImageDrawable(drawable);
                        showSocialBanner(postType);
                    }
                    break;

                    case "twitter": {
                        Drawable drawable = ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.icon_activity_twitter, actionColor);
                        postTypeIcon.setImageDrawable(drawable);
                        showSocialBanner(postType);
                    }
                    break;

                    case "facebook": {
                        Drawable drawable = ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.icon_activity_facebook, actionColor);
                        postTypeIcon.setImageDrawable(drawable);
                        showSocialBanner(postType);
                    }
                    break;

                    case "organizer": {
                        Drawable drawable = ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.icon_activity_news, actionColor);
                        postTypeIcon.setImageDrawable(drawable);
                    }
                    break;

                    case "speaker": {
                        Drawable drawable = ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.ic_post_speaker, actionColor);
                        postTypeIcon.setImageDrawable(drawable);
                    }
                    break;

                    case "attendee": {
                        Drawable drawable = ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.ic_post_attendee, actionColor);
                        postTypeIcon.setImageDrawable(drawable);
                    }
                    break;

                    default: {
                        Drawable drawable = ViewUtils.loadMultiplyTintedDrawable(getContext(), R.drawable.icon_activity_message, actionColor);
                        postTypeIcon.setImageDrawable(drawable);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Opens the profile-image screen with the poster's names and picture. KEY_IMAGE_URL is added
     * only for picture posts. When both names are blank, UserName is sent as the first name.
     */
    private void openPostImage(DataRow post) {
        AnalyticsTracker.instance.trackAction("showpicture", "post", this.postId);
        String firstName = post.values.get("FirstName");
        String lastName = post.values.get("name");
        if (StringUtil.isBlankOrNull(firstName) && StringUtil.isBlankOrNull(lastName)) {
            firstName = post.getHtmlOrDefault("UserName", "");
        }
        String postType = post.values.get("Type");
        String postImage = (StringUtil.isBlankOrNull(postType) || !"picture".equals(postType)) ? "" : post.values.get("PostImage");
        Intent intent = new Intent();
        intent.putExtra("KEY_FIRST_NAME", firstName);
        intent.putExtra("KEY_LAST_NAME", lastName);
        intent.putExtra("KEY_PROFILE_URL", post.values.get("imageurl"));
        if (!StringUtil.isBlankOrNull(postImage)) {
            intent.putExtra("KEY_IMAGE_URL", postImage);
        }
        NavigationUtils.startWithTarget(getActivity(), intent, NavigationUtils.fragmentNameProfile, " ", NavigationUtils.NavigationTarget.Activity, true);
    }

    /**
     * Passes type 1 and the post id to the liked-by screen.
     */
    private void openLikedBy(String postId) {
        Intent intent = new Intent();
        intent.putExtra("type", 1);
        intent.putExtra("KEY_EXTRA_DATA", postId);
        NavigationUtils.startWithTarget(getActivity(), intent, NavigationUtils.fragmentNameLikedBy, AppPrefs.getRawString("activityfeed_title_likedby"), NavigationUtils.NavigationTarget.Activity, true);
    }

    /**
     * Routes a tag by the post's SourceType and needs a network connection. Facebook opens the
     * post itself, twitter opens the tag's page on Twitter, and a blank or any other type opens
     * the in-app feed for the tag.
     */
    private void openMention(String mention) {
        if (StringUtil.isBlankOrNull(mention)) {
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
        } else if (NetworkState.isNetworkConnected()) {
            String postType = this.post.values.get("SourceType");
            if (StringUtil.isBlankOrNull(postType)) {
                openHashtag(mention);
            } else {
                switch (postType) {
                    case "facebook":
                        openFacebookPostById(mention);
                        return;
                    case "twitter":
                        openHashtagOnTwitter(mention);
                        return;
                    default:
                        openHashtag(mention);
                        return;
                }
            }
        } else {
            Toast.makeText(getContext(), AppPrefs.getRawString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles taps on a custom mention. Posts with no SourceType, or a type other than facebook
     * and twitter, open the mentioned attendee through mentionIds; facebook and twitter posts open
     * the original post online. A blank mention or negative index shows the error toast.
     */
    private void openMentionAtIndex(String mention, int index) {
        if (StringUtil.isBlankOrNull(mention) || index < 0) {
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
            return;
        }
        String postType = this.post.values.get("SourceType");
        if (StringUtil.isBlankOrNull(postType)) {
            openEvbeRa(mention, index);
            return;
        }
        switch (postType) {
            case "facebook":
                if (NetworkState.isNetworkConnected()) {
                    openFacebookPostById(mention);
                    return;
                } else {
                    Toast.makeText(getContext(), AppPrefs.getRawString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                    return;
                }
            case "twitter":
                if (NetworkState.isNetworkConnected()) {
                    openTwitterStatusByPost(mention);
                    return;
                } else {
                    Toast.makeText(getContext(), AppPrefs.getRawString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
                    return;
                }
            default:
                openEvbeRa(mention, index);
                return;
        }
    }

    /**
     * Passes the screen type and post id as extras and opens the post screen as a new activity.
     */
    private void openPostScreen(int type, String title, String postId) {
        Intent intent = new Intent();
        intent.putExtra("KEY_SCREEN_TYPE", type);
        intent.putExtra("KEY_EXTRA_DATA", postId);
        NavigationUtils.startWithTarget(getActivity(), intent, NavigationUtils.fragmentNamePost, title, NavigationUtils.NavigationTarget.Activity, true);
    }

    private void openSocialPost(DataRow post) {
        String postType = post.getValueOrDefault("SourceType", "", false);
        // 65535 matches none of the cases in the second switch, so unmatched types fall to the
        // default and do nothing.
        char c = 65535;
        // Sets c to 0 for facebook, 1 for twitter and 2 for instagram. A matching hash alone
        // doesn't count; the equals check inside each case decides.
        switch (postType.hashCode()) {
            case -916346253:
                if (postType.equals("twitter")) {
                    c = 1;
                    break;
                }
                break;
            case 28903346:
                if (postType.equals("instagram")) {
                    c = 2;
                    break;
                }
                break;
            case 497130182:
                if (postType.equals("facebook")) {
                    c = 0;
                    break;
                }
                break;
        }
        // Only facebook and twitter open anything; instagram (2) and unmatched types return.
        switch (c) {
            case 0:
                openFacebookPostById("");
                return;
            case 1:
                openTwitterStatusByPost("");
                return;
            default:
                return;
        }
    }

    /**
     * Shows the open-on-network banner with the color, label and icon of the source. Its click
     * reaches the view_on_social case in onClick.
     */
    private void showSocialBanner(String text) {
        if (getView() == null) {
            return;
        }
        View bannerView = getView().findViewById(R.id.view_on_social);
        bannerView.setVisibility(View.VISIBLE);
        TextView postTypeText = bannerView.findViewById(R.id.tv_social);
        ImageView postTypeIconOnBanner = bannerView.findViewById(R.id.iv_social);
        bannerView.setOnClickListener(this);
        switch (text) {
            case "facebook":
                bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.facebook));
                postTypeText.setText(AppPrefs.getRawString("news_action_open_facebook"));
                postTypeIconOnBanner.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_facebook));
                return;
            case "twitter":
                bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.twitter));
                postTypeText.setText(AppPrefs.getRawString("news_action_open_twitter"));
                postTypeIconOnBanner.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_twitter));
                return;
            case "instagram":
                bannerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.instagram));
                postTypeText.setText(AppPrefs.getRawString("news_action_open_instagram"));
                postTypeIconOnBanner.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_share_instagram));
                return;
            default:
                return;
        }
    }

    /**
     * Opens the attendee detail screen for the given id.
     */
    private void openProfile(String id) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameAttendee, AppPrefs.getRawString("attendee_title_detail"));
    }

    /**
     * Only attendee and speaker posts that have a RegistrantId open a profile; any other post
     * ignores the tap.
     */
    private void openPosterProfile(DataRow post) {
        String sourceType = post.values.get("SourceType");
        if (!StringUtil.isBlankOrNull(sourceType)) {
            switch (sourceType) {
                case "attendee":
                case "speaker":
                    String registrantId = post.values.get("RegistrantId");
                    if (!StringUtil.isBlankOrNull(registrantId)) {
                        openProfile(registrantId);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Sets the like count, the icon state and the liked-by line. Tapping like is turned off for
     * twitter, instagram and facebook posts. The icon is fully opaque when Like is "1" and faded
     * when Like is "0" or no count exists.
     */
    private void bindLikes(DataRow post) {
        String sourceType = post.getValueOrDefault("SourceType", "", false);
        if (this.disableLikes) {
            likeContainer.setVisibility(View.GONE);
        } else {
            String likeCount = post.values.get("LikeCount");
            if (StringUtil.isBlankOrNull(likeCount)) {
                likeContainer.setVisibility(View.GONE);
            } else {
                likeContainer.setVisibility(View.VISIBLE);

                switch (sourceType) {
                    case "twitter":
                    case "instagram":
                    case "facebook": {
                        likeContainer.setEnabled(false);
                        likeContainer.setOnClickListener(null);
                    }
                    break;

                    default: {
                        likeContainer.setEnabled(true);
                        likeContainer.setOnClickListener(this);
                    }

                }

                likeContainer.setTag(post);
                this.likeCount.setText(likeCount);
                likeContainer.setContentDescription(String.format(AppPrefs.getRawString("activityfeed_message_users_liked"), likeCount));
                likeIcon.setContentDescription(AppPrefs.getRawString("general_action_like"));
            }
            String likeData = post.values.get("Like");

            likeContainer.setVisibility(StringUtil.isBlankOrNull(likeCount) ? View.GONE : View.VISIBLE);

            if (StringUtil.isBlankOrNull(likeCount) || "0".equals(likeData)) {
                likeIcon.setAlpha(0.2f);
            } else if ("1".equals(likeData)) {
                likeIcon.setAlpha(1.0f);
            }

            if (getView() == null) {
                return;
            }
            if (StringUtil.isBlankOrNull(likeCount)) {
                getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
                return;
            }
            // The liked-by line is LastLike followed, when there are others, by the "and" and
            // "others" labels. LikeCount "3" gives LastLike, and, 2, others; LikeCount "1" gives
            // LastLike alone. A count of 0, a non-number or a blank LastLike hides the line and
            // its separator.
            String lastLike = post.values.get("LastLike");
            int userCount = 0;
            try {
                userCount = Integer.valueOf(likeCount);
            } catch (NumberFormatException numberFormatException) {
            }
            if (userCount <= 0 || StringUtil.isBlankOrNull(lastLike)) {
                getView().findViewById(R.id.view_detail).setVisibility(View.GONE);
                getView().findViewById(R.id.view_detail_separator).setVisibility(View.GONE);
                return;
            }
            getView().findViewById(R.id.view_detail).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_detail_separator).setVisibility(View.VISIBLE);
            StringBuilder detailText = new StringBuilder();
            detailText.append(lastLike);
            int otherUsers = userCount - 1;
            if (otherUsers > 0) {
                detailText.append(" ").append(AppPrefs.getRawString("activityfeed_label_and")).append(" ").append(otherUsers).append(" ").append(AppPrefs.getRawString("activityfeed_label_others"));
            }
            likeDetailText.setText(detailText.toString());
            likeDetailText.setOnClickListener(this);
        }
    }

    /**
     * Binds rows straight from the fragment's comments list, held through a weak reference. With
     * the fragment gone, it binds nothing and reports 0 items.
     */
    private static class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {
        private WeakReference<PostDetailFragment> fragmentRef;
        private int textColor;

        private CommentAdapter(PostDetailFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new CommentViewHolder(inflater.inflate(R.layout.layout_post_comment_item, parent, false), this.textColor);
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int position) {

            if (this.fragmentRef.get() == null) {
                return;
            }
            // The position indexes directly into the fragment's list, so the list must not change
            // without notifying this adapter.
            final DataRow comment = this.fragmentRef.get().comments.get(position);
            String firstName = comment.values.get("FirstName");
            String lastName = comment.values.get("name");

            String profile = comment.values.get("imageurl");
            if (StringUtil.isBlankOrNull(profile)) {
                holder.avatarView.setVisibility(View.GONE);
                holder.initialView.setVisibility(View.VISIBLE);
                holder.initialView.setText(StringUtil.initials(firstName, lastName));
            } else {
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.initialView.setVisibility(View.GONE);
                if (this.fragmentRef.get() != null) {
                    ImageUtil.showImageWithPlaceholder(holder.avatarView, profile, R.drawable.icon_bravano);
                }
            }

            StringBuilder displayName = new StringBuilder();
            if (!StringUtil.isBlankOrNull(firstName)) {
                displayName.append(firstName).append(" ");
            }

            if (!StringUtil.isBlankOrNull(lastName)) {
                displayName.append(lastName);
            }

            if (StringUtil.isBlankOrNull(displayName.toString())) {
                String userName = comment.getHtmlOrDefault("UserName", "");
                if (!StringUtil.isBlankOrNull(userName)) {
                    displayName.append(userName);
                }
            }

            holder.nameView.setText(displayName);

            String commentValue = comment.values.get("PostText");
            if (StringUtil.isBlankOrNull(commentValue)) {
                holder.commentText.setVisibility(View.GONE);
            } else {
                holder.commentText.setVisibility(View.VISIBLE);

                // Comment text is URL-decoded, shown, and then linkified when ViewUtils accepts
                // it.
                String decodedText = StringUtil.urlDecode(commentValue);

                holder.commentText.setText(decodedText);
                ViewUtils.setLinkifiedTextIfValid(holder.commentText, decodedText);
            }

            String timeStamp = comment.values.get("TimeStampCreated");
            if (StringUtil.isBlankOrNull(timeStamp)) {
                holder.timeView.setVisibility(View.GONE);
            } else {

                // The raw timestamp is shown first and replaced with time-ago text when the
                // fragment's UTC parser reads it; a parse failure hides it.
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(timeStamp);

                if (this.fragmentRef.get() != null) {
                    try {
                        Date createdAt = this.fragmentRef.get().dateFormat.parse(timeStamp);
                        String timeAgo = DateFormatter.formatTimeAgo(createdAt.getTime());
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText(timeAgo);
                    } catch (ParseException parseException) {
                        holder.timeView.setVisibility(View.GONE);
                    }
                }
            }

            // Reporting a comment stores the comment row as the reported item, then opens the same
            // confirmation used for the post.
            holder.reportIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragmentRef.get().viewModel.setReportedPost(comment);
                    new ReportAbuse(fragmentRef.get().getActivity(), fragmentRef.get().viewModel.getUserLiveData(),
                            fragmentRef.get().progressDialog).confirmReportAbuse();
                }
            });

        }

        @Override
        public int getItemCount() {
            if (this.fragmentRef.get() == null || this.fragmentRef.get().comments == null) {
                return 0;
            }
            return this.fragmentRef.get().comments.size();
        }
    }

    /**
     * Looks up the row's views once and applies the theme text color; links in comment text are
     * blue.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView avatarView;
        private TextView initialView;
        private TextView nameView;
        private TextView commentText;
        private TextView timeView;
        private ImageView reportIcon;

        public CommentViewHolder(View itemView, int textColor) {
            super(itemView);
            this.timeView = itemView.findViewById(R.id.tv_comment_time);
            this.avatarView = itemView.findViewById(R.id.iv_comment_user_profile_picture);
            this.initialView = itemView.findViewById(R.id.tv_comment_user_initial);
            this.nameView = itemView.findViewById(R.id.tv_comment_user_name);
            this.commentText = itemView.findViewById(R.id.tv_comment);
            this.reportIcon = itemView.findViewById(R.id.image_view_show_report_dialog_comments);
            ViewUtils.applyFontsRecursively((ViewGroup) itemView);
            this.timeView.setTextColor(textColor);
            this.initialView.setTextColor(textColor);
            this.nameView.setTextColor(textColor);
            this.commentText.setTextColor(textColor);
            this.commentText.setLinkTextColor(Color.BLUE);
        }
    }
}
