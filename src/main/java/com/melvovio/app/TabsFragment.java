/*
 * Hosts a ViewPager of child fragments under a tab strip. onCreateView inflates the tabs layout
 * once and hands the same root view back on later calls, setting viewReused. Subclasses fill
 * tabFragments, then call setupTabs or setupTabsAt once the view exists. That call builds the
 * adapter, binds the strip, locks each page's title and forwards page changes to onPageSelected.
 * The event id comes from the "eventid" argument, or else from the current event.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.pager.TabEntry;
import app.pager.TabPagerAdapter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.views.PagerSlidingTabStrip;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public abstract class TabsFragment extends BaseFragment {

	protected PagerSlidingTabStrip tabStrip;
	protected TabPagerAdapter pagerAdapter;
	public List<TabEntry> tabFragments = new ArrayList<TabEntry>();
	public String eventId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments to be set; a missing eventid falls back to the current event, which may
        // itself be null.
        eventId = getArguments().getString("eventid");
        if (eventId == null) {
            eventId = EventManager.getInstance().getEventId();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        android.app.Activity activity = getActivity();
        // Only result code 415 with no data is handled: the host finishes with 415 and a link to
        // this launcher, so launcherid "12" gives linktomodule "/launcherId:12".
        if (resultCode == 415 && data == null) {
            Intent intent = new Intent();
            intent.putExtra("eventid", eventId);
            intent.putExtra("linktomodule", "/launcherId:" + getArguments().getString("launcherid"));

            activity.setResult(415, intent);
            activity.finish();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tabs, container, false);

			rootView.findViewById(R.id.add_button).setVisibility(View.GONE);
			rootView.findViewById(R.id.fab).setVisibility(View.GONE);

		} else {
			// The cached view must leave its old parent before it is returned, since a view can
			// have only one parent.
			if (rootView.getParent() != null) ((ViewGroup)rootView.getParent()).removeView(rootView);
			viewReused = true;
		}

		return rootView;
	}

	protected void setupTabs() {
		setupTabsAt(0);
	}

	protected abstract void onPageSelected(int position);

	protected void setupTabsAt(int index) {
		pagerAdapter = new TabPagerAdapter(tabFragments, getChildFragmentManager());

		// Requires getView() to be non-null, so this must run after onCreateView.
		ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		tabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
		tabStrip.setShouldExpand(true);
		tabStrip.setViewPager(pager);

		final View tabsContainer = getView().findViewById(R.id.tabscontainer);

		// Index 0 is the pager's default page, so scrolling happens only for other indexes.
		if (index != 0) {
			tabStrip.scrollToTab(index, 0);
			pager.setCurrentItem(index);
		}

		// With zero or one tab, the strip container is hidden.
		if (tabFragments.size() < 2)
			tabsContainer.setVisibility(View.GONE);

		// Locking must happen before each page's onViewCreated for BaseFragment to skip setting
		// the action bar.
		for (TabEntry tabEntry : tabFragments) {
			tabEntry.fragment.lockTitle();
		}

		tabStrip.applyTheme(getActivity(), tabsContainer);
		// The tab container is made important for accessibility 500 ms later rather than at once.
		tabsContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				tabsContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			}
		},500);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				TabsFragment.this.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
}
