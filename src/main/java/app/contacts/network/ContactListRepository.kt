/*
 * Repository exposing a status stream and the contact list as mutable live data.
 */
package app.contacts.network

import com.melvovio.app.utils.DataRow

interface ContactListRepository : BaseRepository {
    fun observeStatus(): androidx.lifecycle.MutableLiveData<Any>

    fun getContactList(): androidx.lifecycle.MutableLiveData<ArrayList<DataRow>>
}
