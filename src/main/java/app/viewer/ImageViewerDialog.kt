/*
 * Wraps an image viewer view in an AlertDialog. The constructor copies the ImageSlide settings
 * onto the viewer, picks a dark or light theme from isEnabled, and wires the key, show and dismiss
 * listeners. show stores a flag that the show listener later passes to the viewer along with the
 * slide's image view. Dismissing the viewer closes the dialog, and closing the dialog calls the
 * slide's imageOptions callback.
 */
package app.viewer

import android.content.Context
import android.view.KeyEvent
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.stfalcon.imageviewer.viewer.view.ImageViewerView
import gallery.ImageSlide
import theme.ViewerTheme

class ImageViewerDialog<T>(context: Context, private val builderData: ImageSlide<T>) {

    private val viewer = ImageViewerView<T>(context)
    private val dialog: AlertDialog
    /**
     * Read by the show listener; it stays true until show overwrites it.
     */
    private var showing = true

    private fun resolveTheme(): Int {
        return if (builderData.isEnabled) ViewerTheme.DARK else ViewerTheme.LIGHT
    }

    fun show(isActions: Boolean) {
        // Stored before dialog.show() because the show listener reads it when the window appears.
        showing = isActions
        dialog.show()
    }

    private fun configureViewer() {
        viewer.`setZoomingAllowed$imageviewer_release`(builderData.isAnimated)
        viewer.`setSwipeToDismissAllowed$imageviewer_release`(builderData.isScrollable)
        viewer.`setContainerPadding$imageviewer_release`(builderData.padding)
        viewer.`setImagesMargin$imageviewer_release`(builderData.index)
        viewer.`setOverlayView$imageviewer_release`(builderData.overlayView)
        viewer.setBackgroundColor(builderData.backgroundColor)
        viewer.dfghjklmnbvcxzq(
            builderData.images, builderData.placeholderId, builderData.imageLoader
        )
        viewer.`setOnPageChange$imageviewer_release` { index -> builderData.listener?.onIndexSelected(index) }
        // The dialog field is assigned only at the end of init, which works because this lambda
        // runs later, on dismissal.
        viewer.`setOnDismiss$imageviewer_release` { dialog.dismiss() }
    }

    // Back key resets the zoom first, otherwise closes the viewer.
    private fun handleBackPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
            if (viewer.urwoiwwqwpeowwx()) {
                viewer.jklpoiuytrewqas()
            } else {
                viewer.vrtpouuwuuvpqpw()
            }
            // Only the non-canceled key-up of Back is consumed; other keys and the key-down fall
            // through to the dialog's default handling.
            return true
        }
        return false
    }

    init {
        configureViewer()

        val builder = AlertDialog.Builder(context, resolveTheme())
        builder.setView(viewer)

        val dialog = builder.apply {
            setOnKeyListener { _, keyCode, event ->
                handleBackPress(keyCode, event)
            }
        }.create()

        dialog.setOnShowListener {
            viewer.zzxccxzweropetw(
                this@ImageViewerDialog.builderData.imageView,
                showing
            )
        }

        dialog.setOnDismissListener { this@ImageViewerDialog.builderData.imageOptions?.onDismiss() }

        this.dialog = dialog
    }

    fun attachView(view: ImageView) {
        viewer.werfgbnmnbfdsaq(view)
    }
}
