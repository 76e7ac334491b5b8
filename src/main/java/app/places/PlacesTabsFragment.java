/*
 * Hosts a two-page pager holding a place list and a place map, both built from the launch
 * arguments and sharing one selection of group names. onCreateView keeps a single inflated root
 * view and flags reuse, so onActivityCreated builds the children, tab strip and location
 * permission request only on the first pass. The options menu offers a filter action only when the
 * database holds place category groups. Choosing it opens a picker with every category name and
 * the current selection, and the returned names are pushed into both child fragments. Permission
 * results are also forwarded to both children.
 */
package app.places;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.sisglobalforum20197935.R;
import intents.Extras;
import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PlacesTabsFragment extends BaseFragment {
    /**
     * Starts as "0" but is always overwritten from the arguments in onActivityCreated, becoming
     * null if the argument is absent.
     */
    private String parentId = "0";
    private String exhibitorId;
    /**
     * Null means no filter has been chosen; otherwise it is the shared selection given to both
     * children and sent back to the picker as the checked items.
     */
    private ArrayList<String> groupNames;
    private double latitude;
    private double longitude;

    /**
     * Created once and returned by the adapter on every getItem call, so setGroups reaches the
     * same instances the pager shows.
     */
    private PlaceListFragment listFragment;
    private MapFragment mapFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A reused view already holds the pager and children from the first pass; rebuilding here
        // would replace the fragments the adapter already serves.
        if (viewReused)
            return;

        Bundle args = getArguments();

        parentId = args.getString("parentid");

        // A group argument preselects a single filter: its name is looked up in the groups table
        // and becomes the initial selection.
        if (args.getString("groupid") != null) {
            groupNames = new ArrayList<>();
            DataRow row = AppDatabase.getRowWhere("groups", "id", args.getString("groupid"));
            groupNames.add(row.getHtml("name"));
        }

        exhibitorId = args.getString("exhibitorid");
        // getDouble yields 0.0 when the key is missing.
        latitude = args.getDouble("lat");
        longitude = args.getDouble("lon");

        // After recreation the child manager already holds the pages under the pager's tags.
        Fragment restoredList = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        Fragment restoredMap = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        listFragment = restoredList != null ? (PlaceListFragment) restoredList : PlaceListFragment.newInstance(parentId, groupNames);
        mapFragment = restoredMap != null ? (MapFragment) restoredMap : MapFragment.newInstance(parentId, exhibitorId, latitude, longitude, groupNames);

        // The child fragment manager ties the pages to this fragment's lifecycle rather than the
        // activity's.
        final PlacesPagerAdapter adapter = new PlacesPagerAdapter(getChildFragmentManager());

        ViewPager viewPager = getView().findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = getView().findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(viewPager);

        //For Talkback
        final View tabsContainer = getView().findViewById(R.id.tabscontainer);

        // With an exhibitor id the map page (index 1) is selected instead of the list page (index
        // 0).
        if (exhibitorId != null) {
            viewPager.setCurrentItem(1);
        }

        tabs.applyTheme(getActivity(), tabsContainer);

        // Both coarse and fine location are requested together whenever either one is not yet
        // granted.
        if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, 185);

        // The tab container is marked important for accessibility only after a 500 ms delay, once
        // the tabs have been attached.
        tabsContainer.postDelayed(new Runnable() {
            @Override
            public void run() {

                tabsContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            }
        }, 500);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves the current selection untouched.
        if (resultCode == Activity.RESULT_OK) {
            // The returned list replaces the selection, and both pages receive the same list
            // instance.
            groupNames = data.getStringArrayListExtra(Extras.CHECKED_ITEMS);
            listFragment.setGroups(groupNames);
            mapFragment.setGroups(groupNames);
        }
    }

    public class PlacesPagerAdapter extends FragmentPagerAdapter {
        public PlacesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is the list and 1 the map, matching getItem; titles come from label keys.
         */
        @Override public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return AppPrefs.getRawString("place_label_list");
                case 1:
                    return AppPrefs.getRawString("place_label_map");
                default:
                    return null;
            }
        }

        @Override public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return listFragment;
                case 1:
                    return mapFragment;
                default:
                    return null;
            }
        }

        /**
         * Must stay in step with the cases in getItem and getPageTitle.
         */
        @Override public int getCount() {
            return 2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so onCreateOptionsMenu is called to add the filter action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Selects names of groups whose parent is the group named placescategories, the same query
        // openFilter runs to fill the picker.
        String query = "SELECT name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name = 'placescategories') ORDER BY name";
        List<DataRow> data = AppDatabase.rawQueryRows(query);

        if (data.size() > 0) {
            // Add the menu option only is there ar groups to filter on
            MenuItem item = menu.add(Menu.NONE, 41, Menu.NONE, AppPrefs.getRawString("place_action_filter"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // The filter icon is tinted with the configured navigation colour.
            item.setIcon(ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.filter, AppPrefs.getInt("navigationColor")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates the root; later calls detach the kept root from its old parent
        // and set viewReused so onActivityCreated skips setup.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        } else {
            viewReused = true;
            if (rootView.getParent() != null)
                ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case 41:
                openFilter();
                break;
        }
        // The item is still passed to the base class after the filter is opened.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both children receive every result, whichever page is currently shown.
        listFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mapFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume is tracked as a page view of this launcher, with a null id when no
        // launcherid argument was given.
        AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));
    }

    public void openFilter() {
        String query = "SELECT name FROM groups WHERE parentid IN (SELECT id FROM groups WHERE name = 'placescategories') ORDER BY name";
        List<DataRow> data = AppDatabase.rawQueryRows(query);
        final ArrayList<String> groupnames = new ArrayList<>();

        // Collects every category name for the picker, already sorted by the query's ORDER BY.
        for (DataRow row : data) {
            groupnames.add(row.getHtml("name"));
        }

        Intent intent = new Intent();
        intent.putStringArrayListExtra(Extras.ITEMS, groupnames);

        // The current selection is added as the checked items only when one exists.
        if (groupNames != null) {
            intent.putStringArrayListExtra("checkeditems", groupNames);
        }

        // Starts the picker titled with the filter label; onActivityResult later reads the chosen
        // names from the CHECKED_ITEMS extra.
        NavigationUtils.startForResult(getActivity(), intent, NavigationUtils.placeGroupPickerFragmentName, AppPrefs.getRawString("place_action_filter"), 0);
    }
}
