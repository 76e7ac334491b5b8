/*
 * Debounced click handler that hides the discover-info view, reveals the sliding layout and
 * expands the panel.
 */
package app.contactdetail

import android.view.View
import android.widget.LinearLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.melvovio.app.contactdetail.ContactsHomeFragment
import com.melvovio.app.utils.DebouncedClickListener
import com.melvovio.app.utils.gone
import com.melvovio.app.utils.show
import app.resourceids.ViewIds

/**
 * The 300 passed to DebouncedClickListener sets how closely repeated taps are filtered.
 */
class ShowDiscoverInfoAction(private val panelRoot: View, private val fragment: ContactsHomeFragment) : DebouncedClickListener(300) {
    override fun onDebouncedClick(root: View) {
        panelRoot.findViewById<View>(ViewIds.contactsDiscoverInfo).gone()
        panelRoot.findViewById<SlidingUpPanelLayout>(ViewIds.slidingLayout).show()
        // Opacity is forced to 1 because the slide listener yields 0 at offset 0.
        panelRoot.findViewById<LinearLayout>(ViewIds.panelContainer)?.alpha= 1f
        fragment.expandPanel()
    }
}
