/*
 * Callback contract for contact operations: saved files, lists loaded under a string key, added or
 * removed rows, status and toggle changes, errors and completion.
 */
package app.contacts.network

import com.melvovio.app.utils.DataRow
import java.io.File

interface ContactCallback {
    fun onFileSaved(file: File)
    fun refresh()
    fun onContactAdded(contact: DataRow)
    fun onContactsLoaded(key: String, contacts: List<DataRow>)
    fun onError(message: String)
    fun onComplete()
    fun onStatusChanged(status: String, active: Boolean)
    fun onToggled(enabled: Boolean)
    fun onContactRemoved(contact: DataRow)

}
