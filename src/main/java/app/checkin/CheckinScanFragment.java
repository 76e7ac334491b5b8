/*
 * Runs the camera scanner for check-in, and for check-out unless the event's checkinsettings
 * disable it. A decoded code, or one typed into a dialog, goes to the ScanFragment of the tab
 * currently shown. Total, currently-in and checked-out counts come from CheckinManager. They are
 * refreshed on resume and whenever the "<package>.checkin_count_updated" broadcast arrives. While
 * resumed, a Handler runs SyncTask repeatedly. onViewCreated sets up the flash, camera-switch and
 * manual-entry buttons, and onActivityCreated reads the settings and builds the tabs. onResume
 * starts the camera, the receiver and polling, and onPause stops all three.
 */
package app.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import appsettings.AppPrefs;

import app.checkin2.CheckinManager;
import app.checkin2.SyncTask;
import app.database.AppDatabase;

import com.google.zxing.Result;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.app.views.zxing.ZXingScannerView;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class CheckinScanFragment extends BaseFragment implements ZXingScannerView.ResultHandler,
        ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private ScanFragment checkInFragment;
    private ScanFragment checkOutFragment;
    private ZXingScannerView scanner;
    private boolean firstPageSelect = false;
    /**
     * Set just before the pager is moved back by code, so that this move does not ask for
     * confirmation again.
     */
    private boolean ignoreNextPageChange;
    /**
     * Hides the checked-out and currently-in summaries, the check-out tab and the tab strip.
     */
    private boolean checkoutDisabled;

    private TextView totalCountView;
    private TextView inCountView;
    private TextView outCountView;

    /**
     * Registered in onResume and unregistered in onPause, so counts only refresh while the
     * fragment is visible.
     */
    private BroadcastReceiver checkinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCounts();
        }
    };

    private void refreshCounts() {
        // A new manager scoped to the parenttype and parentid arguments is built on every call.
        // The count views must already be set, which onActivityCreated does before onResume.
        CheckinManager cm = new CheckinManager(getActivity(), getArguments().getString("parenttype"), getArguments().getString("parentid"));
        int total = cm.countCheckins();
        int out = cm.countCheckouts();
        int in = cm.countCheckedIn();
        totalCountView.setText(total + "");
        inCountView.setText(in + "");
        outCountView.setText(out + "");
    }

    /**
     * refreshTask re-posts itself only while this is true. Clearing it in onPause ends the chain
     * at its next run.
     */
    private boolean polling;
    Handler handler = new Handler();
    // Syncs check-ins every 30 seconds while polling is active
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (polling) {
                new SyncTask(getContext()).execute();
                handler.postDelayed(refreshTask, 30 * 1000);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        // The current event's settings row supplies disablecheckout and checkintype here, and
        // cameratype in onViewCreated.
        DataRow settings = AppDatabase.getRowWhere("checkinsettings", "eventid", EventManager.getInstance().getEventId());

        String disablecheckout = settings.getString("disablecheckout", "0");
        // A missing key defaults to "0", giving false. Any other value, such as "1", disables
        // check-out.
        checkoutDisabled = !disablecheckout.equals("0");

        ViewTextHelper.setTextById(getView(), R.id.checkins_in_lbl, "checkin_label_currently_in");
        ViewTextHelper.setTextById(getView(), R.id.checkins_total_lbl, "checkin_label_checked_in");
        ViewTextHelper.setTextById(getView(), R.id.checkins_out_lbl, "checkin_label_checked_out");


        totalCountView = (TextView) getView().findViewById(R.id.checkins_total);
        inCountView = (TextView) getView().findViewById(R.id.checkins_in);
        outCountView = (TextView) getView().findViewById(R.id.checkins_out);

        getActivity().findViewById(R.id.checkins_total_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = AppPrefs.getRawString("checkin_label_checked_in");

                // The first argument picks the list: 0 for checked in here, 2 for checked out and
                // 1 for currently in below, each paired with its own title label.
                Intent i = CheckinListFragment.newIntent(0,
                        getArguments().getString("parenttype"), getArguments().getString
                                ("parentid"));
                NavigationUtils.startBaseActivityForClass(getActivity(), i, CheckinListFragment.class,
                        title);
            }
        });

        final View checkoutLayout = getView().findViewById(R.id.checkins_out_ll);
        final View checkoutSep = getView().findViewById(R.id.checkout_separator);

        final View checkinLayout = getView().findViewById(R.id.checkins_in_ll);
        final View checkinSep = getView().findViewById(R.id.currently_in_separator);

        // With check-out disabled, only the total summary stays visible, because currently-in is
        // hidden along with checked-out.
        if (checkoutDisabled) {
            checkoutLayout.setVisibility(View.GONE);
            checkoutSep.setVisibility(View.GONE);
            checkinLayout.setVisibility(View.GONE);
            checkinSep.setVisibility(View.GONE);
        } else {
            checkoutLayout.setVisibility(View.VISIBLE);
            checkoutSep.setVisibility(View.VISIBLE);
            checkoutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = AppPrefs.getRawString("checkin_label_checked_out");

                    Intent i = CheckinListFragment.newIntent(2,
                            getArguments().getString("parenttype"), getArguments().getString
                                    ("parentid"));
                    NavigationUtils.startBaseActivityForClass(getActivity(), i,
                            CheckinListFragment.class,
                            title);

                }
            });

            checkinLayout.setVisibility(View.VISIBLE);
            checkinSep.setVisibility(View.VISIBLE);
            checkinLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = AppPrefs.getRawString("checkin_label_currently_in");

                    Intent i = CheckinListFragment.newIntent(1,
                            getArguments().getString("parenttype"), getArguments().getString("parentid"));
                    NavigationUtils.startBaseActivityForClass(getActivity(), i, CheckinListFragment.class,
                            title);

                }
            });
        }

        checkInFragment = ScanFragment.newInstance(
                getArguments().getString("parenttype"), getArguments().getString("parentid"),
                true);
        // Both tabs use the same checkintype mode, which defaults to "fastscan".
        checkInFragment.setScanMode(settings.getString("checkintype", "fastscan"));

        if (!checkoutDisabled) {
            checkOutFragment = ScanFragment.newInstance(
                    getArguments().getString("parenttype"), getArguments().getString("parentid"),
                    false);
            checkOutFragment.setScanMode(settings.getString("checkintype", "fastscan"));
        }

        // Tab order matters: check-in is index 0 and check-out index 1. handleResult and
        // showEnterCodeDialog rely on these indexes to pick a fragment.
        List<TabEntry> frags = new ArrayList<>();
        frags.add(new TabEntry(checkInFragment, AppPrefs.getRawString("checkin_label_check_in")));
        if (!checkoutDisabled) {
            frags.add(new TabEntry(checkOutFragment, AppPrefs.getRawString("checkin_label_check_out")));
        }
        TabPagerAdapter adapter = new TabPagerAdapter(frags,
                getChildFragmentManager());


        pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(adapter);

        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(pager);

        View tabContainer = getView().findViewById(R.id.tabscontainer);
        // When only the check-in tab exists there is nothing to switch to, so the strip is hidden.
        if (checkoutDisabled) {
            tabContainer.setVisibility(View.GONE);
        }

        tabs.applyTheme(getActivity(), tabContainer);
        // The listener is set on the tab strip, which forwards the pager's page changes to
        // onPageSelected.
        tabs.setOnPageChangeListener(this);

        scanner = (ZXingScannerView) getView().findViewById(R.id.scanner);
        scanner.setAutoFocus(true);
        scanner.setResultHandler(this);

        // When disconnected, a red no-internet bar is shown. The blocking alert appears only when
        // offline check-in use is not enabled for the current event.
        disconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.showLoadingBar(getActivity(), AppPrefs.getRawString
                        ("checkin_label_no_internet"), Color.parseColor
                        ("#F44336"));

                if (!PrefsHelper.OfflineCheckinSync.isOfflineUsage(context, EventManager
                        .getInstance().getEventId())) {
                    DialogFactory.showAlert(getActivity(), false, "", AppPrefs.getRawString
                            ("general_alert_message_please_check_your_connection"));
                }
            }
        };
        // Reconnecting only hides the bar shown by disconnectedReceiver.
        connectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewUtils.hideLoadingBar(getActivity());
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same reuse pattern as the layout: inflate once, then detach the kept view from its
        // previous parent before returning it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_scan_tabs, container, false);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            viewReused = true;

        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The camera is released when the view goes away, and not only on pause.
        if (scanner != null) {
            scanner.stopCamera();
        }
    }

    @Override
    public void handleResult(Result lastResult) {
        // When check-out is disabled only one tab exists, so index 1 never occurs and the null
        // checkOutFragment is not reached.
        int currentCheckinTab = pager.getCurrentItem();
        if (currentCheckinTab == 0) {
            checkInFragment.onScanResult(lastResult);
        } else if (currentCheckinTab == 1) {
            checkOutFragment.onScanResult(lastResult);
        }
        // Restart the camera after a short pause so the next code can be scanned
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (scanner != null) {
                        scanner.stopCamera();
                        scanner.startCamera();
                    }
                }
            }
        }, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanner != null) {
            scanner.stopCamera();
        }
        final Context c = getContext();
        // The context can be null if the fragment is already detached, so unregistering is skipped
        // in that case.
        if (c != null) {
            c.unregisterReceiver(checkinReceiver);
        }
        polling = false;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Stopping before starting resets a camera that may still be running from before.
        scanner.stopCamera();
        scanner.startCamera();
        refreshCounts();

        final Context c = getContext();
        if (c != null) {
            // The broadcast action is the app's package name followed by ".checkin_count_updated".
            c.registerReceiver(checkinReceiver, new IntentFilter(c.getPackageName() + ".checkin_count_updated"));
        }
        polling = true;
        // The first sync runs at once through post, and later syncs follow through the
        // self-rescheduling task.
        handler.post(refreshTask);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtils.setupTidyUpButton(this, R.id.scan_flash, R.drawable.flash_on,
                AppPrefs.getRawString("scan_label_flash"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageButton flashButton = (ImageButton) v;
                        // The scanner is looked up again through the activity. The icon shows the
                        // opposite of the current state: flash_on while the flash is off, and
                        // flash_off while it is on.
                        ZXingScannerView scanner = (ZXingScannerView) getActivity().findViewById
                                (R.id.scanner);
                        if (scanner.getFlash()) {
                            scanner.setFlash(false);
                            flashButton.setImageResource(R.drawable.flash_on);
                        } else {
                            scanner.setFlash(true);
                            flashButton.setImageResource(R.drawable.flash_off);
                        }
                    }
                });

        int openCameras = Camera.getNumberOfCameras();
        DataRow settings = AppDatabase.getRowWhere("checkinsettings", "eventid",
                EventManager.getInstance().getEventId());

        String settingCameraType = settings.getString("cameratype", "both");

        // The switch button is shown only with more than one camera and cameratype "both". Two
        // cameras with any other cameratype, or a single camera with "both", hide it.
        if (!(openCameras > 1 && settingCameraType.equals("both"))) {
            view.findViewById(R.id.scan_change_camera).setVisibility(View.GONE);
        } else {
            ViewUtils.setupTidyUpButton(this, R.id.scan_change_camera, R.drawable.selfie,
                    AppPrefs.getRawString("scan_change_camera"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageButton flipButton = (ImageButton) v;


                            ZXingScannerView scanner = (ZXingScannerView) getActivity().findViewById
                                    (R.id.scanner);
                            scanner.switchCamera();
                        }
                    });
        }

        ViewUtils.setupTidyUpButton(this, R.id.scan_manual_input, R.drawable.manual_input,
                AppPrefs.getRawString("scan_label_keyboard"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showEnterCodeDialog();
                    }
                });
    }

    // Asks for confirmation when switching between the check-in and check-out tabs;
    // answering no moves the pager back to the other tab.
    @Override
    public void onPageSelected(final int position) {
        // The flag is consumed by exactly one page change, namely the revert triggered from the
        // negative listener.
        if (ignoreNextPageChange) {
            ignoreNextPageChange = false;
            return;
        }
        if (firstPageSelect) {
            firstPageSelect = false;
            return;
        } else {
            // The yes button has no listener, so answering yes keeps the newly selected tab.
            // Answering no sends position 1 back to 0 and any other position back to 1.
            InfoDialog.NegativeListener negativeListener = new InfoDialog.NegativeListener() {
                @Override
                public void onNegativeClick(View v, InfoDialog dialog) {
                    dialog.dismiss();
                    ignoreNextPageChange = true;
                    pager.setCurrentItem(position == 1 ? 0 : 1);
                }
            };
            DialogFactory.showDialog(getActivity(), false, "", AppPrefs.getRawString("checkin_alert_message_are_you_sure"), AppPrefs.getRawString("general_alert_button_yes"), AppPrefs.getRawString("general_alert_button_no"), null, negativeListener);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves the fragments built in onActivityCreated, so getItem returns those same instances
     * rather than creating new ones.
     */
    public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private List<TabEntry> tabs;

        public TabPagerAdapter(List<TabEntry> tabs, FragmentManager fm) {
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
            return tabs.get(position).fragment;
        }
    }

    /**
     * Typed codes are routed by tab index exactly as handleResult routes scanned ones, using
     * handleScanCode with the dialog's input text.
     */
    private void showEnterCodeDialog() {
        InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog dialog) {
                dialog.dismiss();
                int currentTab = pager.getCurrentItem();
                if (currentTab == 0) {
                    checkInFragment.handleScanCode(dialog.getInputText());
                } else if (currentTab == 1) {
                    checkOutFragment.handleScanCode(dialog.getInputText());
                }
            }
        };
        DialogFactory.showFullDialog(getContext(), false, AppPrefs.getRawString("leadtracking_alert_title_enter_code"), "", "", InputType.TYPE_CLASS_TEXT, AppPrefs.getRawString("leadtracking_alert_placeholder_enter_code"), AppPrefs.getRawString("general_alert_button_ok"), AppPrefs.getRawString("general_alert_button_cancel"), positiveListener, null);
    }

    /**
     * Pairs a tab's fragment with the title that getPageTitle shows in the tab strip.
     */
    private class TabEntry {
        public Fragment fragment;
        public String title;

        public TabEntry(Fragment fragment, String title) {
            this.fragment = fragment;
            this.title = title;
        }
    }
}
