/*
 * Shows a paged feed of event posts, with an optional strip of live polls, and lets the user post,
 * comment, like, share and report. onCreate reads the topic filter or hashtag from the arguments
 * and starts a ProfileTask for the header avatar and a PostsLoadTask for the first page.
 * PostsLoadTask fetches rows off the main thread, formats them and hands them to onPostsLoaded,
 * which merges them into the shared posts list that PostAdapter reads by position. Reaching the
 * bottom, pull-to-refresh, sorting and filtering all go through loadPosts or loadHashtagPosts,
 * which keep at most one PostsLoadTask running. Detail and comment screens report back through
 * onActivityResult, which patches the remembered likedPost or replyPost row in place.
 */
package com.melvovio.app.modules.activityFeed1;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import inbox.LoginManager;
import androidx.core.content.ContextCompat;
import app.polls.AgendaView;
import app.polls.PollListAdapter;
import app.polls.VotingPollsLoader;
import reports.ReportStore;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ServerUrls;
import com.melvovio.app.utils.ShareUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.MelvovioTextView;
import com.melvovio.sisglobalforum20197935.R;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is handed to VotingPollsLoader and PollListAdapter as their AgendaView, and
 * registers itself as the swipe-to-refresh listener in onViewCreated.
 */
public class ActivityFeedFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AgendaView {

	private RoundedImageView profileImage;
	private TextView initialText;
	private ImageView postTypeIcon;
	private RelativeLayout pollVoteLayout;
	private TextView postHint;
	private View sideLine;
	private SwipeRefreshLayout swipeRefresh;
	private RecyclerView postsList, pollList;
	private PostAdapter adapter;
	private PollListAdapter pollAdapter;

	/**
	 * showPolls is set at the end of onCreate when launcher 105 or 110 exists. shareEnabled is
	 * read in onCreateView and passed to the adapter and to the post and composer screens.
	 */
	private boolean showPolls, shareEnabled;

	/**
	 * Tinted by PostsLoadTask.doInBackground on each load and read by PostAdapter when it binds
	 * the post-type icon. They stay null until the first load has finished its background step.
	 */
	private Drawable defaultIcon, twitterIcon, facebookIcon, instagramIcon, speakerIcon, attendeeIcon, organizerIcon;

	// filter parameters
	private String topicId, hashtag;
	/**
	 * Chosen once in onCreate from the "type" argument. In hashtag mode the feed has no sort or
	 * filter menu, no swipe refresh and no poll strip.
	 */
	private boolean hashtagMode;

	/**
	 * Source filters passed to every non-hashtag load. They start from the arguments and are
	 * replaced by applyFilters.
	 */
	private boolean showOrganizer = true, showSpeaker = true, showAttendee = true, showTwitter = true, showFacebook = true;
	/**
	 * Rows shown by PostAdapter, which indexes this list directly. A refresh replaces the whole
	 * reference, and onDestroyView sets it to null, so readers check for null first.
	 */
	private volatile List<DataRow> posts = Collections.synchronizedList(new ArrayList<>());
	private List<PollObject> polls;
	/**
	 * likedPost is the row opened in detail, which later receives updated counts. pendingSharePost
	 * and shareView are held while a storage permission request is pending. replyPost is the row
	 * being commented on.
	 */
	private DataRow likedPost, pendingSharePost, replyPost;
	private PostsLoadTask postsTask;
	private ReportStore reportStore;
	private ShareUtils.ShareImageTask shareTask;
	private ProfileTask profileTask;
	/**
	 * page is the offset sent with the next request. It is not a page index: reloadPosts sets it
	 * to totalPosts, the running count of posts reported by the server. socialCount comes from the
	 * same metadata row.
	 */
	private int page = 0, textColor, totalPosts, socialCount;
	private String sortOrder = "mostrecent"; // mostrecent OR mostpopular
	private View shareView;
	/**
	 * Parses the raw "yyyy-MM-dd HH:mm:ss" creation stamps as UTC before formatPost turns them
	 * into relative time.
	 */
	private SimpleDateFormat dateFormat;

	private final String imageLabel = AppPrefs.getRawString("general_label_image");

	/**
	 * Written by PostsLoadTask from the event's activityfeedsettings row. PostAdapter hides the
	 * like or reply controls when they are true.
	 */
	private boolean likesDisabled = false;
	private boolean commentsDisabled = false;

	/**
	 * Remembers the row so that a KEY_UPDATE_POST result from the detail screen can copy its new
	 * like and reply counts into it through updatePostCounts.
	 */
	private void openPost(DataRow data, boolean shareEnabled) {
		likedPost = data;

		Intent i = new Intent();
		i.putExtra("KEY_EXTRA_DATA", data.values.get("PostId"));
		i.putExtra("shareEnabled", shareEnabled);

		NavigationUtils.startWithTarget(getActivity(), i, NavigationUtils.POST_DETAIL, AppPrefs.getRawString("attendee_title_detail"), NavigationUtils.NavigationTarget.Activity, true);
	}

	/**
	 * screenType 1 is used for a comment on the post id given in extraData, and 2 for a new post
	 * in the topic given in extraData. Results come back to onActivityResult as
	 * KEY_COMMENT_SUCCESS or KEY_POST_SUCCESS.
	 */
	private void openComposer(int screenType, String title, String extraData) {
		Intent i = new Intent();
		i.putExtra("KEY_SCREEN_TYPE", screenType);
		i.putExtra("shareEnabled", shareEnabled);
		i.putExtra("KEY_EXTRA_DATA", extraData);

		NavigationUtils.startWithTarget(getActivity(), i, NavigationUtils.POST_COMPOSER, title, NavigationUtils.NavigationTarget.Activity, true);
	}

	/**
	 * Codes 3 and 4 are the values applySort acts on: 3 means most recent and 4 means most
	 * popular.
	 */
	private void showSortDialog() {
		List<ListItem> itemList = new ArrayList<>(2);

		itemList.add(new ListItem(3, AppPrefs.getRawString("activityfeed_action_most_recent")));
		itemList.add(new ListItem(4, AppPrefs.getRawString("activityfeed_action_most_popular")));

		DialogFactory.showListDialog(getContext(), itemList, new DialogFactory.ItemSelectListener() {
			@Override
			public void onItemSelected(int position, String label) {
				applySort(position);
			}
		});
	}

	/**
	 * Rewrites the row in place before display. FULL_NAME joins first and last name.
	 * TimeStampCreated is replaced by a relative "time ago" text. PostText is URL-decoded. Each
	 * step is skipped quietly when parsing fails, so the raw value stays.
	 */
	private void formatPost(DataRow data) {
		data.put("FULL_NAME", StringUtil.joinWithSeparator(" ", data.values.get("FirstName"), data.values.get("name")));
		String date = data.values.get("TimeStampCreated");
		if (!StringUtil.isBlankOrNull(date)) {
			try {
				Date d = dateFormat.parse(date);
				date = DateFormatter.formatTimeAgo(d.getTime());
				data.put("TimeStampCreated", date);
			} catch (ParseException ignored) {
			}
		}

		String text = data.values.get("PostText");
		if (!StringUtil.isBlankOrNull(text)) {
			try {
				text = URLDecoder.decode(text, "UTF-8");
				data.put("PostText", text);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Does nothing while offline or when polls are disabled, so the strip keeps its previous
	 * visibility. Polls are loaded and shown only for the general feed, meaning no topic or the
	 * TOPIC_ID_GENERAL_ topic. Any other topic hides the strip.
	 */
	private void updatePollVisibility() {
		if (showPolls && NetworkState.isOnline(getActivity())) {
			if (StringUtil.isBlankOrNull(topicId) || "TOPIC_ID_GENERAL_".equals(topicId)) {
				new VotingPollsLoader(this).loadPolls();
				pollVoteLayout.setVisibility(View.VISIBLE);
			} else
				pollVoteLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Called when the scroll reaches the bottom. It requests the next slice starting at the number
	 * of posts counted so far.
	 */
	private void reloadPosts() {
		if (posts == null) return;

		// For example, after a first load that reported 20 posts, the next request starts at
		// offset 20. forceLoad turns on once socialCount reaches 25, so a repeated request for the
		// same offset restarts the task instead of being skipped.
		page = totalPosts;
		if (hashtagMode) loadHashtagPosts(false, page, sortOrder, hashtag, true);
		else loadPosts(false, page, sortOrder, showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, false, true, socialCount >= 25);
	}

	/**
	 * Compares by the PostId value and skips null rows and rows without an id. onPostsLoaded uses
	 * it to avoid adding a single returned post twice.
	 */
	public static boolean containsPost(List<DataRow> posts, String postId) {
		for (DataRow post : posts) {
			if (post == null || !post.hasValue("PostId")) continue;

			if (post.getHtml("PostId").equals(postId))
				return true;
		}

		return false;
	}

	/**
	 * Reads the active polls of the current event that are marked for the feed, and drops any
	 * whose active window does not contain the current time. A poll whose from or to value is the
	 * all-zero stamp is kept without a window check.
	 */
	private List<PollObject> loadActivePolls() {
		String query = "SELECT * " +
				"FROM votingpolls " +
				"WHERE votingpolls.showinactivityfeed==1 and votingpolls.isactive==1 " +
				"and votingpolls.eventid == " +
				EventManager.getInstance().getEventId();

		Cursor c = AppDatabase.getDatabase().rawQuery(query, null);
		List<PollObject> polls;

		polls = new ArrayList<>();
		polls = new PollObject().fromCursor(c);
		c.close();

		List<PollObject> activePolls = new ArrayList<>();
		// The loop walks this copy so that removing entries from polls during the loop does not
		// disturb the iteration.
		activePolls.addAll(polls);

		for (PollObject pollObject : activePolls) {
			String activeFrom = pollObject.getScheduledFromTimestamp();
			String activeTo = pollObject.getScheduledToTimestamp();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
			String timezone = AppDatabase.getRowWhere("events", "id", EventManager.getInstance().getEventId()).getHtml("timezone");

			Date startDate = null, endDate = null;
			// When the event has any timezone value, the stamps are read as UTC. Otherwise the
			// formatter keeps the device's default zone.
			if (!StringUtil.isBlankOrNull(timezone))
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			if (!activeFrom.equalsIgnoreCase("0000-00-00 00:00:00") && !activeTo.equalsIgnoreCase("0000-00-00 00:00:00")) {
				//Format into java dates
				try {
					startDate = format.parse(activeFrom);
					endDate = format.parse(activeTo);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				long start = startDate.getTime();
				long end = endDate.getTime();
				long current = System.currentTimeMillis();
				// Both bounds are exclusive. With start 1000, end 5000 and now 3000 the poll
				// stays; with now equal to 1000 or 5000 it is removed.
				if (!((current - start > 0) && (end - current > 0))) {
					polls.remove(pollObject);
				}
			}
		}
		return polls;
	}

	private boolean isLoggedIn() {
		return LoginManager.isLoggedInNow();
	}

	/**
	 * Runs after a successful comment. For example, a ReplyCount of "3" becomes "4". A blank or
	 * non-numeric count is left alone and the list is not redrawn.
	 */
	private void incrementReplyCount() {
		if (replyPost == null) return;

		String replyCount = replyPost.values.get("ReplyCount");
		if (StringUtil.isBlankOrNull(replyCount)) return;

		try {
			int count = Integer.parseInt(replyCount);
			replyPost.values.put("ReplyCount", String.valueOf(count + 1));

			if (adapter != null) adapter.notifyDataSetChanged();
		} catch (NumberFormatException ignored) {
		}
	}

	/**
	 * The filter menu item does not filter here; it asks the ActivityFeedFragment in contentbox1,
	 * if that is what is there, to toggle its filter panel, which later calls applyFilters.
	 */
	private void refreshPollFragment() {
		Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.contentbox1);
		if (f instanceof ActivityFeedFragment)
			((ActivityFeedFragment) f).toggleFilterPanel();
	}

	/**
	 * Shows a toast and stops when offline. Otherwise toggleLike runs on a new plain thread, and
	 * the result is delivered through the callback.
	 */
	private void likePost(Context context, DataRow post, ActivityFeedRepository.ResultCallback callback) {
		if (!NetworkState.isNetworkConnected()) {
			Toast.makeText(getContext(), AppPrefs.getRawString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				new ActivityFeedRepository().togglePostLike(context, post, callback);
			}
		}).start();
	}

	/**
	 * Called from onActivityResult after a new post was created. It fetches that post by id,
	 * formats it and inserts it without reloading the feed.
	 */
	private void addNewPost(String postId) {
		DataRow post = new ActivityFeedRepository().fetchPost(getContext(), postId);
		formatPost(post);

		if (posts == null) posts = new ArrayList<>();

		// In most-recent order the new post goes on top; in any other order it is appended at the
		// end.
		if ("mostrecent".equals(sortOrder)) posts.add(0, post);
		else posts.add(posts.size(), post);

		// The list is updated even without a view, so the post is there when the adapter next
		// binds.
		if (getView() == null) return;

		getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
		getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
		sideLine.setVisibility(View.VISIBLE);
		postTypeIcon.setVisibility(View.VISIBLE);

		refreshAdapter(false);
	}

	/**
	 * Keeps a single loader. A running task for the same offset makes this call a no-op unless
	 * reset is set; otherwise the running task is cancelled and replaced.
	 */
	private void loadHashtagPosts(boolean reset, int page, String sort, String hashtag, boolean showAnyway) {
		if (postsTask != null) {
			if (reset || page != postsTask.getPage()) {
				postsTask.cancel(true);
				postsTask = null;
			} else {
				AppConstants.Logger.logWithTag("TC : ActivityFeedFragment", "loading post skip : Already loading");
				return;
			}
		}

		postsTask = new PostsLoadTask(this, page, sort, hashtag, reset, showAnyway);
		postsTask.execute();
	}

	/**
	 * Same single-task rule as loadHashtagPosts, except that forceLoad also restarts a task that
	 * is loading the same offset. The topic id goes to the task as its only execute parameter.
	 */
	private void loadPosts(boolean reset, int page, String sort, boolean showOrganizer, boolean showAttendee, boolean showSpeaker, boolean showFacebook, boolean showTwitter, boolean showProgress, boolean showAnyway, boolean forceLoad) {
		if (postsTask != null) {
			if (!reset && !forceLoad && page == postsTask.getPage()) {
				AppConstants.Logger.logWithTag("TC : ActivityFeedFragment", "loading post skip : Already loading");
				return;
			}

			postsTask.cancel(true);
			postsTask = null;
		}

		// the facebook filter is not handed to the task, it always gets false
		postsTask = new PostsLoadTask(this, page, sort, showOrganizer, showSpeaker, showAttendee, false, showTwitter, reset, showProgress, showAnyway);
		postsTask.execute(topicId);
	}

	/**
	 * Static, holding only a weak reference to the fragment, so a load still running does not keep
	 * a destroyed fragment alive. Its background step also writes settings and icons into the
	 * fragment before fetching.
	 */
	static private class PostsLoadTask extends AsyncTask<String, Void, List<DataRow>> {
		private WeakReference<ActivityFeedFragment2> activityRef;
		private int page = 0;
		private String sortOrder;
		private boolean showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, isRefresh, showProgress;
		private ProgressDialog progressDialog;
		private String hashtag;
		private boolean showAnyway;

		/**
		 * Filter constructor for topic feeds. The hashtag stays null, so doInBackground takes the
		 * filtered-posts branch.
		 */
		private PostsLoadTask(ActivityFeedFragment2 fragment, int page, String sort_order, boolean show_organizer, boolean show_speaker, boolean show_attendee, boolean show_facebook, boolean show_twitter, boolean is_refresh, boolean showProgress, boolean showAnyway) {
			this.activityRef = new WeakReference<>(fragment);
			this.page = page;
			this.sortOrder = sort_order;
			this.showOrganizer = show_organizer;
			this.showSpeaker = show_speaker;
			this.showAttendee = show_attendee;
			this.showFacebook = show_facebook;
			this.showTwitter = show_twitter;
			this.isRefresh = is_refresh;
			this.showProgress = showProgress;
			this.showAnyway = showAnyway;
		}

		/**
		 * Hashtag constructor. The source flags and showProgress keep their false defaults, so no
		 * progress dialog is shown for hashtag loads.
		 */
		public PostsLoadTask(ActivityFeedFragment2 fragment, int page, String sort_order, String hashtag, boolean is_refresh, boolean showAnyway) {
			this.activityRef = new WeakReference<>(fragment);
			this.page = page;
			this.sortOrder = sort_order;
			this.isRefresh = is_refresh;
			this.hashtag = hashtag;
			this.showAnyway = showAnyway;
		}

		@Override
		protected List<DataRow> doInBackground(String... params) {
			// The fragment may be gone by the time the task runs. A null result is then ignored by
			// onPostExecute, which makes the same check.
			if (activityRef.get() == null) return null;

			// The like and comment switches are read again on every load, so changes to the
			// settings row take effect at the next refresh. A missing value counts as enabled.
			DataRow row = AppDatabase.getRowWhere("activityfeedsettings", "eventid", EventManager.getInstance().getEventId());
			String disableLikes = row.getHtmlOrDefault("disable_likes", "0");
			activityRef.get().likesDisabled = "1".equals(disableLikes);

			String disableComments = row.getHtmlOrDefault("disable_comments", "0");
			activityRef.get().commentsDisabled = "1".equals(disableComments);

			int overlayColor = AppPrefs.getInt("actionImageOverlayColor");

			activityRef.get().defaultIcon = ViewUtils.loadMultiplyTintedDrawable(activityRef.get().getContext(), R.drawable.icon_activity_message, overlayColor);
			activityRef.get().twitterIcon = ViewUtils.loadMultiplyTintedDrawable(activityRef.get().getContext(), R.drawable.icon_activity_twitter, overlayColor);
			activityRef.get().facebookIcon = ViewUtils.loadMultiplyTintedDrawable(activityRef.get().getContext(), R.drawable.icon_activity_facebook, overlayColor);
			activityRef.get().instagramIcon = ViewUtils.loadMultiplyTintedDrawable(activityRef.get().getContext(), R.drawable.icon_activity_instagram, overlayColor);
			activityRef.get().speakerIcon = ViewUtils.loadMultiplyTintedDrawable(activityRef.get().getContext(), R.drawable.ic_post_speaker, overlayColor);
			activityRef.get().attendeeIcon = ViewUtils.loadMultiplyTintedDrawable(activityRef.get().getContext(), R.drawable.ic_post_attendee, overlayColor);
			activityRef.get().organizerIcon = ViewUtils.loadMultiplyTintedDrawable(activityRef.get().getContext(), R.drawable.icon_activity_news, overlayColor);

			List<DataRow> posts;

			// A non-blank hashtag selects the hashtag query. Otherwise params[0], the topic id
			// from loadPosts, is used with the source flags.
			if (StringUtil.isBlankOrNull(hashtag))
				posts = new ActivityFeedRepository().fetchFilteredPosts(
						activityRef.get().getContext(), params[0], sortOrder, String.valueOf(page),
						showOrganizer, showSpeaker, showAttendee, showTwitter, showFacebook, showAnyway);
			else
				posts = new ActivityFeedRepository().fetchPostsByHashtag(activityRef.get().getContext(), sortOrder, String.valueOf(page), hashtag, showAnyway);

			// Formatting happens here, off the main thread, so onPostsLoaded receives rows that
			// are ready to display.
			if (posts != null && !posts.isEmpty()) {
				for (DataRow dataRow : posts) {
					activityRef.get().formatPost(dataRow);
				}
			}

			return posts;
		}

		public int getPage() {
			return page;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is only created when showProgress is set, which happens for sort and
			// filter changes and not for paging or swipe refresh.
			if (showProgress) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(activityRef.get().getContext());
					progressDialog.setMessage(AppPrefs.getRawString("general_alert_message_loading"));
				}

				if (!progressDialog.isShowing()) progressDialog.show();
			}
		}

		@Override
		protected void onPostExecute(List<DataRow> dataRows) {
			super.onPostExecute(dataRows);

			// Nothing is delivered once the fragment is gone; the dialog is then left as it is.
			if (activityRef.get() == null) return;

			if (showProgress && progressDialog != null) {
				if (progressDialog.isShowing()) progressDialog.dismiss();

				progressDialog = null;
			}

			activityRef.get().onPostsLoaded(dataRows, isRefresh);
		}

		/**
		 * Runs instead of onPostExecute after cancel(), so a replaced or destroyed load still
		 * closes its dialog but never touches the list.
		 */
		@Override
		protected void onCancelled(List<DataRow> dataRows) {
			super.onCancelled(dataRows);

			if (showProgress && progressDialog != null) {
				if (progressDialog.isShowing()) progressDialog.dismiss();

				progressDialog = null;
			}
		}
	}

	/**
	 * Fetches the signed-in user's registrant row in the background. The application context is
	 * used so the work does not depend on the activity.
	 */
	private class ProfileTask extends AsyncTask<Void, Void, DataRow> {
		private WeakReference<ActivityFeedFragment2> activityRef;

		public ProfileTask(ActivityFeedFragment2 fragment) {
			this.activityRef = new WeakReference<>(fragment);
		}

		@Override
		protected DataRow doInBackground(Void... params) {
			if (activityRef.get() == null) return null;
			if (activityRef.get().getContext() == null) return null;

			return new ActivityFeedRepository().getCurrentUser(activityRef.get().getContext().getApplicationContext());
		}

		@Override
		protected void onCancelled(DataRow dataRow) {
			super.onCancelled(dataRow);
		}

		@Override
		protected void onPostExecute(DataRow dataRows) {
			super.onPostExecute(dataRows);

			if (activityRef.get() == null) return;

			activityRef.get().showRegistrantProfile(dataRows);
		}
	}

	/**
	 * Fills the header avatar. Without an image URL it shows the initials of the first and last
	 * name; with a missing row it only logs.
	 */
	private void showRegistrantProfile(DataRow registrant) {
		if (registrant == null) {
			AppConstants.Logger.logWithTag("ActivityFeedFragment", "Activity Feed UI : Registrant details not found");
		} else {
			String firstName = registrant.getHtml("firstname");
			String lastName = registrant.getHtml("name");
			String imageUrl = registrant.getHtmlOrDefault("imageurl", "");

			if (StringUtil.isBlankOrNull(imageUrl)) {
				profileImage.setVisibility(View.GONE);
				initialText.setVisibility(View.VISIBLE);
				initialText.setText(StringUtil.initials(firstName, lastName));
			} else {
				initialText.setVisibility(View.GONE);
				profileImage.setVisibility(View.VISIBLE);
				ImageUtil.showImageWithPlaceholder(profileImage, imageUrl, R.drawable.icon_bravano);
				profileImage.setContentDescription(imageLabel);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// track this activity screen
		Analytics.trackScreen(this, Analytics.buildScreenName("103", "list", null));
	}

	/**
	 * Request code 0 carries results from the composer and detail screens. The "type" extra
	 * selects which in-place update to apply, so the feed is not reloaded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 0) {
			if (Activity.RESULT_OK == resultCode) {
				if (data == null) return;

				String queryType = data.getStringExtra("type");
				if (StringUtil.isBlankOrNull(queryType)) return;

				if ("KEY_COMMENT_SUCCESS".equals(queryType))
					incrementReplyCount();
				else if ("KEY_POST_SUCCESS".equals(queryType)) {
					String postId = data.getStringExtra("KEY_EXTRA_DATA");

					addNewPost(postId);
				} else if ("KEY_UPDATE_POST".equals(queryType)) {
					String likeCount = data.getStringExtra("KEY_LIKE_COUNT");
					String replyCount = data.getStringExtra("KEY_COMMENT_COUNT");
					String likedByUser = data.getStringExtra("KEY_POST_LIKED_BY_USER");

					updatePostCounts(likeCount, replyCount, likedByUser);
				}
			}

			// Cleared after every code-0 result, even a cancelled one, so a later result cannot
			// update a row that was opened earlier.
			replyPost = null;
			likedPost = null;
		}
	}

	/**
	 * Merges a loaded page into the list and switches between the data and empty-state views. It
	 * runs on the main thread from PostsLoadTask.onPostExecute.
	 */
	private void onPostsLoaded(List<DataRow> posts, boolean isRefresh) {
		if (getView() == null) return;

		View cntView = getView().findViewById(R.id.pb_loading);
		cntView.setVisibility(View.GONE);

		// Because && binds tighter than ||, the data branch is taken when the load returned rows,
		// or when this is not a refresh and rows are already held.
		if (!isRefresh && (this.posts != null && !this.posts.isEmpty()) || (posts != null && !posts.isEmpty())) {
			cntView = getView().findViewById(R.id.view_no_content);
			cntView.setVisibility(View.GONE);

			cntView = getView().findViewById(R.id.view_data);
			cntView.setVisibility(View.VISIBLE);

			sideLine.setVisibility(View.VISIBLE);

			if (this.posts == null) this.posts = new ArrayList<>();

			if (posts != null && !posts.isEmpty()) {
				// The first returned row may be a metadata row holding the total and social
				// counts. It is read and then removed so it is never shown as a post.
				if (posts.get(0).hasValue("KEY_POST_COUNT") && posts.get(0).hasValue("KEY_POST_SOCIAL_COUNT")) {
					int count = Integer.valueOf(posts.get(0).getHtmlOrDefault("KEY_POST_COUNT", "0"));
					socialCount = Integer.valueOf(posts.get(0).getHtmlOrDefault("KEY_POST_SOCIAL_COUNT", "0"));

					// With page 0 the count replaces the total. Otherwise it adds to it: for
					// example, 20 and then 15 give a totalPosts of 35, the offset of the next
					// reloadPosts.
					if (page == 0) totalPosts = count;
					else totalPosts += count;

					posts.remove(0);
				}
			}

			// A refresh replaces the list. A single returned row is appended only if it is not
			// already present. Larger pages are appended without checking.
			if (isRefresh) {
				this.posts = posts;
			} else if (posts != null) {
				if (posts.size() == 1 && !containsPost(this.posts, posts.get(0).getHtml("PostId"))) {
					this.posts.addAll(posts);
				} else if (posts.size() > 1) {
					this.posts.addAll(posts);
				}
			}

			refreshAdapter(isRefresh);

			if (hashtagMode) postTypeIcon.setVisibility(View.GONE);
			else postTypeIcon.setVisibility(View.VISIBLE);
		} else {
			// The empty-state branch still applies a refresh, so an empty reload clears old posts.
			// Both the no-content and data containers are left visible.
			if (this.posts != null) {
				if (isRefresh) {
					if (posts == null) this.posts.clear();
					else this.posts = posts;
				} else if (posts != null) {
					this.posts.addAll(posts);
				}

				refreshAdapter(isRefresh);
			}

			cntView = getView().findViewById(R.id.view_no_content);
			cntView.setVisibility(View.VISIBLE);

			cntView = getView().findViewById(R.id.view_data);
			cntView.setVisibility(View.VISIBLE);

			sideLine.setVisibility(View.GONE);
			postTypeIcon.setVisibility(View.GONE);
		}

		// The poll strip is rebuilt after every load in the general feed, so polls that became
		// active or expired are picked up.
		if (!hashtagMode && showPolls && (StringUtil.isBlankOrNull(topicId) || "TOPIC_ID_GENERAL_".equals(topicId)))
			setupPolls();
	}

	/**
	 * The first call creates the adapter and layout manager. Later calls only redraw, because the
	 * adapter reads the fragment's current posts list on every bind.
	 */
	private void refreshAdapter(boolean scrollToTop) {
		if (adapter == null) {
			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
				@Override
				public boolean canScrollVertically() {
					return false;
				}
			};

			// The adapter copies textColor and shareEnabled here. Both are set in onCreateView,
			// which must have run before the first load finishes.
			adapter = new PostAdapter(this, textColor, shareEnabled, imageLabel);
			postsList.setLayoutManager(layoutManager);
			postsList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();

			// Applied only on redraws with scrollToTop set and at least one item; the first call
			// never uses it.
			if (scrollToTop && adapter.getItemCount() > 0) postsList.scrollToPosition(0);
		}
	}

	/**
	 * Parses the launch arguments and starts the profile and first post loads before any view
	 * exists. onPostsLoaded therefore returns early if the view is not ready yet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// A retained instance is not recreated on configuration changes, so onCreate and its
		// initial load run once for the fragment's lifetime.
		setRetainInstance(true);

		// retrieve the report store
		reportStore = ViewModelProviders.of(getActivity()).get(ReportStore.class);

		if (getArguments() != null) {
			String type = getArguments().getString("type", "");
			// Any other or missing type means a topic feed. In hashtag mode all staff sources are
			// shown and the social sources are turned off.
			hashtagMode = type.equals("KEY_SOURCE_HASHTAG");

			if (hashtagMode) {
				hashtag = getArguments().getString("KEY_EXTRA_DATA", "");

				showOrganizer = true;
				showSpeaker = true;
				showAttendee = true;
				showFacebook = false;
				showTwitter = false;
			} else {
				topicId = getArguments().getString("id");

				showOrganizer = getArguments().getBoolean("organizer", true);
				showSpeaker = getArguments().getBoolean("speaker", true);
				showAttendee = getArguments().getBoolean("attendee", true);
				showFacebook = getArguments().getBoolean("facebook", false);
				showTwitter = getArguments().getBoolean("twitter", false);
			}

			AnalyticsTracker.instance.trackPageViewWithExtra("launcher", getArguments().getString("launcherid", null), "feed");
		}

		// A single UTC formatter is shared by every formatPost call. It is created before the
		// first load is started below.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		if (!NetworkState.isNetworkConnected())
			Toast.makeText(getContext(), AppPrefs.getRawString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();

		if (profileTask != null) {
			profileTask.cancel(true);
			profileTask = null;
		}

		// Any earlier profile task is cancelled first, so only one can deliver to the header.
		profileTask = new ProfileTask(this);
		profileTask.execute();

		// Reset loads start at page 0 with no progress dialog; the list view itself shows its own
		// loading indicator.
		if (hashtagMode)
			loadHashtagPosts(true, page, sortOrder, hashtag, true);
		else
			loadPosts(true, page, sortOrder, showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, false, false, false);

		// Set after the first load has started. It is only read in callbacks and view setup that
		// run later.
		showPolls = LauncherModules.hasLauncher("105") || LauncherModules.hasLauncher("110");
	}

	/**
	 * Item ids 1 (sort) and 2 (filter) must match the cases in onOptionsItemSelected. In hashtag
	 * mode neither item is added.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (hashtagMode) {
			super.onCreateOptionsMenu(menu, inflater);
			return;
		}

		MenuItem stationery = menu.add(0, 1, 0, AppPrefs.getRawString("general_action_sort"));
		stationery.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		stationery.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_sessionfilter, AppPrefs.getInt("navigationColor")));

		MenuItem other = menu.add(0, 2, 1, AppPrefs.getRawString("general_action_filter"));
		other.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		other.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.ic_filter, AppPrefs.getInt("navigationColor")));

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Binds the header, list and poll views and sets up infinite scrolling on the outer
	 * NestedScrollView. The posts list itself has nested scrolling turned off, so the outer view
	 * does the scrolling.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.layout_activity_feed, container, false);

		profileImage = (RoundedImageView) view.findViewById(R.id.iv_profile_picture);
		initialText = (TextView) view.findViewById(R.id.tv_initial);
		postsList = (RecyclerView) view.findViewById(R.id.rv_posts);
		postHint = (TextView) view.findViewById(R.id.tv_post);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.view_swipe_refresh);
		pollList = (RecyclerView) view.findViewById(R.id.recycle_view_poll);
		postsList.setNestedScrollingEnabled(false);
		postTypeIcon = (ImageView) view.findViewById(R.id.iv_post_type);
		pollVoteLayout = (RelativeLayout) view.findViewById(R.id.rel_poll_vote);

		ViewTextHelper.setTextById(view, R.id.no_content_text, "activityfeed_label_no_content_yet");

		int overlayColor = AppPrefs.getInt("actionImageOverlayColor");
		// The post-type icon here marks the poll strip and is tinted with the same overlay color
		// as the post icons.
		if (showPolls) {
			pollVoteLayout.setVisibility(View.VISIBLE);
			postTypeIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.poll_icon_live, overlayColor));
		}

		ViewUtils.applyFontsRecursively((ViewGroup) view);

		textColor = AppPrefs.getInt("textcolor");

		initialText.setTextColor(textColor);

		sideLine = view.findViewById(R.id.side_line);

		final String launcherId = "103";
		shareEnabled = LauncherModules.isSocialShareEnabled(launcherId, EventManager.getInstance().getEventId());
		NestedScrollView mainScroll = (NestedScrollView) view.findViewById(R.id.scroller);
		mainScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				// The bottom is reached when the scroll offset covers the content height minus the
				// viewport. For example, content of 3000 and a viewport of 1000 trigger at scrollY
				// 2000 or more, and only while scrolling down.
				if ((scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight())) &&
						scrollY > oldScrollY) {
					reloadPosts();
				}
			}
		});

		return view;
	}

	/**
	 * Both tasks are cancelled so neither runs its onPostExecute after the fragment is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (profileTask != null) {
			profileTask.cancel(true);
			profileTask = null;
		}

		if (postsTask != null) {
			postsTask.cancel(true);
			postsTask = null;
		}
	}

	/**
	 * Drops view references and the loaded posts and polls, because the retained instance outlives
	 * its views. The next load rebuilds the posts list.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		pollList = null;
		pollAdapter = null;
		adapter = null;
		postTypeIcon = null;
		pollVoteLayout = null;
		progressDialog = null;
		polls = null;
		sideLine = null;
		posts = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				sortPosts();
				break;
			case 2:
				refreshPollFragment();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Code 77 matches the storage request made in sharePost. On a grant the share that was held is
	 * completed; in every case the pending state is cleared.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 77) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				shareImagePost(pendingSharePost, shareView);
			}

			pendingSharePost = null;
			shareView = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updatePollVisibility();
	}

	/**
	 * Remembers the row so that a KEY_COMMENT_SUCCESS result can increase its reply count.
	 */
	private void openComments(DataRow data) {
		replyPost = data;

		openComposer(1, AppPrefs.getRawString("activityfeed_action_comment"), data.values.get("PostId"));
	}

	/**
	 * The view to share must be the post's image-and-text container, which the adapter passes as a
	 * second tag on the share button. Any other view shows an error toast.
	 */
	private void sharePost(DataRow data, View shareView) {
		if (R.id.view_post_image_text != shareView.getId()) {
			Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
			return;
		}

		// From Android M on, both storage permissions must be granted at run time. Without them
		// the share is held until onRequestPermissionsResult.
		if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				shareImagePost(data, shareView);
			} else {
				pendingSharePost = data;
				this.shareView = shareView;

				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(getActivity(), permissions, 77);
			}
		} else {
			shareImagePost(data, shareView);
		}
	}

	/**
	 * Only one share task runs at a time. The image URL stays empty unless the post type is
	 * "picture", so text posts are shared without an image.
	 */
	private void shareImagePost(DataRow post, View shareView) {
		String id = post.values.get("PostId");
		AnalyticsTracker.instance.trackAction("sharepost", "post", id);

		String imageUrl = "";
		String type = post.values.get("Type");

		if (!StringUtil.isBlankOrNull(type) && "picture".equals(type))
			imageUrl = post.values.get("PostImage");

		if (shareTask != null) {
			shareTask.cancel(true);
			shareTask = null;
		}

		// The link is built from the event id and the post id through the cookie URL helper.
		String url = String.format(ServerUrls.getCookieUrl(getContext(), "activityfeed2/event/%1$s/post/%2$s"), EventManager.getInstance().getEventId(), post.getHtml("PostId"), "");

		shareTask = new ShareUtils.ShareImageTask(this, url, shareView, post);
		shareTask.execute(imageUrl);
	}

	/**
	 * Opens the author's profile screen together with the post image. When both name parts are
	 * blank, the user name is sent as the first name.
	 */
	private void openPictureViewer(DataRow data) {
		AnalyticsTracker.instance.trackAction("showpicture", "post", data.values.get("PostId"));

		String firstName = data.values.get("FirstName");
		String lastName = data.values.get("name");

		if (StringUtil.isBlankOrNull(firstName) && StringUtil.isBlankOrNull(lastName))
			firstName = data.getHtmlOrDefault("UserName", "");

		String image = "";

		String type = data.values.get("Type");
		if (!StringUtil.isBlankOrNull(type) && "picture".equals(type))
			image = data.values.get("PostImage");

		Intent i = new Intent();
		i.putExtra("KEY_FIRST_NAME", firstName);
		i.putExtra("KEY_LAST_NAME", lastName);
		i.putExtra("KEY_PROFILE_URL", data.values.get("imageurl"));
		if (!StringUtil.isBlankOrNull(image))
			i.putExtra("KEY_IMAGE_URL", image);

		NavigationUtils.startWithTarget(getActivity(), i, NavigationUtils.PROFILE, " ", NavigationUtils.NavigationTarget.Activity, true);
	}

	private void sortPosts() {
		if (getView() == null || getActivity() == null) return;

		showSortDialog();
	}

	/**
	 * Only 3 (most recent) and 4 (most popular) are acted on; any other value does nothing. Both
	 * restart from offset 0 with a reset load and a progress dialog, but only the popular order
	 * requires a connection.
	 */
	private void applySort(int code) {
		if (code == 4) {
			if (!NetworkState.isNetworkConnected()) {
				Toast.makeText(getContext(), AppPrefs.getRawString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
				return;
			}

			sortOrder = "mostpopular";
			page = 0;
			loadPosts(true, page, sortOrder, showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, true, false, false);
		} else if (code == 3) {
			sortOrder = "mostrecent";
			page = 0;
			loadPosts(true, page, sortOrder, showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, true, false, false);
		}
	}

	/**
	 * Only non-blank values overwrite the row, so a result that carries just a new like count
	 * keeps the old reply count.
	 */
	private void updatePostCounts(String likeCount, String replyCount, String likedByUser) {
		if (likedPost == null
				|| (StringUtil.isBlankOrNull(likeCount)
				&& StringUtil.isBlankOrNull(replyCount)
				&& StringUtil.isBlankOrNull(likedByUser)))
			return;

		if (!StringUtil.isBlankOrNull(likeCount)) likedPost.values.put("LikeCount", likeCount);
		if (!StringUtil.isBlankOrNull(replyCount)) likedPost.values.put("ReplyCount", replyCount);
		if (!StringUtil.isBlankOrNull(likedByUser)) likedPost.values.put("Like", likedByUser);

		if (adapter != null) adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the horizontal poll strip from the local database. It is called after each post
	 * load, so it must work when the list was already set up before.
	 */
	private void setupPolls() {
		polls = new ArrayList<>();
		pollList.setHasFixedSize(true);
		RecyclerView.LayoutManager pollListLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		pollListLayout.setItemPrefetchEnabled(true);
		pollList.setLayoutManager(pollListLayout);
		pollList.setPadding(0, 0, 0, 5);
		polls = loadActivePolls();
		if (polls.size() > 0) {
			pollAdapter = new PollListAdapter(polls, this, getActivity(), "103", false);
			SnapHelper snapHelper = new PagerSnapHelper();
			pollList.clearOnScrollListeners();
			// attachToRecyclerView throws if the RecyclerView already has a fling listener.
			// Clearing it first lets this method attach a new snap helper on every rebuild.
			pollList.setOnFlingListener(null);
			snapHelper.attachToRecyclerView(pollList);
			pollList.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					switch (newState) {
						case RecyclerView.SCROLL_STATE_DRAGGING:
							break;

						case RecyclerView.SCROLL_STATE_IDLE:
							LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
							layoutManager.getChildCount();
							break;
					}
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// The whole poll adapter is redrawn on every scroll step.
					pollAdapter.notifyDataSetChanged();
				}
			});
			View contentView = getView().findViewById(R.id.view_no_content);
			contentView.setVisibility(View.GONE);
			contentView = getView().findViewById(R.id.view_data);
			contentView.setVisibility(View.VISIBLE);
			sideLine.setVisibility(View.VISIBLE);
			postTypeIcon.setVisibility(View.VISIBLE);
			pollList.setAdapter(pollAdapter);
		} else {
			pollList.setVisibility(View.GONE);
		}
	}

	/**
	 * Only refreshes a strip that was already built. An empty result leaves the previous polls on
	 * screen.
	 */
	public void refreshPolls() {
		if (pollAdapter != null) {
			polls = loadActivePolls();
			if (polls.size() > 0) {
				pollAdapter.setPolls(polls);
			}
		}
	}

	/**
	 * Called by the filter panel. It stores the new source flags and reloads from offset 0 with a
	 * progress dialog. The showAnyway argument is not forwarded.
	 */
	public void applyFilters(boolean showOrganizer, boolean showAttendee, boolean showSpeaker, boolean showTwitter, boolean showFacebook, boolean showAnyway) {
		this.showOrganizer = showOrganizer;
		this.showAttendee = showAttendee;
		this.showSpeaker = showSpeaker;
		this.showTwitter = showTwitter;
		this.showFacebook = showFacebook;

		// reset page
		page = 0;
		loadPosts(true, page, sortOrder, showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, true, false, false);
	}

	/**
	 * Looks up the post row's views once and applies the theme text color and the accessibility
	 * labels, so onBindViewHolder only sets content.
	 */
	private static class PostViewHolder extends RecyclerView.ViewHolder {
		private LinearLayout postDetail;
		private RoundedImageView avatar;
		private TextView nameText, timeText, locationText, initial, likeCount, replyCount;
		private MelvovioTextView postText;
		private ImageView postImage, reportIcon;
		private View shareLayout, postImageContainer;
		private View likeView, replyView;
		private ImageView likeIcon, replyIcon;
		private ImageView postTypeIcon, profileTypeIcon;

		private ImageView shareIcon;

		private PostViewHolder(View itemView, int textColor, String imageLabel, String shareLabel) {
			super(itemView);

			postDetail = (LinearLayout) itemView.findViewById(R.id.view_post_detail);

			avatar = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
			initial = (TextView) itemView.findViewById(R.id.tv_initial);
			nameText = (TextView) itemView.findViewById(R.id.tv_name);
			postText = (MelvovioTextView) itemView.findViewById(R.id.tv_post_text);
			postImage = (ImageView) itemView.findViewById(R.id.iv_post_image);

			likeView = itemView.findViewById(R.id.view_like);
			likeIcon = (ImageView) itemView.findViewById(R.id.iv_like);
			likeCount = (TextView) itemView.findViewById(R.id.tv_like);

			replyView = itemView.findViewById(R.id.view_reply);
			replyIcon = (ImageView) itemView.findViewById(R.id.iv_reply);

			replyCount = (TextView) itemView.findViewById(R.id.tv_reply);

			shareIcon = (ImageView) itemView.findViewById(R.id.iv_share);

			postTypeIcon = (ImageView) itemView.findViewById(R.id.iv_post_type);
			timeText = (TextView) itemView.findViewById(R.id.tv_post_time);
			profileTypeIcon = (ImageView) itemView.findViewById(R.id.iv_profile_post_type);
			locationText = (TextView) itemView.findViewById(R.id.tv_location);
			postImageContainer = itemView.findViewById(R.id.view_post_image_text);
			shareLayout = itemView.findViewById(R.id.ll_share);
			reportIcon = (ImageView) itemView.findViewById(R.id.iv_report_abuse_post);

			ViewUtils.applyFontsRecursively((ViewGroup) itemView);

			initial.setTextColor(textColor);
			nameText.setTextColor(textColor);
			postText.setTextColor(textColor);
			likeCount.setTextColor(textColor);
			replyCount.setTextColor(textColor);
			timeText.setTextColor(textColor);
			locationText.setTextColor(textColor);

			avatar.setContentDescription(imageLabel);
			postImage.setContentDescription(imageLabel);
			postTypeIcon.setContentDescription(imageLabel);
			shareIcon.setContentDescription(shareLabel);
			reportIcon.setContentDescription(imageLabel);
		}
	}

	/**
	 * Binds rows from the fragment's posts list by position and handles every click in a row. The
	 * clicked row's DataRow is carried in the view's tag, and each action is routed back to the
	 * fragment through the weak reference.
	 */
	private static class PostAdapter extends RecyclerView.Adapter<PostViewHolder> implements View.OnClickListener {
		private WeakReference<ActivityFeedFragment2> activityRef;
		private int textColor, imageSize;
		private boolean showShare;
		private String imageDescription;
		private String likedText = AppPrefs.getRawString("activityfeed_message_users_liked"),
				commentedText = AppPrefs.getRawString("activityfeed_message_users_commented"),
				shareText = AppPrefs.getRawString("general_action_share"),
				likeText = AppPrefs.getRawString("general_action_like"),
				commentText = AppPrefs.getRawString("activityfeed_action_comment");

		private PostAdapter(ActivityFeedFragment2 fragment, int textColor, boolean showShare, String imageLabel) {
			this.activityRef = new WeakReference<>(fragment);
			this.textColor = textColor;
			this.showShare = showShare;
			// Target size for portrait images: the screen width minus 40dp. For example, 1080 px
			// minus 120 px at 3x density gives 960.
			this.imageSize = fragment.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(40);
			this.imageDescription = imageLabel;
		}

		@Override
		public void onBindViewHolder(PostViewHolder holder, int position) {
			if (activityRef.get() == null) return;

			// The list is read at bind time, so swapping or changing the fragment's posts only
			// needs a notifyDataSetChanged.
			DataRow data = activityRef.get().posts.get(position);
			holder.postText.setModeType(2);
			holder.postText.setModeType(0);
			holder.postText.setModeType(4);

			// Mentions is a JSON array of people. Each one becomes an "@First_Last" pattern that
			// the text view then highlights; malformed JSON leaves the default modes in place.
			String mentions = data.values.get("Mentions");
			if (!StringUtil.isBlankOrNull(mentions)) {
				try {
					JSONArray mentionArray = new JSONArray(mentions);
					int len = mentionArray.length();

					if (len > 0) {
						ArrayList<String> customPattern = new ArrayList<>(len);

						for (int index = 0; index < len; index++) {
							JSONObject jsonObject = mentionArray.getJSONObject(index);
							StringBuilder pattern = new StringBuilder();

							String firstName = jsonObject.optString("FirstName");
							if (!StringUtil.isBlankOrNull(firstName))
								pattern.append("@").append(firstName);

							String lastName = jsonObject.optString("name");
							if (!StringUtil.isBlankOrNull(lastName)) {
								if (StringUtil.isBlankOrNull(pattern.toString())) {
									pattern.append("@");
								} else {
									pattern.append("_");
								}

								pattern.append(lastName);
							}

							// Spaces become underscores: first name "Ann Marie" with last name
							// "Lee" gives "@Ann_Marie_Lee", and a last name alone gives "@Lee".
							customPattern.add(pattern.toString().replaceAll(" ", "_"));
						}

						if (!customPattern.isEmpty()) {
							holder.postText.setModeType(5);
							holder.postText.setCustomPattern(customPattern);
						}
					}
				} catch (JSONException ignored) {
				}
			}

			String first = data.values.get("FirstName");
			String last = data.values.get("name");

			String avatarUrl = data.values.get("imageurl");

			if (StringUtil.isBlankOrNull(avatarUrl)) {
				holder.avatar.setVisibility(View.GONE);
				holder.initial.setVisibility(View.VISIBLE);
				String initial = StringUtil.initials(first, last);
				holder.initial.setText(initial);
			} else {
				holder.avatar.setVisibility(View.VISIBLE);
				holder.initial.setVisibility(View.GONE);
				if (activityRef.get() != null) {
					ImageUtil.showImageWithPlaceholder(holder.avatar, avatarUrl, R.drawable.icon_bravano);
				}
			}

			String fullName = data.values.get("FULL_NAME");
			holder.nameText.setText(fullName);

			String text = data.values.get("PostText");

			if (StringUtil.isBlankOrNull(text)) {
				holder.postText.setVisibility(View.GONE);
			} else {
				holder.postText.setVisibility(View.VISIBLE);

				// The text was URL-decoded in formatPost; here the &#39; entity becomes an
				// apostrophe before display.
				if (text.contains("&#39;"))
					text = text.replace("&#39;", "'");

				holder.postText.setText(text);
				holder.postText.setTag(data);
				holder.postText.setOnClickListener(this);
			}

			String imageUrl = "";
			String type = data.values.get("Type");

			if (!StringUtil.isBlankOrNull(type) && "picture".equals(type))
				imageUrl = data.values.get("PostImage");

			if (StringUtil.isBlankOrNull(imageUrl)) {
				holder.postImage.setVisibility(View.GONE);
			} else {
				if (activityRef.get() != null) {
					String width = data.values.get("width");
					String height = data.values.get("height");

					holder.postImage.setVisibility(View.VISIBLE);

					// Landscape images are shown as they are; portrait and square ones are scaled
					// into an imageSize square. Sizes of 800 by 600 give a plain load; 600 by 800
					// give a 960 by 960 load with the size above. Unparseable sizes leave zeros
					// and fall back to a plain load.
					if (!StringUtil.isBlankOrNull(width) && !StringUtil.isBlankOrNull(height)) {
						int w = 0, h = 0;
						try {
							w = Integer.parseInt(width);
							h = Integer.parseInt(height);
						} catch (NumberFormatException ignored) {
						}

						if (w == 0 && h == 0) {
							ImageUtil.showImage(holder.postImage, imageUrl);
						} else if (w > h) {
							ImageUtil.showImage(holder.postImage, imageUrl);
						} else {
							ImageUtil.showImageScaled(holder.postImage, imageUrl, imageSize, imageSize);
						}
					} else {
						ImageUtil.showImage(holder.postImage, imageUrl);
					}
				}

				holder.postImage.setTag(data);
				holder.postImage.setOnClickListener(this);
			}

			String location = data.getHtmlOrDefault("Location", "");
			if (StringUtil.isBlankOrNull(location)) {
				holder.locationText.setVisibility(View.GONE);
			} else {
				try {
					location = URLDecoder.decode(location, "UTF-8");
				} catch (Exception ignored) {
				}

				holder.locationText.setVisibility(View.VISIBLE);
				holder.locationText.setText(location);
			}

			String postType = data.getValueOrDefault("SourceType", "", false);

			// Posts from instagram, twitter or facebook show their like count but cannot be liked
			// here; only local posts get the click listener.
			if (activityRef.get().likesDisabled) {
				holder.likeView.setVisibility(View.GONE);
			} else {
				String likes = data.values.get("LikeCount");

				if (StringUtil.isBlankOrNull(likes)) {
					holder.likeView.setVisibility(View.GONE);
				} else {
					holder.likeView.setVisibility(View.VISIBLE);

					switch (postType) {
						case "instagram":
						case "twitter":
						case "facebook":
							holder.likeView.setEnabled(false);
							holder.likeView.setOnClickListener(null);
							break;

						default:
							holder.likeView.setEnabled(true);
							holder.likeView.setOnClickListener(this);
							break;
					}

					holder.likeView.setTag(data);

					holder.likeCount.setText(likes);
					holder.likeIcon.setContentDescription(likeText);
					holder.likeView.setContentDescription(String.format(likedText, likes));
				}

				String liked = data.values.get("Like");
				if (!StringUtil.isBlankOrNull(likes)) holder.likeView.setVisibility(View.VISIBLE);
				// The icon is dimmed to 0.2 when there is no count or the user has not liked the
				// post, and shown at full opacity when Like is "1".
				if (StringUtil.isBlankOrNull(likes) || "0".equals(liked)) {
					holder.likeIcon.setAlpha(0.2f);
				} else if ("1".equals(liked)) {
					holder.likeIcon.setAlpha(1f);
				}
			}

			if (activityRef.get().commentsDisabled) {
				holder.replyView.setVisibility(View.GONE);
			} else {
				String comments = data.values.get("ReplyCount");
				if (StringUtil.isBlankOrNull(comments)) {
					holder.replyView.setVisibility(View.GONE);
				} else {
					holder.replyView.setVisibility(View.VISIBLE);

					switch (postType) {
						case "instagram":
						case "twitter":
						case "facebook":
							holder.replyView.setEnabled(false);
							holder.replyView.setOnClickListener(null);
							break;

						default:
							holder.replyView.setEnabled(true);
							holder.replyView.setOnClickListener(this);
							break;
					}

					holder.replyView.setTag(data);
					holder.replyView.setContentDescription(String.format(commentedText, comments));
					holder.replyIcon.setContentDescription(commentText);//Show image description only when icon is visible
					// The reply icon is always dimmed; the reply view is disabled for
					// social-source posts just like the like view.
					holder.replyIcon.setAlpha(0.2f);
					holder.replyCount.setText(comments);
				}
			}

			if (showShare) {
				holder.shareLayout.setVisibility(View.VISIBLE);
				holder.shareLayout.setTag(data);
				// The image container is stored under a second tag key so that onClick can hand it
				// to sharePost as the view to capture.
				holder.shareLayout.setTag(R.id.view_post_image_text, holder.postImageContainer);
				holder.shareLayout.setOnClickListener(this);
			} else {
				holder.shareLayout.setVisibility(View.GONE);
			}

			String time = data.values.get("TimeStampCreated");
			if (StringUtil.isBlankOrNull(time) || activityRef.get().dateFormat == null) {
				holder.timeText.setVisibility(View.GONE);
			} else {
				holder.timeText.setVisibility(View.VISIBLE);
				holder.timeText.setText(time);
			}

			// Holders are recycled, so the white border and the hidden profile icon are reset on
			// every bind before speaker posts change them.
			GradientDrawable gradientDrawable = null;
			Drawable background = holder.postDetail.getBackground();
			if (background instanceof GradientDrawable) {
				gradientDrawable = (GradientDrawable) background;
				gradientDrawable.setStroke(2, Color.WHITE);
			}
			holder.profileTypeIcon.setVisibility(View.GONE);

			if (StringUtil.isBlankOrNull(postType)) {
				holder.postTypeIcon.setImageDrawable(activityRef.get().defaultIcon);
			} else {
				switch (postType) {
					case "twitter":
						holder.postTypeIcon.setImageDrawable(activityRef.get().twitterIcon);
						break;
					case "instagram":
						holder.postTypeIcon.setImageDrawable(activityRef.get().instagramIcon);
						break;
					case "facebook":
						holder.postTypeIcon.setImageDrawable(activityRef.get().facebookIcon);
						break;
					case "speaker":
						holder.postTypeIcon.setImageDrawable(activityRef.get().speakerIcon);
						holder.profileTypeIcon.setVisibility(View.VISIBLE);
						holder.profileTypeIcon.setImageDrawable(activityRef.get().speakerIcon);
						if (gradientDrawable != null) {
						   gradientDrawable.setStroke(2, AppPrefs.getInt("actionImageOverlayColor"));
						}
						break;
					case "organizer":
						holder.postTypeIcon.setImageDrawable(activityRef.get().organizerIcon);
						break;
					case "attendee":
						holder.postTypeIcon.setImageDrawable(activityRef.get().attendeeIcon);
						break;
					default:
						holder.postTypeIcon.setImageDrawable(activityRef.get().defaultIcon);
						break;
				}
			}

			// The whole row opens the post detail through the default branch in onClick, and the
			// report icon reaches its own case.
			holder.itemView.setTag(data);
			holder.itemView.setOnClickListener(this);

			holder.reportIcon.setTag(data);
			holder.reportIcon.setOnClickListener(this);
		}

		/**
		 * Every click listener set in onBindViewHolder lands here. Views without a DataRow tag are
		 * ignored, and the view id selects the action.
		 */
		@Override
		public void onClick(View v) {
			if (activityRef.get() == null) return;
			if (!(v.getTag() instanceof DataRow)) return;

			final DataRow data = (DataRow) v.getTag();

			switch (v.getId()) {
				case R.id.iv_post_image:
					activityRef.get().openPictureViewer(data);
					break;

				case R.id.tv_post_text:
					activityRef.get().openPost(data, showShare);
					break;

				case R.id.view_like:
					if (!NetworkState.isNetworkConnected()) {
						Toast.makeText(activityRef.get().getContext(), AppPrefs.getRawString("checkin_label_no_internet"), Toast.LENGTH_LONG).show();
						return;
					}

					// Liking, replying and sharing need a logged-in user; otherwise the login flow
					// starts and the action is dropped.
					if (!activityRef.get().isLoggedIn()) {
						activityRef.get().startLogin();
						break;
					}

					final Context context = v.getContext().getApplicationContext();
					// The callback receives the row that was liked and the server's result row. It
					// copies the new like state and count into the displayed row and redraws.
					activityRef.get().likePost(context, data, new ActivityFeedRepository.ResultCallback() {
						@Override
						public void onResult(Object data, Object result) {
							if (data == null || result == null) return;

							DataRow pd = null;
							if (data instanceof DataRow)
								pd = (DataRow) data;

							DataRow rd = null;
							if (result instanceof DataRow)
								rd = (DataRow) result;

							if (pd == null || rd == null) return;

							pd.values.put("Like", rd.values.get("Like"));
							pd.values.put("LikeCount", rd.values.get("LikeCount"));

							notifyDataSetChanged();
						}
					});
					break;

				case R.id.view_reply:
					if (!activityRef.get().isLoggedIn()) {
						activityRef.get().startLogin();
						break;
					}

					activityRef.get().openComments(data);
					break;

				case R.id.ll_share:
					if (!activityRef.get().isLoggedIn()) {
						activityRef.get().startLogin();
						break;
					}

					activityRef.get().sharePost(data, (View) v.getTag(R.id.view_post_image_text));
					break;

				case R.id.iv_report_abuse_post:
					// The post is marked in the activity-scoped report store before the
					// confirmation dialog opens.
					activityRef.get().reportStore.markReported(data);
					ReportAbuseDialog reportAbuseDialog = new ReportAbuseDialog(activityRef.get().getActivity(), activityRef.get().reportStore.getUserId(), activityRef.get().progressDialog);
					reportAbuseDialog.confirmReportAbuse();
					break;

				default:
					activityRef.get().openPost(data, showShare);
					break;
			}
		}

		@Override
		public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_activity_feed_post, parent, false);
			return new PostViewHolder(itemView, textColor, imageDescription, shareText);
		}

		@Override
		public int getItemCount() {
			// Returns 0 while the fragment is gone or its list has been cleared by onDestroyView.
			return (activityRef.get() == null || activityRef.get().posts == null) ? 0 : activityRef.get().posts.size();
		}
	}

	/**
	 * Uses views bound in onCreateView. Hashtag feeds get no add-post bar and no swipe refresh.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (hashtagMode) {
			swipeRefresh.setEnabled(false);
			swipeRefresh.setRefreshing(false);
		} else {
			View addPost = view.findViewById(R.id.view_add_post);
			addPost.setVisibility(View.VISIBLE);

			swipeRefresh.setOnRefreshListener(this);
		}

		view.setBackgroundColor(Color.parseColor("#eeeeee"));

		postHint.setText(AppPrefs.getRawString("activityfeed_label_on_your_mind"));

		// Logged-in users open the composer for a new post in the current topic; others are sent
		// to login.
		postHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLoggedIn()) {
					openComposer(2, AppPrefs.getRawString("activityfeed_action_post"), topicId);
					return;
				}

				startLogin();
			}
		});
	}

	/**
	 * Restarts the topic feed from offset 0 and rechecks the poll strip. The spinner is stopped at
	 * once, and the load finishes in the background.
	 */
	@Override
	public void onRefresh() {
		page = 0;
		updatePollVisibility();
		loadPosts(true, page, sortOrder, showOrganizer, showAttendee, showSpeaker, showFacebook, showTwitter, false, false, false);
		swipeRefresh.setRefreshing(false);
	}
}
