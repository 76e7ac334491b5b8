/*
 * Positive-button handler that always closes the info dialog, then refreshes the contacts home
 * fragment only when refreshOnConfirm was true.
 */
package app.contactdetail

import android.view.View
import com.melvovio.app.views.InfoDialog
import com.melvovio.app.contactdetail.ContactsHomeFragment

class DialogConfirmListener(private val refreshOnConfirm: Boolean, private val fragment: ContactsHomeFragment) : InfoDialog.PositiveListener {
    override fun onPositiveClick(view: View?, dialog: InfoDialog) {
        dialog.dismiss()
        if (refreshOnConfirm) {
            fragment.refresh()
        }
    }
}
