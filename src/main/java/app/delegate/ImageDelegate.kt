/*
 * Supplies a new PhotoDelegate each time createDelegate is called.
 */
package app.delegate

import cb.DelegateProvider
import ib.Delegate
import jb.PhotoDelegate

open class ImageDelegate : DelegateProvider() {
	override fun createDelegate(): Delegate {
		return PhotoDelegate()
	}
}
