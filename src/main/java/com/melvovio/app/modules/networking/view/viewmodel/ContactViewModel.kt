/*
 * Connects a contacts screen to the object returned by getRepository. Public methods turn user and
 * lifecycle actions into repository calls, passing this object as the ContactRepository. Values
 * posted to the status LiveData come back through handleResult, which maps result codes to calls
 * on the attached ContactCallback. The callback is held through a WeakReference, so presenter
 * calls are skipped once it is cleared or collected. attachPresenter must run before any method
 * that reads the callback.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.content.ContentProviderOperation
import android.location.Location
import android.provider.ContactsContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import app.contacts.network.ApiResult
import app.contacts.network.ContactCallback
import app.contacts.network.ContactRepository
import app.networking.ContactManager
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.LocationHelper
import com.melvovio.app.utils.AppConstants
import java.io.File
import java.lang.ref.WeakReference

class ContactViewModel(application: Application) :
    BaseViewModel(application),
    ContactRepository {

    /**
     * Set only by attachPresenter, so reading it earlier throws
     * UninitializedPropertyAccessException. After detachPresenter, get() returns null and every
     * presenter call here does nothing.
     */
    private lateinit var contactPresenter: WeakReference<ContactCallback>
    /**
     * attachPresenter observes this holder, and every value it emits goes to handleResult while
     * the lifecycle owner is active.
     */
    private val resultLiveData = MutableLiveData<Any>()
    private val contactsByLetterLiveData = MutableLiveData<Map<String, ArrayList<DataRow>>>()
    private val sortedContactsLiveData = MutableLiveData<Map<String, ArrayList<DataRow>>>()
    private val countLiveData = MutableLiveData<Int>()
    private val contactListLiveData = MutableLiveData<List<DataRow>>()

    private fun refreshPresenter() {
        contactPresenter.get()?.refresh()
    }

    private fun isConnected(): Boolean {
        return getRepository().hasConnectedContacts()
    }

    private fun registerDataObserver() {
        getRepository().fetchContactRequests(this)
    }

    private fun unregisterDataObserver() {
        getRepository().fetchContacts(this)
    }

    /**
     * Exceptions thrown while starting the request are logged under "Networking" and not rethrown,
     * so callers such as startLocationUpdates carry on.
     */
    private fun requestLocation() {
        try {
            LocationHelper().requestLocation(getApplication(), object : LocationHelper.LocationCallback() {
                override fun onLocation(location: Location?) {
                    // A null fix is dropped. A location is saved only while a presenter is still
                    // attached.
                    if (location == null) return
                    val presenter = contactPresenter.get() ?: return
                    getRepository().saveLocation(location)
                }
            })
        } catch (e: Exception) {
            AppConstants.Logger.log("Networking", "Error while getting location " + e.message)
        }
    }

    /**
     * With isNetwork true, the message goes to onStatusChanged along with enable. Otherwise it
     * goes to onError and enable is ignored. Messages are passed on as keys, unchanged.
     */
    private fun showAlert(message: String, isNetwork: Boolean, enable: Boolean) {
        val presenter = contactPresenter.get()
        if (isNetwork) {
            presenter?.onStatusChanged(message, enable)
        } else {
            presenter?.onError(message)
        }
    }

    private fun setLoading(visible: Boolean) {
        getRepository().setFirstLaunch(visible)
    }

    /**
     * Strings are treated as bare result codes and ApiResult as a code with a payload. Any other
     * type, including null, is ignored.
     */
    private fun handleResult(result: Any?) {
        when (result) {
            is String -> {
                // Codes are matched exactly, and an unlisted string has no effect. The
                // discover-contact failures refresh the presenter before reporting, so the view
                // updates even on error.
                when (result) {
                    "ERROR_UNKNOWN",
                    "ERROR_EXPORT_TO_EMAIL",
                    "ERROR_CONTACT_DELETE_UNKNOWN",
                    "ERROR_CANCEL_REQUEST_UNKNOWN" -> {
                        showAlert("general_alert_message_something_wrong", false, false)
                    }

                    "ERROR_DOWNLOAD_REGISTRANT_UNKNOWN" -> {
                        showAlert("general_alert_message_something_wrong", true, true)
                    }

                    "DOWNLOAD_REGISTRANT_SUCCESS" -> onDownloadSuccess()
                    "ERROR_DOWNLOAD_REGISTRANT_INTERNET_UNAVAILABLE" -> {
                        showConnectionError(true, true)
                    }

                    "ERROR_CANCEL_REQUEST_INTERNET_UNAVAILABLE" -> showConnectionError(true, false)
                    "ERROR_DISCOVER_CONTACT_FOR_EVENT_NO_CONTACT" -> {
                        refreshPresenter()
                        showAlert("networking_msg_no_contact_discover", false, false)
                    }

                    "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN" -> {
                        refreshPresenter()
                        showAlert("general_alert_message_something_wrong", false, false)
                    }

                    "ERROR_DISCOVER_CONTACT_FOR_EVENT_INTERNET_UNAVAILABLE" -> {
                        refreshPresenter()
                        showConnectionError(false, false)
                    }

                    "ERROR_CONTACT_DELETE_INTERNET_UNAVAILABLE" -> showConnectionError(true, false)
                }
            }

            is ApiResult -> {
                // For these two codes, output must be a DataRow or the cast throws
                // ClassCastException. Both codes end in onContactRemoved.
                when (result.response) {
                    "ERROR_CONTACT_DELETE_SUCCESS" -> notifyContactDeleted(result.output as DataRow)
                    "ERROR_CANCEL_REQUEST_SUCCESS" -> notifyRequestCancelled(result.output as DataRow)
                }
            }
        }
    }

    private fun getContactList(): List<DataRow> {
        return getRepository().getConnectedContacts()
    }

    /**
     * Clears the first-launch flag, then refreshes with showLoading true. That refresh calls
     * fetchContactRequests rather than downloadRegistrants, so a successful download does not
     * start another download.
     */
    private fun onDownloadSuccess() {
        setLoading(false)
        refreshContacts(true)
    }

    private fun notifyContactDeleted(contact: DataRow) {
        contactPresenter.get()?.onContactRemoved(contact)
    }

    private fun notifyRequestCancelled(contact: DataRow) {
        contactPresenter.get()?.onContactRemoved(contact)
    }

    private fun canLoadContacts(): Boolean {
        return getRepository().isFirstLaunch()
    }

    private fun showConnectionError(isNetwork: Boolean, enable: Boolean) {
        val presenter = contactPresenter.get()
        if (isNetwork) {
            presenter?.onStatusChanged("general_alert_message_please_check_your_connection", enable)
        } else {
            presenter?.onError("general_alert_message_please_check_your_connection")
        }
    }


    override fun onStopped() {
    }

    override fun exportToFile(file: File) {
        contactPresenter.get()?.onFileSaved(file)
    }

    fun getSentContacts(): ArrayList<DataRow> {
        return getRepository().getSentContactsByName()
    }

    /**
     * Sends the whole batch to the contacts provider authority and logs each result's count and
     * URI. It returns silently when there is no application context. Any failure, including a
     * rejected batch, is only logged.
     */
    override fun applyBatch2(providerOperation: ArrayList<ContentProviderOperation>) {
        try {
            val contentProvider = TCApplication.getInstance().applicationContext ?: return
            val result = contentProvider.contentResolver.applyBatch(
                ContactsContract.AUTHORITY,
                providerOperation
            )

            for (providerResult in result) {
                val count = providerResult.count
                val uri = providerResult.uri
                AppConstants.Logger.log("Add To Contact Book", "Result : $count : $uri")
            }
        } catch (e: Exception) {
            AppConstants.Logger.log("Networking", "Failed to write to contact book : " + e.message)
        }
    }

    /**
     * Loads both the connected and sent lists by first name. onPause does the same by recency,
     * onDestroy by last name and registerPresenterListeners by company.
     */
    fun onStart() {
        getRepository().loadConnectedByFirstName(this)
        getRepository().loadSentByFirstName(this)
    }

    override fun observeStatus(): MutableLiveData<Any> {
        return resultLiveData
    }

    /**
     * Calls fetchContacts first, then fetchContactRequests.
     */
    fun stopObserving() {
        unregisterDataObserver()
        registerDataObserver()
    }

    /**
     * Picks one presenter update. If the first-launch flag is set, only onComplete is called.
     * Otherwise, with connected contacts present, it calls onComplete and then onContactsLoaded
     * with the "SORT_DEFAULT" key. With neither, it calls onToggled with the discoverability
     * check. For example, flag false, no connections and both discoverable checks true gives
     * onToggled(true).
     */
    fun refreshContacts(showLoading: Boolean) {
        when {
            canLoadContacts() -> contactPresenter.get()?.onComplete()
            isConnected() -> {
                contactPresenter.get()?.onComplete()
                contactPresenter.get()?.onContactsLoaded("SORT_DEFAULT", getContactList())
            }
            else -> contactPresenter.get()?.onToggled(isLocationAvailable())
        }

        // true starts fetchContactRequests. false calls onComplete again and starts
        // downloadRegistrants, whose success code leads back here through onDownloadSuccess.
        if (showLoading) {
            registerDataObserver()
        } else {
            contactPresenter.get()?.onComplete()
            getRepository().downloadRegistrants(this)
        }
    }

    /**
     * Both checks must pass. The default-discoverable flag is read first, and the context-based
     * check runs only when that flag is true.
     */
    fun isLocationAvailable(): Boolean {
        if (!getRepository().isDefaultDiscoverable()) return false
        val contentProvider = TCApplication.getInstance().applicationContext
        return getRepository().isDiscoverable(contentProvider)
    }

    /**
     * Stores the callback before subscribing, so the first emitted result already finds a
     * presenter. Lifecycle attachment goes through observeOwner, and the status observer stops
     * with the owner.
     */
    fun attachPresenter(lifecycleOwner: LifecycleOwner, contactPresenter: ContactCallback) {
        this.contactPresenter = WeakReference(contactPresenter)
        observeOwner(lifecycleOwner)
        observeStatus().observe(lifecycleOwner) { result -> handleResult(result) }
    }

    fun onPause() {
        getRepository().loadConnectedByRecent(this)
        getRepository().loadSentByRecent(this)
    }

    /**
     * Only clears the reference. The status observer stays registered until its lifecycle owner is
     * destroyed.
     */
    fun detachPresenter() {
        contactPresenter.clear()
    }

    override fun getContacts(): MutableLiveData<List<DataRow>> {
        return contactListLiveData
    }

    fun observeOwner(lifecycleOwner: LifecycleOwner) {
        attachToLifecycle(lifecycleOwner)
    }

    fun registerPresenterListeners() {
        getRepository().loadConnectedByCompany(this)
        getRepository().loadSentByCompany(this)
    }

    fun hasContacts(): Boolean {
        return getRepository().isFeatureEnabled()
    }

    /**
     * Sends the contact to the repository's cancelContact with this object as the receiver.
     */
    fun deleteContact(contact: DataRow) {
        getRepository().cancelContact(this, contact)
    }

    fun refreshView() {
        getRepository().loadConnectedContacts(this)
    }

    fun bindLifecycle(lifecycle: Lifecycle) {
        bindToLifecycle(lifecycle)
    }

    /**
     * The loading key goes out through onError, because isNetwork is false. The export then
     * starts, and a successful export calls exportToFile, which hands the file to onFileSaved.
     */
    fun loadContacts() {
        showAlert("general_alert_message_loading", false, false)
        getRepository().exportContacts(this)
    }

    /**
     * Registers this object as an observer of the given lifecycle. bindLifecycle is only a
     * pass-through to this method.
     */
    fun bindToLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
    }

    /**
     * The location request is started first, and discovery begins right after without waiting for
     * a fix.
     */
    fun startLocationUpdates() {
        requestLocation()
        getRepository().startEventDiscovery(this)
    }

    override fun getCount(): MutableLiveData<Int> {
        return countLiveData
    }

    fun onDestroy() {
        getRepository().loadConnectedByLastName(this)
        getRepository().loadSentByLastName(this)
    }

    fun getSelectedContacts(): ArrayList<DataRow> {
        return getRepository().getConnectedContactsByName()
    }

    /**
     * Passes the contact to the repository's requestDeleteContact with this object as the
     * receiver.
     */
    fun addContact(contact: DataRow) {
        getRepository().requestDeleteContact(this, contact)
    }

    override fun getContactsByGroup(): MutableLiveData<Map<String, ArrayList<DataRow>>> {
        return sortedContactsLiveData
    }

    override fun getContactsByLetter(): MutableLiveData<Map<String, ArrayList<DataRow>>> {
        return contactsByLetterLiveData
    }

    /**
     * Returns the repository's pending-contact count directly. It does not read the holder
     * returned by getCount.
     */
    fun getContactCount(): Int {
        return getRepository().countPendingContacts()
    }
}
