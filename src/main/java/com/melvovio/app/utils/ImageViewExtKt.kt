/*
 * Adds ImageView extension functions that pass this view, the URL and the drawable resource ids
 * straight to ImageUtil's matching loaders.
 */
package com.melvovio.app.utils

import image.ImageUtil
import android.widget.ImageView

fun ImageView.loadImage(url: String, placeholder: Int) {
    ImageUtil.loadImageWithPlaceholder(this, url, placeholder)
}

fun ImageView.loadImageWithPlaceholders(url: String, placeholder: Int, errorRes: Int, fallbackRes: Int) {
    ImageUtil.loadImageWithPlaceholders(this, url, placeholder, errorRes, fallbackRes)
}
