/*
 * Receives error messages and status changes with an active flag.
 */
package app.contacts.network

interface StatusCallback {
    fun onError(message: String)

    fun onStatusChanged(status: String, active: Boolean)
}
