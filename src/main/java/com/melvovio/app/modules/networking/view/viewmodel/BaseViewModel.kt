package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import app.networking.ContactManager

/**
 * Base class of view-models that acts as a lifecycle observer
 * and gives access to a repository instance.
 * Register the lifecycle observer by calling attachToLifecycle.
 *
 * Subclasses implement onStopped to handle the ON_STOP event.
 */
abstract class BaseViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    private val repository = ContactManager(
        application
    )

    fun isOnline(): Boolean {
        return repository.shouldShowInterests()
    }

    protected fun getRepository(): ContactManager {
        return repository
    }

    abstract fun onStopped()

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onFragmentStop() {
        onStopped()
    }

    fun attachToLifecycle(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    fun registerObserver(lifecycle: Lifecycle) {
        lifecycle.removeObserver(this)
    }
}
