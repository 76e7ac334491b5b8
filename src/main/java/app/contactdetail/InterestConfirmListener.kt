/*
 * Positive-button handler that always closes the info dialog, then reloads the discovered contacts
 * fragment through loadContacts2 only when refreshOnConfirm is true.
 */
package app.contactdetail

import android.view.View
import com.melvovio.app.views.InfoDialog

class InterestConfirmListener(private val refreshOnConfirm: Boolean, private val fragment: DiscoveredContactsFragment)  : InfoDialog.PositiveListener {
    override fun onPositiveClick(view: View?, dialog: InfoDialog) {
        dialog.dismiss()
        if (refreshOnConfirm) {
            fragment.loadContacts2()
        }
    }
}
