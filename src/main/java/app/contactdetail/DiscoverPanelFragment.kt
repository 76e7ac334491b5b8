/*
 * Shows a discovery panel whose three image views spin endlessly, the second in the opposite
 * direction, and drops up to four contact avatars onto a circle at half-second intervals.
 * onViewCreated builds and starts the animators. scheduleAvatars takes a contact list and posts
 * callbacks through a shared Handler to setAvatarImage, which picks a reference image view by
 * index. placeAvatar then adds a new rounded image view at a random angle inside the avatars
 * container. stopAnimations, also run from onDestroyView, clears pending callbacks and cancels the
 * animators.
 */
package app.contactdetail

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.MiscUtils
import image.ImageUtil
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.views.RoundedImageView
import com.melvovio.sisglobalforum20197935.R
import app.resourceids.ViewIds

class DiscoverPanelFragment : Fragment() {

    /**
     * Each animator turns one progress image view through a full rotation. They are lateinit, so
     * startAnimations and stopAnimations must not run before setupProgressAnimators.
     */
    private lateinit var progressBarAnimator1: ObjectAnimator
    private lateinit var progressBarAnimator2: ObjectAnimator
    private lateinit var progressBarAnimator3: ObjectAnimator
    /**
     * Holds only the Handler from the latest scheduleAvatars call, so stopAnimations clears
     * callbacks on that one alone.
     */
    private var handler: Handler? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.loopd_fragment_discover_panel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupViews(view)
        super.onViewCreated(view, savedInstanceState)
    }

    fun setupViews(view: View) {
        setupProgressAnimators(view)
        startAnimations()
    }

    private fun setupProgressAnimators(view: View) {
        progressBarAnimator1 = ObjectAnimator.ofFloat(view.findViewById<ImageView>(ViewIds.progressBar1), "rotation", 0f, 360f)
        progressBarAnimator2 = ObjectAnimator.ofFloat(view.findViewById<ImageView>(ViewIds.progressBar2), "rotation", 0f, -360f)
        progressBarAnimator3 = ObjectAnimator.ofFloat(view.findViewById<ImageView>(ViewIds.progressBar3), "rotation", 0f, 360f)

        configureAnimator(progressBarAnimator1)
        configureAnimator(progressBarAnimator2)
        configureAnimator(progressBarAnimator3)
    }

    /**
     * Repeats forever at constant speed, so each turn takes 2000 ms and the spin lasts until
     * cancel.
     */
    private fun configureAnimator(animator: ObjectAnimator) {
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.duration = DISCOVER_ANIMATION_DURATION_MS
    }

    fun startAnimations() {
        progressBarAnimator1.start()
        progressBarAnimator2.start()
        progressBarAnimator3.start()
    }

    /**
     * Posts one loader per contact, up to four, each 500 ms after the previous one, and returns
     * the time after the last post plus another 500 ms. Three contacts post at 500, 1000 and 1500
     * ms and return 2000. An empty list posts nothing and returns 500, and contacts past the
     * fourth are ignored.
     */
    fun scheduleAvatars(contactList: List<DataRow>): Long {
        var delay = 0L
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        handler = Handler()
        val contactCount = contactList.size

        if (contactCount >= 1) {
            delay = 500L
            // The lambdas capture this fragment, so callbacks that fire after the view is gone
            // depend on the isAdded, context and view checks in setAvatarImage.
            handler?.postDelayed({ loadFirstAvatar(this, contactList) }, delay)
        }

        if (contactCount >= 2) {
            delay += 500L
            handler?.postDelayed({ loadSecondAvatar(this, contactList) }, delay)
        }

        if (contactCount >= 3) {
            delay += 500L
            handler?.postDelayed({ loadThirdAvatar(this, contactList) }, delay)
        }

        if (contactCount >= 4) {
            delay += 500L
            handler?.postDelayed({ loadFourthAvatar(this, contactList) }, delay)
        }

        delay += 500L

        return delay
    }

    fun stopAnimations() {
        // Passing null removes every pending callback and message on this handler.
        handler?.removeCallbacksAndMessages(null)
        progressBarAnimator1.cancel()
        progressBarAnimator2.cancel()
        progressBarAnimator3.cancel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopAnimations()
    }

    /**
     * Index 0 and index 1 use the first two progress views as reference. Index 2, index 3 and
     * anything higher fall to the third.
     */
    private fun setAvatarImage(avatarIndex: Int, contactPhotoUrl: String) {
        if (!isAdded) return

        val defaultBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_no_profile_picture)
        val avatarSize: Int
        val context = context ?: return
        val rootView = view ?: return

        when (avatarIndex) {
            0 -> {
                avatarSize = MiscUtils.dpToPx(DISCOVER_AVATAR_SIZE_DP, context).toInt()
                val avatarView = rootView.findViewById<ImageView>(ViewIds.progressBar1)
                placeAvatar(avatarView, contactPhotoUrl, defaultBitmap, avatarSize, avatarSize)
            }
            1 -> {
                avatarSize = MiscUtils.dpToPx(DISCOVER_AVATAR_SIZE_DP, context).toInt()
                val avatarView = rootView.findViewById<ImageView>(ViewIds.progressBar2)
                placeAvatar(avatarView, contactPhotoUrl, defaultBitmap, avatarSize, avatarSize)
            }
            else -> {
                avatarSize = MiscUtils.dpToPx(DISCOVER_AVATAR_SIZE_DP, context).toInt()
                val avatarView = rootView.findViewById<ImageView>(ViewIds.progressBar3)
                placeAvatar(avatarView, contactPhotoUrl, defaultBitmap, avatarSize, avatarSize)
            }
        }
    }

    private fun placeAvatar(
        avatarView: View,
        contactPhotoUrl: String,
        placeholderBitmap: Bitmap,
        avatarWidth: Int,
        avatarHeight: Int
    ) {
        val context = context ?: return
        val rootView = view ?: return
        // startAngle lies in [0, 1). Scaled by CIRCLE_DEGREES, it reaches positionOnCircle's cos
        // and sin, which read it as radians.
        val startAngle = Math.random()
        // Integer half of the reference view's laid-out width. A width of 71 gives 35, and a view
        // not yet laid out gives 0, placing the avatar at the centre.
        val avatarRadius = avatarView.width / AVATAR_RADIUS_DIVISOR
        val avatarFullView = createAvatarView(context, avatarWidth, avatarHeight, contactPhotoUrl, placeholderBitmap)
        val outerRing = rootView.findViewById<RelativeLayout>(ViewIds.avatarsContainer)

        positionOnCircle(outerRing, avatarFullView, avatarRadius.toDouble(), startAngle * CIRCLE_DEGREES)
    }

    // Places the view at the given angle on a circle of the given radius around the parent's centre
    private fun positionOnCircle(parentView: ViewGroup, avatarView: View, radius: Double, angle: Double) {
        // createAvatarView set the new view's x and y to its width and height, so subtracting half
        // of each centres it on the circle point. With parent width 300, radius 35, angle 0 and x
        // 100, the result is 150 + 35 - 50 = 135.
        val centerX = parentView.measuredWidth / AVATAR_RADIUS_DIVISOR + radius * Math.cos(angle) - avatarView.x / AVATAR_RADIUS_DIVISOR
        val centerY = parentView.measuredHeight / AVATAR_RADIUS_DIVISOR + radius * Math.sin(angle) - avatarView.y / AVATAR_RADIUS_DIVISOR

        avatarView.x = centerX.toFloat()
        avatarView.y = centerY.toFloat()
        parentView.addView(avatarView)
    }

    /**
     * A blank URL shows the given bitmap directly, while any other URL is loaded by ImageUtil with
     * the no-profile drawable as placeholder. x and y are set to the size so that positionOnCircle
     * can read it back.
     */
    private fun createAvatarView(
        context: Context,
        width: Int,
        height: Int,
        contactPhotoUrl: String,
        placeholderBitmap: Bitmap
    ): ImageView {
        val avatarImageView = RoundedImageView(context)

        if (StringUtil.isBlankOrNull(contactPhotoUrl)) {
            avatarImageView.setImageBitmap(placeholderBitmap)
        } else {
            ImageUtil.loadImageWithPlaceholder(avatarImageView, contactPhotoUrl, R.drawable.ic_no_profile_picture)
        }

        avatarImageView.x = width.toFloat()
        avatarImageView.y = height.toFloat()
        avatarImageView.layoutParams = ViewGroup.LayoutParams(width, height)

        return avatarImageView
    }

    companion object {
        private const val DISCOVER_ANIMATION_DURATION_MS = 2000L
        private const val DISCOVER_AVATAR_SIZE_DP = 35f
        private const val CIRCLE_DEGREES = 360.0
        private const val AVATAR_RADIUS_DIVISOR = 2

        fun newInstance(): DiscoverPanelFragment {
            return DiscoverPanelFragment()
        }

        /**
         * Each loader reads a fixed index, so it may only be posted when the list is that long, as
         * scheduleAvatars ensures. A missing imageurl becomes an empty string and goes to
         * createAvatarView's blank check.
         */
        @JvmStatic
        private fun loadFirstAvatar(fragment: DiscoverPanelFragment, contactList: List<DataRow>) {
            val contact = contactList[0]
            val contactPhotoUrl = contact.getStringOrDefault("imageurl", "")
            fragment.setAvatarImage(0, contactPhotoUrl)
        }

        @JvmStatic
        private fun loadSecondAvatar(fragment: DiscoverPanelFragment, contactList: List<DataRow>) {
            val contact = contactList[1]
            val contactPhotoUrl = contact.getStringOrDefault("imageurl", "")
            fragment.setAvatarImage(1, contactPhotoUrl)
        }

        @JvmStatic
        private fun loadThirdAvatar(fragment: DiscoverPanelFragment, contactList: List<DataRow>) {
            val contact = contactList[2]
            val contactPhotoUrl = contact.getStringOrDefault("imageurl", "")
            fragment.setAvatarImage(2, contactPhotoUrl)
        }

        @JvmStatic
        private fun loadFourthAvatar(fragment: DiscoverPanelFragment, contactList: List<DataRow>) {
            val contact = contactList[3]
            val contactPhotoUrl = contact.getStringOrDefault("imageurl", "")
            fragment.setAvatarImage(3, contactPhotoUrl)
        }
    }
}
