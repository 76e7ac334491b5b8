package app.contacts.network

import androidx.lifecycle.LiveData
import com.melvovio.app.utils.DataRow

interface ContactRepository : BaseRepository {
    fun applyBatch2(ops: ArrayList<android.content.ContentProviderOperation>)
    fun exportToFile(documentFile: java.io.File)
    fun observeStatus(): androidx.lifecycle.LiveData<Any>
    fun getContacts(): androidx.lifecycle.LiveData<List<DataRow>>
    fun getContactsByLetter(): androidx.lifecycle.LiveData<Map<String, ArrayList<DataRow>>>
    fun getContactsByGroup(): LiveData<Map<String, ArrayList<DataRow>>>
    fun getCount(): LiveData<Int>
}
