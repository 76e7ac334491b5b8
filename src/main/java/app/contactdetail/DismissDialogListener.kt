/*
 * Positive-button handler that dismisses the dialog and, when built with refresh set, makes the
 * contact request fragment reload its contacts.
 */
package app.contactdetail

import android.view.View
import com.melvovio.app.views.InfoDialog

class DismissDialogListener internal constructor(
    private val refresh: Boolean,
    private val fragment: ContactRequestFragment
) : InfoDialog.PositiveListener {
    override fun onPositiveClick(view: View?, dialog: InfoDialog) {
        dialog.dismiss()
        if (refresh) {
            fragment.loadContacts()
        }
    }
}
