package com.melvovio.app.utils

import images.ImageLoader
import android.widget.ImageView

fun ImageView.loadImage(url: String, placeholder: Int) {
    ImageLoader.load(this, url, placeholder)
}

fun ImageView.loadImageWithPlaceholders(url: String, placeholder: Int, errorRes: Int, fallbackRes: Int) {
    ImageLoader.loadWithPlaceholders(this, url, placeholder, errorRes, fallbackRes)
}
