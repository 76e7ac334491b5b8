/*
 * Shows a horizontal strip of topics loaded in the background, hosts a child feed fragment in the
 * R.id.fl_view container, and offers a filter panel of six toggle icons. onViewCreated binds the
 * views, applies the event's social-feed setting, starts TopicsLoadTask and opens the general feed
 * at once through openTopicFeed(null). The task's result reaches showTopics, which builds a
 * TopicAdapter; tapping a topic marks it selected and replaces the child fragment through
 * openTopicFeed. The six show* flags are shared state: saveFilterState copies them into the
 * child's extras, and the panel's click listener flips them and pushes them to an
 * ActivityFeedFragment2 child through applyFilters. Activity and permission results are forwarded
 * to whatever fragment sits in fl_view.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;
import app.database.AppDatabase;

import java.lang.ref.WeakReference;
import java.util.List;

public class ActivityFeedFragment extends BaseFragment {

    /**
     * Horizontal list of topics; it is hidden in showTopics when there is nothing to show.
     */
    private RecyclerView topicList;
    private TopicAdapter topicAdapter;
    private ProgressBar loadingBar;

    private ImageView newsToggle;
    private ImageView speakerToggle;
    private ImageView attendeeToggle;
    private ImageView facebookToggle;
    private ImageView twitterToggle;
    private ImageView instagramToggle;

    /**
     * Filter flags, all true at start, meaning every post source is shown. openTopicFeed rewrites
     * the Twitter and Facebook pair per topic, and onViewCreated clears that pair when social
     * feeds are disabled.
     */
    private boolean showOrganizer = true;
    private boolean showSpeaker = true;
    private boolean showAttendee = true;
    private boolean showTwitter = true;
    private boolean showFacebook = true;
    private boolean showInstagram = true;
    /**
     * Read from the "title" argument in onCreate and copied into every child bundle; it stays null
     * when the fragment has no arguments.
     */
    private String title;
    private View filterView;
    private View postsView;

    /**
     * Kept so the running load can be cancelled in onDestroyView and before a new load starts in
     * onViewCreated.
     */
    private TopicsLoadTask loadTask;

    /**
     * Writes the six flags under fixed keys, so the current filter state travels with the intent
     * extras built in openTopicFeed.
     */
    private void saveFilterState(Bundle b) {
        b.putBoolean("organizer", showOrganizer);
        b.putBoolean("speaker", showSpeaker);
        b.putBoolean("attendee", showAttendee);
        b.putBoolean("facebook", showFacebook);
        b.putBoolean("twitter", showTwitter);
        b.putBoolean("instagram", showInstagram);
    }

    /**
     * Removes the fragment in fl_view. Each guard returns silently and any exception is swallowed,
     * so the caller gets no signal about whether a removal happened.
     */
    private void clearDetailFragment() {
        try {
            if (getActivity() == null) {
                return;
            }
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if (fm == null) {
                return;
            }
            if (getView() == null) {
                return;
            }
            if (getView().findViewById(R.id.fl_view) == null) {
                return;
            }
            Fragment originalFragment = fm.findFragmentById(R.id.fl_view);
            if (originalFragment == null) {
                return;
            }
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(originalFragment);
            transaction.commit();
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * A null or empty list hides the strip. So does a repository topic count of zero or less, even
     * when rows were loaded. A null list arrives when the background task found no context. Each
     * call builds a new adapter and layout manager.
     */
    private void showTopics(List<DataRow> topicRows) {
        if (topicRows == null || topicRows.isEmpty() || new ActivityFeedRepository().countTopics() <= 0) {
            topicList.setVisibility(View.GONE);
        } else {
            topicList.setVisibility(View.VISIBLE);
            topicAdapter = new TopicAdapter(topicRows);
            topicList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            topicList.setAdapter(topicAdapter);
        }
    }

    /**
     * Builds an Intent whose "clazz" extra names the fragment class to create, then swaps it into
     * fl_view. A null item or blank id opens the general feed, "TOPIC_ID_SUBSCRIBE" opens
     * SelectTopicFragment without filter state, and any other id opens that topic's feed with an
     * "id" extra.
     */
    private void openTopicFeed(DataRow item) {
        Intent intent = new Intent();

        if (item == null) {
            // Open general activity feed
            intent.putExtra("clazz", ActivityFeedFragment2.class.getCanonicalName());
            Bundle b = new Bundle();
            b.putString("title", title);
            saveFilterState(b);
            intent.putExtras(b);

        } else {
            String topic_id = item.values.get("id");
            if (StringUtil.isBlankOrNull(topic_id)) {
                // General topic
                intent.putExtra("clazz", ActivityFeedFragment2.class.getCanonicalName());
                Bundle b = new Bundle();
                b.putString("title", title);
                saveFilterState(b);
                intent.putExtras(b);

            } else if ("TOPIC_ID_SUBSCRIBE".equals(topic_id)) {
                // Follow/subscribe
                intent.putExtra("clazz", SelectTopicFragment.class.getCanonicalName());
                // The topic-selection screen gets the notify flag and the title only; the six
                // filter flags are not written for this case.
                intent.putExtra("KEY_NOTIFY_RESULT", true);
                Bundle b = new Bundle();
                b.putString("title", title);
                intent.putExtras(b);

            } else {
                // Open specific topic feed
                if ("TOPIC_ID_GENERAL_".equals(topic_id)) {
                    twitterToggle.setVisibility(View.VISIBLE);
                    facebookToggle.setVisibility(View.VISIBLE);
                    showTwitter = true;
                    showFacebook = true;
                } else {
                    twitterToggle.setVisibility(View.GONE);
                    facebookToggle.setVisibility(View.GONE);
                    showTwitter = false;
                    showFacebook = false;
                }

                intent.putExtra("clazz", ActivityFeedFragment2.class.getCanonicalName());
                Bundle b = new Bundle();
                b.putString("title", title);
                saveFilterState(b);
                intent.putExtras(b);
                intent.putExtra("id", item.values.get("id"));
            }
        }

        // The current event's row decides the up-arrow extra: only a launcherview value of exactly
        // "slidein" sets showHomeAsUpKey to false, and a missing value reads as "".
        if (AppDatabase.getRowWhere("events", "id", EventManager.getInstance().getEventId()).getString("launcherview", "").equals("slidein")) {
            intent.putExtra(showHomeAsUpKey, false);
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            // The replace is committed only when this fragment's view contains the fl_view
            // container; otherwise the intent is built but nothing is shown.
            if (transaction != null && getView().findViewById(R.id.fl_view) != null) {
                transaction.replace(R.id.fl_view, NavigationUtils.createFragmentFromIntent(getActivity(), intent)).commit();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The cast requires the child in fl_view to be a BaseFragment; with an empty container
        // nothing is forwarded.
        BaseFragment f = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_view);
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Dereferences topicAdapter, so call it only after showTopics has built an adapter; the
     * adapter is null before that and after onDestroyView. Re-enables topic clicks that
     * showLoading blocked.
     */
    public void hideLoading() {
        loadingBar.setVisibility(View.GONE);
        topicAdapter.clickEnabled = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString("title");
            getActivity().setTitle(title);
        }
    }

    /**
     * With the panel open, it closes the panel and makes the posts area reachable by accessibility
     * services again. With it closed, it hides the posts area from them, refreshes every icon and
     * its alpha (1.0 for on, 0.2 for off), and attaches the click listener.
     */
    public void toggleFilterPanel() {
        if (filterView.getVisibility() == View.VISIBLE) {
            filterView.setVisibility(View.GONE);
            postsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else {
            // IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS exists only from API 19, so older
            // versions mark the topic list and the feed container one by one instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                postsView.findViewById(R.id.rv_topic).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                postsView.findViewById(R.id.fl_view).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            } else {
                postsView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            filterView.setVisibility(View.VISIBLE);

            // Speaker and attendee icons are forced visible on every opening. Twitter, Facebook
            // and Instagram keep whatever visibility was set elsewhere.
            speakerToggle.setVisibility(View.VISIBLE);
            attendeeToggle.setVisibility(View.VISIBLE);

            newsToggle.setImageResource(R.drawable.feed_news_on);
            speakerToggle.setImageResource(R.drawable.ic_filter_speaker);
            attendeeToggle.setImageResource(R.drawable.ic_filter_attendee);
            twitterToggle.setImageResource(R.drawable.feed_twitter_on);
            facebookToggle.setImageResource(R.drawable.feed_facebook_on);
            instagramToggle.setImageResource(R.drawable.feed_instagram_on);

            if (showOrganizer) {
                newsToggle.setAlpha(1.0f);
            } else {
                newsToggle.setAlpha(0.2f);
            }

            if (showSpeaker) {
                speakerToggle.setAlpha(1.0f);
            } else {
                speakerToggle.setAlpha(0.2f);
            }

            if (showAttendee) {
                attendeeToggle.setAlpha(1.0f);
            } else {
                attendeeToggle.setAlpha(0.2f);
            }

            if (showTwitter) {
                twitterToggle.setAlpha(1.0f);
            } else {
                twitterToggle.setAlpha(0.2f);
            }

            if (showFacebook) {
                facebookToggle.setAlpha(1.0f);
            } else {
                facebookToggle.setAlpha(0.2f);
            }

            if (showInstagram) {
                instagramToggle.setAlpha(1.0f);
            } else {
                instagramToggle.setAlpha(0.2f);
            }

            // A new listener is built and attached on each opening. It flips only the flag whose
            // view id matches, updates that icon's alpha, then pushes all six flags to the child.
            View.OnClickListener toggleListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Toggle selected option
                    switch (v.getId()) {
                        case R.id.toggle_news:
                            showOrganizer = !showOrganizer;
                            if (showOrganizer) {
                                newsToggle.setAlpha(1.0f);
                            } else {
                                newsToggle.setAlpha(0.2f);
                            }
                            break;
                        case R.id.iv_speaker:
                            showSpeaker = !showSpeaker;
                            if (showSpeaker) {
                                speakerToggle.setAlpha(1.0f);
                            } else {
                                speakerToggle.setAlpha(0.2f);
                            }
                            break;
                        case R.id.iv_attendee:
                            showAttendee = !showAttendee;
                            if (showAttendee) {
                                attendeeToggle.setAlpha(1.0f);
                            } else {
                                attendeeToggle.setAlpha(0.2f);
                            }
                            break;
                        case R.id.toggle_twitter:
                            showTwitter = !showTwitter;
                            if (showTwitter) {
                                twitterToggle.setAlpha(1.0f);
                            } else {
                                twitterToggle.setAlpha(0.2f);
                            }
                            break;
                        case R.id.toggle_facebook:
                            showFacebook = !showFacebook;
                            if (showFacebook) {
                                facebookToggle.setAlpha(1.0f);
                            } else {
                                facebookToggle.setAlpha(0.2f);
                            }
                            break;
                        case R.id.toggle_instagram:
                            showInstagram = !showInstagram;
                            if (showInstagram) {
                                instagramToggle.setAlpha(1.0f);
                            } else {
                                instagramToggle.setAlpha(0.2f);
                            }
                            break;
                    }

                    // Update feed
                    Fragment fileFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_view);
                    // Only an ActivityFeedFragment2 child receives the filters; a
                    // SelectTopicFragment child gets nothing. Note the argument order: organizer,
                    // attendee, speaker, then twitter, facebook, instagram.
                    if (fileFragment instanceof ActivityFeedFragment2) {
                        ((ActivityFeedFragment2) fileFragment).applyFilters(showOrganizer, showAttendee, showSpeaker, showTwitter, showFacebook, showInstagram);
                    }
                }
            };
            newsToggle.setOnClickListener(toggleListener);
            speakerToggle.setOnClickListener(toggleListener);
            attendeeToggle.setOnClickListener(toggleListener);
            twitterToggle.setOnClickListener(toggleListener);
            facebookToggle.setOnClickListener(toggleListener);
            instagramToggle.setOnClickListener(toggleListener);
        }
    }

    /**
     * Does nothing until the topic list has loaded and an adapter exists.
     */
    public void updateTopic(DataRow rowSubscription) {
        if (topicAdapter == null) {
            return;
        }

        topicAdapter.updateSubscription(rowSubscription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_activity_activity_feed, container, false);
    }

    /**
     * A cancelled AsyncTask never reaches onPostExecute, so showTopics cannot run against the
     * destroyed view. Dropping the adapter makes updateTopic a no-op afterwards.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        topicAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards permission results the same way as onActivityResult, after the base class has
        // handled them.
        BaseFragment f = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fl_view);
        if (f != null) {
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topicList = (RecyclerView) view.findViewById(R.id.rv_topic);
        filterView = view.findViewById(R.id.view_filter);
        // Clicking the panel's own background calls toggleFilterPanel, which closes the panel.
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilterPanel();
            }
        });
        view.findViewById(R.id.filter).setBackgroundColor(Color.WHITE);
        postsView = view.findViewById(R.id.viewPosts);
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        newsToggle = (ImageView) view.findViewById(R.id.toggle_news);
        speakerToggle = (ImageView) view.findViewById(R.id.iv_speaker);
        attendeeToggle = (ImageView) view.findViewById(R.id.iv_attendee);
        facebookToggle = (ImageView) view.findViewById(R.id.toggle_facebook);
        twitterToggle = (ImageView) view.findViewById(R.id.toggle_twitter);
        instagramToggle = (ImageView) view.findViewById(R.id.toggle_instagram);

        // Hide Facebook and Instagram icons
        facebookToggle.setVisibility(View.GONE);
        // Facebook comes back when the general topic is opened in openTopicFeed. Nothing here ever
        // makes the Instagram icon visible again.
        instagramToggle.setVisibility(View.GONE);

        // Accessibility labels come from configured strings; the Instagram icon gets none.
        newsToggle.setContentDescription(AppPrefs.getLabel("activityfeed_label_organiser_post"));
        speakerToggle.setContentDescription(AppPrefs.getLabel("activityfeed_label_speaker_post"));
        attendeeToggle.setContentDescription(AppPrefs.getLabel("activityfeed_label_attendee_post"));
        facebookToggle.setContentDescription(AppPrefs.getLabel("activityfeed_label_facebook_post"));
        twitterToggle.setContentDescription(AppPrefs.getLabel("activityfeed_label_twitter_post"));

        // The setting is looked up by the current event id with a default of "0", so only an
        // explicit "1" turns off the social filters.
        if ("1".equals(AppDatabase.getRowWhere("activityfeedsettings", "eventid",
                EventManager.getInstance().getEventId()).getString("disable_socialfeeds", "0"))) {
            // Social feeds disabled: turn off and hide the Facebook and Twitter filters
            showFacebook = false;
            showTwitter = false;
            facebookToggle.setVisibility(View.GONE);
            twitterToggle.setVisibility(View.GONE);
        }

        // Retrieve topics
        if(loadTask != null) {
            // Cancels an earlier load so that only one result is delivered to the view being
            // created.
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new TopicsLoadTask(this);
        loadTask.execute();

        // Fills the child container with the general feed straight away, without waiting for the
        // topics, so a feed appears even when the strip stays hidden.
        openTopicFeed(null);
    }

    /**
     * Blocks topic taps while loading; like hideLoading, it needs an existing adapter.
     */
    public void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);
        topicAdapter.clickEnabled = false;
    }

    private class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        public TopicViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }

    /**
     * Serves as the click listener for every item and finds the tapped row through the view tag.
     * Selection is kept both as a "KEY_TOPIC_SELECTED" value of "1" in a row's map and as the
     * selectedTopic reference.
     */
    private class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> implements View.OnClickListener {

        private List<DataRow> topics;
        private DataRow selectedTopic;

        /**
         * Switched by showLoading and hideLoading; while false, taps on topics are ignored.
         */
        public boolean clickEnabled = true;

        public TopicAdapter(List<DataRow> topics) {
            this.topics = topics;
        }

        @Override
        public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_text_item,
                    parent, false);
            TopicViewHolder pvh = new TopicViewHolder(v);
            return pvh;
        }

        @Override
        public void onBindViewHolder(TopicViewHolder holder, int position) {
            DataRow row = topics.get(position);
            holder.label.setText(row.values.get("name"));

            // selectedTopic is refreshed during binding, so it points at the last bound row marked
            // "1". Marked rows that have not been bound yet do not update it.
            if ("1".equals(row.values.get("KEY_TOPIC_SELECTED"))) {
                holder.label.setTextColor(Color.parseColor("#4a4a4a"));
                selectedTopic = row;
            } else {
                holder.label.setTextColor(Color.parseColor("#bcbcbc"));
            }

            holder.itemView.setTag(row);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            if (topics == null) return 0;
            return topics.size();
        }

        @Override
        public void onClick(View v) {
            // The new row is marked before the old one is cleared. If the tapped row is already
            // selected, it is set to "1" and then back to "0", so it ends up without the highlight
            // while its feed is still reopened.
            if (v.getTag() instanceof DataRow && clickEnabled) {
                DataRow item = (DataRow) v.getTag();
                item.values.put("KEY_TOPIC_SELECTED", "1");
                if (selectedTopic != null) {
                    selectedTopic.values.put("KEY_TOPIC_SELECTED", "0");
                }
                selectedTopic = item;
                // A full rebind is needed because both the old and the new row change colour.
                notifyDataSetChanged();

                openTopicFeed(item);
            }
        }

        /**
         * Matches rows by "id". A matching row is removed unless "Subscribed" is "1". A row not in
         * the list that is subscribed is inserted at size-1, ahead of the last entry. For example,
         * [General, A, B, Subscribe] plus a subscribed C becomes [General, A, B, C, Subscribe]. A
         * matched row that is still subscribed changes nothing except the rebind.
         */
        public synchronized void updateSubscription(DataRow rowSubscription) {
            if (rowSubscription == null) return;

            String subscribed = rowSubscription.values.get("Subscribed");
            boolean inList = false;
            for (DataRow row : topics) {
                if (row.values.get("id").equals(rowSubscription.values.get("id"))) {
                    inList = true;
                    if (!"1".equals(subscribed)) {
                        // Removing while iterating is followed straight away by break, so the
                        // iterator is never advanced after the change.
                        topics.remove(row);
                    }
                    break;
                }
            }
            if (!inList && "1".equals(subscribed)) {
                // Insert before subscribe item
                topics.add(topics.size() - 1, rowSubscription);
            }
            notifyDataSetChanged();
        }

    }

    /**
     * Builds the topic list off the main thread and hands it to showTopics on the main thread,
     * reaching the fragment through a WeakReference.
     */
    private class TopicsLoadTask extends AsyncTask<Void, Void, List<DataRow>> {

        private WeakReference<ActivityFeedFragment> activityRef;

        private TopicsLoadTask(ActivityFeedFragment activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<DataRow> doInBackground(Void... params) {
            // Returns null when the fragment is gone or detached. showTopics treats null as an
            // empty list.
            if(activityRef.get() == null || activityRef.get().getContext() == null) {
                return null;
            }
            // The application context is passed so the repository does not hold the fragment's
            // context.
            return new ActivityFeedRepository().buildTopicList(activityRef.get().getContext().getApplicationContext());
        }

        @Override
        protected void onPostExecute(List<DataRow> dataRows) {
            super.onPostExecute(dataRows);

            // Covers a fragment that was collected while loading; a cancelled task never gets
            // here.
            if(activityRef.get() == null) {
                return;
            }
            activityRef.get().showTopics(dataRows);
        }
    }
}
