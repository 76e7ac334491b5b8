/*
 * Shows a list of discovered or nearby contacts backed by a DiscoverViewModel. newInstance stores
 * the initial list and mode on the instance, onCreate hands the mode to the view model, binds this
 * fragment as its presenter and subscribes to its LiveData, and onViewCreated renders the initial
 * list. In mode 2 the fragment observes contacts by letter; in other modes it observes a nearby
 * count and contacts by group, and tapping the nearby banner opens a new mode-2 instance. Every
 * list update passes through showContacts, which prepends a header, stops the refresh spinners and
 * switches between list and empty state. The options menu keeps one "order by" item per mode that
 * opens the sort menu.
 */
package app.contactdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import appsettings.AppPrefs
import com.melvovio.app.BaseActivity
import com.melvovio.app.TCActivity
import com.melvovio.app.modules.launcher.LauncherDrawer
import com.melvovio.app.modules.networking.view.viewmodel.DiscoverViewModel
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.EventManager
import com.melvovio.app.utils.LauncherModules
import com.melvovio.app.utils.NavigationUtils
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.gone
import com.melvovio.app.utils.show
import com.melvovio.app.views.DialogFactory
import com.melvovio.app.views.LoopdEditText
import com.melvovio.app.views.LoopdLinearLayout
import com.melvovio.app.views.LoopdTextView
import com.melvovio.sisglobalforum20197935.R
import app.contacts.network.ContactActions
import app.networking.ContactManager
import app.resourceids.ViewIds

/**
 * Serves as the view model's presenter, as click listener for the nearby banner and as refresh
 * listener for all three swipe layouts.
 */
class DiscoveredContactsFragment : ContactListFragment(),
  ContactActions,
  View.OnClickListener,
  SwipeRefreshLayout.OnRefreshListener {

  companion object {
    /**
     * Only the title goes into the arguments bundle; the contact list and mode are assigned
     * directly as fields on the new instance.
     */
    fun newInstance(contacts: List<DataRow>, title: String, mode: Int): DiscoveredContactsFragment {
      val fragment = DiscoveredContactsFragment()
      val bundle = Bundle()
      bundle.putString("title", title)
      fragment.discoveredContacts = contacts
      fragment.listMode = mode
      fragment.arguments = bundle
      return fragment
    }
  }

  private lateinit var viewModel: DiscoverViewModel
  /**
   * Read in onViewCreated, so it must be assigned through newInstance before the view is created,
   * or the lateinit access throws.
   */
  internal lateinit var discoveredContacts: List<DataRow>
  // 2 shows the nearby contacts, any other value the discovered contacts
  internal var listMode = 1

  private fun onNearbyCountChanged(count: Int?) {
    updateNearbyCount(count)
  }

  /**
   * Renders only the list under the first key of the map. The cast assumes the value is an
   * ArrayList, and showContacts inserts its header at index 0 of that same list object.
   */
  private fun onSortedContactsChanged(contactsMap: Map<String, List<DataRow>>?) {
    contactsMap?.let {
      val keyValues: Set<String> = it.keys
      if (keyValues.isNotEmpty()) {
        val key: String = it.keys.elementAt(0)
        showContacts(key, it[key] as ArrayList<Any>)
      }
    }
  }

  /**
   * Does not reload anything; it only navigates back.
   */
  internal fun loadContacts2() {
    NavigationUtils.goBack(this)
  }

  /**
   * Returns without change if the view is gone or the count is null. A count above zero shows the
   * banner with that number, e.g. 3 gives the text "3" and a content description of "3 " followed
   * by the nearby label; zero or less hides the banner.
   */
  private fun updateNearbyCount(count: Int?) {
    val view = view ?: return
    count ?: return
    if (count!! > 0) {
      view.findViewById<LoopdLinearLayout>(ViewIds.viewNearByContact).show()
      view.findViewById<LoopdTextView>(ViewIds.nearbyCountView).text = count.toString()
      view.findViewById<LoopdLinearLayout>(ViewIds.viewNearByContact).setOnClickListener(this)
      view.findViewById<LoopdLinearLayout>(ViewIds.viewNearByContact).contentDescription = "$count ${AppPrefs.getRawString("networking_label_contacts_nearby")}"
    } else
    view.findViewById<LoopdLinearLayout>(ViewIds.viewNearByContact).gone()
  }

  /**
   * Given 5 contacts in mode 2, the list becomes 6 items with the nearby header first. A null list
   * returns before any spinner is stopped; an empty list takes the else branch.
   */
  private fun showContacts(key: String, contacts: java.util.ArrayList<Any>?) {
    val view = view ?: return
    activity ?: return
    contacts ?: return
    if (contacts!!.isNotEmpty()) {
      if(2 == listMode) {
        contacts.add(0, getNearbyHeader())
      } else {
        contacts.add(0, getDiscoveredHeader())
      }

      // Any of the three swipe layouts may have started a refresh, so each one is stopped here.
      view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).show()
      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
      }
      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout2).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout2).isRefreshing = false
      }
      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout3).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout3).isRefreshing = false
      }

      // The adapter and grid layout manager are created once, on the first non-empty list; later
      // calls only replace the adapter's contents.
      if (getAdapter() == null) {
        setAdapter2(ContactAdapter(this.viewModel.isOnline(),
          ArrayList(),
          2, this.viewModel.isDiscoverEnabled()))
        val contactsRecyclerView = view.findViewById<RecyclerView>(ViewIds.contactsRecyclerView)
        val gridLayoutManager = createGridLayoutManager(view.context.applicationContext)
        contactsRecyclerView.layoutManager = gridLayoutManager
        view.findViewById<RecyclerView>(ViewIds.contactsRecyclerView).adapter = getAdapter()
      }
      getAdapter()?.setContacts(key, contacts)
      showContactList()
    } else {
      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
      }

      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout2).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout2).isRefreshing = false
      }

      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout3).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout3).isRefreshing = false
      }

      // Before any adapter exists the list container is hidden; otherwise the empty list is passed
      // on so the adapter drops its old rows.
      if (getAdapter() == null) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).gone()
      } else getAdapter()?.setContacts(key, contacts)
      showEmptyState()
    }
  }

  /**
   * Needs a BaseActivity and a current value in contacts-by-letter. The first key's list is copied
   * into a new ArrayList, so the child's header insertion does not touch this fragment's data.
   */
  private fun openNearbyContacts() {
    val activity = activity ?: return
    if (activity !is BaseActivity) return
    val contactsMap = viewModel.getContactsByLetter().value ?: return
    val keyValues: Set<String> = contactsMap.keys
    if (keyValues.isNotEmpty()) {
      val key: String = contactsMap.keys.elementAt(0)
      val contacts = contactsMap[key]
      val contactFragment = newInstance(ArrayList(contacts), AppPrefs.getRawString("networking_label_contacts_nearby"), 2)
      showChildFragment(activity, contactFragment)
    }
  }

  /**
   * Same first-key handling as onSortedContactsChanged, used for the mode-2 contacts-by-letter
   * stream.
   */
  private fun onDiscoveredContactsChanged(contactsMap: Map<String, List<DataRow>>?) {
    contactsMap?.let {
      val keyValues: Set<String> = it.keys
      if (keyValues.isNotEmpty()) {
        val key: String = it.keys.elementAt(0)
        showContacts(key, it[key] as ArrayList<Any>)
      }
    }
  }

  /**
   * Called from onCreate with the fragment as lifecycle owner, so these observers stay registered
   * until the fragment is destroyed, not just its view.
   */
  private fun observeViewModel() {
    if (2 == listMode) {
      viewModel.getContactsByLetter().observe(this, Observer { onDiscoveredContactsChanged(it) })
    } else {
      viewModel.getCount().observe(this, Observer { onNearbyCountChanged(it) })
      viewModel.getContactsByGroup().observe(this, Observer { onSortedContactsChanged(it) })
    }
  }

  override fun onConnectStarted(contact: DataRow) {
    viewModel.openContact(contact)
  }

  /**
   * Hides both empty-state views so that only the list container shows.
   */
  override fun showContactList() {
    val view = view ?: return
    view.findViewById<LinearLayout>(ViewIds.emptySearchView)!!.gone()
    view.findViewById<LinearLayout>(ViewIds.emptyNearByView)!!.gone()
    view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.show()
  }

  /**
   * The message is a key resolved through AppPrefs; nothing is shown once the view is gone.
   */
  override fun onError(message: String) {
    view ?: return
    Toast.makeText(context, AppPrefs.getRawString(message), Toast.LENGTH_SHORT).show()
  }

  /**
   * This and the other sort callbacks clear the search field, then trigger a view model action;
   * here that action is loadBadges.
   */
  override fun sortByCompany() {
    clearSearchField()
    viewModel.loadBadges()
  }

  override fun sortByFirstName() {
    clearSearchField()
    viewModel.acceptContact()
  }

  override fun sortByLastName() {
    clearSearchField()
    viewModel.startDiscovery()
  }

  /**
   * Builds a fresh list with the mode's header first, followed by the view model's current
   * contacts.
   */
  override fun loadContacts(): java.util.ArrayList<Any> {
    val contacts = ArrayList<Any>()
    if(2 == listMode) contacts.add(0, getNearbyHeader())
    else contacts.add(0, getDiscoveredHeader())
    contacts.addAll(viewModel.getContacts())
    return contacts
  }

  /**
   * Mode 2 shows the nearby empty view and other modes the search empty view; the list container
   * is hidden either way.
   */
  override fun showEmptyState() {
    val view = view ?: return
    if (2 == listMode) {
      view.findViewById<LinearLayout>(ViewIds.emptyNearByView)!!.show()
      view.findViewById<LinearLayout>(ViewIds.emptySearchView)!!.gone()
    } else {
      view.findViewById<LinearLayout>(ViewIds.emptySearchView)!!.show()
      view.findViewById<LinearLayout>(ViewIds.emptyNearByView)!!.gone()
    }
    view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.gone()
  }

  /**
   * The same refresh listener is registered on all three swipe layouts. invalidateOptionsMenu
   * reruns onCreateOptionsMenu now that the view exists, since that method returns early without
   * one. The initial list is copied before rendering so the inserted header does not alter
   * discoveredContacts.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    ViewUtils.applyFontsRecursively(view as ViewGroup)
    view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener(this)
    view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout2).setOnRefreshListener(this)
    view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout3).setOnRefreshListener(this)
    view.findViewById<LoopdEditText>(ViewIds.searchField).addTextChangedListener(this)
    activity?.invalidateOptionsMenu()
    showContacts("SORT_DEFAULT", ArrayList<Any>(discoveredContacts))
  }

  /**
   * When hosted in a TCActivity, the action bar title is reset by mode before going back; the
   * return value is always the superclass result.
   */
  override fun canGoBack(): Boolean {
    val activity: FragmentActivity? = activity

    if (activity == null) return super.canGoBack()

    val eventId = EventManager.getInstance().eventId

    if (activity is TCActivity) {
      val ab: ActionBar? = activity.supportActionBar

      if (ab == null) return super.canGoBack()
      if (2 == listMode) {
        ab.title = AppPrefs.getRawString("networking_title_discovered_contacts")
      } else {
        ab.title = LauncherModules.getLauncherTitle("100", eventId)
      }
    }
    return super.canGoBack()
  }

  override fun onContactsPermissionGranted() {
  }

  override fun onStoragePermissionGranted() {
  }

  /**
   * Clears the search field, then calls declineContact on the view model.
   */
  override fun sortByMostRecent() {
    clearSearchField()
    viewModel.declineContact()
  }

  /**
   * Shows a confirmation dialog carrying the success flag, then stops spinners by message: the
   * connection error stops all three layouts, the location error stops the first and third, and
   * any other message stops the first and second.
   */
  override fun onStatusChanged(statusMessage: String, success: Boolean) {
    val view = view ?: return
    val listener = InterestConfirmListener(success, this)
    DialogFactory.showDialogWithConfirm(view.context, false, "",
      AppPrefs.getRawString(statusMessage), AppPrefs.getRawString( "general_alert_button_ok"), listener)
    if ("general_alert_message_please_check_your_connection" == statusMessage) {
      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout3).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout3).isRefreshing = false
      }
      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
      }
      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout2).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout2).isRefreshing = false
      }
    } else if ("networking_error_enable_location" == statusMessage) {
      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
      }
      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout3).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout3).isRefreshing = false
      }
    } else {
      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = false
      }
      if (view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout2).isRefreshing) {
        view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout2).isRefreshing = false
      }
    }
  }

  /**
   * Selecting a contact clears that contact's operation status in the adapter.
   */
  override fun onContactSelected(contact: DataRow) {
    getAdapter()?.clearOperationStatus(contact)
  }

  /**
   * A deleted contact is passed to the adapter's markConnected.
   */
  override fun onContactDeleted(contact: DataRow) {
    getAdapter()?.markConnected(contact)
  }

  override fun onStatusClicked(contact: DataRow) {
  }

  /**
   * Only the nearby banner is handled; its listener is attached in updateNearbyCount.
   */
  override fun onClick(view: View) {
    if (view.id == R.id.viewNearByContact) openNearbyContacts()
  }


  /**
   * An updated contact is passed to the adapter's markSent.
   */
  override fun onContactUpdated(contact: DataRow) {
    getAdapter()?.markSent(contact)
  }

  override fun onEditModeChanged(editMode: Boolean) {
  }

  /**
   * A LauncherDrawer host is told to show back navigation instead of its default control.
   */
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    if (activity is LauncherDrawer) (activity as LauncherDrawer).showBackNavigation()
  }

  /**
   * Order matters: listMode must already be set so setMode gets the right value, and the presenter
   * is bound before observers start. The global ContactManager.sortKey is set to first-name on
   * every creation.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    viewModel = ViewModelProviders.of(this).get(DiscoverViewModel::class.java)
    viewModel.setMode(listMode)
    viewModel.bindPresenter(this, this)
    observeViewModel()
    setHasOptionsMenu(true)
    ContactManager.sortKey = "SORT_FIRST_NAME"

  }

  /**
   * Returns without calling super if context, activity or view is missing. The default,
   * permission-coded and most-recent items are always hidden. Mode 2 uses the company-coded item
   * as its "order by" entry and other modes the first-name item, adding it with a tinted icon if
   * absent. It is enabled only while the search field is blank.
   */
  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    val context = context?.applicationContext ?: return
    val activity = activity ?: return
    val view = view ?: return
    val defaultItem = menu.findItem(getSortDefaultCode())
    defaultItem?.isVisible = false
    val sortLastName = menu.findItem(getContactsPermissionCode())
    sortLastName?.isVisible = false
    val mostRecentItem = menu.findItem(getSortMostRecentCode())
    mostRecentItem?.isVisible = false
    var sortFirstName = menu.findItem(getSortFirstNameCode())
    var sortCompanyName = menu.findItem(getSortCompanyCodeValue())

    if (2 == listMode) {
      sortFirstName?.isVisible = false
      if (sortCompanyName == null) {
        sortCompanyName = menu.add(Menu.NONE, getSortCompanyCodeValue(), Menu.NONE, AppPrefs.getRawString("networking_label_order_by"))
        sortCompanyName?.icon = ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_sessionfilter, AppPrefs.getInt("navigationColor"))
        sortCompanyName?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        sortCompanyName?.isEnabled = StringUtil.isBlankOrNull(view.findViewById<LoopdEditText>(ViewIds.searchField).text.toString())
      } else {
        sortCompanyName.isEnabled = StringUtil.isBlankOrNull(view.findViewById<LoopdEditText>(ViewIds.searchField).text.toString())
      }
    } else {
      sortCompanyName?.isVisible = false
      if (sortFirstName == null) {
        sortFirstName = menu.add(Menu.NONE, getSortFirstNameCode(), Menu.NONE, AppPrefs.getRawString("networking_label_order_by"))
        sortFirstName?.icon = ViewUtils.loadMultiplyTintedDrawable(activity, R.drawable.icon_sessionfilter, AppPrefs.getInt("navigationColor"))
        sortFirstName?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        sortFirstName?.isEnabled = StringUtil.isBlankOrNull(view.findViewById<LoopdEditText>(ViewIds.searchField).text.toString())
      } else {
        sortFirstName.isEnabled = StringUtil.isBlankOrNull(view.findViewById<LoopdEditText>(ViewIds.searchField).text.toString())
      }
    }
    super.onCreateOptionsMenu(menu, inflater)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.layout_discovered_fragment, container, false)
  }

  /**
   * Passes the fragment's lifecycle to the view model so it can release work tied to it.
   */
  override fun onDestroy() {
    super.onDestroy()
    viewModel.onLifecycleDestroy(lifecycle)
  }


  /**
   * The presenter binding ends with the view, so view model callbacks stop once the view is
   * destroyed.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    viewModel.clearPresenter()
  }



  /**
   * Mode 2 never reloads and just stops the spinners. Other modes call refresh, and their spinners
   * are stopped later by showContacts or onStatusChanged.
   */
  override fun onRefresh() {
    clearSearchField()
    if (2 != listMode) {
      viewModel.refresh()
    } else {
      view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.isRefreshing = false
      view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout2)?.isRefreshing = false
      view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout3)?.isRefreshing = false
    }
  }

  override fun onDefaultItemClicked(contact: DataRow) {
  }

  override fun onRemoveClicked(contact: DataRow) {
  }

  /**
   * Reacts only to the mode's "order by" item added in onCreateOptionsMenu, and always returns the
   * superclass result.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (2 == listMode) {
      if (item.itemId == getSortCompanyCodeValue()) {
        showSortMenu()
      }
    } else {
      if (item.itemId == getSortFirstNameCode()) {
        showSortMenu()
      }
    }

    return super.onOptionsItemSelected(item)
  }
}
