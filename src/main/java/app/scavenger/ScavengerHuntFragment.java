/*
 * Shows the entries of one scavenger hunt group, lets the user scan a code to check an entry in,
 * and reacts when the whole group is done. onCreate resolves the launcher row and group id from
 * the arguments. onViewCreated builds the scan button, creates the hunt manager, then loads
 * entries and starts a server sync on io threads, with results delivered on the main thread. A
 * scan comes back through onActivityResult, which looks the code up, marks the matching row
 * checked at once, records the scan in the background and then tests the group for completion. All
 * background subscriptions share one CompositeDisposable, which is cleared when the view is
 * destroyed.
 */
package app.scavenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.PermissionRationaleDialog;

import io.reactivex.Observable;
import io.reactivex.Observer;

import com.melvovio.app.GridListFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import appsettings.AppPrefs;

import app.database.AppDatabase;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import inbox.LoginManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ScavengerHuntFragment extends GridListFragment {
    /**
     * Replaced by each non-empty load and null until the first one, which is why checkInByCode and
     * checkCompletion test it before use.
     */
    private ScavengerAdapter adapter;
    /**
     * Created in onViewCreated, so any method that uses it must not run before the view exists.
     */
    private ScavengerHuntManager huntRepository;
    /**
     * Launcher database row for launcherId; it supplies eventid, groupid, description and
     * splashscreenurl.
     */
    private DataRow launcher;
    /**
     * Taken from the "groupid" argument, falling back to the launcher's own groupid when the
     * argument is absent.
     */
    private String groupId;
    private String launcherId;
    private ProgressBar progressBar;
    /**
     * Holds the load, sync and check-in subscriptions so that onDestroyView can cancel any still
     * running; clear() leaves the container usable, unlike dispose(), so a recreated view can add
     * to it again.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    private class ScavengerAdapter extends ArrayAdapter<ScavengerItem> {
        public ScavengerAdapter(Context context, List<ScavengerItem> items) {
            super(context, 0, items);
        }

        /**
         * Linear scan that returns the position of the first entry whose non-blank code equals the
         * given one, or -1; entries with a blank or null code never match.
         */
        public int indexOfCode(String code) {
            int itemCount = getCount();
            for (int i = 0; i < itemCount; i++) {
                ScavengerItem item = getItem(i);
                if (!StringUtil.isBlankOrNull(item.code) && item.code.equals(code)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Maps an adapter position to its on-screen child: with first visible position 10 and 5
         * children, positions 10 to 14 give children 0 to 4, and any other position gives null
         * because that row has no view.
         */
        public View findVisibleView(int position) {
            int firstVisiblePos = getListView().getFirstVisiblePosition();
            int lastVisiblePos = firstVisiblePos + getListView().getChildCount() - 1;
            View view = null;
            if (position >= firstVisiblePos && position <= lastVisiblePos) {
                view = getListView().getChildAt(position - firstVisiblePos);
            }
            return view;
        }

        @Override
        public View getView(int itemIdx, View convertView, ViewGroup parent) {
            ScavengerItem item = getItem(itemIdx);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_tcobject_square, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.text);
            TextView sub1 = (TextView) convertView.findViewById(R.id.sub1);
            TextView sub2 = (TextView) convertView.findViewById(R.id.sub2);
            ImageView image = (ImageView) convertView.findViewById(R.id.icon);
            title.setText(item.title);
            sub1.setVisibility(View.GONE);
            sub2.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);

            if (StringUtil.isBlankOrNull(item.checkInStatus)) {
                image.setImageResource(R.drawable.scavenger_throphy);
            } else {
                image.setImageResource(R.drawable.scavenger_checked);
            }
            return convertView;
        }
    }

    /**
     * Replaces the adapter with a new one over the given entries; refreshItems calls this when the
     * hunt has no groups.
     */
    private void showListAdapter(List<ScavengerItem> items) {
        adapter = new ScavengerAdapter(getActivity(), items);
        setListAdapter(adapter);
    }

    /**
     * Replaces the adapter with a new one over the given entries; refreshItems calls this when the
     * hunt has groups.
     */
    private void showGridAdapter(List<ScavengerItem> items) {
        adapter = new ScavengerAdapter(getActivity(), items);
        setListAdapter(adapter);
    }

    /**
     * The UI is updated before the write: showCheckedIn marks the row right away, then the scan is
     * recorded on an io thread and checkCompletion runs on the main thread once it succeeds. A
     * failed write is only logged, so the row stays marked.
     */
    private void checkInByCode(String code) {
        if (adapter == null) {
            return;
        }

        int idx = adapter.indexOfCode(code);

        // A code that is not in the current adapter, for example because entries have not loaded
        // yet, does nothing.
        if (idx == -1) {
            return;
        }

        showCheckedIn(idx);

        ScavengerItem item = adapter.getItem(idx);

        subscriptions.add(Observable.fromCallable(() -> checkInItem(item))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onCheckInComplete(result),
                        e -> AppConstants.Logger.log("Scavenger Hunt", "Check-in failed: " + e.getMessage())));

    }

    /**
     * Runs on an io thread; it returns true because fromCallable needs a non-null value to emit,
     * and a null return would arrive as an error.
     */
    private Boolean checkInItem(ScavengerItem item) throws Exception {
        huntRepository.recordScan(launcher.get("eventid"), item.id);
        return true;
    }

    private void onCheckInComplete(Boolean result) throws Exception {
        checkCompletion();
    }

    /**
     * Reads the hunt row for this launcher and acts only when the manager reports every scan in
     * the group as done. It then logs completion and shows a congratulation: a web page if a URL
     * is set, otherwise an alert if text is set, otherwise nothing.
     */
    private void checkCompletion() {
        if (adapter == null) {
            return;
        }

        DataRow huntData = AppDatabase.findRow("scavengerhunt", "launcherid", launcherId);
        if (huntRepository.isGroupScanComplete(groupId)) {
            AnalyticsTracker.instance.trackEvent("scavengerhuntcomplete", getSourceType(), getSourceId(), groupId);

            if (huntData.has("congratulationsurl")) {
                Intent intent = new Intent();
                String url = huntData.get("congratulationsurl");

                // The ids are appended as query parameters: a URL with no "?" gains
                // "?appid=<id>&deviceid=<id>", while one that already has a query gains
                // "&appid=<id>&deviceid=<id>".
                if (url.contains("?")) {
                    url += "&";
                } else {
                    url += "?";
                }
                url += "appid=" + AppConstants.appId;
                url += "&deviceid=" + AppSettingsUtils.getDeviceId(getActivity());

                intent.putExtra("url", url);
                NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.webFragmentName, AppPrefs.getString("catalog_title_detail"));

            } else if (huntData.has("congratulationstext")) {
                DialogFactory.showAlert(getActivity(), false, "", huntData.get("congratulationstext"));
            }
        }
    }

    /**
     * Nested screens, opened from a group row, report as a group and top-level ones as a launcher;
     * getSourceId follows the same flag.
     */
    private String getSourceType() {
        return getArguments().getBoolean("isNested", false) ? "group" : "launcher";
    }

    private String getSourceId() {
        String sourceId;
        if (getArguments().getBoolean("isNested", false)) {
            sourceId = groupId;
        } else {
            sourceId = getArguments().getString("launcherid", null);
        }
        return sourceId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 650 is the request code launchScanner passes, so only scanner results are handled here
        // and every other code goes to the superclass. resultCode is not checked; only a non-blank
        // SCAN_RESULT decides whether anything happens.
        if (requestCode == 650) {
            if (data != null && !StringUtil.isBlankOrNull(data.getStringExtra("SCAN_RESULT"))) {
                String codeResult = data.getStringExtra("SCAN_RESULT");
                AnalyticsTracker.instance.trackEvent("scannedscavengerhunt", getSourceType(), getSourceId(), codeResult);
                AppConstants.Logger.log("Scavenger Hunt", "Scan code : " + codeResult);
                ScavengerItem item = huntRepository.findScancodeItem(groupId, codeResult);
                // A blank id means the manager found no entry for this code in the group.
                if (StringUtil.isBlankOrNull(item.id)) {
                    Toast.makeText(getActivity(), AppPrefs.getString("scavengerhunt_label_no_results_for_this_code"), Toast.LENGTH_SHORT).show();
                } else {
                    // Only unchecked entries are checked in; scanning the same code again shows
                    // the already-scanned toast instead.
                    if (StringUtil.isBlankOrNull(item.checkInStatus)) {
                        checkInByCode(codeResult);
                    } else {
                        Toast.makeText(getActivity(), AppPrefs.getString("scavengerhunt_label_already_scanned"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        launcherId = getArguments().getString("launcherid");
        launcher = AppDatabase.findRow("launchers", "id", launcherId);
        groupId = getArguments().getString("groupid", launcher.get("groupid"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (launcher.has("splashscreenurl")) {
            // Item id 16 is the one onOptionsItemSelected matches to reopen the splash images.
            MenuItem info = menu.add(0, 16, 0, AppPrefs.getString("scavengerhunt_action_info"));
            info.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.ic_info, AppPrefs.getColor("navigationColor")));
            info.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the inflated root across view recreation. A reused root is first detached from its
        // old parent, because a view can have only one parent and attaching it again would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_scavenger_hunt, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending background work so that results are not delivered to a destroyed view.
        subscriptions.clear();
    }

    /**
     * Sets the status to "0" so that the entry counts as checked, since any non-blank value does
     * in getView and onActivityResult. An off-screen row is redrawn through notifyDataSetChanged,
     * while a visible one fades its title out and the checked icon in, one second each.
     */
    public void showCheckedIn(int itemIdx) {
        ScavengerItem item = adapter.getItem(itemIdx);
        if (item == null) {
            return;
        }
        item.checkInStatus = "0";
        View view = adapter.findVisibleView(itemIdx);
        if (view == null) {
            adapter.notifyDataSetChanged();
        } else {
            TextView title = (TextView) view.findViewById(R.id.initial);
            ImageView image = (ImageView) view.findViewById(R.id.icon);
            title.animate().alpha(0).setDuration(1000);
            image.setAlpha(0f);
            image.setVisibility(View.VISIBLE);
            image.animate().alpha(1).setDuration(1000);
            image.setImageResource(R.drawable.scavenger_checked);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ScavengerItem item = (ScavengerItem) l.getItemAtPosition(position);
        // When the hunt has groups, each row is a group and opens a nested instance keyed by the
        // row id with isNested set; otherwise it opens the entry's detail screen.
        if (huntRepository.getHasGroups()) {
            Intent intent = new Intent();
            intent.putExtra("groupid", item.id);
            intent.putExtra("isNested", true);
            NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.groupFragmentName, item.title);
        } else {
            Intent intent = new Intent();
            intent.putExtra("id", item.id);
            NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.detailFragmentName, AppPrefs.getString("catalog_title_detail"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is passed to the superclass in every case, so other menu items are still
        // handled there.
        if (item.getItemId() == 16) {
            Intent intent = new Intent(getActivity(), com.melvovio.app.modules.Gallery.class);
            intent.putExtra("urls", launcher.get("splashscreenurl"));
            intent.putExtra("showClose", true);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the group's entries on an io thread and swaps the adapter on the main thread; a null
     * or empty result is only logged and leaves the current adapter in place. It runs from
     * onViewCreated and again after each successful sync.
     */
    public void refreshItems() {
        Observable.fromCallable(() -> fetchItems())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<ScavengerItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscriptions.add(d);
                    }

                    @Override
                    public void onNext(List<ScavengerItem> items) {
                        if (items == null || items.isEmpty()) {
                            AppConstants.Logger.log("Scavenger Hunt", "No items found");
                        } else {
                            if (huntRepository.getHasGroups()) {
                                showGridAdapter(items);
                            } else {
                                showListAdapter(items);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * Runs on an io thread.
     */
    private List<ScavengerItem> fetchItems() throws Exception {
        return huntRepository.loadGroupItems(groupId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progressBar);

        Analytics.trackScreen(this, Analytics.buildScreenName("92", "list", null));

        TextView list_description = (TextView) view.findViewById(R.id.description);
        if (launcher.has("description")) {
            list_description.setText(launcher.get("description"));
        } else {
            list_description.setVisibility(View.GONE);
        }

        ImageView fab = (ImageView) view.findViewById(R.id.add_button);
        fab.setVisibility(View.VISIBLE);

        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(AppPrefs.getColor("navbarColor"));

        // On a white nav bar the QR icon is tinted with the navigation colour, because the circle
        // behind it takes the nav bar colour.
        if (AppPrefs.getColor("navbarColor") == Color.WHITE) {
            Drawable drawableQr = com.melvovio.app.utils.ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_qr,
                    AppPrefs.getColor("navigationColor"));
            fab.setImageDrawable(drawableQr);
        }
        fab.setBackground(drawable);
        fab.setContentDescription(AppPrefs.getString("general_action_scan"));

        fab.setOnClickListener(v -> onScanClicked(v));

        // Created before refreshItems, startSync and showSplashIfNeeded, since all three use it.
        huntRepository = new ScavengerHuntManager();
        refreshItems();
        startSync();
        showSplashIfNeeded();
        AnalyticsTracker.instance.trackPageView(getSourceType(), getSourceId());
    }

    private void showSplashIfNeeded() {
        // The explanation images open at most once per event, because the shown flag is set before
        // the viewer starts.
        if (launcher.has("splashscreenurl") && !huntRepository.isExplanationImageShown(launcher.getValue("eventid", false))) {
            huntRepository.setExplanationImageShown(launcher.getValue("eventid", false), true);
            Intent intent = new Intent(getActivity(), com.melvovio.app.modules.Gallery.class);
            intent.putExtra("urls", launcher.get("splashscreenurl"));
            intent.putExtra("showClose", true);
            startActivity(intent);
        }
    }

    private void startSync() {
        Observable.fromCallable(() -> syncHuntData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscriptions.add(d);
                    }

                    @Override
                    public void onNext(String result) {
                        // A blank result does nothing, "SUCCESS" reloads the entries, and any
                        // other non-blank result still rechecks completion; the progress bar is
                        // hidden in both onComplete and onError.
                        if (StringUtil.isBlankOrNull(result)) {
                            return;
                        }
                        if ("SUCCESS".equals(result)) {
                            refreshItems();
                        }
                        checkCompletion();
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppConstants.Logger.log("Scavenger Hunt", "Sync failed: " + e.getMessage());
                        hideProgress();
                    }

                    @Override
                    public void onComplete() {
                        hideProgress();
                    }
                });
    }

    private String syncHuntData() throws Exception {
        // Uses its own manager instance, running on the io thread.
        return new ScavengerHuntManager().syncFromServer(launcher.get("eventid"));
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void onScanClicked(View view) {
        // A logged-in user, or one with a stored email, scans at once; anyone else sees the
        // rationale dialog, whose callback scans only if an email has been stored by then.
        if (LoginManager.isLoggedIn(TCApplication.getInstance().getApplicationContext())) {
            launchScanner();
        } else if (!StringUtil.isBlankOrNull(LoginManager.getEmail(TCApplication.getInstance().getApplicationContext()))) {
            launchScanner();
        } else {
            new PermissionRationaleDialog(view.getContext(), () -> launchScannerIfAllowed(), "").show();
        }
    }

    private void launchScannerIfAllowed() {
        if (!StringUtil.isBlankOrNull(LoginManager.getEmail(TCApplication.getInstance().getApplicationContext()))) {
            launchScanner();
        }
    }

    private void launchScanner() {
        Intent intent = new Intent();
        // Started for a result with request code 650, which onActivityResult matches.
        NavigationUtils.startForResult(getActivity(), intent, NavigationUtils.scanFragmentName, AppPrefs.getString("scan_title_scan"), 650);
    }

}
