/*
 * Callbacks for errors, status changes, and selection, deletion or update of a single DataRow.
 */
package app.contacts.network

import com.melvovio.app.utils.DataRow

interface ContactActions {
    fun onError(message: String)
    fun onStatusChanged(status: String, active: Boolean)
    fun onContactSelected(contact: DataRow)
    fun onContactDeleted(contact: DataRow)
    fun onContactUpdated(contact: DataRow)
}
