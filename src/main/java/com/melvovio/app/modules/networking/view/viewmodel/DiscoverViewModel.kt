/*
 * Drives a contact discovery screen. Load calls pick a badge or event repository request based on
 * mode, and results come back as events on a LiveData that handleEvent routes to a weakly held
 * presenter. bindPresenter must run before any event arrives or clearPresenter is called, because
 * discoverPresenter is lateinit.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.melvovio.app.utils.DataRow
import app.contacts.network.ApiResult
import app.contacts.network.ContactActions
import app.contacts.network.GroupRepository
import java.lang.ref.WeakReference

class DiscoverViewModel(application: Application) : BaseViewModel(application), GroupRepository {

    private val events = MutableLiveData<Any>()
    private val badgeCount = MutableLiveData<Int>()
    private val contacts = MutableLiveData<Map<String, List<DataRow>>>()
    private val otherContacts = MutableLiveData<Map<String, List<DataRow>>>()
    /**
     * Held weakly, so every use calls get() and silently skips once the presenter is collected or
     * cleared.
     */
    private lateinit var discoverPresenter: WeakReference<ContactActions>

    // 2 = badge mode, anything else = regular contacts
    private var mode = 1
fun isDiscoverEnabled() = getRepository().isFeatureEnabled()

    override fun observeStatus() = events

    private var handler: Handler? = null

    override fun onStopped() {

    }

    // Nothing to reset yet.
    @Synchronized
    private fun reset() {

    }

    fun onLifecycleDestroy(lifecycle: Lifecycle) {
        unbindLifecycle(lifecycle)
        reset()
        // Passing null removes every pending callback and message on this handler; a null handler
        // skips the call.
        handler?.removeCallbacksAndMessages(null)
    }
    fun unbindLifecycle(lifecycle: Lifecycle) = registerObserver(lifecycle)

    override fun getCount() = badgeCount

    /**
     * Example: after setMode(2) this calls loadBadgesByLastName; with the initial mode of 1, or
     * any value but 2, it calls loadEventByLastName.
     */
    fun startDiscovery() = if (mode == 2) {
        getRepository().loadBadgesByLastName(this)
    } else getRepository().loadEventByLastName(this)

    override fun getContactsByLetter() = contacts
/**
 * Runs for each value delivered to the observer added in bindPresenter. Badge String errors show
 * only in mode 2, ERROR_UNKNOWN shows in any mode, and other strings or types are ignored.
 */
private fun handleEvent(event: Any?) {
        if (event is String) {
            when (event) {
                "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN" -> {
                    if (mode == 2) {
                        showError("general_alert_message_something_wrong", false, false)
                    }
                }
                "ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE" -> {
                    if (mode == 2) {
                        showConnectionError(true, false)
                    }
                }

                "ERROR_UNKNOWN" -> showError("general_alert_message_something_wrong", false, false)
            }
        } else if (event is ApiResult) {
            // output must be a DataRow or the cast throws. Sent-request success updates the row,
            // accept success deletes it, and each failure reports the error and then reselects the
            // row.
            when(event.response) {
                "ERROR_SENT_REQUEST_SUCCESS" -> updateContact(event.output as DataRow)
                "ERROR_ACCEPT_REQUEST_SUCCESS" -> deleteContact(
                    event.output as DataRow
                )

                "ERROR_SENT_REQUEST_UNKNOWN" -> {
                    showError("general_alert_message_something_wrong", false, false)
                    selectContactAfterFailure(event.output as DataRow)
                }
                "ERROR_SENT_REQUEST_INTERNET_UNAVAILABLE" -> {
                    showConnectionError(true, false)
                    selectContactAfterFailure(event.output as DataRow)
                }
                "ERROR_ACCEPT_REQUEST_UNKNOWN" -> {
                    showError("general_alert_message_something_wrong", false, false)
                    selectContact(event.output as DataRow)
                }
                "ERROR_ACCEPT_REQUEST_INTERNET_UNAVAILABLE" -> {
                    showConnectionError(true, false)
                    selectContact(event.output as DataRow)
                }
            }
        }
    }

    override fun getContactsByGroup() = otherContacts

    private fun deleteContact(contact: DataRow) {
        discoverPresenter.get()?.onContactDeleted(contact)
    }

    private fun updateContact(contact: DataRow) {
        discoverPresenter.get()?.onContactUpdated(contact)
    }
    private fun selectContactAfterFailure(contact: DataRow) {
        discoverPresenter.get()?.onContactSelected(contact)
    }
    private fun selectContact(contact: DataRow) {
        discoverPresenter.get()?.onContactSelected(contact)
    }
    /**
     * handleEvent always passes true here, so connection problems reach onStatusChanged rather
     * than onError.
     */
    private fun showConnectionError(showStatus: Boolean, warning: Boolean) {
        val presenter = discoverPresenter.get()
        if (showStatus) {
            presenter?.onStatusChanged("general_alert_message_please_check_your_connection", warning)
        } else {
            presenter?.onError("general_alert_message_please_check_your_connection")
        }
    }

    /**
     * handleEvent always passes false here, so these messages reach onError.
     */
    private fun showError(text: String, showStatus: Boolean, warning: Boolean) {
        val presenter = discoverPresenter.get()
        if (showStatus) {
            presenter?.onStatusChanged(text, warning)
        } else {
            presenter?.onError(text)
        }
    }
/**
 * Loads by first name, choosing the badge or event variant from mode.
 */
fun acceptContact() {
        if (mode == 2) {
            getRepository().loadBadgesByFirstName(this)
        } else {
            getRepository().loadEventByFirstName(this)
        }
    }

    fun refresh() = getRepository().startGroupDiscovery(this)

    fun clearPresenter() {
        discoverPresenter.clear()
    }

    fun openContact(contact: DataRow)  {
        // Only a status of exactly "pending" accepts the contact; any other value sends a contact
        // request.
        if ("pending" == contact.getValue("status", "")) {
            getRepository().acceptContact(this, contact)
        } else {
            getRepository().sendContactRequest(this, contact)
        }
    }

fun declineContact() {
        if (mode == 2) {
            getRepository().loadBadgesByRecent(this)
        } else {
            getRepository().loadEventByRecent(this)
        }
    }

    fun attachLifecycle(lifecycleOwner: LifecycleOwner) = attachToLifecycle(lifecycleOwner)

    fun loadBadges() {
        if (mode == 2) {
            getRepository().loadBadgesByCompany(this)
        } else {
            getRepository().loadEventByCompany(this)
        }
    }

    /**
     * Reads the repository's by-name contacts for badges in mode 2, otherwise for events, without
     * starting a request.
     */
    fun getContacts() = if (mode == 2) {
        getRepository().getBadgeContactsByName()
    } else {
        getRepository().getEventContactsByName()
    }

    
    /**
     * The presenter is stored before observing because LiveData hands its latest value to a newly
     * active observer, and handleEvent needs the reference. Each call adds another observer.
     */
    fun bindPresenter(lifecycleOwner: LifecycleOwner, presenter: ContactActions) {
        discoverPresenter = WeakReference(presenter)
        attachLifecycle(lifecycleOwner)
        observeStatus().observe(lifecycleOwner) { event ->
            handleEvent(event)
        }
    }

    /**
     * Takes effect only for later calls; it does not reload anything.
     */
    fun setMode(mode: Int) { this.mode = mode }
}
