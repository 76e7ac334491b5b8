/*
 * On any touch, posts a scroll of the notes ScrollView to the top of the fragment's notes field.
 * Returning false leaves the touched view free to handle the event itself.
 */
package app.contactdetail

import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import app.resourceids.ViewIds

class NotesTouchListener internal constructor(
    private val rootView: View,
    private val fragment: ContactDetailFragment
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        rootView.findViewById<ScrollView>(ViewIds.notesScroll).post {
            rootView.findViewById<ScrollView>(ViewIds.notesScroll).scrollTo(0, fragment.editTextNotes.top)
        }
        return false
    }
}
