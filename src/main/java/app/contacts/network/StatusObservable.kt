/*
 * Exposes a status stream as mutable live data of any type.
 */
package app.contacts.network

interface StatusObservable : BaseRepository {
    fun observeStatus(): androidx.lifecycle.MutableLiveData<Any>
}
