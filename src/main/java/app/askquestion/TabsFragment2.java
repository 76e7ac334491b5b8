/*
 * Hosts a two-tab pager, one tab for asking a question and one for a question list, with a sliding
 * tab strip above it. onCreateView keeps a single root view and flags reuse, so J0 wires the
 * pager, adapter and strip only the first time. The inner TabsAdapter builds each child fragment
 * lazily and caches it in the outer fields. Both children receive the bundle from getArguments(), their tab
 * position, the pager and the tab container. About 500 ms after setup, the tab container is marked
 * important for accessibility.
 */
package app.askquestion;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import appsettings.AppPrefs;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.askaquestion.AskQuestionFragment;
import com.melvovio.app.modules.askaquestion.CustomViewPager;
import com.melvovio.app.modules.askaquestion.QuestionListFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.sisglobalforum20197935.R;

public class TabsFragment2 extends BaseFragment {

    /**
     * Cached by TabsAdapter.getItem, so repeated requests for a position get the same instance.
     */
    private QuestionListFragment secondFragment;
    private AskQuestionFragment firstFragment;
    CustomViewPager viewPager;

    PagerSlidingTabStrip tabStrip;
    View tabsContainer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // viewReused is set by onCreateView when an existing rootView is handed back. The pager
        // and strip were already wired on that view, so setting them up again is skipped.
        if (viewReused)
            return;

        Bundle arguments = getArguments();

        TabsAdapter adapter =
            new TabsAdapter(getChildFragmentManager(), arguments);

        viewPager = (CustomViewPager) getView().findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        tabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabStrip.setShouldExpand(true);
        tabStrip.setViewPager(viewPager);
        tabsContainer = getView().findViewById(R.id.tabscontainer);
        // Opens on position 0, the AskQuestionFragment tab.
        viewPager.setCurrentItem(0);
        tabStrip.applyTheme(getActivity(), tabsContainer);
        // A limit of 1 with only two pages keeps the page that is not showing alive, so neither
        // tab is rebuilt when switching.
        viewPager.setOffscreenPageLimit(1);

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view survives across calls. On a repeat call it is detached from its old parent
        // first, because Android refuses to add a view that already has a parent.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_tabs, container, false);

        } else {
            viewReused = true;
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }
        return rootView;
    }

    /** The activity hands this fragment the results of the screens its tabs started (a question sent): the tabs reload. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (firstFragment != null) firstFragment.onActivityResult(requestCode, resultCode, data);
        if (secondFragment != null) secondFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a "launcher" page view using the "launcherid" string from getArguments()'s bundle. A null id
        // is passed when the key is absent.
        AnalyticsTracker.sharedInstance.trackPageView("launcher", getArguments().getString("launcherid", null));
    }


    public class TabsAdapter extends FragmentPagerAdapter {

        public TabsAdapter(FragmentManager fm, Bundle arguments) {
            super(fm);
        }

        // This determines the order of the labels
        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 is titled labelAll and position 1 labelModerated. Any other position gets
            // a null title.
            switch (position) {
                case 0:
                    return AppPrefs.getRawString(Constants.labelAll);
                case 1:
                    return AppPrefs.getRawString(Constants.labelModerated);
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null. getCount returning 2 keeps the pager
            // within range.
            Fragment newFragment = null;
            switch (position) {
                case 0:
                    if (firstFragment == null) {
                        firstFragment = AskQuestionFragment.newInstance(getArguments(), position, viewPager, tabsContainer);
                    }
                    newFragment = firstFragment;
                    break;
                case 1:
                    if (secondFragment == null) {
                        secondFragment = QuestionListFragment.newInstance(getArguments(), position, viewPager, tabsContainer);
                    }
                    newFragment = secondFragment;
                    break;
            }

            return newFragment;
        }


        @Override
        public int getCount() {
            return 2;
        }
    }
}
