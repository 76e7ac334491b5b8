/*
 * Drives the contacts home screen from a sliding-up panel. While sliding, it fades in the panel
 * container over the first part of the drag and cross-fades the expand and collapse icons. When
 * the panel is expanded or anchored, it hides the keyboard, blocks panel touches, shows the
 * discover panel fragment and starts location updates. When collapsed, it reverses this and
 * refreshes the options menu.
 */
package app.contactdetail

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.melvovio.app.contactdetail.ContactsHomeFragment
import com.melvovio.app.utils.ServerApi
import kotlin.math.pow
import app.resourceids.ViewIds

class PanelSlideListener(private val panelView: View, private val fragment: ContactsHomeFragment) : SlidingUpPanelLayout.PanelSlideListener {
    override fun onPanelSlide(view: View, slideOffset: Float) {
        slideOffset.let {
            // Below 0.15, alpha follows (offset/0.15)^0.3, which rises steeply at first. Offset
            // 0.05 gives about 0.72, and offset 0.15 gives exactly 1, matching the else branch, so
            // there is no jump.
            if (it <= 0.15 ) {
                view.findViewById<LinearLayout>(ViewIds.panelContainer)?.alpha =  (slideOffset / 0.15).pow(0.3).toFloat()
            } else {
                view.findViewById<LinearLayout>(ViewIds.panelContainer)?.alpha = 1f
            }
        }

        // The offset runs from 0 when collapsed to 1 when expanded, so at 0.4 the two icons have
        // alpha 0.4 and 0.6.
        view.findViewById<ImageView>(ViewIds.expandIcon)?.alpha= slideOffset
        view.findViewById<ImageView>(ViewIds.collapseIcon)?.alpha= 1-slideOffset
    }

    override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {
        when (newState) {
            SlidingUpPanelLayout.PanelState.EXPANDED -> {
                ServerApi.hideKeyboard(panelView.context)
                fragment.disablePanelTouch(panelView)
                fragment.showDiscoverPanelFragment()
                fragment.viewModel.startLocationUpdates()
            }
            SlidingUpPanelLayout.PanelState.ANCHORED -> {
                // Treat ANCHORED same as EXPANDED
                ServerApi.hideKeyboard(panelView.context)
               fragment. disablePanelTouch(panelView)
                fragment.showDiscoverPanelFragment()

                fragment.viewModel.startLocationUpdates()
            }
            SlidingUpPanelLayout.PanelState.COLLAPSED -> {
                // If the fragment is no longer added, dismissal is skipped, but touch and menu are
                // still reset.
                if (fragment.isAdded()) {
                    fragment.dismissDiscoverPanel()
                }
                fragment.enablePanelTouch(panelView)

                fragment.refreshOptionsMenu(panelView)
            }
            else -> {
            }
        }
    }
}
