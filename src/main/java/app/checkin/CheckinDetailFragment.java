/*
 * Shows check-in figures for one parent item of an event: a total counter, a currently-in counter,
 * a checked-out counter, scan and search buttons, and a pager holding a dashboard tab.
 * onActivityCreated reads the event id, parent type and parent id from the arguments and the
 * event's check-in settings, then builds the themed header, the pager and two connectivity
 * receivers. While the fragment is resumed, a handler reruns a SyncTask every 30 seconds, and each
 * completion refreshes the counters through taskListener. The options menu offers a manual sync,
 * whose icon shows whether unsynced check-ins remain. Unless checkout is disabled, it also offers
 * a check-out-all action that runs syncCheckins as a background task.
 */
package app.checkin;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.checkin2.CheckinManager;
import app.checkin2.SyncTask;
import appsettings.AppPrefs;
import app.database.AppDatabase;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.sisglobalforum20197935.R;
import androidx.core.content.PermissionChecker;
import callbacks.ActionCallback;

import java.util.ArrayList;
import java.util.List;

public class CheckinDetailFragment extends BaseFragment implements View.OnClickListener, BackgroundTaskUtil.TaskCallback {

    private String eventId;
    private String parentType;
    /**
     * Starts as "fastscan" and is replaced by the event's checkintype setting; it is passed to
     * every screen this fragment opens.
     */
    private String checkInType = "fastscan";
    private String parentId;
    /**
     * True when the event's disablecheckout setting is anything other than "0". It hides the in
     * and out counters and leaves out the check-out-all menu item.
     */
    private boolean checkoutDisabled;

    private TextView totalCounter;
    private TextView inCounter;
    private TextView outCounter;

    /**
     * Gate for refreshRunnable. onResume sets it and onPause clears it, so the refresh loop ends
     * at its next tick after a pause.
     */
    private boolean refreshing;

    /**
     * Pairs a pager page with the title the adapter reports for it.
     */
    private class CheckinTab {
        public Fragment fragment;
        public String title;

        public CheckinTab(Fragment frag, String title) {
            this.fragment = frag;
            this.title = title;
        }
    }

    /**
     * Built in onActivityCreated with only the dashboard page. The adapter, the check-out-all
     * handler and taskListener.onCompleted all read it, and onCompleted treats index 0 as the
     * dashboard.
     */
    private List<CheckinTab> tabs;

    public CheckinDetailFragment() {
        super();
    }

    /**
     * Carries the four extras the scan and search screens receive. onRequestPermissionsResult
     * builds the same extras inline, so a new extra must be added in both places.
     */
    private Intent buildCheckinIntent() {
        Intent i = new Intent();
        i.putExtra("eventid", eventId);
        i.putExtra("parenttype", parentType);
        i.putExtra("parentid", parentId);
        i.putExtra("checkInType", checkInType);
        return i;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen(this, Analytics.buildScreenName("93", "list", null));

        ViewTextHelper.setTextById(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in");
        ViewTextHelper.setTextById(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in");
        ViewTextHelper.setTextById(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out");

        // Load id's of the row user tabed before using the arguments we provided.
        eventId = getArguments().getString("eventid");
        parentType = getArguments().getString("parenttype");
        parentId = getArguments().getString("parentid");

        // getArguments() must be non-null here. In the settings row for this event, a missing
        // disablecheckout falls back to "0" (checkout enabled), while a value such as "1" disables
        // checkout. A missing checkintype keeps "fastscan".
        final DataRow dbSettings = AppDatabase.getRowWhere("checkinsettings", "eventid", eventId);
        checkoutDisabled = !dbSettings.getString("disablecheckout", "0").equals("0");
        checkInType = dbSettings.getString("checkintype", "fastscan");

        totalCounter = (TextView) getView().findViewById(R.id.checkins_total);
        inCounter = (TextView) getView().findViewById(R.id.checkins_in);
        outCounter = (TextView) getView().findViewById(R.id.checkins_out);

        // The counter header takes the action bar colours from preferences: the background colour
        // for the wrapper, and the content colour for the borders, labels and numbers.
        getView().findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(AppPrefs.getInt("actionbarBackgroundColor"));
        getView().findViewById(R.id.checkins_counter_border_1).setBackgroundColor(AppPrefs.getInt("actionbarContentColor"));
        getView().findViewById(R.id.checkins_counter_border_2).setBackgroundColor(AppPrefs.getInt("actionbarContentColor"));

        ((TextView) getView().findViewById(R.id.checkins_in_lbl)).setTextColor(AppPrefs.getInt("actionbarContentColor"));
        ((TextView) getView().findViewById(R.id.checkins_total_lbl)).setTextColor(AppPrefs.getInt("actionbarContentColor"));
        ((TextView) getView().findViewById(R.id.checkins_out_lbl)).setTextColor(AppPrefs.getInt("actionbarContentColor"));
        totalCounter.setTextColor(AppPrefs.getInt("actionbarContentColor"));
        inCounter.setTextColor(AppPrefs.getInt("actionbarContentColor"));
        outCounter.setTextColor(AppPrefs.getInt("actionbarContentColor"));

        getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(this);
        getActivity().findViewById(R.id.checkins_in_ll).setOnClickListener(this);
        getActivity().findViewById(R.id.checkins_out_ll).setOnClickListener(this);

        final ImageView scanButton = (ImageView) getView().findViewById(R.id.scan);
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(AppPrefs.getInt("navbarColor"));
        // Only when the nav bar colour is exactly white is the layout's icon replaced by a copy
        // tinted with navigationColor; otherwise the layout's own icon is kept on the coloured
        // oval.
        if (AppPrefs.getInt("navbarColor") == Color.WHITE) {
            scanButton.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_barcode, AppPrefs.getInt("navigationColor")));
        }
        scanButton.setBackgroundDrawable(oval);
        scanButton.setContentDescription(AppPrefs.getRawString("general_action_scan"));
        scanButton.setOnClickListener(this);

        final ImageView searchButton = (ImageView) getView().findViewById(R.id.search);
        ShapeDrawable oval2 = new ShapeDrawable(new OvalShape());
        oval2.getPaint().setColor(AppPrefs.getInt("navbarColor"));
        if (AppPrefs.getInt("navbarColor") == Color.WHITE) {
            searchButton.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_search, AppPrefs.getInt("navigationColor")));
        }
        searchButton.setBackgroundDrawable(oval2);
        searchButton.setContentDescription(AppPrefs.getRawString("general_label_search"));
        searchButton.setOnClickListener(this);

        tabs = new ArrayList<>();
        //Initialize the dashboard
        tabs.add(new CheckinTab(CheckinDashboardFragment.newInstance(parentType, parentId), AppPrefs.getRawString("checkin_label_checked_in")));

        final View coll = getView().findViewById(R.id.checkins_out_ll);
        final View collb = getView().findViewById(R.id.checkins_counter_border_2);

        View coll2 = getView().findViewById(R.id.checkins_in_ll);
        View collb2 = getView().findViewById(R.id.checkins_counter_border_1);

        // With checkout disabled, both the out and the in counters are hidden with their borders,
        // so only the total remains in the header.
        if (checkoutDisabled) {
            coll.setVisibility(View.GONE);
            collb.setVisibility(View.GONE);
            coll2.setVisibility(View.GONE);
            collb2.setVisibility(View.GONE);
        } else {
            coll.setVisibility(View.VISIBLE);
            collb.setVisibility(View.VISIBLE);
            coll2.setVisibility(View.VISIBLE);
            collb2.setVisibility(View.VISIBLE);
        }

        //Initialize
        CheckinPagerAdapter checkinPagerAdapter = new CheckinPagerAdapter(tabs, getChildFragmentManager());
        // The adapter uses the child fragment manager because the pages are nested inside this
        // fragment.
        final ViewPager mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        mViewPager.setAdapter(checkinPagerAdapter);

        // On a disconnect broadcast, a loading bar shows the no-internet message. If offline usage
        // is not enabled for this event, the search button is also made unclickable and drawn on a
        // grey oval.
        disconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.showLoadingBar(getActivity(), AppPrefs.getRawString("checkin_label_no_internet"), Color.parseColor("#F44336"));
                // If offline mode not enabled hide search button
                if (!PrefsHelper.OfflineCheckinSync.isOfflineUsage(context, eventId)) {
                    searchButton.setClickable(false);
                    ShapeDrawable oval = new ShapeDrawable(new OvalShape());
                    oval.getPaint().setColor(Color.parseColor("#eaeaea"));
                    if (AppPrefs.getInt("navbarColor") == Color.WHITE) {
                        searchButton.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_search, AppPrefs.getInt("navigationColor")));
                    }
                    searchButton.setBackgroundDrawable(oval);
                }
            }
        };

        // On a connect broadcast, the bar is hidden and the search button gets back its normal
        // oval. syncPollRunnable is then started so the menu icon updates once every pending
        // check-in has synced.
        connectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.hideLoadingBar(getActivity());
                searchButton.setClickable(true);
                ShapeDrawable oval2 = new ShapeDrawable(new OvalShape());
                oval2.getPaint().setColor(AppPrefs.getInt("navbarColor"));
                if (AppPrefs.getInt("navbarColor") == Color.WHITE) {
                    searchButton.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_search, AppPrefs.getInt("navigationColor")));
                }
                searchButton.setBackgroundDrawable(oval2);
                syncHandler.post(syncPollRunnable);
            }
        };
    }

    /**
     * getArguments() inside getItem resolves to the outer fragment, so each page receives the same
     * eventid, parenttype and parentid bundle as this fragment.
     */
    public class CheckinPagerAdapter extends FragmentPagerAdapter {

        private List<CheckinTab> tabs;

        public CheckinPagerAdapter(List<CheckinTab> tabs, FragmentManager fm) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        @Override
        public Fragment getItem(int position) {
            tabs.get(position).fragment.setArguments(getArguments());
            return tabs.get(position).fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Created at field initialisation, so it posts to the thread that constructs the fragment.
     */
    Handler syncHandler = new Handler();
    /**
     * Checks every 500 ms for checkins rows with synced "0". When none remain, it stops
     * rescheduling itself and invalidates the menu so the sync icon switches to the clean one. If
     * the activity is gone by then, it simply stops.
     */
    private Runnable syncPollRunnable = new Runnable() {
        public void run() {
            if (AppDatabase.countWhere("checkins", "synced", "0") > 0) {
                syncHandler.postDelayed(syncPollRunnable, 500);
            } else {
                //Run invalidateOptionsMenu on activity in order to recreate menu
                Activity activity = getActivity();
                if (activity != null) activity.invalidateOptionsMenu();
            }
        }
    };

    Handler refreshHandler = new Handler();
    /**
     * Each tick while refreshing runs a SyncTask and schedules the next tick 30000 ms later. Once
     * refreshing is false, a tick neither syncs nor reschedules, which ends the loop.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            if (refreshing) {
                new SyncTask(getContext(), taskListener).execute();
                refreshHandler.postDelayed(refreshRunnable, 30000);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The same sync item (id 44) is added either way; only the icon differs, depending on
        // whether any unsynced check-ins exist when the menu is built.
        if (AppDatabase.countWhere("checkins", "synced", "0") > 0) {
            MenuItem item = menu.add(Menu.NONE, 44, Menu.NONE, AppPrefs.getRawString("general_action_refresh_data"));
            item.setIcon(R.drawable.navbar_sync_unsynceditems);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem item = menu.add(Menu.NONE, 44, Menu.NONE, AppPrefs.getRawString("general_action_refresh_data"));
            item.setIcon(R.drawable.navbar_sync);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // Id 43 is what onOptionsItemSelected matches for check-out-all.
        if (!checkoutDisabled) {
            MenuItem item = menu.add(Menu.NONE, 43, Menu.NONE, AppPrefs.getRawString("checkin_action_check_out_all_attendees"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused. A view can have only one parent, so a reused view
        // is first detached from its old container, and viewReused records that it came back.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_checkin_detail, container, false);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            viewReused = true;
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check-out-all asks for confirmation first. After Yes, it starts the background task,
        // then calls onResume on every added tab and on this fragment. Those calls reload counts
        // immediately and restart the refresh loop, and the task's own completion refreshes the
        // counters again later.
        if (item.getItemId() == 43) {
            InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
                @Override
                public void onPositiveClick(View v, InfoDialog dialog) {
                    dialog.dismiss();
                    runCheckOutAll();
                    for (CheckinTab t : tabs) {
                        if (t.fragment.isAdded()) {
                            t.fragment.onResume();
                        }
                    }
                    onResume();
                }
            };
            DialogFactory.showDialog(getActivity(), false, "", AppPrefs.getRawString("checkin_alert_message_are_you_sure_check_out_all_attendees"),
                    AppPrefs.getRawString("general_alert_button_yes"), AppPrefs.getRawString("general_alert_button_no"), positiveListener, null);
        } else if (item.getItemId() == 44) {
            // The manual sync runs on the thread-pool executor, unlike refreshRunnable's plain
            // execute().
            new SyncTask(getContext(), taskListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignores clicks less than 1000 ms after the last accepted one. For example, clicks at 5000,
     * 5600 and 6100 ms: the 5600 click is dropped, and 6100 passes because 6100 − 5000 = 1100. The
     * list mode is 1 for the in counter, 2 for the out counter and 0 for the total.
     */
    private void onCounterClick(int viewId) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        String title = "";
        Intent listIntent = null;
        switch (viewId) {
            case R.id.checkins_in_ll:
                title = AppPrefs.getRawString("checkin_label_currently_in");
                listIntent = CheckinListFragment.newIntent(1, parentType, parentId);
                break;
            case R.id.checkins_out_ll:
                title = AppPrefs.getRawString("checkin_label_checked_out");
                listIntent = CheckinListFragment.newIntent(2, parentType, parentId);
                break;
            case R.id.checkins_total_ll:
                title = AppPrefs.getRawString("checkin_label_checked_in");
                listIntent = CheckinListFragment.newIntent(0, parentType, parentId);
                break;
        }
        // Only the three counter ids produce an intent; any other id returns without navigating.
        // The debounce time has already been updated by this point.
        if (listIntent == null) {
            return;
        }
        listIntent.putExtra("checkInType", checkInType);
        NavigationUtils.startBaseActivityForClass(getActivity(), listIntent, CheckinListFragment.class, title);

    }

    /**
     * Starts at 0, so the first click is accepted unless it comes within one second of boot.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkins_total_ll:
            case R.id.checkins_in_ll:
            case R.id.checkins_out_ll:
                onCounterClick(v.getId());
                break;
            case R.id.scan:
                // Scanning needs the camera permission. Without it, the request uses code 185, and
                // opening the scan screen is left to onRequestPermissionsResult.
                if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Intent mainIntent = buildCheckinIntent();
                    NavigationUtils.openActivity(getActivity(), mainIntent, NavigationUtils.fragmentNameD, AppPrefs.getRawString("checkin_action_scan"));
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 185);
                }

                break;
            case R.id.search:
                Intent mainIntentSearch = buildCheckinIntent();
                // This extra makes the search screen open in search mode, unlike the scan path,
                // which uses the plain intent.
                mainIntentSearch.putExtra("intent_extra_open_search", true);
                NavigationUtils.openActivity(getActivity(), mainIntentSearch, NavigationUtils.fragmentNameS, AppPrefs.getRawString("checkin_action_search"));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The code rechecks the permission instead of reading grantResults. The scan screen opens
        // only if the permission is granted now; a denial does nothing.
        if (requestCode == 185) {
            Intent mainIntent = new Intent();
            mainIntent.putExtra("eventid", eventId);
            mainIntent.putExtra("parenttype", parentType);
            mainIntent.putExtra("parentid", parentId);
            mainIntent.putExtra("checkInType", checkInType);
            if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                NavigationUtils.openActivity(getActivity(), mainIntent, NavigationUtils.fragmentNameD, AppPrefs.getRawString("checkin_action_scan"));
            }
        }
    }

    @Override
    public void onResume() {
        // Invalidating the menu rebuilds the sync icon from the current unsynced count. Pending
        // refresh callbacks are removed before posting so that repeated onResume calls, such as
        // the one after check-out-all, do not run two loops at once.
        super.onResume();
        // Run invalidateOptionsMenu on activity in order to recreate menu
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
        updateCounters();
        refreshing = true;
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.post(refreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the flag is cleared. A refresh tick that is already posted still fires, but it does
        // nothing.
        refreshing = false;
    }

    /**
     * Reads the three counts for this parent from CheckinManager. The null checks skip views that
     * onActivityCreated has not looked up yet.
     */
    private void updateCounters() {
        CheckinManager cm = new CheckinManager(getActivity(), parentType, parentId);
        int total = cm.countCheckins();
        int outs = cm.countCheckouts();
        int in = cm.countCheckedIn();
        if (totalCounter != null) {
            totalCounter.setText(total + "");
        }
        if (inCounter != null) {
            inCounter.setText(in + "");
        }
        if (outCounter != null) {
            outCounter.setText(outs + "");
        }
    }

    private void runCheckOutAll() {
        // The task name "TASK_CHECKOUT_ALL" is what routes the work to doTask and the result to
        // onTaskComplete; both must keep the same string.
        BackgroundTaskUtil.executeWithLifecycleMessage(this, this, "TASK_CHECKOUT_ALL", null, AppPrefs.getRawString("photosharer_alert_message_uploading"));
    }

    /**
     * Shared by every SyncTask run and by check-out-all completion. onCompleted refreshes this
     * fragment's counters, and also the dashboard in tab 0 if that page is a
     * CheckinDashboardFragment.
     */
    private ActionCallback taskListener = new ActionCallback() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onFailed(String url) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                }
            }
        }

        @Override
        public void onCompleted() {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                }
            }
            updateCounters();
            if (tabs.size() > 0) {
                Fragment f = tabs.get(0).fragment;
                if (f instanceof CheckinDashboardFragment) {
                    ((CheckinDashboardFragment) f).updateCounter();
                }
            }
        }
    };

    @Override
    public void onTaskPreExecute(String taskName) {
    }

    @Override
    public void onTaskComplete(String taskName, Object o) {
        // The isAdded check keeps a completion that arrives after the fragment has left its
        // activity from updating views.
        if ("TASK_CHECKOUT_ALL".equals(taskName) && isAdded()) {
            taskListener.onCompleted();
        }
    }

    @Override
    public void onTaskCancelled(String taskName, Object o) {

    }


    @Override
    public Object doTask(String taskName, Object params) {
        switch (taskName) {
            case "TASK_CHECKOUT_ALL":
                CheckinManager cm = new CheckinManager(getContext().getApplicationContext(), parentType, parentId);
                cm.syncCheckins();
                break;
        }
        return null;
    }
}
