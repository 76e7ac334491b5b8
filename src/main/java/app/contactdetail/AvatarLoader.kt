/*
 * Runnable that shows a row's "imageurl" picture in the view's contact image, sized to the image
 * view's measured dimensions, with the no-profile drawable as placeholder. It also sets a generic
 * image content description.
 */
package app.contactdetail

import android.view.View
import android.widget.ImageView
import appsettings.AppPrefs
import com.melvovio.app.utils.DataRow
import image.ImageUtil
import com.melvovio.sisglobalforum20197935.R
import app.resourceids.ViewIds

class AvatarLoader internal constructor(
    private val view: View,
    private val adapter: ContactRequestFragment.ContactRequestAdapter,
    private val row: DataRow
) : Runnable {
    override fun run() {
        var avatarWidth = view.findViewById<ImageView>(ViewIds.contactImage).measuredWidth
        var avatarHeight = view.findViewById<ImageView>(ViewIds.contactImage).measuredHeight
        // Before layout both measured sizes are zero, so the view is measured against the
        // adapter's screen size to get nonzero dimensions for resizing.
        if (avatarWidth == 0 || avatarHeight == 0) {
            view.findViewById<ImageView>(ViewIds.contactImage).measure(
                adapter.getScreenWidth(),
                adapter.getScreenHeight()
            )
            avatarWidth = view.findViewById<ImageView>(ViewIds.contactImage).measuredWidth
            avatarHeight = view.findViewById<ImageView>(ViewIds.contactImage).measuredHeight
        }
        ImageUtil.showImageResizedPlaceholder(
            view.findViewById<ImageView>(ViewIds.contactImage),
            row.getString("imageurl"),
            avatarHeight,
            avatarWidth,
            R.drawable.ic_no_profile_picture
        )
        (view.findViewById<ImageView>(ViewIds.contactImage)).contentDescription = AppPrefs.getRawString("general_label_image")
    }
}
