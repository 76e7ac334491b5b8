/*
 * Lets the user pick speakers to follow in a two-column grid and then go on through a "next" menu
 * action. onCreate starts a SpeakerLoadTask that fetches speaker rows through
 * ActivityFeedRepository and caches the follow and unfollow labels on the fragment. showSpeakers
 * receives the result and stores it in loadedSpeakers and speakersLoaded, so onViewCreated can
 * replay it when the view is built after the data arrives; the fragment retains its instance
 * across recreation. SpeakerAdapter binds each row, and a tap on a status button toggles that
 * speaker's follow state on a worker thread. Its onResult callback flips the row's "Following"
 * flag and redraws the grid. The next action opens topic selection when any topics exist,
 * otherwise the activity feed.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.GridSpacingItemDecoration;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;
import app.database.AppDatabase;
import appsettings.AppPrefs;

import java.lang.ref.WeakReference;
import java.util.List;

public class SpeakerSelectFragment extends BaseFragment {

    /**
     * Holds the fragment only weakly, so that a load still in progress does not keep a destroyed
     * fragment alive; each step first checks that the fragment still exists.
     */
    private static class SpeakerLoadTask extends AsyncTask<Void, Void, List<DataRow>> {
        private WeakReference<SpeakerSelectFragment> fragmentRef;

        public SpeakerLoadTask(SpeakerSelectFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<DataRow> doInBackground(Void... voids) {
            if (fragmentRef.get() == null) {
                return null;
            }
            // The labels are cached on the fragment here, on the background thread, before the
            // fetch; the adapter falls back to AppPrefs while they are still null.
            fragmentRef.get().unfollowText = AppPrefs.getLabel("activityfeed_action_unfollow");
            fragmentRef.get().followText = AppPrefs.getLabel("activityfeed_action_follow");
            return new ActivityFeedRepository().fetchSpeakers(fragmentRef.get().getContext());
        }

        @Override
        protected void onCancelled(List<DataRow> dataRows) {
            super.onCancelled(dataRows);
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().showSpeakers(dataRows);
        }

        @Override
        protected void onPostExecute(List<DataRow> dataRows) {
            super.onPostExecute(dataRows);
            if (fragmentRef.get() == null) {
                return;
            }
            fragmentRef.get().showSpeakers(dataRows);
        }
    }

    /**
     * Looks up the row views once per holder and gives them the screen's fonts and text colour;
     * onBindViewHolder may later override the status button's text colour.
     */
    private static class SpeakerViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView image;
        private TextView initialText;
        private TextView nameText;
        private TextView positionText;
        private TextView statusButton;

        public SpeakerViewHolder(@NonNull View itemView, int textColor) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_profile_picture);
            initialText = itemView.findViewById(R.id.tv_initial);
            nameText = itemView.findViewById(R.id.tv_name);
            positionText = itemView.findViewById(R.id.tv_position);
            statusButton = itemView.findViewById(R.id.tv_status);

            ViewUtils.applyFontsRecursively((ViewGroup) itemView);
            initialText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            positionText.setTextColor(textColor);
            statusButton.setTextColor(textColor);
        }
    }

    /**
     * One adapter instance acts as the click listener for every status button and as the callback
     * for toggle results, so a tap and its outcome both come back to the same row list.
     */
    private static class SpeakerAdapter extends RecyclerView.Adapter<SpeakerViewHolder> implements View.OnClickListener, ActivityFeedRepository.ResultCallback {
        private List<DataRow> speakers;
        private WeakReference<SpeakerSelectFragment> fragmentRef;
        /**
         * The content description label is read once, when the adapter is created, and reused for
         * every bound image.
         */
        private String imageDescription = AppPrefs.getLabel("general_label_image");
        private int textColor;

        public SpeakerAdapter(SpeakerSelectFragment fragment, List<DataRow> speakers, int textColor) {
            this.speakers = speakers;
            fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public void onBindViewHolder(@NonNull SpeakerViewHolder speakerViewHolder, int i) {
            final DataRow dataRow = speakers.get(i);

            // The display name joins the "firstname" and "name" columns; the initials fallback is
            // built from this joined string.
            String name = StringUtil.joinWithSpace(dataRow.get("firstname"), dataRow.get("name"));

            String profileUrl = dataRow.values.get("imageurl");
            if (StringUtil.isBlankOrNull(profileUrl)) {
                speakerViewHolder.image.setVisibility(View.GONE);
                speakerViewHolder.initialText.setVisibility(View.VISIBLE);
                speakerViewHolder.initialText.setText(StringUtil.initials(name));
            } else {
                speakerViewHolder.image.setVisibility(View.VISIBLE);
                speakerViewHolder.initialText.setVisibility(View.GONE);
                // The profile image is loaded only while the fragment is still referenced, but the
                // image view is shown either way.
                if (fragmentRef.get() != null)
                    ImageUtil.showImageWithPlaceholder(speakerViewHolder.image, profileUrl, R.drawable.icon_bravano);
                speakerViewHolder.image.setContentDescription(imageDescription);
            }

            // Vul de naam
            StringBuilder nameBuilder = new StringBuilder();
            if (!StringUtil.isBlankOrNull(name))
                nameBuilder.append(name);
            // Html.fromHtml with a flags argument exists only from API 24; older devices use the
            // one-argument form. Either way, markup inside stored names is rendered rather than
            // shown as text.
            if (24 > Build.VERSION.SDK_INT) {
                speakerViewHolder.nameText.setText(Html.fromHtml(nameBuilder.toString()));
            } else {
                speakerViewHolder.nameText.setText(Html.fromHtml(nameBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            }

            // Geef bedrijf/rol goed weer
            StringBuilder companyBuilder = new StringBuilder();
            // Function and company are joined with ", " only when both are present: "Chair" and
            // "Board" give "Chair, Board", a company alone gives "Board", and neither hides the
            // position line.
            String function = dataRow.values.get("function");
            if(!StringUtil.isBlankOrNull(function)) companyBuilder.append(function);
            String company = dataRow.values.get("company");
            if(!StringUtil.isBlankOrNull(company)) {
                if (!StringUtil.isBlankOrNull(companyBuilder.toString()))
                    companyBuilder.append(", ");

                companyBuilder.append(company);
            }

            // Positie weergave
            if (StringUtil.isBlankOrNull(companyBuilder.toString())) {
                speakerViewHolder.positionText.setVisibility(View.GONE);
            } else {
                speakerViewHolder.positionText.setVisibility(View.VISIBLE);
                if (24 > Build.VERSION.SDK_INT) {
                    speakerViewHolder.positionText.setText(Html.fromHtml(companyBuilder.toString()));
                } else {
                    speakerViewHolder.positionText.setText(Html.fromHtml(companyBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
                }
            }

            // Follow status weergave
            Drawable drawable = speakerViewHolder.statusButton.getBackground();
            // Styling runs only when the button background is a GradientDrawable; otherwise the
            // button keeps its previous text and colours. Only a "Following" value of exactly "1"
            // counts as followed, so null or any other value shows the follow state.
            if (drawable instanceof GradientDrawable) {
                String following = dataRow.values.get("Following");
                boolean mIsFollowing = false;
                if (!StringUtil.isBlankOrNull(following) && "1".equals(following)) {
                    mIsFollowing = true;
                }
                if (mIsFollowing) {
                    // When the fragment has been released, the text is not set at all and the
                    // recycled holder keeps the label from its previous bind.
                    if (fragmentRef.get() != null)
                        if (fragmentRef.get().unfollowText != null)
                            speakerViewHolder.statusButton.setText(fragmentRef.get().unfollowText);
                        else
                            speakerViewHolder.statusButton.setText(AppPrefs.getLabel("activityfeed_action_unfollow"));
                    ((GradientDrawable) drawable).setColor(AppPrefs.getInt("buttonBackgroundColor"));
                    ((GradientDrawable) drawable).setStroke(2, AppPrefs.getInt("buttonBackgroundColor"));
                    speakerViewHolder.statusButton.setTextColor(AppPrefs.getInt("textcolorButtons"));
                } else {
                    if (fragmentRef.get() != null)
                        if (fragmentRef.get().followText != null)
                            speakerViewHolder.statusButton.setText(fragmentRef.get().followText);
                        else
                            speakerViewHolder.statusButton.setText(AppPrefs.getLabel("activityfeed_action_follow"));
                    ((GradientDrawable) drawable).setColor(Color.WHITE);
                    ((GradientDrawable) drawable).setStroke(2, AppPrefs.getInt("buttonBackgroundColor"));
                    speakerViewHolder.statusButton.setTextColor(AppPrefs.getInt("buttonBackgroundColor"));
                }
            }
            // The listener and tag are set on every bind because holders are recycled; the tag
            // tells onClick which speaker row was tapped.
            speakerViewHolder.statusButton.setOnClickListener(this);
            speakerViewHolder.statusButton.setTag(dataRow);
        }

        /**
         * The toggle runs on a new plain thread, and the repository reports back through the given
         * callback, which here is the adapter itself.
         */
        private void followSpeaker(final Context context, final DataRow speaker, final ActivityFeedRepository.ResultCallback callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new ActivityFeedRepository().toggleSpeakerFollow(context, speaker, callback);
                }
            }).start();
        }


        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_status:
                    if (fragmentRef.get() == null) {
                        return;
                    }
                    Object tag = view.getTag();
                    if (tag instanceof DataRow) {
                        // The application context is passed, so the background toggle does not
                        // hold on to the fragment's context.
                        followSpeaker(fragmentRef.get().getContext().getApplicationContext(), (DataRow) tag, this);
                    }
                    break;
            }
        }

        @Override
        public void onResult(Object object, Object response) {
            // The local flag changes only after a Boolean true response; a null argument, another
            // response type, or false leaves the row as it was.
            if (object != null && response != null) {
                DataRow speaker = null;
                if (object instanceof DataRow) {
                    speaker = (DataRow) object;
                }
                if (!(response instanceof Boolean) || !((Boolean) response).booleanValue()) {
                    return;
                }

                String following = speaker.values.get("Following");
                boolean mIsFollowing = false;
                if (!StringUtil.isBlankOrNull(following) && "1".equals(following)) {
                    mIsFollowing = true;
                }

                // The new state is the inverse of the stored one: "1" becomes "0", and anything
                // else, including a missing value, becomes "1".
                if (mIsFollowing) {
                    //We were following this speaker.
                    mIsFollowing = false;
                } else {
                    //We were unfollowing this speaker.
                    mIsFollowing = true;
                }

                if (mIsFollowing) {
                    speaker.values.put("Following", "1");
                } else {
                    speaker.values.put("Following", "0");
                }
                // Rebinding every row redraws the tapped button with its new label and colours.
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public SpeakerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_speaker_list_item, viewGroup, false);
            return new SpeakerViewHolder(view, textColor);
        }

        @Override
        public int getItemCount() {
            // A null list, e.g. from a failed load, yields an empty grid instead of a crash.
            return speakers == null ? 0 : speakers.size();
        }
    }

    private SpeakerLoadTask loadTask;
    private RecyclerView speakerList;
    private String unfollowText;
    private String followText;
    private String launcherId;
    private int textColor;
    /**
     * Holds the last load result, so that a view created after the load finished can still be
     * filled.
     */
    private List<DataRow> loadedSpeakers;
    /**
     * Stays true once any result has arrived, even a null one, so that onViewCreated replays the
     * result rather than leaving the spinner up.
     */
    private boolean speakersLoaded;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The screen is tracked under the fixed identifiers "103" and "list".
        Analytics.trackScreen(this, Analytics.buildScreenName("103", "list", null));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With the instance retained, the loaded rows and the running task survive configuration
        // changes instead of being fetched again.
        setRetainInstance(true);
        // Any earlier task is cancelled before a new one starts, so that only one load feeds
        // showSpeakers.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new SpeakerLoadTask(this);
        loadTask.execute(new Void[0]);
        if (getArguments() != null) {
            // The page view is tracked only when arguments exist; launcherId is null when the
            // bundle lacks "launcherid".
            launcherId = getArguments().getString("launcherid", null);
            AnalyticsTracker.instance.trackPageViewWithExtra("launcher", launcherId, "followspeaker");
        }
    }

    /**
     * Package-level entry point that forwards a list to the private showSpeakers.
     */
    static void showSpeakersFor(SpeakerSelectFragment speakerSelectFragment, List list) {
        speakerSelectFragment.showSpeakers(list);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // The item id 111 is the one that onOptionsItemSelected matches to start navigation.
        MenuItem item = menu.add(0, 111, 0, AppPrefs.getLabel("form_action_next"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_select_speaker, container, false);
        speakerList = view.findViewById(R.id.rv_speaker);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list reference is dropped with the view, because the retained fragment outlives it;
        // showSpeakers checks getView() before touching the list again.
        speakerList = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case 111:
                launchFeedActivity();
                break;
        }
        // The superclass is still called after navigating, so the item is never reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    private void launchFeedActivity() {
        String title = NavigationUtils.ACTIVITY_FEED;
        String titleLabel = "activityfeed_label_activity_feed";
        ActivityFeedRepository repository = new ActivityFeedRepository();
        // A topic count above zero sends the user to topic selection first; with zero topics they
        // go straight to the activity feed.
        int count = repository.countTopics();
        if (count > 0) {
            title = NavigationUtils.SELECT_TOPICS;
            titleLabel = "activityfeed_title_selecttopics";
        }
        DataRow mLauncher = AppDatabase.getRowWhere("events", "id", EventManager.getInstance().getEventId());
        // The launcher style comes from the current event's row: a missing value defaults to an
        // empty string, and swipe gestures stay on for every style except "slidein".
        String mLauncherType = mLauncher.getString("launcherview", "");
        boolean mSwipeGesture = !mLauncherType.equals("slidein");
        NavigationUtils.navigate(getActivity(), new Intent(),  title, AppPrefs.getLabel(titleLabel), NavigationUtils.NavigationTarget.ActivityChild, true, mSwipeGesture);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof TCActivity) {
            TCActivity activity = (TCActivity) getActivity();
            // The title is set only when the host is a TCActivity.
            activity.getSupportActionBar().setTitle(AppPrefs.getLabel("activityfeed_title_selectspeakers"));
        }
        TextView messageText = view.findViewById(R.id.tv_message);
        messageText.setText(AppPrefs.getLabel("activityfeed_label_speakers_instruction_text"));
        ViewUtils.applyFontsRecursively((ViewGroup) view);
        textColor = AppPrefs.getInt("textcolor");
        messageText.setTextColor(textColor);
        ViewTextHelper.setTextById(view, R.id.no_content_text, "ask_a_question_label_content_unavailable");
        // Covers a load that finished before this view existed, e.g. after the retained fragment
        // gets a new view following rotation.
        if (speakersLoaded) {
            showSpeakers(loadedSpeakers);
        }

    }

    /**
     * The rows are stored before the view check, so a result that arrives while there is no view
     * is kept for onViewCreated to show later.
     */
    private void showSpeakers(List<DataRow> rows) {
        loadedSpeakers = rows;
        speakersLoaded = true;
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
        // A null or empty result hides the loading spinner and shows the no-content message
        // instead of the grid.
        if (rows == null || rows.isEmpty()) {
            getView().findViewById(R.id.view_no_content).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_data).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.view_no_content).setVisibility(View.GONE);
            getView().findViewById(R.id.view_data).setVisibility(View.VISIBLE);
            // Each call with data sets up a two-column grid and a fresh adapter, and passes 2 and
            // 24 to the spacing decoration.
            speakerList.setLayoutManager(new GridLayoutManager(getContext(), 2));
            SpeakerAdapter adapter = new SpeakerAdapter(this, rows, textColor);
            speakerList.addItemDecoration(new GridSpacingItemDecoration(2, 24));
            speakerList.setAdapter(adapter);
        }
    }
}
