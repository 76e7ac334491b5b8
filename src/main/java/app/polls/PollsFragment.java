/*
 * Lists an event's polls in a swipe-to-refresh RecyclerView. Loads go through VotingPollsLoader
 * when the view is created (with the spinner), on every resume, and on swipe when online. Results
 * arrive in onLoadFinished under loader id 200001. There hidden polls are filtered out, and the
 * rest either feed PollListAdapter or the no-content view is shown. The adapter survives view
 * recreation and is stopped in onDestroy, while view fields are cleared in onDestroyView.
 */
package app.polls;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import appsettings.AppPrefs;
import loaders.AgendaLoader;
import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.VotingResponseObject;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.SessionListAdapter;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class PollsFragment extends BaseFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Object>, AgendaView {

    private PollListAdapter pollAdapter;
    private List<PollObject> polls = new ArrayList<>();
    private RecyclerView pollsRecycler;
    private ProgressBar loadingBar;
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout noContentView;
    private View rootView;

    private void initViews() {
        pollsRecycler = (RecyclerView) rootView.findViewById(R.id.recycle_view_polls);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        emptyText = (TextView) rootView.findViewById(R.id.tv_polls_not_available);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // This layout manager only overrides smooth scrolling, to slow it down. Normal layout is
        // unchanged.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {

                RecyclerView.SmoothScroller smoothScroller = new androidx.recyclerview.widget.LinearSmoothScroller(PollsFragment.this.getActivity()){

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // The return value is milliseconds per pixel. At 480 dpi it gives 0.625 ms
                        // per pixel, twelve times slower than LinearSmoothScroller's default of 25
                        // ms per inch.
                        return 300f / displayMetrics.densityDpi;
                    }

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return null;
                    }
                };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }

        };

        pollsRecycler.setLayoutManager(layoutManager);
        noContentView = (LinearLayout) rootView.findViewById(R.id.view_no_content);
        // The no-content view stays hidden until a load returns an empty list.
        noContentView.setVisibility(View.GONE);
        emptyText.setText(AppPrefs.getRawString("activityfeed_label_no_content_yet"));
        pollsRecycler.setNestedScrollingEnabled(false);
    }


    private void setupRefresh() {
        // The first load shows the spinner. onResume, which follows view creation, starts another
        // load without it.
        loadPolls(true);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, the refresh indicator is stopped at once and a snackbar is shown
                // instead of loading. A duration of 0 equals Snackbar.LENGTH_LONG.
                if (NetworkState.isOnline(getActivity()))
                    loadPolls(false);
                else {
                    refreshLayout.setRefreshing(false);
                    Snackbar.make(rootView, AppPrefs.getRawString(SessionListAdapter.noInternet), 0).show();
                }
            }
        });
    }

    private void loadPolls(boolean showProgress) {
        if (showProgress)
            loadingBar.setVisibility(View.VISIBLE);
        // Each call builds a new VotingPollsLoader bound to this fragment. Its result comes back
        // through onLoadFinished.
        new VotingPollsLoader(this).loadPolls();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen(this, Analytics.buildScreenName("105", "list", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value is discarded, but the call still needs arguments to be set, or it throws.
        getArguments().getString("eventid");
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_polls, container, false);
        initViews();
        setupRefresh();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter outlives onDestroyView, so its refresh task and timer are stopped only here.
        if (pollAdapter != null) {
            pollAdapter.removeRefreshTask();
            pollAdapter.stopTimer();
        }
        pollAdapter = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping view references keeps the destroyed hierarchy from being held. A later
        // onCreateView finds them again through initViews.
        this.pollsRecycler = null;
        this.rootView = null;
        loadingBar = null;
        emptyText = null;
        refreshLayout = null;
        progressDialog = null;
        noContentView = null;
    }

    @Override
    public androidx.loader.content.Loader<Object> onCreateLoader(int id, Bundle args) {
        // With no args, the loader receives a null request.
        AsyncInputOperations request = null;
        if (args != null) {
            request = args.getParcelable("votingRequestObject");
        }

        return new AgendaLoader<>(getActivity(), new VotingPollsLoader(this), request);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle b = getArguments();
        // A launcher page view is logged only when a "launcherid" argument is present.
        if (b != null && b.containsKey("launcherid"))
            AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));

        // Every return to the screen reloads quietly, without the spinner.
        loadPolls(false);
    }


    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Object> loader, Object data) {
        int id = loader.getId();
        // Only loader id 200001 is handled; results with any other id are ignored.
        switch (id) {
            // voting loader
            case 200001:
                // Both loading indicators are cleared before the data is checked, so error paths
                // also stop them.
                loadingBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);

                if (data != null) {
                    VotingResponseObject response = (VotingResponseObject) data;
                    // A null label or any non-null details value counts as a failure.
                    if (response.getLabel() == null || response.getDetails() != null) {
                        Snackbar.make(rootView, AppPrefs.getRawString(SessionListAdapter.somethingWrong), 0).show();
                        break;
                    }
                    // Only "200" or "dbsuccess" count as success, compared case-insensitively. Any
                    // other label leaves the list as it was.
                    if (response.getLabel().equalsIgnoreCase("200") || response.getLabel().equalsIgnoreCase("dbsuccess")) {
                        // The payload cast is unchecked. Filtering edits this same list, which
                        // then becomes the adapter's data.
                        polls = (List<PollObject>) response.getPayload();
                        List<PollObject> tempPolls = new ArrayList<>();
                        // The loop walks a copy, so removing from polls does not throw
                        // ConcurrentModificationException.
                        tempPolls.addAll(polls);

                        for (PollObject p : tempPolls) {
                            // A poll is dropped when either flag is "0". For example, isVisible
                            // "1" with showInPollOverviewInApp "0" is still removed.
                            if (p.getIsVisible().equalsIgnoreCase("0") || p.getShowInPollOverviewInApp().equalsIgnoreCase("0"))
                                polls.remove(p);
                        }
                        if (polls.size() > 0) {
                            pollsRecycler.setVisibility(View.VISIBLE);
                            noContentView.setVisibility(View.GONE);
                            refreshLayout.setEnabled(true);

                            // The existing adapter gets the new list. It is re-attached if the
                            // recycler was recreated after onDestroyView.
                            if (pollAdapter != null) {
                                pollAdapter.setPolls(polls);
                                if (pollsRecycler.getAdapter() != pollAdapter)
                                    pollsRecycler.setAdapter(pollAdapter);
                            } else {
                                pollAdapter = new PollListAdapter(polls, this, getActivity(), "105", false);
                                pollsRecycler.setAdapter(pollAdapter);
                            }

                        } else if (polls.size() == 0) {
                            // INVISIBLE keeps the list's space. Swipe refresh is turned off while
                            // empty, so only the next resume reloads.
                            pollsRecycler.setVisibility(View.INVISIBLE);
                            noContentView.setVisibility(View.VISIBLE);
                            refreshLayout.setEnabled(false);
                        }
                    }
                } else {
                    // A null result shows the generic error snackbar and leaves the list
                    // unchanged.
                    Snackbar.make(rootView, AppPrefs.getRawString(SessionListAdapter.somethingWrong), 0).show();
                    break;
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Object> loader) {
    }

}
