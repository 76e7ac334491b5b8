/*
 * Shows one contact's detail screen and lets the user keep a private note about that contact.
 * onCreateView reads the contact id, gets the RegistrantViewModel and binds the views. loadNotes
 * then observes registrant and note data, whose rows are drawn by applyContactDetails and
 * applyNote. The fragment is its own TextWatcher: note edits update noteInput, flag unsaved
 * changes and rebuild the options menu so a save item appears, and choosing it runs saveNote.
 * NoteSync reports back through onDone, which reloads the note on the UI thread; noteId, noteText,
 * noteGuid and noteInput are the state these paths share.
 */
package app.contactdetail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders

import com.melvovio.app.BaseFragment
import com.melvovio.app.modules.networking.view.viewmodel.RegistrantViewModel
import com.melvovio.app.utils.Analytics
import com.melvovio.app.utils.AnalyticsTracker
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.EventManager
import image.ImageUtil
import com.melvovio.app.utils.IntentHelper
import com.melvovio.app.utils.LauncherModules
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.gone
import com.melvovio.app.utils.invisible
import com.melvovio.app.utils.show
import com.melvovio.app.views.LoopdFlowLayout
import com.melvovio.app.views.LoopdTextView
import com.melvovio.sisglobalforum20197935.R

import app.chat.ChatManager
import app.notes.NoteSync
import appsettings.AppPrefs
import inbox.LoginManager
import app.resourceids.ViewIds

import java.util.UUID

class ContactDetailFragment : BaseFragment(), NoteSync.NoteFetchCallback, TextWatcher {

    /**
     * Set after the first non-empty edit, so sendRefreshResult runs at most once per fragment
     * instance.
     */
    private var refreshSent = false
    /**
     * Read by onCreateOptionsMenu to decide whether the save item is added; afterTextChanged sets
     * it and a save clears it.
     */
    private var hasUnsavedChanges = false
    private lateinit var imageViewContact: ImageView
    private lateinit var textViewContactName: TextView
    private lateinit var textViewContactFunction: TextView
    internal lateinit var editTextNotes: EditText
    private lateinit var imageViewChat: ImageView
    private lateinit var imageViewEmail: ImageView
    private lateinit var relativeLayoutOvalEmail: RelativeLayout
    private lateinit var relativeLayoutOvalChat: RelativeLayout
    private lateinit var contactDetailViewModel: RegistrantViewModel
    private lateinit var contactId: String
    /**
     * Trimmed text of the loaded note; saveNote compares the current input against it and skips
     * the save when nothing changed.
     */
    private var noteText: String? = ""
    /**
     * Null or empty means no stored note yet, so saveNote goes down the addNote branch instead of
     * createNote.
     */
    private var noteId: String? = ""
    private var noteInput: String? = ""
    private var noteGuid: String? = ""
    private lateinit var textViewContactMood: TextView


    /**
     * Each layout pass compares the root view height with the bottom of the visible window frame;
     * a gap over 15% counts as an open keyboard and hides the contact image. Example: root 2000
     * px, visible bottom 1200 gives a gap of 800 > 300, so the image hides; a bottom of 1900 gives
     * 100, so it shows.
     */
    private fun observeKeyboardLayout(view: View) {
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            val b = view.rootView.height
            view.getWindowVisibleDisplayFrame(r)
            val heightDiff = b - r.bottom

            if (heightDiff > b * 0.15) { // Keyboard is opened
                // The listener fires on every layout pass, so visibility is only changed when it
                // differs from the wanted state.
                if (View.GONE != view.findViewById<ImageView>(ViewIds.contactImageView).visibility) {
                    view.findViewById<ImageView>(ViewIds.contactImageView).gone()
                }
            } else { // Keyboard is closed
                if (view.findViewById<ImageView>(ViewIds.contactImageView).visibility != View.VISIBLE) {
                    view.findViewById<ImageView>(ViewIds.contactImageView).show()
                }
            }
        }
    }

    /**
     * Builds a single-line chip with white text; the content description joins label and interest,
     * so label "Interest" and "Golf" read as "Interest Golf".
     */
    private fun createInterestChip(context: android.content.Context, interest: String, color: Int, label: String): TextView {
        return LoopdTextView(context).apply {
            setBackgroundResource(R.drawable.background_interests)
            (background as? GradientDrawable)?.setColor(color)

            setTextColor(android.graphics.Color.WHITE)
            setPadding(
                ViewUtils.dpToPx(8),
                ViewUtils.dpToPx(4),
                ViewUtils.dpToPx(8),
                ViewUtils.dpToPx(4)
            )
            text = interest
            gravity = Gravity.CENTER_VERTICAL
            setLines(1)
            contentDescription = "$label $interest"
        }
    }

    /**
     * Does nothing when the fragment has no view, since the window token comes from that view.
     */
    private fun hideKeyboard() {
        val view = view ?: return
        val inputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Returns early when not attached to an activity; the chat and email click handlers capture
     * safeActivity from this call.
     */
    private fun bindViews(layoutView: View) {
        val safeActivity = activity ?: return

        imageViewContact = layoutView.findViewById(R.id.contactImageView)
        textViewContactName = layoutView.findViewById(R.id.tv_contact_name)
        textViewContactFunction = layoutView.findViewById(R.id.tv_contact_function)
        editTextNotes = layoutView.findViewById(R.id.editText_note)
        editTextNotes.maxLines = Int.MAX_VALUE
        editTextNotes.setOnTouchListener(NotesTouchListener(layoutView, this))

        val textViewNote = layoutView.findViewById<TextView>(R.id.tv_note)
        // The notes header text is shown only when hasRegistrantData is true; otherwise the whole
        // notes block is removed from layout.
        if (contactDetailViewModel.hasRegistrantData()) {
            val launcherModuleNote =
                LauncherModules.getLauncherTitle("35", EventManager.getInstance().eventId)
            textViewNote.text = launcherModuleNote
        } else {
            layoutView.findViewById<ConstraintLayout>(R.id.constraint_layout_notes).visibility =
                View.GONE
        }

        relativeLayoutOvalChat = layoutView.findViewById(R.id.rel_oval_chat)
        relativeLayoutOvalEmail = layoutView.findViewById(R.id.rel_oval_email)
        imageViewEmail = layoutView.findViewById(R.id.image_view_email)
        imageViewChat = layoutView.findViewById(R.id.image_view_chat)
        textViewContactMood = layoutView.findViewById(R.id.tv_contact_mood)

        val buttonTextColor = AppPrefs.getInt(
            getString(R.string.appearance_button_text_color)
        )
        imageViewEmail.setImageDrawable(
            ViewUtils.loadMultiplyTintedDrawable(
                layoutView.context.applicationContext,
                R.drawable.icon_email_contact_detail,
                buttonTextColor
            )
        )
        imageViewChat.setImageDrawable(
            ViewUtils.loadMultiplyTintedDrawable(
                layoutView.context.applicationContext,
                R.drawable.icon_chat_contact_detail,
                buttonTextColor
            )
        )

        // Both ovals get the same ShapeDrawable instance, and both icons share circle2, all
        // painted with the stored button background color.
        val buttonBackgroundColor =
            AppPrefs.getInt(getString(R.string.appearance_button_background_color))
        val circle = ShapeDrawable(OvalShape())
        circle.paint.color = buttonBackgroundColor

        relativeLayoutOvalChat.background = circle
        relativeLayoutOvalEmail.background = circle

        val circle2 = ShapeDrawable(OvalShape())
        circle2.paint.color = buttonBackgroundColor
        imageViewEmail.background = circle2
        imageViewChat.background = circle2


        // The chat button's visibility follows hasNotes and the email button's follows
        // canAddRegistrant; applyContactDetails can also hide the email button later.
        if (!contactDetailViewModel.hasNotes()) {
            relativeLayoutOvalChat.visibility = View.GONE
        }
        imageViewChat.setOnClickListener {
            AnalyticsTracker.trackAction(
                "sendmessage",
                "registrant",
                contactId
            )

            ChatManager.navigateToOneOnOneConversation(
                safeActivity,
                contactId,
                progressDialog,
                null
            )
        }

        if (!contactDetailViewModel.canAddRegistrant()) {
            relativeLayoutOvalEmail.visibility = View.GONE
        }
        imageViewEmail.setOnClickListener {

            // The email may be null; analytics then receives an empty string, while sendEmail gets
            // the null as is.
            var email = contactDetailViewModel.registrant.value?.getString("email")
            AnalyticsTracker.trackActionWithExtra(
                "mail",
                "registrant",
                contactId,
                email ?: ""
            )


            IntentHelper.sendEmail(safeActivity, email)
        }

        val registrant = contactDetailViewModel.findRegistrant(contactId)
        if (registrant.hasKey("interests")) {
            // A non-null string always splits into at least one element, so only a null value
            // reaches the gone branch; "a,b" gives two chips and "" gives one empty chip.
            val rawInterests = registrant.getString("interests")?.split(",")
            if (!rawInterests.isNullOrEmpty()) {
                layoutView.findViewById<LoopdFlowLayout>(ViewIds.linear_layout_add_interest).show()
                populateInterests(layoutView.findViewById<LoopdFlowLayout>(ViewIds.linear_layout_add_interest), rawInterests)
            } else {
                layoutView.findViewById<LoopdFlowLayout>(ViewIds.linear_layout_add_interest).gone()
            }
        } else {
            layoutView.findViewById<LoopdFlowLayout>(ViewIds.linear_layout_add_interest).gone()
        }

        val note = contactDetailViewModel.findNote(contactId)
        if (note.hasKey("moods")) {
            val moods = note.getString("moods")
            if (!moods.isNullOrEmpty()) {
                textViewContactMood.show()
                // The mood is wrapped in literal double quotes, so happy displays as "happy".
                textViewContactMood.text = "\"${moods}\""
            } else {
                textViewContactMood.gone()
            }
        } else {
            textViewContactMood.gone()
        }

        relativeLayoutOvalEmail.contentDescription =
            AppPrefs.getRawString("general_action_mail")
        relativeLayoutOvalChat.contentDescription =
            AppPrefs.getRawString("general_label_message")

    }


    /**
     * The registrant is only loaded when an event id exists; the note always is.
     */
    private fun loadNotes() {
        val eventId = EventManager.getInstance().eventId
        if (eventId != null) {
            contactDetailViewModel.loadRegistrant(eventId, contactId).observe(this, { dataRow ->
                applyContactDetails(dataRow)
            })
        }

        contactDetailViewModel.loadNote(contactId, noteGuid).observe(this, { dataRow ->
            applyNote(dataRow)
        })
        // The watcher is attached after the note observer is registered; applyNote detaches it
        // around setText so loaded text does not count as a user edit.
        editTextNotes.addTextChangedListener(this)
    }


    /**
     * Blank input calls deleteRegistrant with the note guid, or does nothing without a guid.
     * Otherwise the input is compared case-sensitively with noteText: with no noteId a fresh UUID
     * becomes the guid and addNote's return value becomes noteId; with a noteId, createNote runs,
     * and is skipped when the guid is null. Example: stored "Met at booth", input "Met at booth 4"
     * differ, so the existing note is updated.
     */
    private fun saveNote() {
        val viewModel = contactDetailViewModel

        if (StringUtil.isBlankOrNull(noteInput)) {
            val guid = noteGuid ?: return
            viewModel.deleteRegistrant(guid)
        } else {
            val input = noteInput ?: return
            if (!noteText.equals(input, false)) {
                if (noteId == null || noteId.equals("")) {
                    noteGuid = UUID.randomUUID().toString()
                    noteId = contactDetailViewModel.addNote(contactId, input, noteGuid!!)
                } else {
                    viewModel.createNote(contactId, noteId, input, noteGuid ?: return)
                }
            }
        }
    }

    /**
     * Clears the container first, so repeated calls replace the chips rather than append to them;
     * every chip uses the same background color and label.
     */
    private fun populateInterests(container: LoopdFlowLayout, interests: List<String>) {
        container.removeAllViews()
        val bgColor = AppPrefs.getInt(getString(R.string.appearance_button_background_color))
        val interestLabel = AppPrefs.getRawString("general_label_interest")

        interests.forEach { interest ->
            container.addView(createInterestChip(container.context, interest, bgColor, interestLabel))
        }
    }


    /**
     * A null row sets noteId, noteText and noteGuid all to null. The trim predicate strips spaces
     * and control characters at both ends.
     */
    private fun applyNote(dataRow: DataRow?) {
        activity ?: return

        noteId = dataRow?.getString("id")
        noteText = dataRow?.getString("text")
        noteGuid = dataRow?.getString("guid")

        val text = AppPrefs.getRawString("note_label_my_note")
        if (noteText != null) {
            noteText = noteText?.trim { it <= ' ' }
            // Only non-empty text is written into the field, so a note that trims to empty leaves
            // the field's current content untouched.
            if (noteText!!.isNotEmpty()) {
                editTextNotes.removeTextChangedListener(this)
                editTextNotes.setText(noteText)
                editTextNotes.addTextChangedListener(this)
            }
        } else {
            // With no stored text, the hint is shown and noteText becomes "", so saveNote compares
            // later input against an empty string.
            editTextNotes.hint = text
            noteText = ""
        }

    }


    /**
     * Needs both an attached activity and a view; a null row leaves the screen unchanged.
     */
    private fun applyContactDetails(dataRow: DataRow?) {
        activity ?: return
        var view = view ?: return

        if (dataRow == null) {
            return
        }


        // With an image URL, the default profile image is swapped for the loaded, cropped picture,
        // and the keyboard listener is registered so the picture hides while typing.
        if (dataRow.hasKey("imageurl")) {
            view.findViewById<ImageView>(ViewIds.ivDefaultProfile).gone()
            view.findViewById<ImageView>(ViewIds.contactImageView).show()

            ImageUtil.showImageCroppedSimple(
                imageViewContact,
                dataRow.getString("imageurl"),
                R.drawable.ic_no_profile_picture
            )
            imageViewContact.contentDescription = AppPrefs.getRawString("general_label_image")
            observeKeyboardLayout(view)
        } else {
            view.findViewById<ImageView>(ViewIds.contactImageView).gone()
            view.findViewById<ImageView>(ViewIds.ivDefaultProfile).show()

        }

        view.findViewById<View>(ViewIds.headerBackground).setBackgroundColor(AppPrefs.getInt("buttonBackgroundColor"))


        textViewContactName.text =
            "${dataRow.getString("firstname")} ${dataRow.getString("name")}"

        // Function and company are joined with " at ", for example "Designer at Studio". A blank
        // result makes the view invisible, which keeps its space in the layout unlike gone.
        val functionString = StringUtil.joinWithSeparator(
            " at ",
            dataRow.getString("function"),
            dataRow.getString("company")
        )
        if (StringUtil.isBlankOrNull(functionString)) {
            textViewContactFunction.invisible()
        } else {
            textViewContactFunction.show()
            textViewContactFunction.text = functionString
        }


        // Only ever hides the email button here; it is not shown again when the key is present, so
        // the checks in bindViews also stay in effect.
        if (!dataRow.hasKey("email")) {
            relativeLayoutOvalEmail.visibility = View.GONE
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_contact_detail, viewGroup, false)

        // The id argument is required: the non-null assertion throws when it is missing.
        contactId = arguments?.get("id")?.toString()!!

        contactDetailViewModel = ViewModelProviders.of(this).get(RegistrantViewModel::class.java)
        // The guid is read before loadNotes, because loadNote takes it as an argument.
        noteGuid = contactDetailViewModel.getRegistrantGuid(contactId)

        bindViews(view)
        loadNotes()

        // Passing this as the callback makes NoteSync call onDone once its fetch finishes.
        NoteSync.fetchNotes(context, LoginManager.getUserId(context), this)
        AnalyticsTracker.trackPageView("registrant", contactId)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the note field out of accessibility for 1000 ms after the view is created, then
        // includes it again; clearing focus keeps the field from starting in edit mode.
        editTextNotes.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        editTextNotes.postDelayed({
            editTextNotes.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }, 1000)
        editTextNotes.clearFocus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result triggers this screen-tracking call, whatever the request or result
        // code.
        Analytics.trackScreen(this, Analytics.buildScreenName("19", "list", null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the options menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true)
    }

    /**
     * Forwards RESULT_OK with KEY_RESULT set to RESULT_REFRESH to whoever receives this fragment's
     * result.
     */
    fun sendRefreshResult() {
        val result = Intent()
        result.putExtra("KEY_RESULT", "RESULT_REFRESH")
        forwardResult(Activity.RESULT_OK, result)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The save item is added only while there are unsaved changes; its id is matched in
        // onOptionsItemSelected.
        if (!hasUnsavedChanges) {
            super.onCreateOptionsMenu(menu, inflater)
            return
        }
        val menuItem = menu.add(0, MENU_ITEM_SAVE, 0, AppPrefs.getRawString("note_action_save"))
        menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Hides the keyboard and drops focus before saving, then clears the flag and rebuilds the
        // menu so the save item disappears. Any item, including save, still reaches super.
        if (item.itemId == MENU_ITEM_SAVE) {
            hideKeyboard()
            editTextNotes.clearFocus()
            saveNote()
            hasUnsavedChanges = false
            activity?.invalidateOptionsMenu()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        // A cleared field stores "", which saveNote treats as blank and routes to the delete
        // branch.
        if (editable != null && editable.length > 0) {
            noteInput = editable.toString()
            if (!refreshSent) {
                sendRefreshResult()
                refreshSent = true
            }
        } else {
            noteInput = ""
        }
        // Any edit, clearing the field included, marks changes once; later edits skip the menu
        // rebuild while the flag is already set.
        if (!hasUnsavedChanges) {
            hasUnsavedChanges = true
            activity?.invalidateOptionsMenu()
        }
    }

    override fun onDone() {
        // The guid is re-read before the note is reloaded, so loadNote uses the value current
        // after the fetch; nothing happens when the fragment is detached.
        noteGuid = contactDetailViewModel.getRegistrantGuid(contactId)
        val activity = activity ?: return
        activity.runOnUiThread {
            contactDetailViewModel.loadNote(contactId, noteGuid).observe(this, { dataRow ->
                applyNote(dataRow)
            })
        }
    }

    companion object {
        private const val MENU_ITEM_SAVE = 777
    }
}
