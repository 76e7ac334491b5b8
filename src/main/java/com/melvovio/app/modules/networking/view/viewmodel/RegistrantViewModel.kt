/*
 * Serves registrant and note data from ContactManager to the UI, mostly by passing calls straight
 * through. loadRegistrant and loadNote keep the LiveData they return in lateinit fields, so those
 * fields can only be read after the matching load call. createNote picks a note id, writes the
 * note through the repository right away, and then writes it again on the repository's executor.
 * findRegistrant and findNote read the current event id from EventManager.
 */
package com.melvovio.app.modules.networking.view.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.DataRow
import com.melvovio.app.utils.EventManager
import com.melvovio.app.utils.StringUtil
import app.database.AppDatabase
import inbox.LoginManager
import app.networking.ContactManager

class RegistrantViewModel(
    application: Application
) : AndroidViewModel(application) {

    protected val repository: ContactManager = ContactManager(application)
    private val appContext: Context = TCApplication.getInstance()

    /**
     * Set only by loadRegistrant, and by loadNote for noteTcObject; reading either field earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var registrant: LiveData<DataRow>
    lateinit var noteTcObject: LiveData<DataRow>

    fun loadRegistrant(eventId: String, id: String): LiveData<DataRow> {
        registrant = repository.getLiveRegistrantById(eventId, id)
        return registrant
    }

    fun loadNote(typId: String, noteId: String?): LiveData<DataRow> {
        noteTcObject = repository.getLiveNote(typId, noteId)
        return noteTcObject
    }

    /**
     * Create or update a note for a registrant.
     *
     * @param typeId   the registrant's id
     * @param noteId   null or blank to create a new note, or the id of an existing one
     * @param text     the note body
     * @param guid     the note's guid
     * @return the note id (noteId if not blank, new id if created)
     */
    fun createNote(typeId: String, noteId: String?, text: String, guid: String): String {
        var id = ""
        // The !! throws NullPointerException if no user id is stored.
        val USER: String = LoginManager.getUserId(appContext)!!
        val registrantRow = AppDatabase.getRowWhere("registrant", "id", typeId)
        // The note title is the registrant's firstname and name columns joined by a space.
        val registrantFullName = registrantRow.get("firstname") + " " + registrantRow.get("name")

        // If no note id, it is new
        if (StringUtil.isBlankOrNull(noteId)) {
            // An empty note table starts numbering at "1".
            if (AppDatabase.countAll("note") == 0) id = "1"
            else {
                // Adding zero to id makes the sort numeric rather than textual, so with ids "9"
                // and "10" the top row is "10" and the new id becomes "11"; an id that is not a
                // number makes toInt throw NumberFormatException.
                val latestRow = AppDatabase.getRowOrdered("note", "id +0 DESC")
                val maxint = latestRow.get("id").toInt()
                id = (maxint + 1).toString()
            }
        } else {
            // Reusing the given id means the saves below target that existing note.
            id = noteId!!
        }

        repository.saveNote(
            id,
            title = registrantFullName,
            text = text,
            type = "registrants",
            typeId = typeId,
            userId = USER,
            guId = guid,
            moduleTypeId = "100"
        )

        // This second write runs on the repository's executor, so it may finish after createNote
        // has returned the id.
        repository.runOnExecutor {
            repository.addNote(
                id,
                title = registrantFullName,
                text = text,
                type = "registrant",
                typeId = typeId,
                userId = USER,
                guId = guid,
                moduleTypeId = "100"
            )
        }

        return id
    }

    fun deleteRegistrant(guid: String) {
        repository.runOnExecutor {
            repository.removeNote(guid)
        }
    }

    fun getRegistrantGuid(typId: String): String? {
        // Returns null when the repository finds no note for typId.
        return repository.getNoteForRegistrant(typId)?.get("guid")
    }

    fun hasRegistrantData(): Boolean {
        return repository.isFeatureEnabled()
    }

    fun findRegistrant(registrantId: String): DataRow {
        // Throws NullPointerException when EventManager has no current event id.
        val eventid = EventManager.getInstance().eventId!!
        return repository.getInterests(eventid, registrantId)
    }

    fun hasNotes(): Boolean {
        return repository.isChatEnabled()
    }

    fun addNote(typeId: String, text: String, guid: String): String {
        // Passing null for noteId makes createNote assign a fresh id.
        return createNote(typeId, null, text, guid)
    }

    fun findNote(registrantId: String): DataRow {
        val eventid = EventManager.getInstance().eventId!!
        return repository.getMoods(eventid, registrantId)
    }

    fun canAddRegistrant(): Boolean {
        return repository.isShowEmail()
    }
}
