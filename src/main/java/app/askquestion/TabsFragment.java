/*
 * Shows a two-tab pager: the first tab is a question-asking screen and the second a speaker list.
 * Both child fragments get this fragment's arguments. Tab titles come from stored preference
 * strings and from a launcher database row. The root view is inflated only once and kept; when it
 * is handed back again, viewReused is set so onActivityCreated skips building the pager a second
 * time. Each resume records a page view keyed by the launcherid argument.
 */
package app.askquestion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import app.follow.SpeakerListFragment;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.askaquestion.CustomViewPager;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.sisglobalforum20197935.R;

public class TabsFragment extends BaseFragment {

    CustomViewPager pager;
    View tabsContainer;
    PagerSlidingTabStrip tabStrip;

    /**
     * Always has exactly two pages; any other position gives a null title and a null fragment.
     */
    public class TabsAdapter extends FragmentPagerAdapter {

        /**
         * Read once when the adapter is built, and the same Bundle is passed to both child
         * fragments.
         */
        Bundle args;

        public TabsAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
            args = getArguments();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    // Looks up twice: the string stored under agenda_title_sessions is itself used
                    // as the key for a second lookup, and that result is the title.
                    return AppPrefs.getRawString(AppPrefs.getRawString("agenda_title_sessions"));
                case 1:
                    // The title comes from the launchers row whose moduletypeid is "40".
                    String id = AppDatabase.getRowWhere("launchers", "moduletypeid", "40").getString("title");
                    return id;
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    // Passes the current values of the container, strip and pager fields, so these
                    // must be set before the pager asks for this page.
                    return AskAQuestionFragment.newInstance(args, tabsContainer, tabStrip, pager);
                case 1:
                    return SpeakerListFragment.newInstance(args);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A reused view still holds its pager and strip, so building a new adapter here is
        // skipped.
        if (viewReused) return;

        // Child fragment manager, so the pages belong to this fragment rather than to the
        // activity.
        TabsAdapter adapter = new TabsAdapter(getChildFragmentManager());

        pager = (CustomViewPager) getView().findViewById(R.id.pager);

        pager.setAdapter(adapter);

        tabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);

        tabStrip.setShouldExpand(true);

        // Links the strip to the pager only after the adapter is set, so it can read the page
        // count and titles.
        tabStrip.setViewPager(pager);

        tabsContainer = getView().findViewById(R.id.tabscontainer);
        pager.setCurrentItem(0);
        tabStrip.applyTheme(getActivity(), tabsContainer);

        // Marks the tab container as important for accessibility 500 ms later.
        tabsContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabsContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }, 500);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first call; later calls detach the kept view from its old parent,
        // because a view can have only one parent when it is attached again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        } else {
            viewReused = true;
            final ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Expects arguments to be present; launcherid falls back to null if missing.
        AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));

    }


}
