/*
 * Declares what a host supplies to photo code: an ImageView per position, a CompositeDisposable
 * and its Activity.
 */
package app.share

import android.app.Activity
import android.widget.ImageView

import disposables.CompositeDisposable

interface PhotoHost {

    fun switchView(position: Int): ImageView

    val compositeDisposable: CompositeDisposable

    val activity: Activity
}
