/*
 * Holds a slide's images with the ImageLoader typed to them, plus display settings and an optional
 * listener. The internal constructor limits creation to this module, and private setters keep
 * backgroundColor, isEnabled and imageOptions writable only inside the class.
 */
package gallery

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import loader.ImageLoader
import viewer.ContactRepository
import viewer.ImageOptions

class ImageSlide<T> internal constructor(
    val images: List<T>,
    val imageLoader: ImageLoader<T>
) {
    var backgroundColor = Color.BLACK
        private set
    var padding: IntArray
    var isEnabled = true
        private set
    var isAnimated = true
    var scrollable = true
    var placeHolder = 0
    var imageView: ImageView? = null
    var index = 0
    var feather: View? = null
    var imageOptions: ImageOptions? = null
        private set
    var listener: ContactRepository? = null

    init {
        // Padding starts as four zeros.
        padding = IntArray(4)
    }
}
