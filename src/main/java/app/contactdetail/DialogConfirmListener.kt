package app.contactdetail

import android.view.View
import com.melvovio.app.views.InfoDialog

class DialogConfirmListener(private val refreshOnConfirm: Boolean, private val fragment: ContactDetailFragment) : InfoDialog.PositiveListener {
    override fun onPositiveClick(view: View?, dialog: InfoDialog) {
        dialog.dismiss()
        if (refreshOnConfirm) {
            fragment.invokeRefreshPanel()
        }
    }
}
