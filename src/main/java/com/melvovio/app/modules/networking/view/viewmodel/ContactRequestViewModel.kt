/*
 * Forwards contact-request outcomes from a LiveData event stream to a presenter held only weakly.
 * bind stores the presenter, registers the view-model as a lifecycle observer so that ON_STOP runs
 * onStopped and clears the reference, and observes the event stream. acceptRequest, rejectRequest
 * and clearRequests hand this view-model to the repository from BaseViewModel as the callback.
 * bind must run before onStopped or detachPresenter, because the presenter field is lateinit.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import app.contacts.network.ApiResult
import app.contacts.network.ContactListRepository
import app.contacts.network.StatusCallback
import com.melvovio.app.utils.DataRow
import java.lang.ref.WeakReference

class ContactRequestViewModel(application: Application) : BaseViewModel(application), ContactListRepository {

    /**
     * Weak, so the view-model does not keep the presenter alive; any read before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenterRef: WeakReference<StatusCallback>

    /**
     * Carries String error codes or ApiResult objects; handleEvent ignores every other type.
     */
    private val events = MutableLiveData<Any>()
    override fun observeStatus() = events

    private val contacts = MutableLiveData<ArrayList<DataRow>>()
    override fun getContactList(): MutableLiveData<ArrayList<DataRow>> {
        return contacts
    }

    override fun onStopped() {
        presenterRef.clear()
    }

    fun bind(lifecycleOwner: LifecycleOwner, contactRequestPresenter: StatusCallback) {
        presenterRef = WeakReference(contactRequestPresenter)
        observeLifecycle(lifecycleOwner)
        // LiveData delivers events only while the owner is at least started, and drops the
        // observer when the owner is destroyed.
        observeStatus().observe(lifecycleOwner) { event -> handleEvent(event) }
    }

    fun observeLifecycle(lifecycleOwner: LifecycleOwner) {
        attachToLifecycle(lifecycleOwner)
    }

    fun detachPresenter() {
        presenterRef.clear()
    }

    private fun handleEvent(event: Any) {
        when (event) {
            is String -> {
                // Unlisted codes do nothing. For example, "ERROR_DENY_REQUEST_UNKNOWN" becomes
                // onError with the generic message key, and an internet-unavailable code becomes
                // onStatusChanged(key, false).
                when (event) {
                    "ERROR_DENY_REQUEST_INTERNET_UNAVAILABLE" ->  showConnectionError(asStatus = true, doOffline = false)

                    "ERROR_DENY_REQUEST_UNKNOWN" ->               showError("general_alert_message_something_wrong", asStatus = false, doOffline = false)

                    "ERROR_ACCEPT_REQUEST_INTERNET_UNAVAILABLE" ->showConnectionError(asStatus = true, doOffline = false)

                    "ERROR_ACCEPT_REQUEST_UNKNOWN" ->             showError("general_alert_message_something_wrong", asStatus = false, doOffline = false)
                }
            }

            is ApiResult -> {
                when (event.response) {
                    "ERROR_ACCEPT_REQUEST_SUCCESS" -> onAcceptSuccess(event.output as DataRow?)

                    "ERROR_DENY_REQUEST_SUCCESS" ->   onDenySuccess(event.output as DataRow?)
                }
            }
        }
    }

    private fun showError(errorMessage: String, asStatus: Boolean, doOffline: Boolean) {
        // If the presenter was cleared or collected, get() returns null and no message is shown.
        if (asStatus) presenterRef.get()?.onStatusChanged(errorMessage, doOffline)
        else presenterRef.get()?.onError(errorMessage)
    }

    private fun showConnectionError(asStatus: Boolean, doOffline: Boolean) {
        if (asStatus) presenterRef.get()?.onStatusChanged("general_alert_message_please_check_your_connection", doOffline)
        else presenterRef.get()?.onError("general_alert_message_please_check_your_connection")
    }

    fun acceptRequest(contact: DataRow) {
        // The outcome comes back later through the repository interface this class implements.
        getRepository().acceptContact(responseCallback = this, contact = contact)
    }

    fun rejectRequest(contact: DataRow) {
        getRepository().denyContact(responseCallback = this, contact = contact)
    }

    fun clearRequests() {
        getRepository().loadPendingContactsCb(callBack = this)
    }

    private fun onAcceptSuccess(contact: DataRow?) {
    }

    private fun onDenySuccess(contact: DataRow?) {
    }

}
