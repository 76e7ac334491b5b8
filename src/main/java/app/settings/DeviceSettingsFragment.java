/*
 * Works out whether an event needs internet or location services that are currently off, and walks
 * the user through turning them on. openSettingsIfRequired combines the requirement flags of the
 * event's launcher rows and opens this fragment's screen only when at least one required setting
 * is off. On every onResume the fragment repeats that check and builds a list of unmet settings.
 * If the list is empty it finishes the activity; otherwise it fills a ViewPager with one page per
 * setting and adds a row of marker images that onPageSelected keeps in step with the page. Each
 * page's button opens the matching system settings screen, and coming back from it runs onResume
 * again, which checks the settings afresh.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import appsettings.AppPrefs;

/**
 * Registers itself as the pager's page-change listener so the markers can follow the visible page.
 */
public class DeviceSettingsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Pages follow the order in which onResume adds these values (Internet first), not the order
     * declared here.
     */
    public enum PermissionType {
        LocationServices,
        Internet
    }

    /**
     * A missing LOCATION_MODE setting leaves locationMode at 0, which equals LOCATION_MODE_OFF, so
     * it counts as disabled. Before KitKat, location counts as on when the allowed-providers
     * string is non-null and non-empty.
     */
    private static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Returns false when there is no active network at all, as well as when one exists but is not
     * connected.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * A requirement holds if any launcher row has its flag set; a missing column reads as "0", and
     * only the exact string "1" counts. With no rows for the event nothing is required and no
     * screen opens.
     */
    public static void openSettingsIfRequired(FragmentActivity activity, final String eventId) {
        // Only the flags are combined here, so the sort order does not change the outcome.
        List<DataRow> rows = AppDatabase.queryList("launchers", "eventid", eventId, "order_value +0 DESC, id");

        boolean locationservicesrequired = false;
        boolean internetrequired = false;

        for (DataRow row : rows) {
            if (row.getStringOrDefault("internetrequired", "0").equals("1")) {
                internetrequired = true;
            }

            if (row.getStringOrDefault("locationservicesrequired", "0").equals("1")) {
                locationservicesrequired = true;
            }
        }

        // Example: internet required and connected, location required and off, so the second check
        // alone sets this to true.
        boolean openSettings = false;

        if (internetrequired && !isNetworkConnected(activity)) {
            openSettings = true;
        }
        if (locationservicesrequired && !isLocationEnabled(activity)) {
            openSettings = true;
        }

        Intent intent = new Intent();
        // Uses the same "eventid" key that onResume reads from the fragment arguments.
        intent.putExtra("eventid", eventId);

        if (openSettings) {
            NavigationUtils.openActivity(activity, intent, NavigationUtils.deviceSettingsFragmentName, AppPrefs.getRawString("settings_title_page"));
        }
    }

    /**
     * Keeps one rootView across view recreation; it is detached from its old parent first, because
     * Android refuses to add a view that already has a parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_device_settings, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the check from openSettingsIfRequired, so returning after enabling a setting
        // drops it from the list.
        List<DataRow> rows = AppDatabase.queryList("launchers", "eventid", getArguments().getString("eventid"), "order_value +0 DESC, id");

        boolean locationservicesrequired = false;
        boolean internetrequired = false;

        for (DataRow row : rows) {
            if (row.getStringOrDefault("internetrequired", "0").equals("1")) {
                internetrequired = true;
            }

            if (row.getStringOrDefault("locationservicesrequired", "0").equals("1")) {
                locationservicesrequired = true;
            }
        }

        // Holds only settings that are required and currently off, in the order they are added
        // below.
        List<PermissionType> permissions = new ArrayList<PermissionType>();

        if (internetrequired && !isNetworkConnected(getActivity())) {
            permissions.add(PermissionType.Internet);
        }
        if (locationservicesrequired && !isLocationEnabled(getActivity())) {
            permissions.add(PermissionType.LocationServices);
        }

        // Nothing left to ask the user for: close the screen
        if (permissions.size() == 0) {
            getActivity().finish();
            return;
        }

        final ViewPager viewPager = (ViewPager) getView().findViewById(R.id.viewerpager);
        ViewGroup pager = (ViewGroup) getView().findViewById(R.id.pager);
        // onResume runs again after every visit to system settings; clearing the old markers keeps
        // them from piling up.
        pager.removeAllViews();

        // A single page needs no position markers, so the row is hidden.
        if (permissions.size() <= 1) {
            pager.setVisibility(View.GONE);
        }

        ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.viewpager_marker_active, AppPrefs.getInt("launcherTextColor"));
        ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.viewpager_marker_inactive, AppPrefs.getInt("launcherTextColor"));

        // One marker per page; marker 0 starts active because a newly set adapter begins on page
        // 0.
        for (int i = 0; i < permissions.size(); ++i) {
            ImageView v = new ImageView(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 4;
            layoutParams.rightMargin = 4;
            v.setLayoutParams(layoutParams);
            v.setBackgroundDrawable(getResources().getDrawable(i == 0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
            pager.addView(v);
        }

        // A new adapter on each resume rebuilds the pages from the current list of unmet settings.
        viewPager.setAdapter(new PermissionPagerAdapter(permissions));
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Marks only the marker whose index equals the selected page. Example: with two pages,
     * selecting page 1 makes marker 0 inactive and marker 1 active. The cast to ImageView holds
     * because onResume puts only markers in this layout.
     */
    @Override
    public void onPageSelected(int arg0) {
        LinearLayout pager = (LinearLayout) getView().findViewById(R.id.pager);
        final int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            ImageView img = (ImageView) pager.getChildAt(i);
            img.setBackgroundDrawable(getResources().getDrawable(i == arg0 ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
        }
    }

    /**
     * The object for each page is the page's view itself, which is why isViewFromObject compares
     * by identity.
     */
    private class PermissionPagerAdapter extends PagerAdapter {

        private List<PermissionType> permissions;
        private LayoutInflater inflater;

        public PermissionPagerAdapter(List<PermissionType> permissions) {
            this.permissions = permissions;
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public void destroyItem(View container, int position, Object into) {
            ((ViewPager) container).removeView((View) into);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == ((View) arg1);
        }

        @Override
        public int getCount() {
            return permissions.size();
        }

        /**
         * Both page layouts must contain a TextView with id button, since it is looked up for
         * either type.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;

            PermissionType permission = permissions.get(position);
            switch (permission) {
                case LocationServices:
                    view = inflater.inflate(R.layout.view_permission_location, container, false);
                    break;
                case Internet:
                    view = inflater.inflate(R.layout.view_permission_internet, container, false);
                    break;
            }

            TextView button = (TextView) view.findViewById(R.id.button);
            // Styles the button from app preferences before attaching the listener that matches
            // the page type.
            button.setTextColor(AppPrefs.getInt("textcolorButtons"));
            button.setBackgroundDrawable(ViewUtils.getSelectorDrawable(AppPrefs.getInt("buttonBackgroundColor")));

            switch (permission) {
                case LocationServices:
                    button.setOnClickListener(locationSettingsListener);
                    break;
                case Internet:
                    button.setOnClickListener(wifiSettingsListener);
                    break;
            }

            container.addView(view);

            return view;
        }

        /**
         * No pager state is kept; the pages are rebuilt from the list each time the fragment
         * resumes.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        /**
         * The listeners are adapter fields shared by every page; startActivity belongs to the
         * enclosing fragment.
         */
        private View.OnClickListener locationSettingsListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        };

        private View.OnClickListener wifiSettingsListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        };
    }
}
