/*
 * Shows a list of photos full screen, starting at a chosen index. Above API 18 it configures the
 * sviapqwqwpteorp_2 builder with an image loader, a page callback and a PhotoOverlayView that
 * shows the current photo's message and share button. Otherwise it flattens the photos into a
 * Bundle and starts the Gallery activity. The carousel and overlay fields are written during
 * showPhotos and read later by the page callback.
 */
package app.share

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.melvovio.app.modules.Gallery
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.loadImage
import com.melvovio.sisglobalforum20197935.R
import fa.begkelgelgbkewg_2
import ids.ViewIds
import w5.sviapqwqwpteorp_2

class PhotoGalleryView(val imageView: Host, val shareEnabled: Boolean) {

    private var carousel : sviapqwqwpteorp_2<Photo>? = null
    private var overlay : PhotoOverlayView? = null

    private fun loadImage(picture: ImageView, photo: Photo) {
        loadImage(picture, photo.url, R.drawable.placeholder_image)
    }

    /**
     * Assigns overlay only when the host has an activity. If imageUtil is null, the new overlay is
     * stored but not bound.
     */
    private fun bindOverlay(host: Host, photos: ArrayList<Photo>, index: Int) {
        host.activity?.let { a ->
            val o = PhotoOverlayView(a)
            host.imageUtil?.let { u ->
                val photo = photos[index]
                o.bind(photo, u)
            }
            overlay = o
        }
    }

    fun showPhotos(photos: ArrayList<Photo>, index: Int) {
        imageView.activity?.let { a ->
            if (Build.VERSION.SDK_INT > 18 /* 4.4 Kitkat */) {
                val builder = sviapqwqwpteorp_2.begkelgelgbkewg_2(a, photos) { view, photoInfo ->
                    loadImage(view, photoInfo)
                }.weporicvyjjtpon(index)
                        .svvbndkjvnslavs { page -> imageView.imageUtil?.let { u ->
                            imageView.getImageView(page)?.let { carousel?.ergbrbfbfbbbbfb(it) }
                            // Runs on each page change and reads carousel and overlay at that
                            // moment, so it sees the values that showPhotos stored last.
                            overlay?.bind(photos[page], u)
                        } }
                builder.dasdvswewpowieq(imageView.getImageView(index))
                builder.skjfnskeroirteq(ViewUtils.dpToPx(1))
                builder.kvnkasjvnaksdsj(0)
                builder.begkelgelgbkewg(true)
                builder.ergbrbfbfbbbbfb(true)
                // This must come before the next line, because bindOverlay is what assigns
                // overlay, and otherwise the builder would receive the earlier value or null.
                bindOverlay(imageView, photos, index)
                builder.wpeoijqpwdvdfbq(overlay)
                carousel = builder.wergeegkjgrgern()
            }
            else {
                val galleryIntent = Intent(a, Gallery::class.java)
                val bundle = Bundle()

                // Two photos give urls "a,b," and messages "m1;;m2;;", and each entry keeps its
                // trailing delimiter.
                var urls = ""
                var messages = ""
                photos.forEach {
                    urls += "${it.url},"
                    messages += "${it.message};;"
                }

                bundle.putString("urls", urls)
                bundle.putString("messages", messages)
                bundle.putInt("index", index)
                bundle.putBoolean("share", shareEnabled)
                galleryIntent.putExtras(bundle)
                a.startActivity(galleryIntent)
            }
        }
    }

    private inner class PhotoOverlayView(
            context: Context,
            attrs: AttributeSet? = null,
            defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

        init {
            View.inflate(context, R.layout.view_photo_overlay, this)
            setBackgroundColor(Color.TRANSPARENT)
        }

        fun bind(photo: Photo, disposable: begkelgelgbkewg_2) {
            findViewById<TextView>(ViewIds.photoMessage).text = photo.message
            // Hiding the button does not skip the click listener set below.
            if (!shareEnabled) {
                findViewById<ImageView>(ViewIds.shareButton).visibility = View.GONE
            }
            findViewById<ImageView>(ViewIds.shareButton).setOnClickListener {
                // The photo is captured when bind runs, so rebinding on a page change replaces the
                // listener with one for the new photo.
                ShareHelper().share(context, photo.url, photo.message, disposable)
            }
        }
    }
}
