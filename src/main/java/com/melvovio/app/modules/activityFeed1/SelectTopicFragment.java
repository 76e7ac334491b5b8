/*
 * Loads the topic list on a background AsyncTask, shows it in a RecyclerView, and toggles each
 * topic's follow state on a plain background thread. TopicLoadTask hands its result to showTopics,
 * which builds a TopicAdapter. A tap on a row's button calls toggleTopicSubscription with the
 * adapter as callback, and onResult flips that row's "Subscribed" flag in place and redraws. The
 * KEY_NOTIFY_RESULT argument, read once in onCreate, chooses between passing each change to any
 * ActivityFeedFragment and offering the "Next" menu item. The load task is cancelled and the list
 * view dropped in onDestroyView, so a late result finds no view and is ignored.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.lang.ref.WeakReference;
import java.util.List;

import appsettings.AppPrefs;

/**
 * Lists every activity-feed topic of the event with a follow/unfollow button
 * (activityFeedChannel/subscribe|unsubscribe). Opened from the feed's "Subscribe" entry with
 * KEY_NOTIFY_RESULT, each change is handed to the ActivityFeedFragment hosting it
 * (updateTopic); opened in the onboarding flow, "Next" goes on to the feed.
 */
public class SelectTopicFragment extends BaseFragment {

    /**
     * Static and holding the fragment only weakly, so a load still running does not keep a
     * destroyed fragment in memory.
     */
    private static class TopicLoadTask extends AsyncTask<Context, Void, List<DataRow>> {
        private final WeakReference<SelectTopicFragment> fragmentRef;

        TopicLoadTask(SelectTopicFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<DataRow> doInBackground(Context... contexts) {
            // Runs off the main thread with the application context passed from onViewCreated, so
            // no activity is held during the fetch.
            return new ActivityFeedRepository().fetchTopics(contexts[0], false);
        }

        @Override
        protected void onPostExecute(List<DataRow> topics) {
            // Runs on the main thread, and AsyncTask skips it after cancel; a collected fragment
            // is skipped here, and a destroyed view is skipped in showTopics.
            if (fragmentRef.get() != null) {
                fragmentRef.get().showTopics(topics);
            }
        }
    }

    private static class TopicViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView statusButton;

        TopicViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            statusButton = itemView.findViewById(R.id.tv_status);
        }
    }

    /**
     * An inner class so it can read the fragment's textColor and notifyResult and call getContext;
     * it is also the callback of each subscription toggle and gets the tapped row back as data.
     */
    private class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> implements ActivityFeedRepository.ResultCallback {
        private final List<DataRow> topics;

        TopicAdapter(List<DataRow> topics) {
            this.topics = topics;
        }

        @NonNull
        @Override
        public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_topic_list_item, parent, false);
            ViewUtils.applyFontsRecursively((ViewGroup) view);
            return new TopicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
            final DataRow topic = topics.get(position);
            holder.nameText.setText(topic.values.get("name"));
            holder.nameText.setTextColor(textColor);
            // A "Subscribed" value of "1" means followed, so the button offers unfollow; any other
            // value, including none, offers follow.
            boolean subscribed = "1".equals(topic.values.get("Subscribed"));
            holder.statusButton.setText(AppPrefs.getLabel(subscribed ? "activityfeed_action_unfollow" : "activityfeed_action_follow"));
            holder.statusButton.setTextColor(textColor);
            holder.statusButton.setOnClickListener(v -> {
                final Context context = getContext();
                // A detached fragment has no context, so the tap is dropped.
                if (context == null) {
                    return;
                }
                // Only the application context goes to the worker thread, so the request does not
                // keep the activity alive.
                final Context appContext = context.getApplicationContext();
                new Thread(() -> new ActivityFeedRepository().toggleTopicSubscription(appContext, topic, TopicAdapter.this)).start();
            });
        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public void onResult(Object data, Object result) {
            // Only a DataRow together with a result of Boolean.TRUE counts as success; anything
            // else leaves the row unchanged.
            if (!(data instanceof DataRow) || !Boolean.TRUE.equals(result)) {
                return;
            }
            DataRow topic = (DataRow) data;
            // Flips the flag on the same DataRow object the list holds, "1" to "0" and anything
            // else to "1", so the rebind below shows the new label without reloading the topics.
            topic.values.put("Subscribed", "1".equals(topic.values.get("Subscribed")) ? "0" : "1");
            notifyDataSetChanged();
            // Set only when the screen was opened from the feed.
            if (notifyResult) {
                notifyFeed(topic);
            }
        }
    }

    private TopicLoadTask loadTask;
    private RecyclerView topicList;
    private boolean notifyResult;
    private int textColor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Missing arguments count as false, which is the onboarding case.
        notifyResult = arguments != null && arguments.getBoolean("KEY_NOTIFY_RESULT", false);
        // The "Next" item appears only in onboarding; when opened from the feed, changes are
        // passed back instead.
        setHasOptionsMenu(!notifyResult);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_select_speaker, container, false);
        topicList = view.findViewById(R.id.rv_speaker);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textColor = AppPrefs.getInt("textcolor");
        TextView messageText = view.findViewById(R.id.tv_message);
        messageText.setText(AppPrefs.getLabel("activityfeed_title_selecttopics"));
        messageText.setTextColor(textColor);
        ViewTextHelper.setTextById(view, R.id.no_content_text, "ask_a_question_label_content_unavailable");
        ViewUtils.applyFontsRecursively((ViewGroup) view);

        // A task left from an earlier view of this fragment is cancelled before the new one
        // starts, so only the latest load reaches showTopics.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new TopicLoadTask(this);
        loadTask.execute(view.getContext().getApplicationContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here and clearing topicList is what makes showTopics ignore a result that
        // arrives after the view is gone.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        topicList = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Item id 111 is matched again in onOptionsItemSelected, so both places must change
        // together.
        MenuItem item = menu.add(0, 111, 0, AppPrefs.getLabel("form_action_next"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == 111) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                NavigationUtils.navigate(activity, new Intent(), NavigationUtils.ACTIVITY_FEED,
                        AppPrefs.getLabel("activityfeed_label_activity_feed"), NavigationUtils.NavigationTarget.ActivityChild, true);
            }
            // The click counts as handled even when there is no activity to navigate from.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showTopics(List<DataRow> topics) {
        View view = getView();
        if (view == null || topicList == null) {
            return;
        }
        // The spinner is hidden on every result, empty or not.
        view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
        // A null result or one with no rows shows the no-content view instead of the list.
        if (topics == null || topics.isEmpty()) {
            view.findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            view.findViewById(R.id.view_data).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.view_no_content).setVisibility(View.GONE);
            view.findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            // Each result gets a fresh layout manager and adapter.
            topicList.setLayoutManager(new LinearLayoutManager(getContext()));
            topicList.setAdapter(new TopicAdapter(topics));
        }
    }

    /** The feed home (ActivityFeedFragment) holds this screen in its fl_view. */
    private void notifyFeed(DataRow topic) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Every ActivityFeedFragment among the activity's top-level fragments gets the changed
        // topic; if there is none, the change stays local to this list.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActivityFeedFragment) {
                ((ActivityFeedFragment) fragment).updateTopic(topic);
            }
        }
    }
}
