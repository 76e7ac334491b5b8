/*
 * Builds a tabbed lead view for an event from the user's role. After the activity is created, it
 * adds a LeadTrackingFragment2 tab with flag false for every user. It adds a second tab with flag
 * true only for the "exhibitor admin" role, then calls setupTabs. onResume logs a page view under
 * the launcherid argument, and refreshItems forwards onResume to each tab fragment.
 */
package app.leads;

import android.os.Bundle;

import appsettings.AppPrefs;
import app.pager.TabEntry;
import com.melvovio.app.TabsFragment;
import com.melvovio.app.utils.AnalyticsTracker;
import inbox.LoginManager;

    public class LeadTrackingFragment extends TabsFragment {

        @Override
        protected void onPageSelected(int position) {

        }

    private boolean isExhibitorAdmin = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String role = LoginManager.getRole(getContext());
        // The match is exact and case-sensitive, and a null role leaves the flag false.
        if (role != null && role.equals("exhibitor admin")){
            isExhibitorAdmin = true;
        }
        // Always show "Your Leads" tab
        tabFragments.add(new TabEntry(LeadTrackingFragment2.newInstance(eventId, false), AppPrefs.getRawString("leadtracking_label_your_leads")));
        if (isExhibitorAdmin){
            // Show "All Leads" tab if user has Exhibitor Admin permission
            tabFragments.add(new TabEntry(LeadTrackingFragment2.newInstance(eventId, true), AppPrefs.getRawString("leadtracking_label_all_leads")));
        }
        setupTabs();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Track this pageview
        AnalyticsTracker.instance.trackPageView("launcher", getArguments().getString("launcherid", null));
    }

    protected void refreshItems() {

            for (TabEntry t: tabFragments) {
                t.fragment.onResume();
            }
    }

}
