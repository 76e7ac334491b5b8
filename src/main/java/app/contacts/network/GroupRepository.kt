/*
 * Group repository exposing status, letter- and group-keyed maps and a count as live data. Unlike
 * ContactRepository, its map values are read-only Lists.
 */
package app.contacts.network

import androidx.lifecycle.LiveData
import com.melvovio.app.utils.DataRow

interface GroupRepository : BaseRepository {
    fun observeStatus(): androidx.lifecycle.MutableLiveData<Any>
    fun getContactsByLetter(): androidx.lifecycle.MutableLiveData<Map<String, List<DataRow>>>

    fun getContactsByGroup(): androidx.lifecycle.MutableLiveData<Map<String, List<DataRow>>>

    fun getCount(): androidx.lifecycle.MutableLiveData<Int>
}
