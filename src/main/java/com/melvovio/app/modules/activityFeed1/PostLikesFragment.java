/*
 * Lists the users who liked one post, loading them in pages with an AsyncTask as the user scrolls
 * down. onCreate checks the post id and starts the first load; each finished task hands its rows
 * to showUsers, which appends them to the shared users list and builds the adapter on first use.
 * The adapter and the task reach the fragment only through weak references, and the adapter reads
 * the fragment's list directly. A downward drag that reaches the end of the list asks loadNextPage
 * for the rows after those already held, and loadPage skips a request for the same page while one
 * is running. Tapping a row opens that user's profile.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PostLikesFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private String postId;
    /**
     * Number of users already loaded, sent as the paging start; it is 0 for the first page.
     */
    private int offset = 0;
    private List<DataRow> users;
    private UserAdapter adapter;
    /**
     * Scroll metrics, rewritten on each downward scroll and read only in that same callback.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Armed by a finger drag and disarmed when a next page is requested, so one drag triggers at
     * most one request.
     */
    private boolean canLoadMore;
    private int textColor;
    private LikesLoadTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        recyclerView = view.findViewById(R.id.rv_data);
        textColor = AppPrefs.getInt("textcolor");
        // Each new view brings a fresh RecyclerView, so clearing the adapter makes showUsers
        // attach a new adapter, layout manager and scroll listener to it.
        adapter = null;
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            postId = getArguments().getString("KEY_EXTRA_DATA");
        }
        // Without a post id there is nothing to load, so the activity closes before any task
        // starts.
        if (StringUtil.isBlankOrNull(postId)) {
            AppConstants.Logger.log("ActivityFeedFragment", "Like detail screen data not available");
            getActivity().finish();
            return;
        }
        setRetainInstance(true);
        // The first load is forced, so it replaces any running task even if the offsets match.
        loadPage(true, offset);

        AnalyticsTracker.instance.trackAction("likedby", "post", postId);

    }

    private void loadNextPage() {
        if (users == null) {
            return;
        }
        // Example: after two pages of 20 rows users.size() is 40, so the next request starts at
        // offset 40.
        offset = users.size();
        loadPage(false, offset);
    }

    private void loadPage(boolean force, int offset) {
        if (loadTask != null) {
            // the same page is already loading
            if (!force && offset == loadTask.getOffset()) {
                return;
            }
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LikesLoadTask(PostLikesFragment.this, offset);
        loadTask.execute(postId);
    }

    private void openUserProfile(DataRow user) {
        Intent intent = new Intent();
        // The profile screen gets the liker's PostLikeUserId under the "id" extra.
        intent.putExtra("id", user.values.get("PostLikeUserId"));
        NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.evbeRa, AppPrefs.getRawString("attendee_title_detail"));
    }

    private void showUsers(List<DataRow> result) {
        // A null result or a missing view leaves everything unchanged; an empty list still hides
        // the spinner and shows the list.
        if (result == null || getView() == null) {
            return;
        }

        if (users == null) {
            users = new ArrayList<>();
        }
        // Pages are appended, never replaced, so rows stay in the order their pages arrived.
        users.addAll(result);

        View progressBar = getView().findViewById(R.id.pb_loading);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        if (adapter == null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new UserAdapter(PostLikesFragment.this, textColor);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                    layoutManager.getOrientation());
            recyclerView.addItemDecoration(dividerItemDecoration);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Only a user drag arms loading, so scrolls caused by layout or data changes
                    // alone cannot request a page.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        canLoadMore = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy > 0) { // scrolling vertically downwards

                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        totalItemCount = layoutManager.getItemCount();
                        visibleItemCount = layoutManager.getChildCount();

                        // Example: first visible 12, 8 visible and 20 in total gives 20 >= 20, so
                        // the last row is on screen and the next page is requested.
                        if (canLoadMore && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                            canLoadMore = false;
                            loadNextPage();
                        }
                    }
                }
            });
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen(this, Analytics.buildScreenName("103", "detail", postId));
        // When the retained fragment gets a new view, rows already loaded are shown again by
        // passing an empty list, which appends nothing but rebuilds the adapter and hides the
        // spinner.
        if (users != null) {
            showUsers(new ArrayList<DataRow>());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the running request when the fragment is destroyed for good.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private static class UserViewHolder extends RecyclerView.ViewHolder {

        private TextView initials, nameText, positionText;
        private RoundedImageView avatar;

        public UserViewHolder(View itemView, int textColor) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_profile_picture);
            initials = itemView.findViewById(R.id.tv_initial);
            nameText = itemView.findViewById(R.id.tv_name);
            positionText = itemView.findViewById(R.id.tv_position);

            // The colour is set once per holder and reused for every row bound to it.
            initials.setTextColor(textColor);
            nameText.setTextColor(textColor);
            positionText.setTextColor(textColor);
        }
    }

    private static class UserAdapter extends RecyclerView.Adapter<UserViewHolder> implements View.OnClickListener {

        /**
         * Holding the fragment weakly means that once it is released, binds do nothing and the
         * item count is 0.
         */
        private WeakReference<PostLikesFragment> fragmentRef;
        private int textColor;

        private UserAdapter(PostLikesFragment fragment, int textColor) {
            fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_image_text, viewGroup, false);
            return new UserViewHolder(itemView, textColor);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            if (fragmentRef.get() == null) {
                return;
            }

            DataRow user = fragmentRef.get().users.get(position);
            String firstName = user.values.get("FirstName");
            String lastName = user.values.get("name");
            String image = user.values.get("imageurl");

            if (StringUtil.isBlankOrNull(image)) {
                holder.avatar.setVisibility(View.GONE);
                holder.initials.setVisibility(View.VISIBLE);
                // Without an image URL the avatar is hidden and initials built from FirstName and
                // the "name" value take its place.
                holder.initials.setText(StringUtil.initials(firstName, lastName));
            } else {
                holder.avatar.setVisibility(View.VISIBLE);
                holder.initials.setVisibility(View.GONE);
                if (fragmentRef.get() != null) {
                    ImageUtil.showImageWithPlaceholder(holder.avatar, image, R.drawable.icon_bravano);
                }
            }

            StringBuilder nameBuilder = new StringBuilder();
            if (!StringUtil.isBlankOrNull(firstName)) {
                nameBuilder.append(firstName).append(" ");
            }
            if (!StringUtil.isBlankOrNull(lastName)) {
                nameBuilder.append(lastName);
            }

            // Example: with only FirstName set the text is that name followed by a space; with
            // FirstName and "name" both blank it falls back to UserName, and stays empty if that
            // is blank too.
            if (StringUtil.isBlankOrNull(nameBuilder.toString())) {
                String fullName = user.getOrDefault("UserName", "");
                if (!StringUtil.isBlankOrNull(fullName)) {
                    nameBuilder.append(fullName);
                }
            }

            holder.nameText.setText(nameBuilder);

            String designation = user.values.get("Function");
            if (StringUtil.isBlankOrNull(designation)) {
                holder.positionText.setVisibility(View.GONE);
            } else {
                holder.positionText.setVisibility(View.VISIBLE);
                holder.positionText.setText(designation);
            }
            // The row is stored as the view tag so the shared onClick knows which user was tapped.
            holder.itemView.setTag(user);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            if (fragmentRef.get() != null && fragmentRef.get().users != null) {
                return fragmentRef.get().users.size();
            }
            return 0;
        }

        @Override
        public void onClick(View v) {
            if (fragmentRef.get() == null) {
                return;
            }
            if (v.getTag() instanceof DataRow) {
                DataRow user = (DataRow) v.getTag();
                fragmentRef.get().openUserProfile(user);
            }
        }
    }

    private static class LikesLoadTask extends AsyncTask<String, Void, List<DataRow>> {

        private WeakReference<PostLikesFragment> fragmentRef;
        /**
         * Kept so loadPage can tell whether a new request is for the page this task is already
         * loading.
         */
        private int offset;

        private LikesLoadTask(PostLikesFragment fragment, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.offset = offset;
        }

        @Override
        protected List<DataRow> doInBackground(String... strings) {
            // The offset is sent as a decimal string, so 40 becomes "40".
            return new ActivityFeedRepository().fetchPostLikes(fragmentRef.get().getContext(), strings[0], String.valueOf(offset));
        }

        public int getOffset() {
            return offset;
        }

        @Override
        protected void onPostExecute(List<DataRow> list) {
            super.onPostExecute(list);
            if (fragmentRef.get() == null) {
                return;
            }

            fragmentRef.get().showUsers(list);
        }

        @Override
        protected void onCancelled(List<DataRow> list) {
            // A cancelled task still forwards whatever the background call returned to showUsers,
            // which drops a null result.
            super.onCancelled(list);
            if (fragmentRef.get() == null) {
                return;
            }

            fragmentRef.get().showUsers(list);
        }
    }
}
