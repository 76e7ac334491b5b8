/*
 * Connects a scan screen to ContactManager's show-interest preference, and passes itself as the
 * callback when discoverability changes so that group-change results reach resultLiveData.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.contacts.network.GroupChangeCallback
import app.networking.ContactManager

class ScanViewModel(
    application: Application
) : AndroidViewModel(application), GroupChangeCallback {

    private val repository = ContactManager(application)
    val resultLiveData = MutableLiveData<String>()

    fun isShowInterests(): Boolean {
        return repository.isShowInterests()
    }

    override fun onGroupChanged(result: String) {
        // postValue can be called from any thread, and values posted quickly one after another may
        // reach observers only as the last one.
        resultLiveData.postValue(result)
    }

    fun setEnabled(enabled: Boolean) {
        repository.setShowInterestPref(enabled)
    }

    fun isActive(): Boolean {
        return repository.isShowInterestPref()
    }

    fun setListening(listening: Boolean) {
        // This object is passed in as the GroupChangeCallback, so onGroupChanged receives the
        // result.
        repository.requestUpdateDiscoverable(this, listening)
    }
}
