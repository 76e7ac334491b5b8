/*
 * Receives the name of the new group when a group changes.
 */
package app.contacts.network

interface GroupChangeCallback : BaseRepository {
    fun onGroupChanged(newGroup: String)
}
