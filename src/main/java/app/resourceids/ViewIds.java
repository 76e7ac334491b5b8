/*
 * Collects view ids as int constants so other code can refer to them through this class. Two are
 * fixed numbers; all the others simply repeat a field of the generated R.id class and so follow
 * it.
 */
package app.resourceids;

import com.melvovio.sisglobalforum20197935.R;

// Resource ids kept as raw values.
public final class ViewIds {

    /**
     * A fixed literal, not read from R, so it keeps this value even when the generated ids change.
     */
    public static final int tabsLayoutId = 2131230805;

    /**
     * Also a fixed literal; code matching it against a found view compares by value only.
     */
    public static final int tabsContainerId = 2131230821;

    // Networking screens (contacts, discovery, contact detail)
    public static final int avatarsContainer = R.id.avatarsContainer;
    public static final int collapseIcon = R.id.collapseIcon;
    public static final int contactImage = R.id.contactImage;
    public static final int contactImageView = R.id.contactImageView;
    public static final int contactLayout = R.id.contactLayout;
    public static final int contactsDiscoverInfo = R.id.contactsDiscoverInfo;
    public static final int contactsRecyclerView = R.id.contactsRecyclerView;
    public static final int contactsRefresh = R.id.contactsRefresh;
    public static final int discoverButton = R.id.discoverButton;
    public static final int discoverPanel = R.id.discoverPanel;
    public static final int discoverRefresh = R.id.discoverRefresh;
    public static final int downloadView = R.id.downloadView;
    public static final int dragDiscoverButton = R.id.dragDiscoverButton;
    public static final int emptyNearByView = R.id.emptyNearByView;
    public static final int emptySearchView = R.id.emptySearchView;
    public static final int expandIcon = R.id.expandIcon;
    public static final int headerBackground = R.id.headerBackground;
    /**
     * The constant's name differs from the id it points to, switchShowInterest.
     */
    public static final int interestSwitch = R.id.switchShowInterest;
    public static final int ivDefaultProfile = R.id.ivDefaultProfile;
    public static final int linear_layout_add_interest = R.id.linear_layout_add_interest;
    public static final int nearbyCountView = R.id.nearbyCountView;
    public static final int notesScroll = R.id.notesScroll;
    public static final int panelContainer = R.id.panelContainer;
    /**
     * The three numbered progress bars are separate views, each with its own id.
     */
    public static final int progressBar1 = R.id.progressBar1;
    public static final int progressBar2 = R.id.progressBar2;
    public static final int progressBar3 = R.id.progressBar3;
    public static final int recyclerView = R.id.recyclerView;
    public static final int requestBadge = R.id.requestBadge;
    public static final int searchField = R.id.searchField;
    /**
     * Holds the same id as searchField, so looking up a view with either constant finds the same
     * view.
     */
    public static final int searchView = R.id.searchField;
    public static final int settingsDiscoverButton = R.id.settingsDiscoverButton;
    public static final int settingsText = R.id.settingsText;
    public static final int slidingLayout = R.id.slidingLayout;
    /**
     * Like the progress bars, the three refresh layouts are distinct ids, not aliases of one
     * another.
     */
    public static final int swipeRefreshLayout = R.id.swipeRefreshLayout;
    public static final int swipeRefreshLayout2 = R.id.swipeRefreshLayout2;
    public static final int swipeRefreshLayout3 = R.id.swipeRefreshLayout3;
    public static final int topView = R.id.topView;
    public static final int viewContactRequest = R.id.viewContactRequest;
    public static final int viewInterestSetting = R.id.viewInterestSetting;
    /**
     * Like the other fields in this group, it equals its R.id counterpart, so it stays correct
     * when resources are regenerated.
     */
    public static final int viewNearByContact = R.id.viewNearByContact;

}
