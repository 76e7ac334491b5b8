/*
 * Shows contacts in a two-column grid from one mixed list, where String entries are full-width
 * section headers and DataRow entries are contact cards. The inner ContactAdapter owns that list
 * and a set of section counters that its loaders set and onBindViewHolder reads. Those counters
 * decide which cards show interests, notes, remove buttons and connect or status controls. Typing
 * in the search field runs doTask as a background task, which filters a cached copy of
 * loadContacts() and puts a DataRow of match counts at the front. onTaskComplete strips that row
 * and hands the counts and the rows to setContactCounts. Subclasses supply the data, the sorting,
 * the empty-state views and the click handling through the abstract methods, and register the
 * adapter with setAdapter2 so searches and span lookups can reach it.
 */
package app.contactdetail

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvovio.app.BaseActivity
import com.melvovio.app.BaseFragment
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.BackgroundTaskUtil
import com.melvovio.app.utils.BackgroundTaskUtil.TaskCallback
import image.ImageUtil
import com.melvovio.app.utils.ListItem
import com.melvovio.app.utils.AppConstants
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.ViewUtils
import com.melvovio.app.utils.gone
import com.melvovio.app.utils.inflate2
import com.melvovio.app.utils.invisible
import com.melvovio.app.utils.show
import com.melvovio.app.views.DialogFactory
import com.melvovio.app.views.LoopdEditText
import com.melvovio.app.views.LoopdFlowLayout
import com.melvovio.app.views.LoopdImageView
import com.melvovio.app.views.LoopdLinearLayout
import com.melvovio.app.views.LoopdSeparator
import com.melvovio.app.views.LoopdTextView
import com.melvovio.app.views.RoundedImageView
import com.melvovio.sisglobalforum20197935.R

import appsettings.AppPrefs
import androidx.core.content.ContextCompat
import com.melvovio.app.contactdetail.ContactsHomeFragment
import app.networking.ContactManager
import java.util.ArrayList
import java.util.Locale

/**
 * Acts as the search field's TextWatcher and as the TaskCallback of the search task; both paths go
 * through the adapter stored by setAdapter2 and stop early while it is null.
 */
abstract class ContactListFragment : BaseFragment(), TextWatcher, TaskCallback {

    /**
     * Caches no child views: onBindViewHolder looks up every child by id on each bind, so the grid
     * card layout must contain every id it asks for.
     */
    inner class ContactGridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Serves all four header types; they share one layout, and onBindViewHolder sets the title and
     * the edit controls according to holder.itemViewType.
     */
    inner class ContactHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The list passed in becomes the backing list itself and is cleared and refilled in place by
     * the loaders, so the caller's list object changes with it. Section boundaries are kept as
     * counters rather than derived from the list: contactCount marks the end of the my-contacts
     * section, and discoveredTotal > 0 switches binding into discovered mode.
     */
    inner class ContactAdapter(

        private var showInterests: Boolean,
        private var contacts: ArrayList<Any>,

        private var maxInterestRows: Int,
        private var showNotes: Boolean,

        ) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

        /**
         * Search counts from setContactCounts; headers show them only while hasCountData is true.
         */
        private var sentCount = 0
        /**
         * Number of leading list entries in the my-contacts section, header row included: the
         * header title shows contactCount - 1. appendContacts and removeContactCard change it, and
         * onBindViewHolder, replacePendingContacts and the rebind ranges use it as the section
         * boundary.
         */
        private var contactCount = 0
        /**
         * Match count of connected contacts from the last search, shown in the my-contacts header
         * while hasCountData is true.
         */
        private var myContactCount = 0

        /**
         * Flipped by the edit icon and the done label in the my-contacts header; while true, cards
         * in that section show a remove button tagged with their row.
         */
        private var editMode: Boolean = false
        /**
         * Selects which numbers header titles show: the search counts when true, otherwise the
         * loaded section sizes minus their header row. Every loader sets it back to false, and
         * setContactCounts sets it to true when any count is above -1.
         */
        private var hasCountData: Boolean = false
        /**
         * Size of the list last passed to replacePendingContacts, header included; removeContact
         * lowers it by one per call.
         */
        private var sentTotal: Int = 0
        /**
         * Match count of discovered contacts from the last search, used by both the discovered and
         * the nearby header.
         */
        private var discoveredCount: Int = 0
        /**
         * Size of the list last passed to setContacts, header included. While it is positive,
         * every card gets the full card controls, and connected rows show the already-connected
         * label.
         */
        private var discoveredTotal: Int = 0
        /**
         * Read by onBindViewHolder to pick bold names: SORT_FIRST_NAME bolds only the first name,
         * SORT_LAST_NAME bolds only the last name, and any other value, including SORT_DEFAULT or
         * an empty string, bolds both.
         */
        private var sortOrder: String = "SORT_DEFAULT"
        /**
         * Sort order saved when a search starts, so restoreSortOrder can bring it back once the
         * query is cleared; an empty value means no search is holding a saved order.
         */
        private var pendingSortOrder: String = ""
        /**
         * Scratch list in which appendContacts and replacePendingContacts assemble the new
         * contents under this list's own lock before copying them into contacts.
         */
        private val contactsBackup: ArrayList<Any> = arrayListOf()

        /**
         * Parsed once from string resources when the adapter is built; they tint the interest
         * chips and the connect progress spinner.
         */
        private val buttonBackgroundColor = AppPrefs.parseColor(getString(R.string.appearance_button_background_color))
        private val buttonTextColor = AppPrefs.parseColor(getString(R.string.appearance_button_text_color))

        /**
         * Placeholder chips that only ever go into a flow layout the same bind has just set
         * invisible, never into one that is shown.
         */
        private val sampleInterests = arrayListOf(
            "Test", "Test", "Test", "Test",
            "Test", "Test", "Test", "Test"
        )

        /**
         * Single placeholder chip used instead of the eight when maxInterestRows is below 2.
         */
        private val singleSampleInterest = arrayListOf("Test")

        init {
            DialogFactory.createDrawable(0, buttonBackgroundColor, 50, 0, 0)
            DialogFactory.createDrawable(0, -1, 50, 5, buttonBackgroundColor)
        }

        /**
         * All labels are read from AppPrefs once, when the adapter is constructed, so later
         * changes in AppPrefs reach only adapters created afterwards.
         */
        private val imageLabel = AppPrefs.getString("general_label_image")
        private val removeLabel = AppPrefs.getString("general_action_remove")
        private val noteLabel = AppPrefs.getString("note_label_note")
        private val myContactsLabel = AppPrefs.getString("networking_label_my_contacts")
        private val sentRequestsLabel = AppPrefs.getString("networking_label_sent_requests")
        private val discoveredLabel = AppPrefs.getString("networking_label_discovered_contacts")
        private val nearbyLabel = AppPrefs.getString("networking_label_contacts_nearby")
        private val interestsLabel = AppPrefs.getString("profile_label_interests")
        private val alreadyConnectedLabel = AppPrefs.getString("networking_label_already_connected")
        private val requestSentLabel = AppPrefs.getString("networking_label_request_sent")
        private val acceptRequestLabel = AppPrefs.getString("networking_label_accept_request")
        private val connectLabel = AppPrefs.getString("networking_label_connect")

        // Shows the list unless it holds nothing but one or two header rows
        private fun updateEmptyState() {
            // For example, [MY_CONTACT_HEADER] or [MY_CONTACT_HEADER, SENT_REQUEST_CONTACT_HEADER]
            // count as empty, while [MY_CONTACT_HEADER, row] or a single DataRow shows the list.
            if (contacts.isNotEmpty()
                && (1 != contacts.size || contacts[0] !is String)
                && (2 != contacts.size || contacts[0] !is String || contacts[1] !is String)
            ) {
                showContactList()
            } else {
                showEmptyState()
            }
        }

        /**
         * Fills a flow layout with one chip per string, applying the row limit through setMaxRows
         * before any chip is added.
         */
        private fun addInterestChips(
            container: LoopdFlowLayout,
            interests: List<String>,
            maxRows: Int
        ) {
            // Recycled holders still carry the chips of the contact they showed last, so the
            // layout is emptied before it is refilled.
            container.removeAllViews()
            container.setMaxRows(maxRows)
            interests.forEach { interest ->
                val chip = createInterestChip(container.context, interest)
                container.addView(chip)
            }
        }

        /**
         * Builds a one-line, vertically centred chip; the background is tinted with the button
         * color only when the resource resolves to a GradientDrawable, otherwise it keeps the
         * resource's own look.
         */
        private fun createInterestChip(context: Context, text: String): TextView {
            return LoopdTextView(context).apply {
                setBackgroundResource(R.drawable.background_interests)
                (background as? GradientDrawable)?.setColor(buttonBackgroundColor)
                setTextColor(buttonTextColor)
                setPadding(
                    ViewUtils.dpToPx(8),
                    ViewUtils.dpToPx(4),
                    ViewUtils.dpToPx(8),
                    ViewUtils.dpToPx(4)
                )
                this.text = text
                gravity = Gravity.CENTER_VERTICAL
                setLines(1)
                maxLines = 1
            }
        }

        fun getSortOrder(): String {
            return sortOrder
        }

        fun getContactCount(): Int {
            return contactCount
        }

        /**
         * Removes the first equal row and lowers sentTotal, so the sent-requests header, which
         * shows sentTotal - 1 while hasCountData is false, drops by one. contactCount is
         * untouched. If the row is not in the list, the list stays the same but sentTotal still
         * drops.
         */
        fun removeContact(contact: DataRow) {
            contacts.remove(contact)

            sentTotal -= 1

            notifyDataSetChanged()
        }

        /**
         * Header keys are recognised by equality with the fragment's key getters. Any other
         * String, and every non-String entry, is reported as a contact card.
         */
        override fun getItemViewType(position: Int): Int {
            val item = contacts[position]

            if (item is String) {
                return when (item) {
                    getMyContactHeader() -> myContactHeaderType
                    getSentRequestHeader() -> sentRequestHeaderType
                    getDiscoveredHeader() -> discoveredHeaderType
                    getNearbyHeader() -> nearbyHeaderType
                    else -> contactItemType
                }
            }

            return if (item is DataRow) {
                contactItemType
            } else {
                contactItemType
            }
        }

        /**
         * Shows a search result with its match counts. A count of -1 would mean "unknown";
         * onTaskComplete always passes parsed values of 0 or more, so a search result always turns
         * hasCountData on. contactCount, sentTotal and discoveredTotal keep their values from the
         * last full load, so binding still uses those section boundaries.
         */
        fun setContactCounts(
            actualContactCount: Int,
            sentCount: Int,
            discoverContactCount: Int,
            contactList: java.util.ArrayList<Any>
        ) {
            this.myContactCount = actualContactCount
            this.sentCount = sentCount
            this.discoveredCount = discoverContactCount
            this.hasCountData = actualContactCount > -1 || discoverContactCount > -1 || sentCount > -1
            // contactList must be a different object from contacts: clearing first would empty
            // both before addAll copies anything.
            this.contacts.clear()
            this.contacts.addAll(contactList)
            notifyDataSetChanged()
            // Switches the fragment between the list and its empty view after the new contents are
            // in place.
            updateEmptyState()
        }

        /**
         * Removes a my-contacts card and lowers contactCount. When only the header is left, it is
         * removed as well and contactCount drops again. Example: [header, row] with contactCount 2
         * becomes [header] with 1, then [] with 0.
         */
        fun removeContactCard(removeContact: DataRow) {
            contacts.remove(removeContact)

            contactCount -= 1

            if (1 == contacts.size && contacts[0] is String) {
                contacts.removeAt(0)
                contactCount -= 1
            }

            notifyDataSetChanged()
        }

        /**
         * onEditModeChanged receives the mode being left, read before the flip, so leaving edit
         * mode passes true. Only the first contactCount positions, the my-contacts header and its
         * cards, are rebound.
         */
        fun toggleEditMode() {
            onEditModeChanged(editMode)

            editMode = !editMode

            notifyItemRangeChanged(0, contactCount)
        }

        /**
         * Called by applySortOrder so a list reloaded after a search shows section sizes, not
         * stale search counts.
         */
        fun setHasCountData(hasCountData: Boolean) {
            this.hasCountData = hasCountData
        }

        /**
         * Used by updateSortState when a search starts, so results are bound with the last name
         * bold and the first name normal.
         */
        fun setSortByLastName() {
            sortOrder = "SORT_LAST_NAME"
        }

        /**
         * Brings back the order saved by saveSortOrder and clears the saved value, so the next
         * search saves again. If nothing was saved, sortOrder becomes empty: both names are bold
         * and applySortOrder calls no sort.
         */
        fun restoreSortOrder() {
            sortOrder = pendingSortOrder
            pendingSortOrder = ""
        }

        /**
         * The four header types share one layout; every other type, including unknown ones, gets
         * the grid card layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            if (viewType == myContactHeaderType) {
                return ContactHeaderViewHolder(parent.context.inflate2(R.layout.layout_contact_header_item, parent))
            } else if (viewType == sentRequestHeaderType) {
                return ContactHeaderViewHolder(parent.context.inflate2(R.layout.layout_contact_header_item, parent))
            } else if (viewType == discoveredHeaderType) {
                return ContactHeaderViewHolder(parent.context.inflate2(R.layout.layout_contact_header_item, parent))
            } else if (viewType == nearbyHeaderType) {
                return ContactHeaderViewHolder(parent.context.inflate2(R.layout.layout_contact_header_item, parent))
            } else if (viewType == contactItemType) {
                return ContactGridViewHolder(parent.context.inflate2(R.layout.layout_contact_grid_item, parent))
            }

            return ContactGridViewHolder(parent.context.inflate2(R.layout.layout_contact_grid_item, parent))
        }

        /**
         * One listener handles the header edit and done controls, the card remove, status and
         * connect controls, and whole-card clicks. Apart from the header controls, each handler
         * reads its DataRow from the view tag that onBindViewHolder set on that view.
         */
        override fun onClick(view: View) {
            when (view.id) {
                R.id.ivEdit -> {
                    toggleEditMode()
                }

                R.id.ivRemove -> {
                    onRemoveClicked(view.tag as DataRow)
                }

                R.id.tvDone -> {
                    toggleEditMode()
                }

                R.id.tvStatus -> {
                    onStatusClicked(view.tag as DataRow)
                }

                // Shows progress on the tapped card at once and marks the row with operationStatus
                // "progress", so a rebind before the result arrives keeps the spinner.
                // markConnected, markSent and clearOperationStatus remove the mark again.
                R.id.tvConnect -> {
                    view.gone()

                    // The progress views are looked up in the connect control's direct parent, so
                    // the card layout must keep them as siblings of tvConnect.
                    val parent = view.parent as ViewGroup
                    val viewProgress = parent.findViewById<LoopdLinearLayout>(R.id.viewProgress)
                    viewProgress.show()
                    parent.findViewById<ProgressBar>(R.id.progressBar)
                        .indeterminateDrawable.setColorFilter(buttonTextColor, PorterDuff.Mode.MULTIPLY)

                    val contact = view.tag as DataRow
                    contact.values["operationStatus"] = "progress"

                    onConnectStarted(contact)
                }

                else -> {
                    // Whole-card clicks: onBindViewHolder sets a tag and this listener only on
                    // connected cards outside discovered mode, and clears both on every other
                    // card.
                    view.tag?.let { tag ->
                        onDefaultItemClicked(tag as DataRow)
                    }
                }
            }
        }

        fun isShowInterests(): Boolean {
            return showInterests
        }


        /**
         * Drops only the in-progress mark and keeps status, so after the rebind the card shows
         * whatever control its status selects.
         */
        fun clearOperationStatus(contact: DataRow) {
            contact.values.remove("operationStatus")

            notifyDataSetChanged()
        }

        /**
         * Keeps the first contactCount entries, the my-contacts section, and replaces everything
         * after them with contactList. Example: [H1, a, b, H2, x] with contactCount 3 and
         * contactList [H2, y, z] gives [H1, a, b, H2, y, z] with sentTotal 3. subList needs
         * contactCount to be no larger than the current list size, or it throws.
         */
        fun replacePendingContacts(sort: String, contactList: ArrayList<Any>) {
            hasCountData = false

            // Locks contactsBackup, the same lock appendContacts takes; setContacts locks contacts
            // instead.
            synchronized(contactsBackup) {
                    contactsBackup.clear()
                    contactsBackup.addAll(contacts)

                // With no current contents, the list becomes contactList alone and nothing is
                // kept.
                if (contactsBackup.isEmpty()) {
                    contactsBackup.addAll(contactList)
                    sentTotal = contactList.size
                } else {
                    val contactsBefore = ArrayList(contactsBackup.subList(0, contactCount))

                    contactsBackup.clear()
                    contactsBackup.addAll(contactsBefore)
                    contactsBackup.addAll(contactList)

                    sentTotal = contactList.size
                }

                contacts.clear()
                contacts.addAll(contactsBackup)

                notifyDataSetChanged()

                sortOrder = sort
            }
        }

        /**
         * Applies a finished connect: status becomes connected and the spinner mark is dropped.
         * The card then shows no status inside the my-contacts section, or the already-connected
         * label in discovered mode.
         */
        fun markConnected(contact: DataRow) {
            contact.values["status"] = "connected"
            contact.values.remove("operationStatus")

            notifyDataSetChanged()
        }

        /**
         * Replaces the whole list with the discovered or nearby contacts. discoveredTotal becomes
         * its size, header included, which turns on discovered mode in onBindViewHolder.
         * contactCount and sentTotal are not reset here.
         */
        fun setContacts(sort: String, contactList: ArrayList<Any>) {
            hasCountData = false

            synchronized(contacts) {
                contacts.clear()
                contacts.addAll(contactList)

                discoveredTotal = contactList.size

                notifyDataSetChanged()

                sortOrder = sort
            }
        }

        /**
         * Only the my-contacts section is rebound, and when contactCount is 0 nothing happens at
         * all, so showInterests keeps its value for discovered cards too.
         */
        fun collapseInterests() {
            if (contactCount > 0) {
                showInterests = false
                notifyItemRangeChanged(0, contactCount)
            }
        }

        /**
         * Saves the current order so that restoreSortOrder can bring it back after a search.
         */
        fun saveSortOrder() {
            pendingSortOrder = sortOrder
        }

        /**
         * Returns discoveredTotal, the size of the last setContacts list, not the search count in
         * discoveredCount; doTask reads it to decide how matches are counted.
         */
        fun getDiscoveredCount(): Int {
            return discoveredTotal
        }

        fun getPendingSortOrder(): String {
            return pendingSortOrder
        }

        /**
         * Binds headers and cards from the counters and flags above. Positions below contactCount
         * form the my-contacts section, and in discovered mode every card is treated like a
         * my-contacts card for interests and remove buttons. Fonts are applied to the whole item
         * at the end, for both holder types.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ContactHeaderViewHolder) {
                // A recycled header may still show the edit icon or the done label from its last
                // bind, so both are hidden first and only the my-contacts header shows one again.
                holder.itemView.findViewById<LoopdTextView>(R.id.tvDone).gone()
                holder.itemView.findViewById<LoopdImageView>(R.id.ivEdit).gone()

                val itemType = holder.itemViewType

                if (itemType == myContactHeaderType) {
                    if (editMode) {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvDone).show()
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvDone).setOnClickListener(this)
                    } else {
                        holder.itemView.findViewById<LoopdImageView>(R.id.ivEdit).show()
                        holder.itemView.findViewById<LoopdImageView>(R.id.ivEdit).setOnClickListener(this)
                        holder.itemView.findViewById<LoopdImageView>(R.id.ivEdit).contentDescription =
                            AppPrefs.getString("general_action_edit")
                    }

                    // With search counts the title shows the match count; otherwise contactCount -
                    // 1 leaves out the header row. Example: contactCount 5, a header plus four
                    // cards, gives "(4)".
                    if (hasCountData) {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvTitle).text = "$myContactsLabel ($myContactCount)"
                    } else {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvTitle).text = "$myContactsLabel (${contactCount - 1})"
                    }
                } else if (itemType == sentRequestHeaderType) {
                    // Same rule with sentTotal: a sent list of [header, a, b] shows "(2)".
                    if (hasCountData) {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvTitle).text = "$sentRequestsLabel ($sentCount)"
                    } else {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvTitle).text = "$sentRequestsLabel (${sentTotal - 1})"
                    }
                } else if (itemType == discoveredHeaderType) {
                    // The discovered and nearby headers both read the discovered counters, so they
                    // show the same number.
                    if (hasCountData) {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvTitle).text = "$discoveredLabel ($discoveredCount)"
                    } else {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvTitle).text = "$discoveredLabel (${discoveredTotal - 1})"
                    }
                } else if (itemType == nearbyHeaderType) {
                    if (hasCountData) {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvTitle).text = "$nearbyLabel ($discoveredCount)"
                    } else {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvTitle).text = "$nearbyLabel (${discoveredTotal - 1})"
                    }
                }
            } else if (holder is ContactGridViewHolder) {
                // Only DataRow entries are bound; a card for any other entry keeps the views of
                // the row it last showed.
                val item = contacts[position]

                if (item is DataRow) {
                    // Collects the spoken text for the whole card; each name and job part ends
                    // with a space, and all parts are joined with no separator at the end.
                    val contentDescriptions = mutableListOf<String>()
                    // The spinner is hidden first; the operationStatus block below shows it again
                    // for rows that are mid-connect.
                    holder.itemView.findViewById<LoopdLinearLayout>(R.id.viewProgress).gone()

                    // The presence of the imageurl key alone picks the picture over the initials;
                    // the value is not checked here.
                    if (item.containsKey("imageurl")) {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvInitial).gone()
                        holder.itemView.findViewById<RoundedImageView>(R.id.ivProfile).show()
                        ImageUtil.loadImageWithPlaceholder(
                            holder.itemView.findViewById<RoundedImageView>(R.id.ivProfile),
                            item.getText("imageurl", false),
                            R.drawable.ic_no_profile_picture
                        )
                        holder.itemView.findViewById<RoundedImageView>(R.id.ivProfile).contentDescription = imageLabel
                    } else {
                        holder.itemView.findViewById<RoundedImageView>(R.id.ivProfile).gone()
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvInitial).show()
                        // Initials are built from firstname and name and shown in place of the
                        // picture.
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvInitial).text = StringUtil.initials(
                            item.getText("firstname", false),
                            item.getText("name", false)
                        )
                    }

                    if (item.containsKey("firstname")) {
                        val firstName = item.getText("firstname", false)

                        holder.itemView.findViewById<LoopdTextView>(R.id.tvFirstName).show()
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvFirstName).text = firstName

                        // See sortOrder for which name is bold; when one of the two keys is
                        // missing, only the present name's typeface is set in this bind.
                        if ("SORT_FIRST_NAME" == sortOrder) {
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvFirstName).setTypeface(null, Typeface.BOLD)
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvLastName).setTypeface(null, Typeface.NORMAL)
                        } else if ("SORT_LAST_NAME" != sortOrder) {
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvFirstName).setTypeface(null, Typeface.BOLD)
                        }

                        contentDescriptions.add("$firstName ")
                    } else {
                        // A missing field is hidden with invisible() rather than gone(), so the
                        // other name and job lines keep their positions.
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvFirstName).invisible()
                    }

                    if (item.containsKey("name")) {
                        val lastName = item.getText("name", false)

                        holder.itemView.findViewById<LoopdTextView>(R.id.tvLastName).show()
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvLastName).text = lastName

                        if ("SORT_LAST_NAME" == sortOrder) {
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvLastName).setTypeface(null, Typeface.BOLD)
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvFirstName).setTypeface(null, Typeface.NORMAL)
                        } else if ("SORT_FIRST_NAME" != sortOrder) {
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvLastName).setTypeface(null, Typeface.BOLD)
                        }

                        contentDescriptions.add("$lastName ")
                    } else {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvLastName).invisible()
                    }

                    if (item.containsKey("function")) {
                        val function = item.getText("function", false)

                        holder.itemView.findViewById<LoopdTextView>(R.id.tvFunction).show()
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvFunction).text = function

                        contentDescriptions.add("$function ")
                    } else {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvFunction).invisible()
                    }

                    if (item.containsKey("company")) {
                        val company = item.getText("company", false)

                        holder.itemView.findViewById<LoopdTextView>(R.id.tvCompany).show()
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvCompany).text = company

                        contentDescriptions.add("$company ")
                    } else {
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvCompany).invisible()
                    }

                    // Cards get no remove button, interests or note when neither a my-contacts
                    // section nor a discovered list is loaded, or when, outside discovered mode,
                    // the card lies past the my-contacts section. Example: contactCount 3 and
                    // discoveredTotal 0 give full controls at positions 1 and 2, but not at
                    // position 4, a sent-request card.
                    if (contactCount <= 0 && discoveredTotal <= 0) {
                        holder.itemView.findViewById<ImageView>(R.id.ivRemove).gone()
                        holder.itemView.findViewById<LinearLayout>(R.id.viewInterest).gone()
                        holder.itemView.findViewById<LoopdImageView>(R.id.ivNote).gone()
                    } else if (contactCount < position + 1 && discoveredTotal <= 0) {
                        holder.itemView.findViewById<ImageView>(R.id.ivRemove).gone()
                        holder.itemView.findViewById<LinearLayout>(R.id.viewInterest).gone()
                        holder.itemView.findViewById<LoopdImageView>(R.id.ivNote).gone()
                    } else {
                        if (showInterests) {
                            // tempInterest is hidden by default and filled only for cards with few
                            // real interests.
                            holder.itemView.findViewById<LoopdFlowLayout>(R.id.tempInterest).gone()

                            if (item.containsKey("interests")) {
                                val interestStr = item.getText("interests", false)

                                // Interests are split on commas without trimming, so "a, b" gives
                                // the chips "a" and " b". An empty string splits into one empty
                                // item, so only a null value reaches the no-interests branch
                                // below.
                                val interestList = interestStr?.split(",")

                                if (interestList.isNullOrEmpty()) {
                                    holder.itemView.findViewById<LinearLayout>(R.id.viewInterest).show()
                                    holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest).invisible()
                                    holder.itemView.findViewById<LoopdTextView>(R.id.labelNoInterests).show()

                                    // No interests: the real chip area is set invisible and filled
                                    // with placeholder chips while the no-interests label is
                                    // shown.
                                    if (maxInterestRows < 2) {
                                        addInterestChips(
                                            holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest),
                                            singleSampleInterest,
                                            maxInterestRows
                                        )
                                    } else {
                                        addInterestChips(
                                            holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest),
                                            sampleInterests,
                                            maxInterestRows
                                        )
                                    }
                                } else {
                                    // With room for two or more rows but fewer than four real
                                    // interests, the eight placeholder chips go into the invisible
                                    // tempInterest next to the real chips. Example: three
                                    // interests and maxInterestRows 2 fill tempInterest; five
                                    // interests leave it hidden.
                                    if (maxInterestRows >= 2 && interestList.size < 4) {
                                        holder.itemView.findViewById<LoopdFlowLayout>(R.id.tempInterest).invisible()
                                        addInterestChips(
                                            holder.itemView.findViewById<LoopdFlowLayout>(R.id.tempInterest),
                                            sampleInterests,
                                            maxInterestRows
                                        )
                                    } else {
                                        holder.itemView.findViewById<LoopdFlowLayout>(R.id.tempInterest).gone()
                                    }

                                    holder.itemView.findViewById<LinearLayout>(R.id.viewInterest).show()
                                    holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest).show()
                                    holder.itemView.findViewById<LoopdTextView>(R.id.labelNoInterests).gone()
                                    addInterestChips(holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest), interestList, maxInterestRows)
                                    // Adds a count such as "3 Interests" to the spoken text, using
                                    // the configured interests label.
                                    contentDescriptions.add("${interestList.size} $interestsLabel")
                                }
                            } else {
                                holder.itemView.findViewById<LinearLayout>(R.id.viewInterest).show()
                                holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest).invisible()
                                holder.itemView.findViewById<LoopdTextView>(R.id.labelNoInterests).show()

                                if (maxInterestRows < 2) {
                                    addInterestChips(
                                        holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest),
                                        singleSampleInterest,
                                        maxInterestRows
                                    )
                                } else {
                                    addInterestChips(
                                        holder.itemView.findViewById<LoopdFlowLayout>(R.id.interest),
                                        sampleInterests,
                                        maxInterestRows
                                    )
                                }
                            }

                            // While a my-contacts section is loaded, separators and the
                            // no-interests label are hidden on every card that shows interests,
                            // overriding the label set above. Only in discovered-only mode, with
                            // contactCount 0, do the separators show and the label stay.
                            if (contactCount > 0) {
                                holder.itemView.findViewById<LoopdSeparator>(R.id.bottomSeparator).gone()
                                holder.itemView.findViewById<LoopdSeparator>(R.id.topSeparator).gone()
                                holder.itemView.findViewById<LoopdTextView>(R.id.labelNoInterests).gone()
                            } else {
                                holder.itemView.findViewById<LoopdSeparator>(R.id.bottomSeparator).show()
                                holder.itemView.findViewById<LoopdSeparator>(R.id.topSeparator).show()
                            }
                        } else {
                            holder.itemView.findViewById<LinearLayout>(R.id.viewInterest).gone()
                        }

                        // The remove button carries its row in the tag, so onClick can hand that
                        // row to onRemoveClicked.
                        if (editMode) {
                            val ivRemove = holder.itemView.findViewById<ImageView>(R.id.ivRemove)

                            ivRemove.show()
                            ivRemove.tag = item
                            ivRemove.setOnClickListener(this)
                            ivRemove.contentDescription = removeLabel
                        } else {
                            holder.itemView.findViewById<ImageView>(R.id.ivRemove).gone()
                        }

                        // Notes need a loaded my-contacts section, showNotes and a non-blank note,
                        // so cards in discovered-only mode never show the note icon.
                        if (contactCount > 0 && showNotes && !StringUtil.isBlankOrNull(item.getText("note", false))) {
                            holder.itemView.findViewById<LoopdImageView>(R.id.ivNote).show()
                            holder.itemView.findViewById<LoopdImageView>(R.id.ivNote).contentDescription = noteLabel

                            contentDescriptions.add(noteLabel)
                        } else {
                            holder.itemView.findViewById<LoopdImageView>(R.id.ivNote).gone()
                        }
                    }

                    // Unless the row is mid-connect, status picks the control. Connected shows
                    // nothing in the my-contacts section and the already-connected label in
                    // discovered mode. Sent shows a tappable request-sent label, pending shows an
                    // accept button, a missing status shows connect, and any other status leaves
                    // tvStatus invisible.
                    if (!item.containsKey("operationStatus") || "progress" != item.getText("operationStatus", false)) {
                        if (item.containsKey("status")) {
                            val status = item.getText("status", false)

                            holder.itemView.findViewById<LoopdLinearLayout>(R.id.viewProgress).gone()
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvConnect).gone()

                            if ("connected" == status) {
                                // contactCount > position means the card lies inside the
                                // my-contacts section; when neither this nor discovered mode
                                // applies, tvStatus is not touched in this bind.
                                if (contactCount > 0 && contactCount > position) {
                                    holder.itemView.findViewById<LoopdTextView>(R.id.tvStatus).gone()
                                } else if (discoveredTotal > 0) {
                                    holder.itemView.findViewById<LoopdTextView>(R.id.tvStatus).show()
                                    holder.itemView.findViewById<LoopdTextView>(R.id.tvStatus).text = alreadyConnectedLabel
                                }
                            } else if ("sent" == status) {
                                holder.itemView.findViewById<LoopdTextView>(R.id.tvStatus).show()
                                holder.itemView.findViewById<LoopdTextView>(R.id.tvStatus).text = requestSentLabel
                                // a tap on the status cancels the sent request (onStatusClicked)
                                holder.itemView.findViewById<LoopdTextView>(R.id.tvStatus).tag = item
                                holder.itemView.findViewById<LoopdTextView>(R.id.tvStatus).setOnClickListener(this)
                            } else if ("pending" == status) {
                                holder.itemView.findViewById<LoopdTextView>(R.id.tvStatus).gone()
                                // Accepting reuses tvConnect, so tapping it runs the same spinner
                                // and onConnectStarted path as a new connect.
                                holder.itemView.findViewById<LoopdTextView>(R.id.tvConnect).show()
                                holder.itemView.findViewById<LoopdTextView>(R.id.tvConnect).text = acceptRequestLabel
                                holder.itemView.findViewById<LoopdTextView>(R.id.tvConnect).tag = item
                                holder.itemView.findViewById<LoopdTextView>(R.id.tvConnect).setOnClickListener(this)
                            } else {
                                holder.itemView.findViewById<LoopdTextView>(R.id.tvStatus).invisible()
                            }
                        } else {
                            // Rows without a status key are offered a connect button that carries
                            // the row in its tag.
                            holder.itemView.findViewById<LoopdLinearLayout>(R.id.viewProgress).gone()
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvStatus).gone()
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvConnect).show()
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvConnect).text = connectLabel
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvConnect).tag = item
                            holder.itemView.findViewById<LoopdTextView>(R.id.tvConnect).setOnClickListener(this)
                        }
                    } else {
                        // A row marked "progress" keeps showing the tinted spinner on every rebind
                        // until the mark is removed.
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvStatus).gone()
                        holder.itemView.findViewById<LoopdTextView>(R.id.tvConnect).gone()

                        val viewProgress = holder.itemView.findViewById<LoopdLinearLayout>(R.id.viewProgress)

                        viewProgress.show()

                        holder.itemView.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(
                            buttonTextColor, PorterDuff.Mode.MULTIPLY
                        )
                    }

                    // Whole-card clicks are wired only for connected contacts outside discovered
                    // mode; every other card has its tag and listener cleared, so a recycled view
                    // cannot keep a stale handler.
                    if (discoveredTotal <= 0 && "connected" == item.getTextOrDefault("status", "", false)) {
                        holder.itemView.tag = item
                        holder.itemView.setOnClickListener(this)
                    } else {
                        holder.itemView.tag = null
                        holder.itemView.setOnClickListener(null)
                    }

                    // Example: firstname Ann, name Lee, function Sales, company Acme and two
                    // interests give "Ann Lee Sales Acme 2 Interests" when the label reads
                    // "Interests".
                    holder.itemView.contentDescription = contentDescriptions.joinToString("")
                }
            }

            // Both item layouts must have a ViewGroup root, or this cast throws.
            ViewUtils.applyFontsRecursively(holder.itemView as ViewGroup)
        }

        override fun getItemCount(): Int {
            return contacts.size
        }

        fun isEditMode(): Boolean {
            return editMode
        }

        /**
         * Loads the my-contacts section at the front while keeping whatever currently follows it.
         * When entries exist past contactCount, they are appended after the new list and
         * contactCount becomes the new list's size; otherwise the list is simply replaced.
         * Example: [H1, a, H2, x] with contactCount 2 and new list [H1, a, b] gives [H1, a, b, H2,
         * x] and contactCount 3.
         */
        fun appendContacts(sort: String, contactList: ArrayList<Any>) {
            hasCountData = false

            synchronized(contactsBackup) {
                    contactsBackup.clear()
                    contactsBackup.addAll(contacts)

                // With no current contents, the new list becomes everything and sets contactCount.
                if (contactsBackup.isEmpty()) {
                    contactsBackup.addAll(contactList)
                    contactCount = contactList.size
                } else if (contactCount < contactsBackup.size) {
                    // contactsBefore is the size of the new list taken before the kept entries are
                    // appended to it; contactList itself grows, so the caller's list object
                    // changes.
                    val contactsBefore = contactList.size
                    val contactsAfter = ArrayList(contactsBackup.subList(contactCount, contactsBackup.size))

                    contactList.addAll(contactsAfter)

                    contactCount = contactsBefore

                    contactsBackup.clear()
                    contactsBackup.addAll(contactList)
                } else {
                    // Nothing lies past the current section, so the whole list is replaced.
                    contactsBackup.clear()
                    contactsBackup.addAll(contactList)
                    contactCount = contactList.size
                }

                contacts.clear()
                contacts.addAll(contactsBackup)

                notifyDataSetChanged()

                sortOrder = sort
            }
        }

        /**
         * Mirrors collapseInterests: only my-contacts cards are rebound, and nothing changes while
         * contactCount is 0.
         */
        fun expandInterests() {
            if (contactCount > 0) {
                showInterests = true
                notifyItemRangeChanged(0, contactCount)
            }
        }

        /**
         * Applies a finished request: status becomes sent, which shows the request-sent label, and
         * the spinner mark is dropped.
         */
        fun markSent(contact: DataRow) {
            contact.values["status"] = "sent"
            contact.values.remove("operationStatus")

            notifyDataSetChanged()
        }
    }

    /**
     * View type ids returned by getItemViewType; the span lookup gives the four header types the
     * full row width.
     */
    private val myContactHeaderType = 1
    private val sentRequestHeaderType = 2
    private val discoveredHeaderType = 3
    private val nearbyHeaderType = 4
    private val contactItemType = 5
    /**
     * String entries in the adapter list that equal these keys are bound as section headers; the
     * getters below let subclasses build their lists with them.
     */
    private val myContactHeaderKey = "MY_CONTACT_HEADER"
    private val sentRequestHeaderKey = "SENT_REQUEST_CONTACT_HEADER"
    private val discoveredHeaderKey = "DISCOVERED_CONTACT_HEADER"
    private val nearbyHeaderKey = "NEAR_BY_CONTACT_HEADER"
    /**
     * Key under which BackgroundTaskUtil runs, checks and cancels the search task.
     */
    private val taskSearchKey = "TASK_SEARCH"
    /**
     * Integer ids used as list-dialog item ids and as permission request codes; the dialog
     * handlers compare against the menu codes and the address-book and email codes.
     */
    private val sortDefaultCode = 777
    private val contactsPermissionCode = 778
    private val sortMostRecentCode = 779
    private val sortFirstNameCode = 780
    private val sortCompanyCode = 789
    private val sortFirstNameMenuCode = 780
    private val sortLastNameCode = 781
    private val sortCompanyMenuCode = 782
    private val sortMostRecentMenuCode = 783
    private val addToAddressBookCode = 784
    private val sendEmailCode = 785
    /**
     * Request codes that onRequestPermissionsResult matches to pick the contacts or the storage
     * callback.
     */
    private val contactsPermissionRequestCode = 786
    private val storagePermissionRequestCode = 787
    /**
     * Keys of the counts row that doTask puts first in its result and onTaskComplete reads back.
     */
    private val contactCountKey = "CONTACT_COUNT"
    private val sentRequestCountKey = "SENT_REQUEST__COUNT"
    private val discoverContactCountKey = "DISCOVER_CONTACT_COUNT"
    /**
     * Filled from loadContacts on the first search and reused by later queries. Any search task
     * that completes while the field is empty clears it, so the next search loads fresh data.
     */
    private var contactsCache: ArrayList<Any> = arrayListOf()
    private var adapter: ContactAdapter? = null

    /**
     * Set by afterTextChanged; while true, onTaskComplete discards results instead of showing
     * them.
     */
    private var emptySearch: Boolean = false

    /**
     * Puts the counts row at index 0, the position onTaskComplete reads and removes before the
     * list reaches the adapter. The counts are stored as strings and parsed back with toInt.
     */
    private fun addCountsHeader(
        contacts: ArrayList<Any>,
        inSync: String,
        outSync: String,
        anonSync: String
    ) {
        val counts = DataRow()
        counts.put(contactCountKey, inSync)
        counts.put(sentRequestCountKey, outSync)
        counts.put(discoverContactCountKey, anonSync)
        contacts.add(0, counts)
    }

    /**
     * Called from doTask inside the contactsCache lock the first time a search needs data; String
     * header entries in the returned list are copied into every search result.
     */
    abstract fun loadContacts(): ArrayList<Any>

    /**
     * Calls onContactsPermissionGranted directly when read and write contact permissions are both
     * held, or on platforms before API 23. Otherwise it asks for both, and
     * onRequestPermissionsResult continues. It does nothing while the fragment has no activity.
     */
    private fun requestContactsPermission() {
        val activity = activity ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val readContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
            val writeContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS)

            if (readContactsPermission == PackageManager.PERMISSION_GRANTED && writeContactsPermission == PackageManager.PERMISSION_GRANTED) {
                onContactsPermissionGranted()
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
                    contactsPermissionRequestCode
                )
            }
        } else {
            onContactsPermissionGranted()
        }
    }

    abstract fun onContactsPermissionGranted()

    abstract fun onStoragePermissionGranted()

    /**
     * Called by updateEmptyState when the list holds nothing but one or two header rows.
     */
    abstract fun showEmptyState()

    /**
     * Receives the edit mode being left, not the one being entered.
     */
    abstract fun onEditModeChanged(afterSubmit: Boolean)

    /**
     * Called for taps on the whole card, which onBindViewHolder enables only for connected
     * contacts outside discovered mode.
     */
    abstract fun onDefaultItemClicked(contact: DataRow)

    /**
     * Called after the tapped card already shows its spinner and is marked "progress"; the handler
     * ends that state with markConnected, markSent or clearOperationStatus.
     */
    abstract fun onConnectStarted(contact: DataRow)

    /**
     * Reached only from the request-sent label, whose tag is the row with status "sent".
     */
    abstract fun onStatusClicked(contact: DataRow)

    /**
     * Reached only from the remove button, which shows only in edit mode on my-contacts cards.
     */
    abstract fun onRemoveClicked(contact: DataRow)

    abstract fun showContactList()

    /**
     * The four sort methods are called from the sort dialog and by applySortOrder when a search is
     * cleared.
     */
    abstract fun sortByCompany()

    abstract fun sortByFirstName()

    abstract fun sortByLastName()

    abstract fun sortByMostRecent()

    /**
     * Same flow as requestContactsPermission, for read and write external storage, ending in
     * onStoragePermissionGranted.
     */
    private fun requestStoragePermission() {
        val activity = activity ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            val writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)

            if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
                onStoragePermissionGranted()
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    storagePermissionRequestCode
                )
            }
        } else {
            onStoragePermissionGranted()
        }
    }

    /**
     * Falls back to 1, myContactHeaderType, while no adapter is set, so the span lookup gives
     * every position the full width.
     */
    private fun getItemTypeAt(ordinal: Int): Int {
        val adapter = adapter ?: return 1
        return adapter.getItemViewType(ordinal)
    }

    /**
     * Both contact-menu entries only start a permission check; the work itself runs in the granted
     * callbacks.
     */
    private fun handleContactMenuItem(itemId: Int) {
        when (itemId) {
            addToAddressBookCode -> requestContactsPermission()

            sendEmailCode -> requestStoragePermission()
        }
    }

    /**
     * Sorts through the subclass and records the key in ContactManager.pendingSortKey; only a
     * ContactsHomeFragment also copies it into ContactManager.sortKey. An unknown id sorts
     * nothing, but on the home fragment the current pending key is still copied.
     */
    private fun handleSortMenuItem(itemId: Int) {
        when (itemId) {
            sortFirstNameMenuCode -> {
                sortByFirstName()

                ContactManager.pendingSortKey = "SORT_FIRST_NAME"
            }

            sortLastNameCode -> {
                sortByLastName()

                ContactManager.pendingSortKey = "SORT_LAST_NAME"
            }

            sortCompanyMenuCode -> {
                sortByCompany()

                ContactManager.pendingSortKey = "SORT_COMPANY"
            }

            sortMostRecentMenuCode -> {
                sortByMostRecent()

                ContactManager.pendingSortKey = "SORT_MOST_RECENT"
            }
        }

        when (this) {
            is ContactsHomeFragment -> {
                ContactManager.sortKey = ContactManager.pendingSortKey
            }
        }
    }

    /**
     * Runs when the search field is emptied. It drops the search counts, restores the order saved
     * before the search, and calls the matching subclass sort to reload the list. Most-recent and
     * default sort by most recent on the home fragment and by first name elsewhere; an empty or
     * unknown order calls no sort.
     */
    private fun applySortOrder() {
        val adapter = adapter ?: return
        adapter.setHasCountData(false)
        adapter.restoreSortOrder()

        when (adapter.getSortOrder()) {
            "SORT_FIRST_NAME" -> {
                sortByFirstName()
            }

            "SORT_MOST_RECENT" -> {
                if (this is ContactsHomeFragment) {
                    sortByMostRecent()
                } else {
                    sortByFirstName()
                }
            }

            "SORT_LAST_NAME" -> {
                sortByLastName()
            }

            "SORT_COMPANY" -> {
                sortByCompany()
            }

            "SORT_DEFAULT" -> {
                if (this is ContactsHomeFragment) {
                    sortByMostRecent()
                } else {
                    sortByFirstName()
                }
            }
        }
    }

    /**
     * Removes this watcher while clearing, so the cleared text does not reach afterTextChanged,
     * which would restore the sort and reload the list.
     */
    protected fun clearSearchField() {
        val view = view ?: return
        view.findViewById<LoopdEditText>(R.id.searchField).removeTextChangedListener(this)
        view.findViewById<LoopdEditText>(R.id.searchField).setText("")
        view.findViewById<LoopdEditText>(R.id.searchField).addTextChangedListener(this)
    }

    /**
     * The query string becomes the data argument that doTask receives.
     */
    private fun startSearchTask(query: String) {
        BackgroundTaskUtil.executeTask(this, taskSearchKey, query)
    }

    /**
     * Cancels only when a search task is running, so a search that is no longer running is left
     * alone.
     */
    private fun cancelSearchTask() {
        if (BackgroundTaskUtil.isTaskRunning(taskSearchKey)) {
            BackgroundTaskUtil.cancelTask(taskSearchKey, this)
        }
    }

    /**
     * On the first keystroke of a search, saves the current order and switches to last-name
     * bolding; while a saved order exists, later keystrokes change neither.
     */
    private fun updateSortState() {
        val adapter = adapter ?: return

        if (StringUtil.isBlankOrNull(adapter.getPendingSortOrder())) {
            adapter.saveSortOrder()
            adapter.setSortByLastName()
        }
    }

    protected fun getAdapter(): ContactAdapter? {
        return adapter
    }

    protected fun getDiscoveredHeader(): String {
        return discoveredHeaderKey
    }

    /**
     * Builds a two-column grid in which headers span both columns and cards take one. Example:
     * [header, a, b, c, header2, d] lays out as header / a b / c / header2 / d.
     */
    protected fun createGridLayoutManager(context: Context): GridLayoutManager {
        val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val itemType = getItemTypeAt(position)

                return when (itemType) {
                    myContactHeaderType, sentRequestHeaderType, discoveredHeaderType, nearbyHeaderType -> {
                        2
                    }

                    else -> {
                        1
                    }
                }
            }
        }

        val gridLayoutManager = GridLayoutManager(context, 2)
        gridLayoutManager.spanSizeLookup = spanSizeLookup

        return gridLayoutManager
    }

    protected fun getSortFirstNameCode(): Int {
        return sortFirstNameCode
    }

    protected fun getContactsPermissionCode(): Int {
        return contactsPermissionCode
    }

    protected fun getSortCompanyCodeValue(): Int {
        return sortCompanyCode
    }

    protected fun getSortMostRecentCode(): Int {
        return sortMostRecentCode
    }

    protected fun getSortDefaultCode(): Int {
        return sortDefaultCode
    }

    protected fun getMyContactHeader(): String {
        return myContactHeaderKey
    }

    protected fun getNearbyHeader(): String {
        return nearbyHeaderKey
    }

    protected fun getSentRequestHeader(): String {
        return sentRequestHeaderKey
    }

    /**
     * Offers adding to the address book or sending by email; the chosen id goes to
     * handleContactMenuItem.
     */
    protected fun showContactMenu() {
        val context = context ?: return

        val contactMenuItems = arrayListOf<ListItem>()
        contactMenuItems.add(ListItem(addToAddressBookCode, AppPrefs.getString("networking_label_add_to_address_book")))
        contactMenuItems.add(ListItem(sendEmailCode, AppPrefs.getString("networking_label_send_to_email")))

        DialogFactory.showListDialog(context, contactMenuItems) { itemId, _ ->
            handleContactMenuItem(itemId)
        }
    }

    /**
     * The most-recent option is offered only on the home fragment, matching applySortOrder, which
     * uses that order only there.
     */
    protected fun showSortMenu() {
        val context = context ?: return

        val sortMenuItems = arrayListOf<ListItem>()

        sortMenuItems.add(ListItem(sortFirstNameMenuCode, AppPrefs.getString("networking_action_sort_firstname")))
        sortMenuItems.add(ListItem(sortLastNameCode, AppPrefs.getString("networking_action_sort_lastname")))
        sortMenuItems.add(ListItem(sortCompanyMenuCode, AppPrefs.getString("networking_action_sort_company")))

        if (this is ContactsHomeFragment) {
            sortMenuItems.add(ListItem(sortMostRecentMenuCode, AppPrefs.getString("networking_action_sort_most_recent")))
        }

        DialogFactory.showListDialog(context, sortMenuItems) { itemId, _ ->
            handleSortMenuItem(itemId)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Every edit refreshes the options menu. A blank query cancels any search and restores the
     * full sorted list. Otherwise the sort state is saved on the first keystroke, and any running
     * search is cancelled before a new one starts, so only the latest query has a running task.
     */
    override fun afterTextChanged(s: Editable) {
        activity?.invalidateOptionsMenu()

        // Surrounding spaces are dropped, so "  ann " searches for "ann" and a query of spaces
        // counts as blank.
        val query = s.toString().trim()

        if (StringUtil.isBlankOrNull(query)) {
            emptySearch = true
            cancelSearchTask()
            applySortOrder()
            return
        }

        emptySearch = false

        updateSortState()
        cancelSearchTask()
        startSearchTask(query)
    }

    override fun onTaskPreExecute(taskKey: String) {

    }

    /**
     * Filters contactsCache case-insensitively in the default locale. Every String header is kept
     * whatever the query; a DataRow is kept when any of the six keys contains the query or, for
     * queries with a space, when the joined first and last name does. Matches are counted as
     * discovered while a discovered list is loaded, otherwise by status as connected or sent;
     * matches with another status are kept but counted nowhere.
     */
    override fun doTask(taskKey: String, data: Any?): Any {
        val adapter = adapter ?: return emptyList<Any>()
        val isAnonSyncActive = adapter.getDiscoveredCount() > 0
        // A null query returns an empty list, which onTaskComplete ignores.
        if (data == null) return emptyList<Any>()

        val lowerCaseQuery = (data as String).lowercase(Locale.getDefault())
        val filteredContacts = arrayListOf<Any>()

        // An empty query returns just a counts row of zeros.
        if (lowerCaseQuery.isEmpty()) {
            addCountsHeader(filteredContacts, "0", "0", "0")
            return filteredContacts
        }

        val searchKeys = listOf("firstname", "name", "email", "function", "company", "interests")

        return try {
            synchronized(contactsCache) {
                // The cache is loaded lazily under its own lock, which onTaskComplete also takes
                // to clear it.
                if (contactsCache.isEmpty()) {
                    contactsCache.addAll(loadContacts())
                }

                var myContactCount = 0
                var sentRequestCount = 0
                var discoveredCount = 0

                for (entry in contactsCache) {
                    if (entry is String) {
                        filteredContacts.add(entry)
                        continue
                    }

                    if (entry is DataRow) {
                        // Built only for queries with a space. Example: "ann lee" matches neither
                        // "Ann" nor "Lee" alone, but does match the joined name "Ann Lee".
                        val fullName = if (lowerCaseQuery.contains(" ") && entry.containsKey("firstname") && entry.containsKey("name")) {
                            StringUtil.joinWithSpace(entry.get("firstname"), entry.get("name"))
                        } else {
                            ""
                        }

                        var match = false

                        for (key in searchKeys) {
                            if (entry.containsKey(key) && entry.getString(key, "").lowercase(Locale.getDefault()).contains(lowerCaseQuery)) {
                                match = true
                                break
                            }

                            if (fullName.lowercase(Locale.getDefault()).contains(lowerCaseQuery)) {
                                match = true
                                break
                            }
                        }

                        if (match) {
                            filteredContacts.add(entry)

                            if (isAnonSyncActive) {
                                discoveredCount++
                            } else if ("connected" == entry.get("status")) {
                                myContactCount++
                            } else if ("sent" == entry.get("status")) {
                                sentRequestCount++
                            }
                        }
                    }
                }

                // The counts row goes in front of the filtered rows, matching what onTaskComplete
                // expects at index 0.
                addCountsHeader(filteredContacts, myContactCount.toString(), sentRequestCount.toString(), discoveredCount.toString())

                filteredContacts
            }
        } catch (e: Exception) {
            // Any failure is logged and yields an empty list, which onTaskComplete then ignores.
            AppConstants.Logger.log("Networking", "Error while searching contacts : " + e.message)
            filteredContacts.clear()
            filteredContacts
        }
    }

    override fun onTaskCancelled(taskKey: String, data: Any?) {

    }

    /**
     * Results that arrive after the field was emptied are dropped and the cache is cleared.
     * Otherwise the counts row at index 0 is removed and parsed, and the remaining rows replace
     * the adapter's list.
     */
    override fun onTaskComplete(taskKey: String, data: Any?) {
        if (emptySearch) {
            synchronized(contactsCache) {
                contactsCache.clear()
            }
            return
        }

        if (data == null) return

        val adapter = adapter ?: return
        // Relies on doTask returning an ArrayList whose first entry is the counts DataRow.
        val processedResult = data as ArrayList<Any>
        if (processedResult.isEmpty()) return

        val counts = processedResult[0] as DataRow
        processedResult.removeAt(0)

        val myContactCount = counts.getString(contactCountKey, "0").toInt()
        val sentRequestCount = counts.getString(sentRequestCountKey, "0").toInt()
        val discoveredCount = counts.getString(discoverContactCountKey, "0").toInt()
        adapter.setContactCounts(myContactCount, sentRequestCount, discoveredCount, processedResult)
    }

    /**
     * Must be called before searches or span lookups can reach the adapter; until then they return
     * early or use defaults.
     */
    protected fun setAdapter2(adapter: ContactAdapter) {
        this.adapter = adapter
    }

    /**
     * A request counts as granted unless some result is PERMISSION_DENIED; an empty grantResults
     * array passes the loop, so the granted callback runs.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == contactsPermissionRequestCode) {
            for (grantResult in grantResults) {
                if (PackageManager.PERMISSION_DENIED == grantResult) {
                    return
                }
            }

            onContactsPermissionGranted()
        } else if (requestCode == storagePermissionRequestCode) {
            for (grantResult in grantResults) {
                if (PackageManager.PERMISSION_DENIED == grantResult) {
                    return
                }
            }

            onStoragePermissionGranted()
        }
    }

    /**
     * Marks the activity intent with isChildActivity, hides the fragment currently in contentbox1
     * from accessibility services, and replaces it with the given fragment on the back stack. The
     * back-stack entry is named by the current time in milliseconds. The replace only happens when
     * contentbox1 exists, and any exception is logged and otherwise ignored.
     */
    protected fun showChildFragment(activity: BaseActivity, bookmarkListFragment: BaseFragment) {
        try {
            activity.intent.putExtra("isChildActivity", true)
            val fragmentManager = activity.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()

            val f = activity.supportFragmentManager.findFragmentById(R.id.contentbox1)
            val fView = f?.view

            fView?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)

            if (activity.findViewById<View>(R.id.contentbox1) != null) {
                fragmentTransaction.replace(R.id.contentbox1, bookmarkListFragment)
                    .addToBackStack(System.currentTimeMillis().toString())
                    .commit()
            }
        } catch (e: Exception) {
            AppConstants.Logger.log("Networking", "Error while showing the fragment : " + e.message)
        }
    }
}
