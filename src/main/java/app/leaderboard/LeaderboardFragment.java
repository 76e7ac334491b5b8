/*
 * Shows a ranked leaderboard: the first three rows fill a header podium and every later row goes
 * to a RecyclerView list. Pages load off the main thread in LoadTask, which holds the fragment
 * weakly and hands rows back through showResultsOf to showResults. showResults stores them in
 * entries, which Adapter reads directly. Scrolling to the list bottom calls requestLoad(true) and
 * a pull-to-refresh calls requestLoad(false). Both go through reloadFromOffset, which derives the
 * next offset from an entry's Position. Header pictures, initials and list rows carry their
 * DataRow as a view tag, so a tap reaches onClick and then openDetails.
 */
package app.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import appsettings.AppPrefs;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;
import inbox.LoginManager;
import leaderboard.LeaderboardLoader;

import java.lang.ref.WeakReference;
import java.util.List;

@SuppressWarnings("unchecked")
public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private Adapter adapter;
    private RoundedImageView profileImage1, profileImage2, profileImage3;
    private TextView profileInitial1, profileInitial2, profileInitial3, nameText1, nameText2, nameText3, pointsText1, pointsText2, pointsText3;
    private LoadTask loadTask;
    /**
     * Starts at -1 for the very first load; showResults treats any negative offset as the first
     * load and scrolls to the current user. reloadFromOffset later overwrites it with a value
     * derived from a row's Position, never below 0.
     */
    private int offset = -1;
    /**
     * Set when the user begins a drag and cleared as soon as a page load is triggered, so one drag
     * can trigger at most one bottom-of-list load. Scrolls started by scrollToPosition never set
     * it.
     */
    private boolean userDragging = false;
    /**
     * Scratch values written by the scroll listener on each downward scroll; nothing else reads
     * them.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    private View profilePic1, profilePic2, profilePic3;
    private ProgressBar loadingBar;
    /**
     * Last non-empty page returned by the loader, replaced whole on each new page. Indices 0 to 2
     * feed the header and index 3 onward feeds Adapter, so list position p is entries[p + 3].
     */
    private List<DataRow> entries;
    private String currentUserId;
    /**
     * Equals the current user's entries index minus 2, which is one more than their list position;
     * it is only computed on the first load.
     */
    private int userIndex = 0;
    private SwipeRefreshLayout swipeRefresh;
    private int textColor;
    /**
     * Makes the offline toast appear at most once for the life of this fragment instance.
     */
    private boolean connectionAlertShown = false;

    /**
     * Loads one page at a given offset in the background. The weak reference lets a discarded
     * fragment be collected while the task still runs, and every callback first checks it.
     * showLoader tells which indicator belongs to this load: the progress bar for paging, the
     * swipe spinner for a refresh.
     */
    private static class LoadTask extends AsyncTask<Integer, Void, List<DataRow>> {
        private WeakReference<LeaderboardFragment> fragmentRef;
        private boolean showLoader;
        private int offset;

        private LoadTask(LeaderboardFragment fragment, boolean showLoader, int offset) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.showLoader = showLoader;
            this.offset = offset;
        }

        @Override
        protected List<DataRow> doInBackground(Integer... params) {
            LeaderboardLoader loader = new LeaderboardLoader();
            // A collected or detached fragment yields null here; showResults then keeps the old
            // entries or shows the empty state.
            LeaderboardFragment fragment = fragmentRef.get();
            Context fragmentContext = fragment != null ? fragment.getContext() : null;
            if (fragmentContext == null) return null;
            // The loader only gets the application context, so the background work holds no
            // Activity context.
            Context context = fragmentContext.getApplicationContext();
            return loader.getLeaderboard(context, offset);
        }

        @Override
        protected void onPostExecute(List<DataRow> rows) {
            super.onPostExecute(rows);
            if (fragmentRef.get() == null) return;
            // Goes through the static helper to reach the private showResults from this nested
            // static class.
            LeaderboardFragment.showResultsOf(fragmentRef.get(), rows, showLoader, offset);
            // Turns off whichever indicator this kind of load uses: the bar for paging, the swipe
            // spinner for a refresh.
            if (showLoader) {
                if (fragmentRef.get().loadingBar != null)
                    fragmentRef.get().loadingBar.setVisibility(View.GONE);
            } else {
                if (fragmentRef.get().loadingBar != null)
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only paging shows the progress bar; for a refresh the bar is hidden and the swipe
            // spinner is stopped when the task ends.
            if (fragmentRef.get() != null && fragmentRef.get().loadingBar != null) {
                if (showLoader)
                    fragmentRef.get().loadingBar.setVisibility(View.VISIBLE);
                else fragmentRef.get().loadingBar.setVisibility(View.GONE);
            }
        }

        /**
         * After cancel(true), Android delivers the background result here instead of to
         * onPostExecute, and rows may be null. A superseded task therefore still passes its rows
         * to showResults and still stops its indicator.
         */
        @Override
        protected void onCancelled(List<DataRow> rows) {
            super.onCancelled(rows);
            if (fragmentRef.get() == null) return;
            LeaderboardFragment.showResultsOf(fragmentRef.get(), rows, showLoader, offset);
            if (fragmentRef.get().loadingBar != null) {
                if (showLoader)
                    fragmentRef.get().loadingBar.setVisibility(View.GONE);
                else fragmentRef.get().swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Lists the rows after the header's first three. The fragment is held weakly, so a bind or
     * count after collection does nothing or reports zero rows.
     */
    private static class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private WeakReference<LeaderboardFragment> fragmentRef;
        private int textColor;

        private Adapter(LeaderboardFragment fragment, int textColor) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_leader_board_list_item, parent, false);
            return new ViewHolder(itemView, textColor);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (fragmentRef.get() == null) return;
            // the first three entries are shown in the header
            DataRow row = fragmentRef.get().entries.get(position + 3);
            // Position and Points are shown as the raw strings from the row.
            holder.rankText.setText(row.values.get("Position"));
            holder.pointsText.setText(row.values.get("Points"));
            String f_name = row.values.get("FirstName");
            String l_name = row.values.get("Name");
            // Builds "First Last" and leaves out blank parts; with only a first name the result
            // keeps a trailing space.
            StringBuilder nameBuilder = new StringBuilder();
            if (!StringUtil.isBlankOrNull(f_name)) {
                nameBuilder.append(f_name);
                nameBuilder.append(" ");
            }
            if (!StringUtil.isBlankOrNull(l_name)) {
                nameBuilder.append(l_name);
            }
            holder.nameText.setText(nameBuilder.toString());
            String imageUrl = row.values.get("ImageUrl");
            // A missing image, an empty one or the literal text "null" all fall back to initials.
            if (imageUrl == null || imageUrl.isEmpty() || "null".equals(imageUrl)) {
                holder.profileImage.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                holder.initialText.setText(StringUtil.initials(f_name, l_name));
            } else {
                holder.profileImage.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                ImageUtil.showImage(holder.profileImage, row.values.get("ImageUrl"));
            }

            // The background is set on every bind because holders are recycled. Without the reset
            // to white, the highlight of the current user's row would stay on whatever row reuses
            // that holder.
            String id = row.values.get("RegistrantId");
            if (!StringUtil.isBlankOrNull(fragmentRef.get().currentUserId) && id.equals(fragmentRef.get().currentUserId)) {
                holder.itemView.setBackgroundColor(AppPrefs.getInt("premiumCellBgColor"));
            } else holder.itemView.setBackgroundColor(Color.WHITE);
            // The fragment handles the tap, and the tag gives onClick the DataRow it needs for
            // openDetails.
            holder.itemView.setOnClickListener(fragmentRef.get());
            holder.itemView.setTag(row);
            // The accessibility text is built from a format string in AppPrefs, given the name,
            // the raw Position and the Points.
            holder.itemView.setContentDescription(String.format(AppPrefs.getRawString("leaderboard_label_user_info_android"), nameBuilder.toString(), row.values.get("Position"), row.values.get("Points")));

        }

        @Override
        public int getItemCount() {
            if (fragmentRef.get() != null && fragmentRef.get().entries != null)
                return fragmentRef.get().entries.size() - 3;
            else return 0;
        }


    }

    /**
     * Looks up the row's views once per created holder and sets their fonts and text colour there,
     * so onBindViewHolder only changes content.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView rankText, pointsText, nameText, initialText;
        private RoundedImageView profileImage;

        private ViewHolder(View itemView, int textColor) {
            super(itemView);
            rankText = (TextView) itemView.findViewById(R.id.tv_rank);
            pointsText = (TextView) itemView.findViewById(R.id.tv_points);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            initialText = (TextView) itemView.findViewById(R.id.tv_profile_initial);
            profileImage = (RoundedImageView) itemView.findViewById(R.id.iv_profile_picture);
            profileImage.setIconType(1);
            ViewUtils.applyFontsRecursively((ViewGroup) itemView);
            rankText.setTextColor(textColor);
            pointsText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            initialText.setTextColor(textColor);

        }
    }

    /**
     * Cancels any earlier task before starting a new one, so loadTask always refers to the latest
     * request. The offset travels in the constructor because execute is called without parameters.
     */
    private void loadData(int offset, boolean showLoader) {
        AppConstants.Logger.log("TC : Leaderboard", "Loading data from offset : " + offset);
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadTask(LeaderboardFragment.this, showLoader, offset);
        loadTask.execute();
    }

    /**
     * Shared entry point for paging (true) and pull-to-refresh (false). While a load is running
     * the request is dropped, and only the indicator the caller just started is stopped.
     */
    private void requestLoad(boolean showLoader) {
        if (this.loadTask != null && AsyncTask.Status.RUNNING == this.loadTask.getStatus()) {
            AppConstants.Logger.log("Leaderboard", "Skip Loading already loading : " + showLoader);
            hideLoading(showLoader);
            return;
        }
        reloadFromOffset(showLoader);
        // The offline check comes after the load has started, so the load is attempted even when
        // the device is offline; the toast is shown only once.
        if (!connectionAlertShown && !NetworkState.isOnline(getContext())) {
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
            connectionAlertShown = true;
        }
    }

    private void hideLoading(boolean showLoader) {
        if (showLoader) {
            if (loadingBar != null)
                loadingBar.setVisibility(View.GONE);
        } else {
            // Stops the swipe spinner for a refresh; the loadingBar check only guards against the
            // views not existing yet.
            if (loadingBar != null) swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Fills one header slot. The name follows the same rule as the list rows. Points get the short
     * label straight after them, so "120" becomes "120pt" when the default label is used.
     */
    private void bindTopUser(String url, String fName, String lName, String point, RoundedImageView imageView, TextView name, TextView points, TextView initial) {
        StringBuilder nameBuilder = new StringBuilder();
        if (!StringUtil.isBlankOrNull(fName)) {
            nameBuilder.append(fName);
            nameBuilder.append(" ");
        }
        if (!StringUtil.isBlankOrNull(lName)) {
            nameBuilder.append(lName);
        }
        name.setText(nameBuilder);
        points.setText(point + AppPrefs.getStringOrDefault("general_label_points_short", "pt"));


        // A blank URL shows initials; unlike the list rows, the literal text "null" is not handled
        // here.
        if (StringUtil.isBlankOrNull(url)) {
            imageView.setVisibility(View.GONE);
            initial.setVisibility(View.VISIBLE);
            initial.setText(StringUtil.initials(fName, lName));
        } else {
            imageView.setVisibility(View.VISIBLE);
            initial.setVisibility(View.GONE);
            ImageUtil.showImage(imageView, url);
        }


    }

    /**
     * A null or empty result only shows the empty state when nothing was loaded before; otherwise
     * the earlier entries and views stay as they are. A non-empty result replaces entries and
     * fills the header. With three rows or fewer it then shows the empty state and returns; with
     * more it also sets up the list.
     */
    private void showResults(List<DataRow> result, boolean showLoader, int offset) {
        if (result == null || result.isEmpty()) {
            if (entries == null || entries.isEmpty()) {
                showEmptyState();
                return;
            }
        } else {
            entries = result;
            int size = result.size();
            AppConstants.Logger.log("TC : Leaderboard", "Got size of record : " + size);
            if (size <= 3) {
                // Only as many header slots as there are rows get bound; the rest keep their
                // earlier content or the "0 pt" placeholders from onCreateView.
                switch (size) {
                    case 1: // bind 1 sitz
                        profileImage1.setTag(result.get(0));
                        profileInitial1.setTag(result.get(0));
                        bindTopUser(result.get(0).values.get("ImageUrl"), result.get(0).values.get("FirstName"), result.get(0).values.get("Name"), result.get(0).values.get("Points"), profileImage1, nameText1, pointsText1, profileInitial1);
                        // The rank given to the format string is the slot number 1, 2 or 3, not
                        // the row's Position value.
                        String leaderUserInfo1 = String.format(AppPrefs.getRawString("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(result.get(0).values.get("FirstName"), result.get(0).values.get("Name")), 1, result.get(0).values.get("Points"));
                        profilePic1.setContentDescription(leaderUserInfo1);
                        nameText1.setContentDescription(leaderUserInfo1);
                        pointsText1.setContentDescription(leaderUserInfo1);
                        break;
                    case 2: // bind 2 sitz

                        profileImage1.setTag(result.get(0));
                        profileInitial1.setTag(result.get(0));
                        bindTopUser(result.get(0).values.get("ImageUrl"), result.get(0).values.get("FirstName"), result.get(0).values.get("Name"), result.get(0).values.get("Points"), profileImage1, nameText1, pointsText1, profileInitial1);
                        String leaderUserInfo2 = String.format(AppPrefs.getRawString("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(result.get(0).values.get("FirstName"), result.get(0).values.get("Name")), 1, result.get(0).values.get("Points"));
                        profilePic1.setContentDescription(leaderUserInfo2);
                        nameText1.setContentDescription(leaderUserInfo2);
                        pointsText1.setContentDescription(leaderUserInfo2);

                        profileImage2.setTag(result.get(1));
                        profileInitial2.setTag(result.get(1));
                        bindTopUser(result.get(1).values.get("ImageUrl"), result.get(1).values.get("FirstName"), result.get(1).values.get("Name"), result.get(1).values.get("Points"), profileImage2, nameText2, pointsText2, profileInitial2);
                        String leaderUserInfo22 = String.format(AppPrefs.getRawString("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(result.get(1).values.get("FirstName"), result.get(1).values.get("Name")), 2, result.get(1).values.get("Points"));
                        profilePic2.setContentDescription(leaderUserInfo22);
                        nameText2.setContentDescription(leaderUserInfo22);
                        pointsText2.setContentDescription(leaderUserInfo22);

                        break;
                    case 3:
                        profileImage1.setTag(result.get(0));
                        profileInitial1.setTag(result.get(0));
                        bindTopUser(result.get(0).values.get("ImageUrl"), result.get(0).values.get("FirstName"), result.get(0).values.get("Name"), result.get(0).values.get("Points"), profileImage1, nameText1, pointsText1, profileInitial1);
                        String leaderUserInfo31 = String.format(AppPrefs.getRawString("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(result.get(0).values.get("FirstName"), result.get(0).values.get("Name")), 1, result.get(0).values.get("Points"));
                        profilePic1.setContentDescription(leaderUserInfo31);
                        nameText1.setContentDescription(leaderUserInfo31);
                        pointsText1.setContentDescription(leaderUserInfo31);
                        profileImage2.setTag(result.get(1));
                        profileInitial2.setTag(result.get(1));
                        bindTopUser(result.get(1).values.get("ImageUrl"), result.get(1).values.get("FirstName"), result.get(1).values.get("Name"), result.get(1).values.get("Points"), profileImage2, nameText2, pointsText2, profileInitial2);
                        String leaderUserInfo32 = String.format(AppPrefs.getRawString("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(result.get(1).values.get("FirstName"), result.get(1).values.get("Name")), 2, result.get(1).values.get("Points"));
                        profilePic2.setContentDescription(leaderUserInfo32);
                        nameText2.setContentDescription(leaderUserInfo32);
                        pointsText2.setContentDescription(leaderUserInfo32);
                        profileImage3.setTag(result.get(2));
                        profileInitial3.setTag(result.get(2));
                        bindTopUser(result.get(2).values.get("ImageUrl"), result.get(2).values.get("FirstName"), result.get(2).values.get("Name"), result.get(2).values.get("Points"), profileImage3, nameText3, pointsText3, profileInitial3);
                        String leaderUserInfo33 = String.format(AppPrefs.getRawString("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(result.get(2).values.get("FirstName"), result.get(2).values.get("Name")), 3, result.get(2).values.get("Points"));
                        profilePic3.setContentDescription(leaderUserInfo33);
                        nameText3.setContentDescription(leaderUserInfo33);
                        pointsText3.setContentDescription(leaderUserInfo33);
                        break;
                }
                // With three rows or fewer there is nothing for the list, so the empty view and
                // its instruction text are shown instead.
                showEmptyState();
                return;
            } else {
                profileImage1.setTag(result.get(0));
                profileInitial1.setTag(result.get(0));
                bindTopUser(result.get(0).values.get("ImageUrl"), result.get(0).values.get("FirstName"), result.get(0).values.get("Name"), result.get(0).values.get("Points"), profileImage1, nameText1, pointsText1, profileInitial1);
                String leaderUserInfo = String.format(AppPrefs.getRawString("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(result.get(0).values.get("FirstName"), result.get(0).values.get("Name")), 1, result.get(0).values.get("Points"));
                profilePic1.setContentDescription(leaderUserInfo);
                nameText1.setContentDescription(leaderUserInfo);
                pointsText1.setContentDescription(leaderUserInfo);

                profileImage2.setTag(result.get(1));
                profileInitial2.setTag(result.get(1));
                bindTopUser(result.get(1).values.get("ImageUrl"), result.get(1).values.get("FirstName"), result.get(1).values.get("Name"), result.get(1).values.get("Points"), profileImage2, nameText2, pointsText2, profileInitial2);
                String leaderUserInfo2 = String.format(AppPrefs.getRawString("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(result.get(1).values.get("FirstName"), result.get(1).values.get("Name")), 2, result.get(1).values.get("Points"));
                profilePic2.setContentDescription(leaderUserInfo2);
                nameText2.setContentDescription(leaderUserInfo2);
                pointsText2.setContentDescription(leaderUserInfo2);
                profileImage3.setTag(result.get(2));
                profileInitial3.setTag(result.get(2));
                bindTopUser(result.get(2).values.get("ImageUrl"), result.get(2).values.get("FirstName"), result.get(2).values.get("Name"), result.get(2).values.get("Points"), profileImage3, nameText3, pointsText3, profileInitial3);
                String leaderUserInfo3 = String.format(AppPrefs.getRawString("leaderboard_label_user_info_android"), StringUtil.joinWithSpace(result.get(2).values.get("FirstName"), result.get(2).values.get("Name")), 3, result.get(2).values.get("Points"));
                profilePic3.setContentDescription(leaderUserInfo3);
                nameText3.setContentDescription(leaderUserInfo3);
                pointsText3.setContentDescription(leaderUserInfo3);
                // Only with more than three rows is the board view shown and the loading and empty
                // views hidden.
                if (getView() != null) {
                    getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
                    getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
                }
            }

            // A new layout manager is set for every result, which resets the scroll position
            // unless the code below moves it.
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            // Old listeners are removed first; otherwise each result would add one more listener,
            // and a single scroll to the bottom would call requestLoad several times.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        userDragging = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Check if we scroll down direction
                    if (dy > 0) {
                        // For example, 10 visible children starting at position 40 of 50 items
                        // gives 10 + 40 >= 50, so a paging load starts.
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                        if (userDragging && visibleItemCount + firstVisibleItem >= totalItemCount) {
                            userDragging = false;
                            requestLoad(true);
                        }
                    }
                }
            });

            // The adapter is created once and reused. A retained fragment gets a new RecyclerView
            // when its view is rebuilt, so the existing adapter and a divider are attached to it
            // again. If the adapter is already attached, it is just told that entries changed.
            if (adapter == null) {
                adapter = new Adapter(LeaderboardFragment.this, textColor);
                DividerItemDecoration itemDecoration = new DividerItemDecoration(
                        recyclerView.getContext(), layoutManager.getOrientation());
                recyclerView.addItemDecoration(itemDecoration);
                recyclerView.setAdapter(adapter);

            } else if (recyclerView.getAdapter() != adapter) {
                recyclerView.addItemDecoration(new DividerItemDecoration(
                        recyclerView.getContext(), layoutManager.getOrientation()));
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            // Only on the first load does the list move to the logged-in user. Example: user at
            // entries index 10 gives userIndex 8, which is list position 7, and scrolling to 6
            // leaves one row above them. Users at index 6 or less get no scroll.
            if (offset < 0) {
                for (int i = 3; i < size; i++) {
                    DataRow row = result.get(i);
                    String id = row.values.get("RegistrantId");
                    if (!StringUtil.isBlankOrNull(currentUserId) && id.equals(currentUserId)) {
                        userIndex = i - 2;
                        break;
                    }
                }
                if (userIndex > 0 && 4 < userIndex) {
                    layoutManager.scrollToPosition(userIndex - 2);
                }
            }
            // For a refresh from beyond the top rows, the list is filled from the bottom up.
            if (!showLoader && 3 < offset) {
                layoutManager.setStackFromEnd(true);
            }
        }

    }

    private void openDetails(DataRow row) {
        // When the user is not logged in and the permission is "loginenabled", the tap is only
        // logged. Otherwise the user detail screen opens with the row's RegistrantId as the "id"
        // extra.
        if (!LoginManager.isLoggedIn(getContext()) && LoginManager.getPermissions(getContext()).equals("loginenabled")) {
            AppConstants.Logger.log("TC: Leaderboard", "No permission for details");
        } else {
            Intent i = new Intent();
            i.putExtra("id", row.values.get("RegistrantId"));
            NavigationUtils.openActivity(getActivity(), i, NavigationUtils.userDetailFragmentName, AppPrefs.getRawString("attendee_title_detail"));
        }
    }

    private void showEmptyState() {
        // The view can already be gone because this runs from task callbacks.
        if (getView() != null) {
            getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.tv_message)).setText(AppPrefs.getRawString("leaderboard_label_instruction_text"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackScreen(this, Analytics.buildScreenName("104", "list", null));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With a retained instance, entries, adapter and offset survive a configuration change, so
        // this method reloads the page at the offset last used, or -1 on first creation.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        loadData(offset, false);
        // The id is read after the load starts, but onPostExecute only runs on the main thread
        // after this method returns, so showResults always sees it.
        currentUserId = LoginManager.getRegistrant(getContext().getApplicationContext()).getValue("id");

        if (getArguments() != null) {
            AnalyticsTracker.instance.trackPageViewWithExtra("launcher", getArguments().getString("launcherid", null), "leaderboardv2");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds an always-visible info item; its id 77 is matched in onOptionsItemSelected.
        MenuItem menuItem = menu.add(Menu.NONE, 77, Menu.NONE, AppPrefs.getRawString("aroundme_label_info"));
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.ic_info, AppPrefs.getInt("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.layout_leader_board, viewGroup, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_leader);
        textColor = AppPrefs.getInt("textcolor");
        view.findViewById(R.id.rl_top_leader).setBackgroundColor(AppPrefs.getInt("navbarColor"));
        // The first place gets a 4dp white ring and the second and third get 2dp, drawn as the
        // stroke of each frame's GradientDrawable background; any other background type is left
        // unchanged.
        int pictureBackgroudBorderWidth = MiscUtils.dpToPx(4.0f, getContext());
        int pictureBackgroudBorderWidth2 = MiscUtils.dpToPx(2.0f, getContext());
        int pictureBorderColor = Color.WHITE;

        profilePic1 = view.findViewById(R.id.view_profile_pic1);
        Drawable drawable = profilePic1.getBackground();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setStroke(pictureBackgroudBorderWidth, pictureBorderColor);
        }

        profilePic2 = view.findViewById(R.id.view_profile_pic2);
        drawable = profilePic2.getBackground();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setStroke(pictureBackgroudBorderWidth2, pictureBorderColor);
        }
        profilePic3 = view.findViewById(R.id.view_profile_pic3);
        drawable = profilePic3.getBackground();
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setStroke(pictureBackgroudBorderWidth2, pictureBorderColor);
        }

        profileImage1 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture1);
        profileImage2 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture2);
        profileImage3 = (RoundedImageView) view.findViewById(R.id.iv_profile_picture3);

        // The pictures and initials listen for taps now, but only get DataRow tags in showResults;
        // taps before data arrive do nothing in onClick.
        profileImage1.setOnClickListener(this);
        profileImage2.setOnClickListener(this);
        profileImage3.setOnClickListener(this);

        nameText1 = (TextView) view.findViewById(R.id.tv_name1);
        nameText2 = (TextView) view.findViewById(R.id.tv_name2);
        nameText3 = (TextView) view.findViewById(R.id.tv_name3);
        pointsText1 = (TextView) view.findViewById(R.id.tv_point1);
        pointsText2 = (TextView) view.findViewById(R.id.tv_point2);
        pointsText3 = (TextView) view.findViewById(R.id.tv_point3);
        // Placeholders until a result fills the slots; header slots with no row keep them.
        pointsText1.setText("0 " + AppPrefs.getStringOrDefault("general_label_points_short", "pt"));
        pointsText2.setText("0 " + AppPrefs.getStringOrDefault("general_label_points_short", "pt"));
        pointsText3.setText("0 " + AppPrefs.getStringOrDefault("general_label_points_short", "pt"));

        profileInitial1 = (TextView) view.findViewById(R.id.tv_profile_initial1);
        profileInitial2 = (TextView) view.findViewById(R.id.tv_profile_initial2);
        profileInitial3 = (TextView) view.findViewById(R.id.tv_profile_initial3);
        profileInitial1.setOnClickListener(this);
        profileInitial2.setOnClickListener(this);
        profileInitial3.setOnClickListener(this);
        loadingBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.view_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        ViewUtils.applyFontsRecursively((ViewGroup) view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A running task is cancelled with its view; its weak reference and null checks cover any
        // callback that still arrives.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 77) {
            openInfo();
        }
        // The super call still runs after the info item is handled.
        return super.onOptionsItemSelected(item);
    }

    private void openInfo() {
        NavigationUtils.startWithTarget(getActivity(), new Intent(), NavigationUtils.infoFragmentName, AppPrefs.getRawString("aroundme_label_info"), NavigationUtils.NavigationTarget.Activity, true);
    }

    @Override
    public void onClick(View v) {
        // Header views and list rows share this handler; only views whose tag holds a DataRow open
        // details.
        if (v.getTag() instanceof DataRow)
            openDetails((DataRow) v.getTag());
    }

    /**
     * Works out the next page's offset from the Position of an anchor entry. With no entries the
     * offset is 0. One entry anchors on that entry; two or three anchor on the last; more than
     * three use the last entry for paging and the first list row (index 3) for a refresh.
     */
    private synchronized void reloadFromOffset(boolean showLoader) {
        int newOffset = 0;
        if (entries == null || entries.isEmpty()) {

        } else {
            int s = entries.size();
            DataRow r = 1 == s ? entries.get(0) : (3 >= s ? entries.get(s - 1) : (showLoader ? entries.get(s - 1) : entries.get(3)));
            try {
                // A missing Position also ends here, since Integer.valueOf(null) throws
                // NumberFormatException. In that case the spinner is stopped and nothing is
                // loaded.
                newOffset = Integer.valueOf(r.values.get("Position"));
            } catch (NumberFormatException e) {
                if (!showLoader) swipeRefresh.setRefreshing(false);
                return;
            }

            if (!showLoader) {
                // A refresh goes back 25 places, never below zero. Example: first list row at
                // Position "40" gives offset 15; Position "10" gives 0. Paging keeps the last
                // row's Position, e.g. 50.
                newOffset -= 25;
                newOffset = 0 > newOffset ? 0 : newOffset;
            }

        }
        AppConstants.Logger.log("TC : Leaderboard", "Offsets : " + offset + " : " + newOffset);
        // A request for the same offset while a task is still running is dropped rather than
        // restarting it.
        if (offset == newOffset && null != loadTask && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            AppConstants.Logger.log("TC : Leaderboard", "Already loading data so skip");
            return;
        }
        offset = newOffset;
        loadData(offset, showLoader);

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh is handled as a load that uses the swipe spinner instead of the progress
        // bar.
        requestLoad(false);
    }

    /**
     * Static entry points into the private methods for the nested static classes, which only hold
     * the fragment weakly.
     */
    static void showResultsOf(LeaderboardFragment fragment, List rows, boolean showLoader, int offset) {
        fragment.showResults(rows, showLoader, offset);
    }

    static void requestLoadOf(LeaderboardFragment fragment, boolean showLoader) {
        fragment.requestLoad(showLoader);
    }
}
