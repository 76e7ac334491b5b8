/*
 * Exposes a status LiveData and drops a weakly held presenter reference when stopped.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.contacts.network.StatusObservable
import java.lang.ref.WeakReference

class DownloadContactViewModel(application: Application) : BaseViewModel(application), StatusObservable {

    private val events = MutableLiveData<Any>()
    private lateinit var contactPresenter: WeakReference<Any>

    override fun observeStatus(): MutableLiveData<Any> {
        return events
    }

    override fun onStopped() {
        // The check avoids UninitializedPropertyAccessException if onStopped runs before
        // contactPresenter is assigned.
        if (::contactPresenter.isInitialized) contactPresenter.clear()
    }
}
