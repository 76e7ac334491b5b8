package app.contactdetail

import android.view.View
import android.widget.LinearLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.melvovio.app.utils.NavBarLogoResizer
import com.melvovio.app.utils.gone
import com.melvovio.app.utils.show
import resources.ViewIds

class ShowDiscoverInfoAction(private val panelRoot: View, private val fragment: ContactDetailFragment) : NavBarLogoResizer(300) {
    override fun onDelayElapsed(root: View?) {
        panelRoot.findViewById<View>(ViewIds.contactsDiscoverInfo).gone()
        panelRoot.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).show()
        panelRoot.findViewById<LinearLayout>(ViewIds.panelContainer)?.alpha= 1f
        fragment.invokeExpandPanel()
    }
}
