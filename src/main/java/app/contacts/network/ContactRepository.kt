/*
 * Applies a batch of content provider operations and exports contacts to a file. Status, the full
 * list, letter- and group-keyed maps and a count are exposed as mutable live data, so callers can
 * both observe and post.
 */
package app.contacts.network

import androidx.lifecycle.LiveData
import com.melvovio.app.utils.DataRow

interface ContactRepository : BaseRepository {
    fun applyBatch2(ops: ArrayList<android.content.ContentProviderOperation>)
    fun exportToFile(documentFile: java.io.File)
    fun observeStatus(): androidx.lifecycle.MutableLiveData<Any>
    fun getContacts(): androidx.lifecycle.MutableLiveData<List<DataRow>>
    fun getContactsByLetter(): androidx.lifecycle.MutableLiveData<Map<String, ArrayList<DataRow>>>
    fun getContactsByGroup(): androidx.lifecycle.MutableLiveData<Map<String, ArrayList<DataRow>>>
    fun getCount(): androidx.lifecycle.MutableLiveData<Int>
}
