package app.contacts.network

import com.melvovio.app.utils.DataRow

interface ContactListRepository : BaseRepository {
    fun observeStatus(): androidx.lifecycle.LiveData<Any>

    fun getContactList(): androidx.lifecycle.LiveData<ArrayList<DataRow>>
}
