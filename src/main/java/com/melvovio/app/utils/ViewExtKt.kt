/*
 * Adds View visibility shortcuts and a Context inflate helper that never attaches the result to
 * parent, which only supplies layout params.
 */
package com.melvovio.app.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun View.gone() {
    this.visibility = View.GONE
}

fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.invisible() {
    this.visibility = View.INVISIBLE
}

fun Context.inflate2(res: Int, parent: ViewGroup?): View {
    return LayoutInflater.from(this).inflate(res, parent, false)
}
