/*
 * Runs the networking contacts screen: a list of the user's contacts and sent requests above a
 * sliding discover panel, with a pending-request badge, an options menu, CSV export sharing and a
 * discover flow. A ContactViewModel created in onCreate exposes LiveData that observeViewModel
 * routes into showContacts, updateContacts, updateRequestBadge and showDiscoverList. The
 * ContactCallback methods switch which of the contact list, empty-search, download and
 * discover-info views is visible. The adapter is created by whichever of showContacts or
 * updateContacts first gets a non-empty list, and many methods branch on whether it exists yet.
 * Screens opened over this one go onto the activity's back stack, and when that stack empties a
 * listener makes the view accessible again and refreshes.
 */
package com.melvovio.app.contactdetail

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import com.melvovio.app.BaseActivity
import app.contactdetail.ContactDetailFragment
import app.contactdetail.ContactListFragment
import app.contactdetail.ContactRequestFragment
import app.contactdetail.DialogConfirmListener
import app.contactdetail.DiscoverPanelFragment
import app.contactdetail.DiscoveredContactsFragment
import app.contactdetail.InterestSettingFragment
import app.contactdetail.PanelSlideListener
import app.contactdetail.ShowDiscoverInfoAction
import app.contacts.network.ContactCallback
import app.resourceids.ViewIds
import com.melvovio.app.modules.networking.view.viewmodel.ContactViewModel
import app.networking.ContactManager
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.AnalyticsTracker
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.AppConstants
import com.melvovio.app.utils.invisible
import com.melvovio.app.utils.NavigationUtils
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.gone
import com.melvovio.app.utils.show
import com.melvovio.app.views.DialogFactory
import com.melvovio.app.views.LoopdEditText
import com.melvovio.app.views.LoopdLinearLayout
import com.melvovio.app.views.LoopdTextView
import appsettings.AppPrefs
import inbox.LoginManager
import com.melvovio.sisglobalforum20197935.R
import java.io.File

/**
 * Presenter-side fragment for the contacts list. It is attached to the view model as its callback
 * in onCreate and detached in onDestroy, and it is the refresh listener for both swipe layouts.
 */
class ContactsHomeFragment : ContactListFragment(), ContactCallback, SwipeRefreshLayout.OnRefreshListener {

    // ── State ─────────────────────────────────────────────────────────────────

    internal lateinit var viewModel: ContactViewModel
    /**
     * Holds the delayed discover navigation posted by showDiscoverList. It stays null until that
     * method first runs with contacts, and onStop clears the callbacks it still has queued.
     */
    private var handler: Handler? = null
    /**
     * Kept so that onDestroy can remove the same instance that onCreate registered on the
     * activity's fragment manager.
     */
    private var backStackListener: FragmentManager.OnBackStackChangedListener? = null

    /**
     * Builds one flat list: the my-contacts header at index 0, then the selected contacts, then
     * the sent-request header, then the sent contacts. For example, two selected contacts and one
     * sent contact give five items: header, A, B, header, C. Both headers are added even when
     * their sections are empty.
     */
    override fun loadContacts(): ArrayList<Any> {
        val result = ArrayList<Any>()
        result.add(0, getMyContactHeader())
        result.addAll(viewModel.getSelectedContacts())
        result.add(getSentRequestHeader())
        result.addAll(viewModel.getSentContacts())
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // the view model is in place before onViewCreated loads the contacts (onActivityCreated comes after it)
        viewModel = ViewModelProviders.of(this).get(ContactViewModel::class.java)
        viewModel.attachPresenter(this, this)
        // The observers use this fragment as lifecycle owner, so LiveData delivers to them only
        // while the fragment is started, and removes them when it is destroyed.
        observeViewModel()

        // When the fragment is not attached, the intent flag, the back-stack listener and the
        // screen tracking are all skipped.
        val activity = getActivity() ?: return
        // Writes the extra into the host activity's current intent object itself, so later reads
        // of that intent see it.
        activity.getIntent().putExtra("isChildActivity", true)
        backStackListener = object :
            FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                // Acts only once the last overlay added by showFragment has been popped, not on
                // each back-stack change.
                if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    val v = getView()
                    // Undoes the IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS flag that
                    // showFragment set while an overlay covered this view.
                    if (v != null) v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
                    onRefresh()
                }
            }
        }
        activity.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener!!)

        Analytics.trackScreen(this, Analytics.buildScreenName("19", "list", null))
    }

    /**
     * Adds the discover panel into discoverContainer under the tag "DiscoverPanelFragment", which
     * findDiscoverPanel and dismissDiscoverPanel look up. The transaction is not put on the back
     * stack, so the back-stack listener never sees it.
     */
    fun showDiscoverPanelFragment() {
        if (isAdded()) {
            val activity = getActivity() ?: return
            val fm = activity.getSupportFragmentManager()
            fm.beginTransaction()
                .add(R.id.discoverContainer, DiscoverPanelFragment.newInstance(), "DiscoverPanelFragment")
                .commit()
        }
    }

    /**
     * A refresh happens only for request code 0 with RESULT_OK and the extra KEY_RESULT equal to
     * "RESULT_REFRESH". An OK result with no intent or a blank extra does nothing. Any other
     * request code, or a non-OK result, rechecks the discoverable/interest state through
     * updateInterestState.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0) {
            if (Activity.RESULT_OK == resultCode) {
                if (data == null) return
                val result = data.getStringExtra("KEY_RESULT")
                if (StringUtil.isBlankOrNull(result)) return

                if ("RESULT_REFRESH" == result) {
                    // Updates the badge from the view model's current count before the refresh, so
                    // the number changes without waiting for the count LiveData.
                    updateRequestBadge(viewModel.getContactCount())
                    onRefresh()
                }
            } else {
                updateInterestState()
            }
        } else {
            updateInterestState()
        }
    }

    /**
     * Builds one of two menus. When the discover-info view is hidden and the adapter holds at
     * least one contact, it adds overflow items: sort (only while the search box is empty), export
     * and settings. Otherwise it adds a single always-visible settings item with the ic_more icon.
     * Item ids come from the inherited code getters, and onOptionsItemSelected maps them back to
     * actions.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val ctx = getContext()
        if (ctx?.applicationContext == null) return

        // The menu depends on the view's visibility and its search text, so with no view the items
        // are not built and the super call is skipped too.
        val view = getView() ?: return

        if (view.findViewById<View>(ViewIds.contactsDiscoverInfo).getVisibility() != View.VISIBLE &&
            getAdapter() != null
        ) {
            // A missing adapter count counts as 0 and falls through to the single-item menu.
            if ((getAdapter()?.getContactCount() ?: 0) > 0) {
                val search = view.findViewById<LoopdEditText>(ViewIds.searchView).getText().toString()
                // Sorting is offered only when no search text is filtering the list.
                if (StringUtil.isBlankOrNull(search)) {
                    val sort0 = menu.add(0, getSortMostRecentCode(), 0, AppPrefs.getRawString("networking_label_order_by"))
                    if (sort0 != null) {
                        sort0.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                    }
                }

                val export = menu.add(0, getContactsPermissionCode(), 0, AppPrefs.getRawString("networking_label_export"))
                if (export != null) {
                    export.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                }

                // The settings item uses the sort-default id, which onOptionsItemSelected sends to
                // openSettings, not to a sort.
                val settings = menu.add(0, getSortDefaultCode(), 0, AppPrefs.getRawString("networking_action_settings"))
                if (settings != null) {
                    settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER or MenuItem.SHOW_AS_ACTION_WITH_TEXT)
                }

                super.onCreateOptionsMenu(menu, inflater)
                return
            }
        }

        // Uses the same sort-default id as the overflow settings item, so both menu shapes open
        // settings. Only the label key and the always-visible icon differ.
        val item = menu.add(0, getSortDefaultCode(), 0, AppPrefs.getRawString("networking_label_settings"))
        if (item != null) {
            item.setIcon(R.drawable.ic_more)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Called by expandPanel so the user cannot drag the panel shut while it is held open. refresh
     * and showDiscoverPanel turn touch back on.
     */
    fun disablePanelTouch(v: View) {
        (v.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)).setTouchEnabled(false)
    }

    fun enablePanelTouch(v: View) {
        (v.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)).setTouchEnabled(true)
    }

    /**
     * Makes the root view invisible, which keeps its layout space, then collapses the panel
     * through refresh before showing the inherited contact export menu.
     */
    fun exportContacts() {
        getView()?.invisible()
        refresh()
        showContactMenu()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set before the early return, so the options menu is enabled even when the fragment has
        // no arguments.
        setHasOptionsMenu(true)

        // Without arguments, both the page-view tracking and the copy of pendingSortKey into
        // sortKey are skipped.
        val bundle = getArguments() ?: return
        AnalyticsTracker.trackPageView("launcher", bundle.getString("launcherid", ""))

        val manager = ContactManager
        manager.sortKey = manager.pendingSortKey
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_contact_fragment, container, false)
    }

    /**
     * Wires the loaded layout and starts the first contact load. If the user is not logged in, it
     * calls ensureLoggedIn and skips all of this, including the refresh and search listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!LoginManager.isLoggedInNow()) {
            this.ensureLoggedIn()
            return
        }

        // The cast requires the layout root to be a ViewGroup, or it throws.
        ViewUtils.applyFontsRecursively(view as ViewGroup)
        this.setupDiscoverButton(view)

        // Both swipe layouts send their pull-to-refresh to this fragment's onRefresh.
        view.findViewById<SwipeRefreshLayout>(ViewIds.contactsRefresh).setOnRefreshListener(this)
        view.findViewById<SwipeRefreshLayout>(ViewIds.discoverRefresh).setOnRefreshListener(this)
        view.findViewById<LoopdEditText>(ViewIds.searchView).addTextChangedListener(this)

        // Starts loading with false. The results arrive later through the LiveData observers and
        // the ContactCallback methods, not as a return value.
        viewModel.refreshContacts(false)
    }

    override fun onStart() {
        super.onStart()
        // Passes the fragment's lifecycle to the view model on every start, not only the first.
        viewModel.bindLifecycle(getLifecycle())
    }

    /**
     * Refreshes the view model's view, then records an export-to-address-book event. A missing
     * launcher id becomes "" and a null registrant id becomes "". The event is skipped when the
     * fragment has no arguments or no context.
     */
    override fun onContactsPermissionGranted() {
        viewModel.refreshView()

        val bundle = getArguments() ?: return
        val ctx = getContext() ?: return

        AnalyticsTracker.trackActionWithExtra(
            "exporttoaddressbook",
            "launcher",
            bundle.getString("launcherid", ""),
            LoginManager.getRegistrantId(ctx.applicationContext) ?: ""
        )
    }

    override fun onStop() {
        super.onStop()
        if (handler != null) {
            // Removes every pending callback of the current handler, so the delayed refresh and
            // discovered-contacts navigation do not run after stop.
            handler!!.removeCallbacksAndMessages(null)
        }
    }

    override fun onDestroy() {
        // Removes the listener only while an activity is still attached, then undoes the
        // attachPresenter call made in onCreate.
        backStackListener?.let { getActivity()?.getSupportFragmentManager()?.removeOnBackStackChangedListener(it) }
        viewModel.detachPresenter()
        super.onDestroy()
    }

    /**
     * Same as onContactsPermissionGranted, but it triggers viewModel.loadContacts and records the
     * event as export-to-email.
     */
    override fun onStoragePermissionGranted() {
        viewModel.loadContacts()

        val bundle = getArguments() ?: return
        val ctx = getContext() ?: return

        AnalyticsTracker.trackActionWithExtra(
            "exporttoemail",
            "launcher",
            bundle.getString("launcherid", ""),
            LoginManager.getRegistrantId(ctx.applicationContext) ?: ""
        )
    }

    override fun onStatusClicked(contact: DataRow) {
        viewModel.deleteContact(contact)
    }

    /**
     * Opens the contact detail screen, passing the row's "id" value under the extra "id", with its
     * title read from AppPrefs.
     */
    override fun onDefaultItemClicked(contact: DataRow) {
        val activity = getActivity() ?: return
        val intent = Intent()
        intent.putExtra("id", contact.get("id"))

        NavigationUtils.startBaseActivityForClass(
            activity,
            intent,
            ContactDetailFragment::class.java,
            AppPrefs.getRawString("networking_title_detail")
        )
    }

    /**
     * The sort, export and settings branches fall through to super after acting. The home item
     * instead returns whatever handleHomeItem decides.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == getSortDefaultCode()) {
            openSettings()
        } else if (id == getSortMostRecentCode()) {
            showSortMenu()
        } else if (id == getContactsPermissionCode()) {
            exportContacts()
        } else if (id == android.R.id.home) {
            return handleHomeItem(item)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onFileSaved(generatedFile: File) {
        val ctx = getContext() ?: return

        val uri: Uri = if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
            FileProvider.getUriForFile(ctx, ctx.applicationContext.packageName + ".fileprovider", generatedFile)
        } else {
            Uri.fromFile(generatedFile)
        }

        val share = Intent(Intent.ACTION_SEND)
        share.putExtra(Intent.EXTRA_SUBJECT, "Mobile app contacts export")
        share.putExtra(Intent.EXTRA_STREAM, uri)
        share.setType("text/csv")
        // Grants the receiving app read access to the content URI. Without it, the receiver cannot
        // open the file.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(share)
    }

    override fun onRemoveClicked(contact: DataRow) {
        viewModel.addContact(contact)
    }

    /**
     * Collapses the panel only when it is expanded or anchored, then always re-enables touch. This
     * undoes what expandPanel did.
     */
    override fun refresh() {
        val v = getView() ?: return

        if (isPanelOpen()) {
            (v.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout))
                .setPanelState(PanelState.COLLAPSED)
        }

        this.enablePanelTouch(v)
    }

    /**
     * Removes the added contact's card from the adapter. When that empties the list,
     * refreshDiscoverState switches to the discover-info view.
     */
    override fun onContactAdded(dataRow: DataRow) {
        if (getAdapter() != null) getAdapter()?.removeContactCard(dataRow)
        refreshDiscoverState()
    }

    /**
     * Switches from the download or discover-info view back to the contact panel, then shows the
     * rows. The list must be an ArrayList at runtime for the cast to succeed, and showContacts
     * inserts its header into that same list.
     */
    override fun onContactsLoaded(key: String, contacts: List<DataRow>) {
        val v = getView() ?: return

        v.findViewById<View>(ViewIds.contactsDiscoverInfo).gone()
        v.findViewById<RelativeLayout>(ViewIds.downloadView).gone()
        v.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).show()

        showContacts(key, contacts as ArrayList<Any>)

        // Rebuilds the menu because the discover-info visibility it checks has just changed.
        if (getActivity() != null) {
            getActivity()!!.invalidateOptionsMenu()
        }
    }

    /**
     * The reverse of showEmptyState: hides the empty-search view and shows the contact layout.
     */
    override fun showContactList() {
        val v = getView() ?: return

        v.findViewById<LinearLayout>(ViewIds.emptySearchView).gone()
        v.findViewById<FrameLayout>(ViewIds.contactLayout).show()
    }

    /**
     * In edit mode, both discover buttons appear and discoverButton becomes the only drag handle
     * for the panel. Leaving edit mode hides the buttons but leaves the drag view as it was.
     */
    override fun onEditModeChanged(editMode: Boolean) {
        val v = getView() ?: return

        if (editMode) {
            v.findViewById<ImageView>(ViewIds.discoverButton).show()
            v.findViewById<ImageView>(ViewIds.dragDiscoverButton).show()
            (v.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout))
                .setDragView(v.findViewById<ImageView>(ViewIds.discoverButton))
        } else {
            v.findViewById<ImageView>(ViewIds.discoverButton).gone()
            v.findViewById<ImageView>(ViewIds.dragDiscoverButton).gone()
        }
    }

    override fun showEmptyState() {
        val v = getView() ?: return

        v.findViewById<FrameLayout>(ViewIds.contactLayout).gone()
        v.findViewById<LinearLayout>(ViewIds.emptySearchView).show()
    }

    /**
     * key is an AppPrefs text key, not the message itself. Nothing is shown once the view is gone.
     */
    override fun onError(key: String) {
        if (getView() == null) return
        Toast.makeText(getContext(), AppPrefs.getRawString(key), Toast.LENGTH_SHORT).show()
    }

    /**
     * Each sort clears the search field first, so the newly ordered list is not filtered by old
     * text.
     */
    override fun sortByCompany() {
        clearSearchField()
        viewModel.registerPresenterListeners()
    }

    override fun sortByFirstName() {
        clearSearchField()
        viewModel.onStart()
    }

    override fun sortByLastName() {
        clearSearchField()
        viewModel.onDestroy()
    }

    override fun sortByMostRecent() {
        clearSearchField()
        viewModel.onPause()
    }

    /**
     * Shows the download view in place of the contact panel and the discover info. The menu is
     * rebuilt so it reflects the hidden discover-info view.
     */
    override fun onComplete() {
        val v = getView() ?: return

        v.findViewById<View>(ViewIds.contactsDiscoverInfo).gone()
        v.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).gone()
        v.findViewById<RelativeLayout>(ViewIds.downloadView).show()

        if (getActivity() != null) {
            getActivity()!!.invalidateOptionsMenu()
        }
    }

    /**
     * Back first leaves the adapter's edit mode and consumes the press. Only when not editing does
     * the inherited rule decide.
     */
    override fun canGoBack(): Boolean {
        if (getAdapter() != null && getAdapter()?.isEditMode() == true) {
            getAdapter()?.toggleEditMode()
            return true
        }
        return super.canGoBack()
    }

    /**
     * Shows an OK-only dialog whose message is looked up by messageKey. The finish flag and this
     * fragment go to DialogConfirmListener, which handles the confirm.
     */
    override fun onStatusChanged(messageKey: String, finish: Boolean) {
        val v = getView() ?: return

        val listener = DialogConfirmListener(finish, this)

        DialogFactory.showDialogWithConfirm(
            v.getContext(),
            false,
            "",
            AppPrefs.getRawString(messageKey),
            AppPrefs.getRawString("general_alert_button_ok"),
            listener
        )
    }

    /**
     * Replaces the download view and contact panel with the discover-info view and styles its
     * button. When isEnabled is true, the settings text is left as it was. updateInterestState is
     * what sets the discoverable text.
     */
    override fun onToggled(isEnabled: Boolean) {
        val v = getView() ?: return

        v.findViewById<RelativeLayout>(ViewIds.downloadView).gone()
        v.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).gone()
        v.findViewById<View>(ViewIds.contactsDiscoverInfo).show()

        // Builds the same kind of button background that setupDiscoverButton applies to the
        // panel's discover buttons, using the buttonBackgroundColor preference.
        val discoverButtonBackground: Drawable = DialogFactory.createDrawable(
            1,
            AppPrefs.getInt("buttonBackgroundColor"),
            0,
            0,
            Color.WHITE
        )

        v.findViewById<ImageView>(ViewIds.settingsDiscoverButton).setBackground(discoverButtonBackground)

        if (!isEnabled) {
            v.findViewById<LoopdTextView>(ViewIds.settingsText).setText(
                AppPrefs.getRawString("networking_label_settings_not_discoverable")
            )
        }

        // The click action gets the root view and this fragment, so it can change this screen.
        v.findViewById<ImageView>(ViewIds.settingsDiscoverButton)
            .setOnClickListener(ShowDiscoverInfoAction(v, this))
        // Rebuilds the menu, which now takes its single-item form because the discover info is
        // visible.
        if (getActivity() != null) {
            getActivity()!!.invalidateOptionsMenu()
        }

        v.findViewById<ImageView>(ViewIds.settingsDiscoverButton).setContentDescription(
            AppPrefs.getRawString("networking_action_discover")
        )
    }

    /**
     * Unlike onContactAdded, this does not recheck the empty state after removing the card.
     */
    override fun onContactRemoved(contact: DataRow) {
        if (getAdapter() != null) getAdapter()?.removeContact(contact)
    }

    /**
     * Also run by the back-stack listener when the last overlay closes, so returning to this
     * screen clears any search text.
     */
    override fun onRefresh() {
        clearSearchField()
        viewModel.stopObserving()
    }

    /**
     * Intentionally empty: starting a connection needs no change on this screen.
     */
    override fun onConnectStarted(contact: DataRow) {
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun observeViewModel() {
        // Only the first key of the map is used, and the other entries are ignored. A null value
        // for that key fails the non-null assertion.
        viewModel.getContactsByLetter().observe(this) { contactsByLetter ->
            val keys = contactsByLetter?.keys
            if (keys != null && !keys.isEmpty()) {
                val result = contactsByLetter[keys.elementAt(0)] as ArrayList<Any>?
                showContacts(keys.elementAt(0) as String?, result!!)
            }
        }
        // Same pattern as the letter observer, but the first group goes to updateContacts, which
        // replaces the pending section.
        viewModel.getContactsByGroup().observe(this) { contactsByGroup ->
            val keys = contactsByGroup?.keys
            if (keys != null && !keys.isEmpty()) {
                val group = contactsByGroup[keys.elementAt(0)] as ArrayList<Any>?
                updateContacts(keys.elementAt(0) as String?, group!!)
            }
        }
        // A null count reaches updateRequestBadge and leaves the badge as it is.
        viewModel.getCount().observe(this) { count -> updateRequestBadge(count) }
        viewModel.getContacts().observe(this) { contacts -> showDiscoverList(contacts) }
    }

    /**
     * Expanded and anchored count as open. Collapsed, hidden, dragging and having no view all give
     * false.
     */
    private fun isPanelOpen(): Boolean {
        val view = getView() ?: return false
        val panelState = (view.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)).getPanelState()
        return (panelState == PanelState.EXPANDED) ||
                (panelState == PanelState.ANCHORED)
    }

    private fun findDiscoverPanel(): Fragment? {
        val activity = getActivity() ?: return null
        return (activity.getSupportFragmentManager())
            .findFragmentByTag("DiscoverPanelFragment")
    }

    /**
     * Removes the tagged discover panel outside the back stack. It does nothing when no panel with
     * that tag is attached.
     */
    internal fun dismissDiscoverPanel() {
        val activity = getActivity() ?: return
        val fm = activity.getSupportFragmentManager()
        val existing: Fragment? = fm.findFragmentByTag("DiscoverPanelFragment")
        if (existing != null) {
            fm.beginTransaction().remove(existing).commit()
        }
    }

    internal fun closeScreen() {
        NavigationUtils.goBack(this)
    }

    /**
     * Reads the LiveData's current values directly, not through the observers. An empty map counts
     * the same as no value.
     */
    private fun hasAnyContacts(): Boolean {
        val hasLetters = viewModel.getContactsByLetter().getValue() != null &&
                !viewModel.getContactsByLetter().getValue()!!.isEmpty()
        val hasGroups = viewModel.getContactsByGroup().getValue() != null &&
                !viewModel.getContactsByGroup().getValue()!!.isEmpty()
        return hasLetters || hasGroups
    }

    /**
     * With an empty back stack and the adapter in edit mode, home only leaves edit mode. With an
     * empty stack and no edit mode, the inherited handling runs. With any back-stack entries, the
     * item is reported as not handled.
     */
    private fun handleHomeItem(item: MenuItem): Boolean {
        val activity = getActivity() ?: return super.onOptionsItemSelected(item)
        val backStackEntryCount = activity.getSupportFragmentManager().getBackStackEntryCount()

        if (backStackEntryCount <= 0) {
            val contactAdapter = getAdapter()
            if (contactAdapter != null && contactAdapter.isEditMode()) {
                contactAdapter.toggleEditMode()
                return false
            }
        } else if (1 <= backStackEntryCount) {
            return false
        }

        return super.onOptionsItemSelected(item)
    }

    private fun openContactRequestsScreen() {
        val activity = getActivity() ?: return

        NavigationUtils.startBaseActivityForClass(
            activity,
            Intent(),
            ContactRequestFragment::class.java,
            AppPrefs.getRawString("networking_title_contact_requests")
        )
    }

    /**
     * A null count changes nothing. A count above zero shows the top row and the request row, sets
     * the badge text and gives an accessibility label; for example, 3 becomes "3 " followed by the
     * pending-requests label. Zero or less hides the request row and lets updateTopViewVisibility
     * decide about the top row.
     */
    private fun updateRequestBadge(count: Int?) {
        val view = getView() ?: return

        if (count == null) return

        if (count > 0) {
            (view.findViewById<LinearLayout>(ViewIds.topView)).show()
            (view.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest)).show()

            (view.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest)).setOnClickListener(View.OnClickListener { openContactRequestsScreen() })

            (view.findViewById<LoopdTextView>(ViewIds.requestBadge))
                .setText(count.toString())
            // The top row's colour follows the adapter's item count.
            updateTopBackground(view)

            (view.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest))
                .setContentDescription(
                    count.toString() + " " + AppPrefs.getRawString("networking_label_pending_requests")
                )
        } else {
            (view.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest)).gone()
            updateTopViewVisibility(view)
        }
    }

    /**
     * Makes the discover panel visible and draggable again. Both showContacts and updateContacts
     * call it before checking their list.
     */
    private fun showDiscoverPanel(v: View) {
        this.enablePanelTouch(v)
        val panel = v.findViewById<View>(ViewIds.discoverPanel)
        panel.show()
    }

    /**
     * Decides what follows a discover search. A null result only collapses the panel. An empty
     * result collapses it and shows a toast. A non-empty result with no DiscoverPanelFragment
     * attached only collapses. Otherwise the panel animates avatars, and after the delay it
     * returns, the panel collapses and the discovered list opens.
     */
    private fun showDiscoverList(contacts: List<DataRow>?) {
        val view = getView() ?: return

        if (contacts == null) {
            refresh()
            return
        }

        if (contacts.size > 0) {
            val discoverPanel = findDiscoverPanel()
            if (discoverPanel == null || discoverPanel !is DiscoverPanelFragment) {
                refresh()
                return
            }
            // The value returned by scheduleAvatars is used as postDelayed milliseconds, so a
            // return of 1500 opens the list 1.5 seconds later.
            val delay = discoverPanel.scheduleAvatars(contacts)
            handler = Handler()
            handler!!.postDelayed(
                object : Runnable {
                    override fun run() {
                        refresh()
                        openDiscoveredContacts(contacts)
                    }
                },
                delay
            )
        } else {
            refresh()
            Toast.makeText(
                view.getContext().applicationContext,
                AppPrefs.getRawString(getString(R.string.networking_msg_no_contact_discover)),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /** Opens the fragment over this screen, whose view stays under it (onBackStackChanged gives it back to accessibility). */
    private fun showFragment(activity: BaseActivity, fragment: Fragment) {
        getView()?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
        activity.getSupportFragmentManager().beginTransaction()
            .add(R.id.contentbox1, fragment)
            .addToBackStack(System.currentTimeMillis().toString())
            .commit()
    }

    /**
     * Only a BaseActivity host can show the discovered contacts overlay; any other host does
     * nothing.
     */
    private fun openDiscoveredContacts(contacts: List<DataRow>) {
        val activity = getActivity() ?: return

        if (activity is BaseActivity) {
            val fragment = DiscoveredContactsFragment.newInstance(
                contacts,
                AppPrefs.getRawString("networking_title_discovered_contacts"),
                1
            )
            showFragment(activity, fragment)
        }
    }

    /**
     * Shows the letter-sorted contacts. A null key returns before the panel is shown, while a null
     * list returns after it. A non-empty list gets the my-contacts header at index 0, the contact
     * views are shown, the swipe spinners stop, and its rows are appended to the adapter, which is
     * created first if needed.
     */
    @Synchronized
    private fun showContacts(c: String?, contacts: ArrayList<Any>?) {
        val v = getView() ?: return
        val activity = getActivity() ?: return

        if (c == null) return

        this.showDiscoverPanel(v)

        if (contacts == null) return

        if (contacts.size > 0) {
            // Inserts the header into the caller's list itself, not into a copy.
            contacts.add(0, getMyContactHeader())
            v.findViewById<View>(ViewIds.contactsDiscoverInfo).gone()
            v.findViewById<RelativeLayout>(ViewIds.downloadView).gone()

            (v.findViewById<LinearLayout>(ViewIds.topView)).show()
            (v.findViewById<LoopdEditText>(ViewIds.searchView)).show()
            (v.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)).show()
            (v.findViewById<FrameLayout>(ViewIds.contactLayout)).show()

            if (v.findViewById<SwipeRefreshLayout>(ViewIds.contactsRefresh).isRefreshing()) {
                v.findViewById<SwipeRefreshLayout>(ViewIds.contactsRefresh).setRefreshing(false)
            }

            if (v.findViewById<SwipeRefreshLayout>(ViewIds.discoverRefresh).isRefreshing()) {
                v.findViewById<SwipeRefreshLayout>(ViewIds.discoverRefresh).setRefreshing(false)
            }

            // The first non-empty result from either showContacts or updateContacts creates the
            // adapter with an empty list and attaches it to the RecyclerView. Later calls reuse
            // it.
            if (getAdapter() == null) {
                setAdapter2(
                    ContactAdapter(
                        viewModel.isOnline(),
                        ArrayList<Any>(),
                        1,
                        viewModel.hasContacts()
                    )
                )

                v.findViewById<RecyclerView>(ViewIds.recyclerView).setLayoutManager(
                    createGridLayoutManager(
                        v.getContext().getApplicationContext()
                    )
                )
                v.findViewById<RecyclerView>(ViewIds.recyclerView).setAdapter(getAdapter())
            }

            // Letter sections are appended, while updateContacts replaces the pending section
            // instead.
            getAdapter()?.appendContacts(c, contacts)
            activity.invalidateOptionsMenu()
            updateTopBackground(v)
        } else {
            // An empty list hides the contact layout only when no adapter exists yet, so rows
            // already shown stay on screen.
            if (getAdapter() == null) v.findViewById<FrameLayout>(ViewIds.contactLayout).gone()
            updateTopViewVisibility(v)
        }
    }

    /**
     * Mirrors showContacts for the sent-request group: the header is getSentRequestHeader, and the
     * rows replace the adapter's pending contacts instead of being appended.
     */
    @Synchronized
    private fun updateContacts(c: String?, pendingContacts: ArrayList<Any>?) {
        val v = getView() ?: return
        val activity = getActivity() ?: return

        if (c == null) return

        this.showDiscoverPanel(v)

        if (pendingContacts == null) return

        if (pendingContacts.size > 0) {
            pendingContacts.add(0, getSentRequestHeader())
            v.findViewById<View>(ViewIds.contactsDiscoverInfo).gone()
            v.findViewById<RelativeLayout>(ViewIds.downloadView).gone()

            (v.findViewById<LinearLayout>(ViewIds.topView)).show()
            (v.findViewById<LoopdEditText>(ViewIds.searchView)).show()
            (v.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)).show()
            (v.findViewById<FrameLayout>(ViewIds.contactLayout)).show()

            if (v.findViewById<SwipeRefreshLayout>(ViewIds.contactsRefresh).isRefreshing()) {
                (v.findViewById<SwipeRefreshLayout>(ViewIds.contactsRefresh)).setRefreshing(false)
            }

            if (v.findViewById<SwipeRefreshLayout>(ViewIds.discoverRefresh).isRefreshing()) {
                (v.findViewById<SwipeRefreshLayout>(ViewIds.discoverRefresh)).setRefreshing(false)
            }

            if (getAdapter() == null) {
                setAdapter2(
                    ContactAdapter(
                        viewModel.isOnline(),
                        ArrayList<Any>(),
                        1,
                        viewModel.hasContacts()
                    )
                )

                (v.findViewById<RecyclerView>(ViewIds.recyclerView)).setLayoutManager(
                    createGridLayoutManager(
                        v.getContext().getApplicationContext()
                    )
                )
                (v.findViewById<RecyclerView>(ViewIds.recyclerView)).setAdapter(getAdapter())
            }

            getAdapter()?.replacePendingContacts(c, pendingContacts)
            activity.invalidateOptionsMenu()
            updateTopBackground(v)
        } else {
            if (getAdapter() == null) v.findViewById<FrameLayout>(ViewIds.contactLayout).gone()
            updateTopViewVisibility(v)
        }
    }

    private fun openSettings() {
        val activity = getActivity() ?: return

        NavigationUtils.startBaseActivityForClass(
            activity,
            Intent(),
            InterestSettingFragment::class.java,
            AppPrefs.getRawString("networking_label_settings")
        )
    }

    /**
     * Expands the panel only when it is not already open, so an anchored panel stays anchored. It
     * then always disables touch until refresh re-enables it.
     */
    internal fun expandPanel() {
        val v = getView() ?: return

        if (!isPanelOpen()) {
            val panel = v.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout)
            panel?.setPanelState(PanelState.EXPANDED)
        }

        this.disablePanelTouch(v)
    }

    /**
     * White when the adapter is missing or empty, light grey otherwise. The view must not be null.
     */
    private fun updateTopBackground(v: View?) {
        if ((getAdapter()?.getItemCount() ?: 0) <= 0) {
            (v!!.findViewById<LinearLayout>(ViewIds.topView)).setBackgroundColor(Color.WHITE)
        } else {
            (v!!.findViewById<LinearLayout>(ViewIds.topView)).setBackgroundColor(Color.parseColor("#f4f6f8"))
        }
    }

    /**
     * Gives both discover buttons one shared background, adds a slide listener that gets the root
     * view and this fragment, and labels the button for accessibility. The view must not be null.
     */
    private fun setupDiscoverButton(v: View?) {
        val drawable: Drawable = DialogFactory.createDrawable(
            1,
            AppPrefs.getInt("buttonBackgroundColor"),
            0,
            0,
            Color.WHITE
        )

        (v!!.findViewById<ImageView>(ViewIds.dragDiscoverButton)).setBackground(drawable)
        (v.findViewById<ImageView>(ViewIds.discoverButton)).setBackground(drawable)

        (v.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout))
            .addPanelSlideListener(PanelSlideListener(v, this))

        (v.findViewById<ImageView>(ViewIds.discoverButton))
            .setContentDescription(AppPrefs.getRawString("networking_action_discover"))
    }

    /**
     * Runs only when the adapter has no items left. It hides the top row unless the request row is
     * still visible, then shows the discover info with text based on location availability.
     */
    private fun refreshDiscoverState() {
        val view = getView() ?: return

        val count = getAdapter()?.getItemCount() ?: 0
        if (count <= 0) {
            if ((view.findViewById<LoopdLinearLayout>(ViewIds.viewContactRequest)).getVisibility() != View.VISIBLE) {
                (view.findViewById<LinearLayout>(ViewIds.topView)).gone()
            }

            val locationAvailable = viewModel.isLocationAvailable()
            this.onToggled(locationAvailable)
        }
    }

    /**
     * Hides the top row only when the request count (null counts as 0) is zero or less and both
     * contact maps are empty. For example, a count of 0 with one letter section still shows it.
     */
    private fun updateTopViewVisibility(view: View?) {
        val count = viewModel.getCount().getValue()
        if (((count ?: 0) <= 0) && !hasAnyContacts()) {
            (view!!.findViewById<LinearLayout>(ViewIds.topView)).gone()
        } else {
            this.updateTopBackground(view)
            (view!!.findViewById<LinearLayout>(ViewIds.topView)).show()
        }
    }

    /**
     * Only when no adapter exists yet, it swaps the contact panel for the discover info and
     * rebuilds the menu, which then takes its single-item form.
     */
    internal fun refreshOptionsMenu(view: View?) {
        if (getAdapter() == null) {
            view!!.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).gone()

            view.findViewById<View>(ViewIds.contactsDiscoverInfo).show()

            val activity = getActivity()
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * With no adapter, sets the settings text from location availability. When online, it expands
     * the adapter's interests unless they are already shown. When offline, it collapses them if
     * shown. The elvis return exits if the adapter has gone between the checks.
     */
    private fun updateInterestState() {
        if (getAdapter() == null) {
            val view = getView() ?: return

            if (viewModel.isLocationAvailable()) {
                (view.findViewById<LoopdTextView>(ViewIds.settingsText))
                    .setText(AppPrefs.getRawString("networking_label_settings_discoverable"))
            } else {
                (view.findViewById<LoopdTextView>(ViewIds.settingsText))
                    .setText(AppPrefs.getRawString("networking_label_settings_not_discoverable"))
            }
        } else if (viewModel.isOnline()) {
            if ((getAdapter()?.isShowInterests() ?: return)) {
                AppConstants.Logger.debug("Discover", "Already showing interest")
            } else {
                AppConstants.Logger.debug("Discover", "Showing interest")
                getAdapter()?.expandInterests()
            }
        } else {
            if ((getAdapter()?.isShowInterests() ?: return)) {
                AppConstants.Logger.debug("Discover", "Hiding interest")
                getAdapter()?.collapseInterests()
            } else {
                AppConstants.Logger.debug("Discover", "Already hide the interest")
            }
        }
    }

    companion object
}
