package app.contacts.network

import androidx.lifecycle.LiveData
import com.melvovio.app.utils.DataRow

interface GroupRepository : BaseRepository {
    fun observeStatus(): androidx.lifecycle.LiveData<Any>
    fun getContactsByLetter(): androidx.lifecycle.LiveData<Map<String, List<DataRow>>>

    fun getContactsByGroup(): androidx.lifecycle.LiveData<Map<String, List<DataRow>>>

    fun getCount(): LiveData<Int>
}
