package app.networking

import android.app.Application
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.location.Location
import android.os.Environment
import android.provider.ContactsContract
import androidx.lifecycle.LiveData
import app.contacts.network.BaseRepository
import app.contacts.network.ContactListRepository
import app.contacts.network.ContactRepository
import app.contacts.network.GroupChangeCallback
import app.contacts.network.GroupRepository
import app.contacts.network.ApiResult
import app.contacts.network.StatusObservable
import app.database.AppDatabase
import app.sync.RegistrantDownloadList
import com.melvovio.app.TCApplication
import com.melvovio.app.utils.AppConstants
import com.melvovio.app.utils.NetworkState
import com.melvovio.app.utils.BackgroundTaskUtil
import com.melvovio.app.utils.EventManager
import com.melvovio.app.utils.JsonSyncParser2
import com.melvovio.app.utils.LauncherModules
import com.melvovio.app.utils.PrefsHelper
import com.melvovio.app.utils.ServerApi
import com.melvovio.app.utils.StringUtil
import com.melvovio.app.utils.DataRow
import csv.QuotingCsvWriter
import inbox.LoginManager
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * Implements BackgroundTaskUtil.TaskCallback, so the same instance supplies the work for each task
 * id and also receives its cancellation and completion. It keeps only the application context
 * taken from the Application it is built with.
 */
class ContactManager(application: Application) :
        BackgroundTaskUtil.TaskCallback {
    /**
     * Holds the last caller registered by any starter, and every deliver method reads it. If a
     * second request is started before the first finishes, the first result goes to the second
     * caller, or is dropped when that caller's type does not match. It is held weakly, so a
     * repository that is gone leaves get() null and the delivery does nothing. Because it is
     * lateinit, only the deny and accept deliverers check that it has been set; the others assume
     * a starter has already assigned it.
     */
    private lateinit var resultCallback: WeakReference<BaseRepository>
    private val appContext: Context = application.applicationContext
    /**
     * A single-thread executor, so closures passed to runOnExecutor run one at a time in the order
     * they were submitted. It is separate from the tasks started through BackgroundTaskUtil.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Registers the caller and schedules TASK_DENY_REQUEST in parallel mode. The worker needs the
     * row's requestid. deliverDenyResult reports back only when the caller is a
     * ContactListRepository, so other BaseRepository types receive nothing.
     */
    fun denyContact(responseCallback: BaseRepository, contact: DataRow) {
        resultCallback = WeakReference(responseCallback)
        BackgroundTaskUtil.executeParallelTask(
                this,
                "TASK_DENY_REQUEST", contact
        )
    }

    /**
     * Registers the caller and schedules TASK_ACCEPT_REQUEST in parallel mode. The worker needs
     * the row's requestid. The result reaches the caller only if it is a GroupRepository or a
     * ContactListRepository.
     */
    fun acceptContact(responseCallback: BaseRepository, contact: DataRow) {
        resultCallback = WeakReference(responseCallback)
        BackgroundTaskUtil.executeParallelTask(
                this,
                "TASK_ACCEPT_REQUEST", contact
        )
    }

    /**
     * Schedules TASK_SENT_REQUEST. The worker needs the row's id, and on success it marks the
     * local contacts row as sent. The result goes back only through the GroupRepository branch of
     * deliverSentResult.
     */
    fun sendContactRequest(responseCallback: GroupRepository, contact: DataRow) {
        resultCallback = WeakReference(responseCallback)
        BackgroundTaskUtil.executeParallelTask(
                this,
                "TASK_SENT_REQUEST", contact
        )
    }

    /**
     * Runs the same deny work but leaves resultCallback as it is. The outcome therefore goes to
     * whichever repository registered last, or nowhere if none has registered yet;
     * deliverDenyResult checks isInitialized for this case.
     */
    fun denyContactAsync(contact: DataRow) {
        BackgroundTaskUtil.executeParallelTask(
                this,
                "TASK_DENY_REQUEST", contact
        )
    }

    /**
     * Accept without registering a caller, like denyContactAsync. The outcome reaches only a
     * previously registered GroupRepository or ContactListRepository.
     */
    fun acceptContactAsync(contact: DataRow) {
        BackgroundTaskUtil.executeParallelTask(
                this,
                "TASK_ACCEPT_REQUEST", contact
        )
    }

    /**
     * Uses executeTask rather than executeParallelTask, as the duplicate-guarded starters below
     * do. On success the worker deletes the local contacts row for the contact's id, and the
     * result reaches only a ContactRepository.
     */
    fun cancelContact(contactResultCallback: ContactRepository, contact: DataRow) {
        resultCallback = WeakReference(contactResultCallback)

        BackgroundTaskUtil.executeTask(
                this,
                "TASK_CANCEL_REQUEST", contact
        )
    }

    fun requestUpdateDiscoverable(callBack: BaseRepository, enable: Boolean) {
        // If an update is already running, the call is only logged. The new caller is then not
        // registered and gets no result for this call. The running task reports to the caller that
        // started it, unless another starter has replaced resultCallback since.
        if (BackgroundTaskUtil.isTaskRunning("TASK_UPDATE_DISCOVERABLE"))
            AppConstants.Logger.log(
                    "Networking",
                    "Contact update discoverable already going on"
            )
        else {
            resultCallback = WeakReference(callBack)
            BackgroundTaskUtil.executeParallelTask(
                    this,
                    "TASK_UPDATE_DISCOVERABLE", enable
            )
        }
    }

    /**
     * Maps each task id to its worker and returns the worker's value, which BackgroundTaskUtil
     * passes on to onTaskComplete for the same id. The casts rely on each starter passing the
     * matching data type: a DataRow for contact actions, a Boolean for discoverability, a
     * List<String> for badges and an ApiResult for contact exchange.
     */
    override fun doTask(id: String, data: Any?): Any? {
        when (id) {
            "TASK_DENY_REQUEST" -> return denyRequest(data as DataRow)
            "TASK_DELETE_CONTACT" -> return deleteContact(data as DataRow)
            "TASK_GET_CONTACT_REQUEST" -> return getContactRequests()
            "TASK_CANCEL_REQUEST" -> return cancelRequest(data as DataRow)
            "TASK_UPLOAD_CONTACT_EXCHANGE_DATA" -> return uploadContactExchangeData(data as ApiResult)
            "TASK_ACCEPT_REQUEST" -> return acceptRequest(data as DataRow)
            "TASK_UPDATE_DISCOVERABLE" -> return updateDiscoverable(data as Boolean)
            "TASK_DISCOVER_CONTACT_FOR_EVENT" -> return discoverForEvent()
            "TASK_DOWNLOAD_REGISTRANT" -> return downloadRegistrant()
            "TASK_SENT_REQUEST" -> return sendRequest(data as DataRow)
            "TASK_DISCOVER_CONTACT_FOR_BADGES" -> return discoverForBadges(data as List<String>)
            "TASK_CONTACT_GET" -> return getContacts()
        }
        // Any id not listed returns null. This includes TASK_GET_BADGE_ID, even though
        // onTaskComplete has a branch for it.
        return null
    }

    /**
     * Reports ERROR_UNKNOWN to a ContactRepository, whichever task was cancelled; other callback
     * types are told nothing.
     */
    override fun onTaskCancelled(id: String, data: Any?) {
        resultCallback.get()?.let {
            if (it is ContactRepository)
                it.observeStatus().setValue("ERROR_UNKNOWN")
        }
    }

    override fun onTaskPreExecute(id: String?) {

    }


    /**
     * Hands each finished task's value to its deliver method. For the contact actions, badge id
     * and upload, a null value is dropped. TASK_GET_CONTACT_REQUEST ignores its value and reloads
     * from the database. TASK_UPDATE_DISCOVERABLE casts to String, which holds because
     * updateDiscoverable returns only strings.
     */
    override fun onTaskComplete(id: String, data: Any?) {
        when (id) {
            "TASK_CONTACT_GET" -> {
                deliverContactsList(data)
            }
            "TASK_GET_CONTACT_REQUEST" -> {
                // By now saveContactRequests has replaced the pending and sent rows, so the count
                // and list are read from fresh rows. If the fetch failed, the rows cached earlier
                // are shown instead.
                loadPendingContacts()
            }


            "TASK_DISCOVER_CONTACT_FOR_EVENT" -> {
                deliverEventDiscoverResult(data)
            }
            "TASK_DISCOVER_CONTACT_FOR_BADGES" -> {
                deliverBadgeDiscoverResult(data)
            }
            "TASK_ACCEPT_REQUEST" -> {
                if (data != null)
                    deliverAcceptResult(data)
            }
            "TASK_DENY_REQUEST" -> {
                if (data != null)
                    deliverDenyResult(data)
            }
            "TASK_CANCEL_REQUEST" -> {
                if (data != null)
                    deliverCancelResult(data)
            }
            "TASK_SENT_REQUEST" -> {
                if (data != null)
                    deliverSentResult(data)
            }
            "TASK_DELETE_CONTACT" -> {
                if (data != null)
                    deliverDeleteResult(data)
            }
            "TASK_UPDATE_DISCOVERABLE" -> {
                deliverDiscoverableResult(data as String)
            }
            "TASK_DOWNLOAD_REGISTRANT" -> {
                deliverDownloadResult(data)
            }
            "TASK_GET_BADGE_ID" -> {
                if (data != null)
                    deliverBadgeIdResult(data)
            }
            "TASK_UPLOAD_CONTACT_EXCHANGE_DATA" -> {
                if (data != null)
                    deliverUploadResult(data)
            }
        }
    }

    /**
     * The value is either an error string or an ApiResult whose output is the uploaded total. Both
     * go to the same status field, so the observer must check which type arrived.
     */
    private fun deliverUploadResult(data: Any?) {
        resultCallback.get()?.let {
            if (it is StatusObservable)
                it.observeStatus().setValue(data)
        }
    }

    /**
     * Passes the status string from updateDiscoverable, for example
     * ERROR_UPDATE_DISCOVERABLE_SUCCESS, to onGroupChanged. Callers that do not implement
     * GroupChangeCallback get nothing.
     */
    private fun deliverDiscoverableResult(data: String) {
        resultCallback.get()?.let {
            if (it is GroupChangeCallback)
                it.onGroupChanged(data)
        }
    }

    /**
     * Only string values are delivered, and downloadRegistrant always returns one of three status
     * strings.
     */
    private fun deliverDownloadResult(data: Any?) {
        resultCallback.get()?.let {
            if (it is ContactRepository && data is String)
                it.observeStatus().setValue(data)
        }
    }

    /**
     * The value is an error string or, on success, the ApiResult from markContactStatus, which
     * carries the deleted contact.
     */
    private fun deliverDeleteResult(data: Any) {
        resultCallback.get()?.let {
            if (it is ContactRepository)
                it.observeStatus().setValue(data)
        }
    }

    /**
     * Sets the value on any StatusObservable.
     */
    private fun deliverBadgeIdResult(data: Any) {
        resultCallback.get()?.let {
            if (it is StatusObservable)
                it.observeStatus().setValue(data)
        }
    }

    /**
     * Receives either a cancel error string or the ApiResult from markContactStatus.
     */
    private fun deliverCancelResult(data: Any?) {
        resultCallback.get()?.let {
            if (it is ContactRepository)
                it.observeStatus().setValue(data)
        }
    }

    /**
     * Receives the ApiResult from sendRequest; its response field holds the result code and its
     * output the original contact.
     */
    private fun deliverSentResult(data: Any?) {
        resultCallback.get()?.let {
            if (it is GroupRepository)
                it.observeStatus().setValue(data)
        }
    }

    private fun deliverDenyResult(data: Any?) {
        // This check is needed because denyContactAsync can start this task before any starter has
        // assigned resultCallback.
        if (::resultCallback.isInitialized) {
            resultCallback.get()?.let {
                if (it is ContactListRepository)
                    it.observeStatus().setValue(data)
            }
        }
    }

    private fun deliverAcceptResult(data: Any?) {
        // Both repository types get the same value: an ApiResult carrying the contact, whether the
        // code is a success or an error.
        if (::resultCallback.isInitialized) {
            resultCallback.get()?.let {
                if (it is GroupRepository)
                    it.observeStatus().setValue(data)
                else if (it is ContactListRepository)
                    it.observeStatus().setValue(data)
            }
        }
    }

    /**
     * Sets the pending requests on the callback directly, on the calling thread, without going
     * through the task machinery. An absent or empty event id gives an empty list.
     */
    fun loadPendingContactsCb(callBack: ContactListRepository) {
        val list = ArrayList<DataRow>()
        EventManager.getInstance().eventId?.let {
            if (it.isNotEmpty()) {
                // Always ordered by dateconnected, ascending, whatever sortKey holds.
                val modules = queryContactsSorted(it, "pending", "dateconnected") as ArrayList<DataRow>
                callBack.getContactList().setValue(modules)
            } else
                callBack.getContactList().setValue(list)
        } ?: callBack.getContactList().setValue(list)
    }

    /**
     * Sets two things on a ContactRepository: the number of pending requests for the current event
     * through getCount, and the sent requests through getContactsByGroup. It does nothing when no
     * event is selected, when the caller is gone, or when the caller is of another type.
     */
    private fun loadPendingContacts() {
        val eventId = EventManager.getInstance().eventId ?: return
        val callBack = resultCallback.get() ?: return
        if (callBack is ContactRepository) {
            val pendingCount = AppDatabase.countRows(
                "contacts",
                "eventid=? AND status=?",
                arrayOf(eventId, "pending")
            )
            callBack.getCount().setValue((pendingCount))

            val sentContacts = queryContactsByStatus(eventId, "sent")
            val modules = HashMap<String, ArrayList<DataRow>>()
            // The list is keyed by the current sortKey. queryContactsByStatus chose the ordering
            // from the same key, so the key in the map names the order the list is in.
            modules[sortKey] = sentContacts as ArrayList<DataRow>
            callBack.getContactsByGroup().setValue(modules)
        }
    }

    /**
     * discoverForEvent returns either a status string or a list of registrants. A
     * ContactRepository gets the list as it is, while a GroupRepository gets it in a one-entry map
     * keyed by sortKey.
     */
    private fun deliverEventDiscoverResult(data: Any?) {
        resultCallback.get()?.let {
            when (it) {
                is ContactRepository -> {
                    if (data is String)
                        it.observeStatus().setValue(data)
                    else if (data is List<*>)
                        it.getContacts().setValue(data as List<DataRow>)
                }
                is GroupRepository -> {
                    if (data is String)
                        it.observeStatus().setValue(data)
                    else if (data is List<*>) {
                        val modules = HashMap<String, List<DataRow>>()
                        modules[sortKey] = data as List<DataRow>
                        it.getContactsByGroup().setValue(modules)
                    }
                }
            }
        }
    }

    /**
     * For a GroupRepository, a list result is published keyed by sortKey, and its size is
     * published as the count. For example, 12 discovered badge contacts set getCount to 12.
     */
    private fun deliverBadgeDiscoverResult(data: Any?) {
        resultCallback.get()?.let {
            if (it is GroupRepository) {
                if (data is String)
                    it.observeStatus().setValue(data)
                else if (data is List<*>) {
                    val modules = HashMap<String, List<DataRow>>()
                    modules[sortKey] = data as List<DataRow>
                    it.getContactsByLetter().setValue((modules))

                    val count = data.size
                    it.getCount().setValue(count)
                }
            }
        }
    }

    /**
     * Delivers only when the value is an ArrayList. The emptyList() that getContacts returns when
     * no event is selected is not an ArrayList, so in that case nothing is delivered.
     */
    private fun deliverContactsList(data: Any?) {
        resultCallback.get()?.let {
            if (it is ContactRepository) {
                if (data is ArrayList<*>) {
                    val modules = HashMap<String, ArrayList<DataRow>>()
                    modules[sortKey] = data as ArrayList<DataRow>
                    it.getContactsByLetter().setValue(modules)
                }
            }
        }
    }

    /**
     * Returns the application context captured at construction.
     */
    override fun getContext(): Context {
        return appContext
    }

    // Registrant Download
    fun downloadRegistrants(contactResultCallback: ContactRepository) {
        // A second download while one is running is only logged, and its caller is not registered.
        if (BackgroundTaskUtil.isTaskRunning("TASK_DOWNLOAD_REGISTRANT"))
            AppConstants.Logger.log(
                "Networking",
                "Download registrant already going on"
            )
        else {
            resultCallback = WeakReference(contactResultCallback)
            BackgroundTaskUtil.executeTask(
                this,
                "TASK_DOWNLOAD_REGISTRANT", null
            )
        }
    }

    /**
     * Returns one of three status strings. With no event the result is UNKNOWN. Offline, the
     * result is SUCCESS if registrants for the event are already cached and INTERNET_UNAVAILABLE
     * if not. Online, the result depends on whether any registrants exist after the sync.
     */
    private fun downloadRegistrant(): String {
        val eventId = EventManager.getInstance().eventId ?: return "ERROR_DOWNLOAD_REGISTRANT_UNKNOWN"

        if (NetworkState.isNetworkConnected()) {
            // The return value of sync() is not checked. Success is judged afterwards by counting
            // the registrant rows cached for the event.
            RegistrantDownloadList(appContext, eventId).sync()
        } else {
            val count =
                AppDatabase.countWhere("registrant", "eventid", eventId)
            return if (count > 0)
                "DOWNLOAD_REGISTRANT_SUCCESS"
            else
                "ERROR_DOWNLOAD_REGISTRANT_INTERNET_UNAVAILABLE"
        }

        val count = AppDatabase.countWhere("registrant", "eventid", eventId)
        return if (count > 0) {
            // Also refreshes the connected contacts from the server. The list it returns is thrown
            // away, so the task result stays a status string.
            getContacts()
            "DOWNLOAD_REGISTRANT_SUCCESS"
        } else
            "ERROR_DOWNLOAD_REGISTRANT_UNKNOWN"
    }

    /**
     * Returns 0 when no event is selected. Otherwise it counts the locally cached pending rows for
     * the event, with no server call.
     */
    fun countPendingContacts(): Int {
        val eventId = EventManager.getInstance().eventId ?: return 0
        return AppDatabase.countRows("contacts", "eventid=? AND status=?", arrayOf(eventId, "pending"))
    }

    // Badges

    /**
     * @param ids badge ids to discover contacts for
     */
    private fun discoverForBadges(ids: List<String>): Any {
        // Posts the event id, the interests flag and the given badge ids to the discover endpoint.
        // On success it caches the returned registrants under status BADGE and returns them as a
        // list. Every failure returns a status string, which deliverBadgeDiscoverResult tells
        // apart from the list by type.
        val eventId = EventManager.getInstance().eventId ?: return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"

        if (NetworkState.isNetworkConnected()) {
            val interests = getShowInterests(eventId)
            val nameValuePairs = ArrayList<BasicNameValuePair>()
            nameValuePairs.add(BasicNameValuePair("eventid", eventId))
            // Integer.parseInt turns the event setting into a number, which is sent back as
            // decimal text. For example, a stored "1" is sent as "1".
            nameValuePairs.add(BasicNameValuePair("showinterests", interests.toString()))

            // Each id becomes its own indexed field. For example, ["A7", "B2"] adds badgeids[0]=A7
            // and badgeids[1]=B2, and an empty list adds none.
            ids.forEachIndexed { index, id ->
                nameValuePairs.add(BasicNameValuePair("badgeids[$index]", id))
            }

            val response = ServerApi.requestByMethod(
                "POST", "networking/1.0/contact/discover", nameValuePairs, appContext
            )

            AppConstants.Logger.log(
                "Networking",
                "Discover For Badge Response : $response"
            )

            try {
                if (StringUtil.isBlankOrNull(response))
                    return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"

                val jsonObject = JSONObject(response)
                // Success needs status "200" and a data object. The list from saveRegistrants then
                // becomes the task result.
                return if (jsonObject.optString("status", "") == "200") {
                    val data = jsonObject.optJSONObject("data")
                        ?: return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
                    saveRegistrants(data, eventId, "BADGE")
                } else
                    "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
            } catch (e: Exception) {
                AppConstants.Logger.log(
                    "Networking",
                    "Error while Discover For Badge : " + e.message
                )
            }

            // Reached after a caught exception, for example a response that is not valid JSON.
            return "ERROR_DISCOVER_CONTACT_FOR_BADGE_UNKNOWN"
        } else
            return "ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE"

    }

    /**
     * commit() writes synchronously. If PrefsHelper returns no preferences, the call does nothing.
     */
    fun setFirstLaunch(isFirst: Boolean) {
        val pref =
            PrefsHelper.getPreferences(appContext, "NETWORKING_PREFERENCE")
                ?: return

        pref.edit().putBoolean("NETWORKING_PREFERENCE_FIRST_LAUNCH", isFirst).commit()
    }

    /**
     * Stores the user's choice, which isShowInterestPref reads with a default of true.
     */
    fun setShowInterestPref(show: Boolean) {
        val pref =
            PrefsHelper.getPreferences(appContext, "NETWORKING_PREFERENCE")
                ?: return

        pref.edit().putBoolean("NETWORKING_PREFERENCE_SHOW_INTEREST", show).commit()
    }

    /**
     * Calls ServerApi.request directly rather than through BackgroundTaskUtil. The local note with
     * this guid is deleted only when the server answers status "200". Any other answer, a blank
     * response or a parse failure is only logged.
     */
    fun removeNote(guid: String) {
        val nameValuePairs = ArrayList<BasicNameValuePair>()

        nameValuePairs.add(BasicNameValuePair("appid", AppConstants.appId))
        nameValuePairs.add(BasicNameValuePair("guid", guid))

        val response = ServerApi.request(
            "removeNote",
            nameValuePairs,
            appContext
        )
        AppConstants.Logger.log("Networking", "Response remove request : $response")
        try {
            if (StringUtil.isBlankOrNull(response))
                return

            try {
                val data = JSONObject(response)
                if (data.optString("status") == "200") {
                    AppDatabase.deleteByColumn("note", "guid", guid)
                    AppConstants.Logger.log("Networking", "Note  Removed from server")
                } else {
                    AppConstants.Logger.log(
                        "Networking",
                        "Note not  Removed from server"
                    )
                }
            } catch (e: Exception) {
                AppConstants.Logger.log("Networking", "Not not Added " + e.message)
            }
        } catch (e: Exception) {
            AppConstants.Logger.log("Networking", "Not not Removed : " + e.message)
        }

    }

    /**
     * Sends the note fields together with the registrant email and the current event id to
     * addNote. It returns "success" only for status "200"; a blank response, other statuses and
     * parse errors give "error". It does not write the local note table; saveNote does that.
     */
    fun addNote(
        id: String,
        title: String,
        text: String,
        type: String,
        typeId: String,
        userId: String,
        guId: String,
        moduleTypeId: String
    ): String {
        val nameValuePairs = ArrayList<BasicNameValuePair>()

        nameValuePairs.add(BasicNameValuePair("appid", AppConstants.appId))
        nameValuePairs.add(BasicNameValuePair("objectid", typeId))
        nameValuePairs.add(BasicNameValuePair("object", type))
        nameValuePairs.add(BasicNameValuePair("title", title))
        nameValuePairs.add(BasicNameValuePair("message", text))
        nameValuePairs.add(BasicNameValuePair("guid", guId))
        nameValuePairs.add(BasicNameValuePair("userid", userId))
        nameValuePairs.add(BasicNameValuePair("email", LoginManager.getEmailRegistrant(appContext)))
        nameValuePairs.add(BasicNameValuePair("eventid", EventManager.getInstance().eventId))

        val response = ServerApi.request(
            "addNote",
            nameValuePairs,
            appContext
        )
        AppConstants.Logger.log("Networking", "Response add request  : $response")
        var result = "error"
        if (StringUtil.isBlankOrNull(response))
            return "error"

        try {
            val data = JSONObject(response)
            if (data.optString("status") == "200") {
                AppConstants.Logger.log("Note  Added to server", "")
                result = "success"
            } else {
                AppConstants.Logger.log("Note not  Added to server", "")
            }
        } catch (e: Exception) {
            AppConstants.Logger.log("Networking", "Not not Added " + e.message)
        }
        return result
    }

    /**
     * Saves the coordinates as decimal strings under two keys, with a separate commit for each.
     */
    fun saveLocation(location: Location) {
        val preferences = PrefsHelper.getPreferences(
            appContext,
            "NETWORKING_PREFERENCE"
        ) ?: return

        preferences.edit().putString("NETWORKING_PREFERENCE_LAT", location.latitude.toString()).commit()
        preferences.edit().putString("NETWORKING_PREFERENCE_LONG", location.longitude.toString()).commit()
    }

    /**
     * Matches notes by typeid and by a type that starts with "registrant". The current event id is
     * passed to getRowWhere as its extra argument.
     */
    fun getNoteForRegistrant(typeid: String): DataRow {
        return AppDatabase.getRowWhere(
            "note",
            "typeid ='$typeid' AND type like 'registrant%'  AND eventid",
            EventManager.getInstance().eventId
        )
    }

    // Networking

    private fun discoverForEvent(): Any {
        // Posts the event id and the interests flag, without badge ids, to the same discover
        // endpoint as discoverForBadges. It returns either the registrants cached under status
        // EVENT or a status string.
        val eventId = EventManager.getInstance().eventId ?: return "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"

        if (NetworkState.isNetworkConnected()) {
            val interests = getShowInterests(eventId)
            val nameValuePairs = ArrayList<BasicNameValuePair>()
            nameValuePairs.add(BasicNameValuePair("eventid", eventId))
            nameValuePairs.add(BasicNameValuePair("showinterests", interests.toString()))

            val response =
                ServerApi.requestByMethod("POST", "networking/1.0/contact/discover", nameValuePairs, appContext)

            AppConstants.Logger.log(
                "Networking",
                "Discover for Event Response : $response"
            )

            try {
                if (StringUtil.isBlankOrNull(response))
                    return "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"

                val jsonObject = JSONObject(response)
                if (jsonObject.optString("status", "") == "200") {
                    val contacts = jsonObject.optJSONObject("data")
                        ?: return "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"
                    return saveRegistrants(contacts, eventId, "EVENT")
                } else if (jsonObject.optString("status", "") == "500") {
                    val error = jsonObject.optString("error", "")
                    if ("No registrants found" == error)
                        return "ERROR_DISCOVER_CONTACT_FOR_EVENT_NO_CONTACT"
                }
            } catch (e: Exception) {
                AppConstants.Logger.log(
                    "Networking",
                    "Error while Discover for Event : " + e.message
                )
            }

            return "ERROR_DISCOVER_CONTACT_FOR_EVENT_UNKNOWN"
        } else
            return "ERROR_DISCOVER_CONTACT_FOR_EVENT_INTERNET_UNAVAILABLE"
    }


    /**
     * Sets the status of the contacts row with the contact's id. If no row was updated, it inserts
     * a row holding only id and status. It then pairs the result code with the contact. For
     * example, accepting id 42 with no local row inserts id 42 with status "connected".
     */
    private fun upsertContact(result: String, contact: DataRow, status: String): ApiResult {
        val cv = ContentValues()
        cv.put("status", status)
        if (AppDatabase.updateRows("contacts", cv, "id=?", arrayOf(contact.getString("id"))) <= 0) {
            cv.put("id", contact.getString("id"))
            AppDatabase.insertRow("contacts", cv)
        }

        return ApiResult(result, contact)
    }

    /**
     * Deletes the local contacts row for the contact's id rather than changing its status, and
     * returns the result code together with the contact.
     */
    private fun markContactStatus(result: String, contact: DataRow): Any {
        AppDatabase.deleteByColumn("contacts", "id", contact.getString("id"))
        return ApiResult(result, contact)
    }


    /**
     * Every path returns an ApiResult that carries the contact, so callers can always tell which
     * row the result is for. It checks, in this order: the event id, the requestid, network
     * access, the response, the JSON status and finally data "OK".
     */
    private fun acceptRequest(contact: DataRow): ApiResult {
        val eventId = EventManager.getInstance().eventId
            ?: return ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)

        if (!contact.has("requestid"))
            return ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)

        if (NetworkState.isNetworkConnected()) {
            val nameValuePairs = ArrayList<BasicNameValuePair>()
            nameValuePairs.add(BasicNameValuePair("eventid", eventId))
            nameValuePairs.add(BasicNameValuePair("requestid", contact.getString("requestid")))

            val response = ServerApi.requestByMethod(
                "POST", "networking/1.0/contactrequest/accept", nameValuePairs, appContext
            )

            AppConstants.Logger.log(
                "Networking",
                "Accept Request Response : $response"
            )

            if (StringUtil.isBlankOrNull(response))
                return ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)

            try {
                val jsonObject = JSONObject(response)
                return if (jsonObject.optString("status", "") == "200") {
                    val status = jsonObject.optString("data", "")
                    if (StringUtil.isBlankOrNull(status))
                        return ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)

                    // The server must answer data "OK". The local row then becomes "connected",
                    // and the code ERROR_ACCEPT_REQUEST_SUCCESS is the success value.
                    if (status == "OK")
                        upsertContact(
                            "ERROR_ACCEPT_REQUEST_SUCCESS",
                            contact,
                            "connected"
                        )
                    else
                        ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
                } else
                    ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
            } catch (e: Exception) {
                AppConstants.Logger.log(
                    "Networking",
                    "Error while Accept Request : " + e.message
                )
            }

            // Reached only after a parse exception, which has been logged.
            return ApiResult("ERROR_ACCEPT_REQUEST_UNKNOWN", contact)
        } else
            return ApiResult("ERROR_ACCEPT_REQUEST_INTERNET_UNAVAILABLE", contact)
    }

    /**
     * Sends the row's id as registrantid. On data "OK" it removes the local contacts row through
     * markContactStatus; otherwise it returns a status string.
     */
    private fun deleteContact(contact: DataRow): Any {
        val eventId = EventManager.getInstance().eventId
            ?: return "ERROR_CONTACT_DELETE_UNKNOWN"

        if (!contact.has("id"))
            return "ERROR_CONTACT_DELETE_UNKNOWN"

        if (NetworkState.isNetworkConnected()) {
            val nameValuePairs = ArrayList<BasicNameValuePair>()
            nameValuePairs.add(BasicNameValuePair("eventid", eventId))
            nameValuePairs.add(BasicNameValuePair("registrantid", contact.getString("id")))

            val response = ServerApi.requestByMethod(
                    "POST", "networking/1.0/contact/delete", nameValuePairs, appContext
            )

            AppConstants.Logger.log(
                    "Networking",
                    "Delete Contact Response : $response"
            )

            if (StringUtil.isBlankOrNull(response))
                return "ERROR_CONTACT_DELETE_UNKNOWN"

            try {
                val jsonObject = JSONObject(response)
                return if (jsonObject.optString("status", "") == "200") {
                    val status = jsonObject.optString("data", "")
                    if (StringUtil.isBlankOrNull(status))
                        return "ERROR_CONTACT_DELETE_UNKNOWN"

                    if (status == "OK")
                        markContactStatus("ERROR_CONTACT_DELETE_SUCCESS", contact)
                    else
                        "ERROR_CONTACT_DELETE_UNKNOWN"
                } else
                    "ERROR_CONTACT_DELETE_UNKNOWN"
            } catch (e: Exception) {
                AppConstants.Logger.log(
                        "Networking",
                        "Error while Delete Contact : " + e.message
                )
            }

            return "ERROR_CONTACT_DELETE_UNKNOWN"
        } else
            return "ERROR_CONTACT_DELETE_INTERNET_UNAVAILABLE"
    }




    /**
     * Sends the requestid and, on data "OK", sets the row's status to an empty string. That row
     * then matches none of the pending, sent or connected queries, but it stays in the table.
     */
    private fun denyRequest(contact: DataRow): Any {
        val eventId = EventManager.getInstance().eventId
            ?: return "ERROR_DENY_REQUEST_UNKNOWN"

        if (!contact.has("requestid"))
            return "ERROR_DENY_REQUEST_UNKNOWN"

        if (NetworkState.isNetworkConnected()) {
            val nameValuePairs = ArrayList<BasicNameValuePair>()
            nameValuePairs.add(BasicNameValuePair("eventid", eventId))
            nameValuePairs.add(BasicNameValuePair("requestid", contact.getString("requestid")))

            val response = ServerApi.requestByMethod(
                    "POST", "networking/1.0/contactrequest/deny", nameValuePairs, appContext
            )

            AppConstants.Logger.log("Networking", "Deny Request Response : $response")

            if (StringUtil.isBlankOrNull(response))
                return "ERROR_DENY_REQUEST_UNKNOWN"

            try {
                val jsonObject = JSONObject(response)
                return if (jsonObject.optString("status", "") == "200") {
                    val status = jsonObject.optString("data", "")
                    if (StringUtil.isBlankOrNull(status))
                        return "ERROR_DENY_REQUEST_UNKNOWN"

                    if (status == "OK")
                        upsertContact("ERROR_DENY_REQUEST_SUCCESS", contact, "")
                    else
                        "ERROR_DENY_REQUEST_UNKNOWN"
                } else
                    "ERROR_DENY_REQUEST_UNKNOWN"
            } catch (e: Exception) {
                AppConstants.Logger.log(
                        "Networking",
                        "Error while Deny Request : " + e.message
                )
            }

            return "ERROR_DENY_REQUEST_UNKNOWN"
        } else
            return "ERROR_DENY_REQUEST_INTERNET_UNAVAILABLE"
    }





    /**
     * Uses GET, unlike the other contact actions. It sends the row's id as registrantid and, on
     * data "OK", deletes the local contacts row.
     */
    private fun cancelRequest(contact: DataRow): Any {
        val eventId = EventManager.getInstance().eventId
            ?: return "ERROR_CANCEL_REQUEST_UNKNOWN"

        if (!contact.has("id"))
            return "ERROR_CANCEL_REQUEST_UNKNOWN"

        if (NetworkState.isNetworkConnected()) {
            val nameValuePairs = ArrayList<BasicNameValuePair>()
            nameValuePairs.add(BasicNameValuePair("eventid", eventId))
            nameValuePairs.add(BasicNameValuePair("registrantid", contact.getString("id")))

            val response = ServerApi.requestByMethod(
                    "GET", "networking/1.0/contactrequest/cancel", nameValuePairs, appContext
            )

            AppConstants.Logger.log(
                    "Networking",
                    "Cancel Request Response : $response"
            )

            if (StringUtil.isBlankOrNull(response))
                return "ERROR_CANCEL_REQUEST_UNKNOWN"

            try {
                val jsonObject = JSONObject(response)
                return if (jsonObject.optString("status", "") == "200") {
                    val status = jsonObject.optString("data", "")
                    if (StringUtil.isBlankOrNull(status))
                        return "ERROR_CANCEL_REQUEST_UNKNOWN"

                    if (status == "OK")
                        markContactStatus(
                            "ERROR_CANCEL_REQUEST_SUCCESS",
                            contact
                        )
                    else
                        "ERROR_CANCEL_REQUEST_UNKNOWN"
                } else
                    "ERROR_CANCEL_REQUEST_UNKNOWN"
            } catch (e: Exception) {
                AppConstants.Logger.log(
                    "Networking",
                    "Error while Cancel Request : " + e.message
                )
            }

            return "ERROR_CANCEL_REQUEST_UNKNOWN"
        } else
            return "ERROR_CANCEL_REQUEST_INTERNET_UNAVAILABLE"
    }

    /**
     * Sends the event, zero coordinates, the device time zone and the target's registrantid. On
     * success the local row is set to "sent", so the contact moves into the sent lists.
     */
    private fun sendRequest(contact: DataRow): ApiResult {
        val eventId = EventManager.getInstance().eventId
            ?: return ApiResult("ERROR_SENT_REQUEST_UNKNOWN", contact)

        if (!contact.has("id"))
            return ApiResult("ERROR_SENT_REQUEST_UNKNOWN", contact)

        if (NetworkState.isNetworkConnected()) {
            val nameValuePairs = ArrayList<BasicNameValuePair>()
            nameValuePairs.add(BasicNameValuePair("eventid", eventId))
            nameValuePairs.add(BasicNameValuePair("lat", "0"))
            nameValuePairs.add(BasicNameValuePair("lng", "0"))
            // A time-zone id such as "America/New_York", from the device default.
            nameValuePairs.add(BasicNameValuePair("timezone", currentTimezone()))
            nameValuePairs.add(
                BasicNameValuePair(
                    "registrantid",
                    contact.getString("id")
                )
            )

            val response = ServerApi.requestByMethod(
                    "POST", "networking/1.0/contactrequest/send", nameValuePairs, appContext
            )

            AppConstants.Logger.log(
                    "Networking",
                    "Sent Request Response : $response"
            )

            if (StringUtil.isBlankOrNull(response))
                return ApiResult("ERROR_SENT_REQUEST_UNKNOWN", contact)

            try {
                val jsonObject = JSONObject(response)
                return if (jsonObject.optString("status", "") == "200") {
                    val status = jsonObject.optJSONObject("data")
                    // Success is shown by a data object that contains registrantid. The accept,
                    // deny, cancel and delete calls instead expect data to be the string "OK".
                    if (status != null && status.has("registrantid"))
                        upsertContact(
                            "ERROR_SENT_REQUEST_SUCCESS",
                            contact,
                            "sent"
                        )
                    else
                        ApiResult("ERROR_SENT_REQUEST_UNKNOWN", contact)
                } else
                    ApiResult("ERROR_SENT_REQUEST_UNKNOWN", contact)
            } catch (e: Exception) {
                AppConstants.Logger.log(
                    "Networking",
                    "Error while Sent Request : " + e.message
                )
            }

            return ApiResult("ERROR_SENT_REQUEST_UNKNOWN", contact)
        } else
            return ApiResult("ERROR_SENT_REQUEST_INTERNET_UNAVAILABLE", contact)

    }

    // Contact exchange

    private fun uploadContactExchangeData(exchange: ApiResult): Any {
        // Requires an event and an external id from LoginManager, plus network access. It uploads
        // one badge id together with an indexed list of other badge ids.
        val eventId = EventManager.getInstance().eventId ?: return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"

        if (LoginManager.getExternalId(appContext) == null) {
            AppConstants.Logger.log("Networking", "External Id not found")
            return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
        }

        if (NetworkState.isNetworkConnected()) {
            val nameValuePairs = ArrayList<BasicNameValuePair>()
            nameValuePairs.add(BasicNameValuePair("eventid", eventId))
            // The ApiResult holds two inputs. Its response is sent as badgeId, and its output must
            // be a List<String>, sent as badgeIds[0], badgeIds[1] and so on. This cast runs
            // outside the try block.
            nameValuePairs.add(BasicNameValuePair("badgeId", exchange.response))

            (exchange.output as List<String>).forEachIndexed { index, badgeId ->
                nameValuePairs.add(BasicNameValuePair("badgeIds[$index]", badgeId))
            }

            val response = ServerApi.requestByMethod(
                "POST", "loopd/relationships/upload", nameValuePairs, appContext
            )

            AppConstants.Logger.log(
                "Networking",
                "Upload contact exchange data : $response"
            )

            if (StringUtil.isBlankOrNull(response))
                return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"

            try {
                val jsonObject = JSONObject(response)
                // Only results.total is read. A total of 3 gives
                // ApiResult(ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_SUCCESS, 3), while 0 or less gives
                // the ERROR_GET_BADGE_ID_NO_DATA_FOUND string. A response without results.total
                // gives UNKNOWN.
                if (jsonObject.has("results") && jsonObject.getJSONObject("results").has("total")) {
                    val total = jsonObject.getJSONObject("results").getInt("total")
                    if (total <= 0)
                        return "ERROR_GET_BADGE_ID_NO_DATA_FOUND"
                    return ApiResult("ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_SUCCESS", total)
                }
                return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
            } catch (e: Exception) {
                AppConstants.Logger.log(
                    "Networking",
                    "Error while Upload contact exchange data : " + e.message
                )
                return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_UNKNOWN"
            }
        } else
            return "ERROR_UPLOAD_CONTACT_EXCHANGE_DATA_INTERNET_UNAVAILABLE"
    }

    // Contact

    private fun getContacts(): List<DataRow> {
        // Every failure path, whether offline, a blank response, a non-200 status, missing data or
        // a parse error, falls back to the cached connected contacts. Callers therefore always get
        // a list. Only a 200 with a data object refreshes the cache, through syncContacts.
        val eventId = EventManager.getInstance().eventId
        if (eventId == null) {
            return emptyList()
        }

        if (NetworkState.isNetworkConnected()) {
            val interests = getShowInterests(eventId)
            val nameValuePairs = ArrayList<BasicNameValuePair>()
            nameValuePairs.add(BasicNameValuePair("eventid", eventId))
            nameValuePairs.add(BasicNameValuePair("showinterests", interests.toString()))

            val response = ServerApi.requestByMethod(
                "GET", "networking/1.0/contact/get", nameValuePairs, appContext
            )

            AppConstants.Logger.log("Networking", "Contact Get Response : $response")

            if (!StringUtil.isBlankOrNull(response)) {
                try {
                    val jsonObject = JSONObject(response)
                    if ("200" == jsonObject.optString("status", "")) {
                        val data = jsonObject.optJSONObject("data")
                            ?: return queryContactsByStatus(eventId, "connected")
                        return syncContacts(data, eventId)
                    } else
                        return queryContactsByStatus(eventId, "connected")
                } catch (e: Exception) {
                    AppConstants.Logger.log("Networking", "Error while Contact Get : " + e.message)
                }
            } else
                return queryContactsByStatus(eventId, "connected")
        } else
            return queryContactsByStatus(eventId, "connected")

        return queryContactsByStatus(eventId, "connected")
    }

    /**
     * Returns true until setFirstLaunch(false) has been stored, and false when the preferences
     * cannot be opened.
     */
    fun isFirstLaunch(): Boolean {
        val preferences = PrefsHelper.getPreferences(
            appContext,
            "NETWORKING_PREFERENCE"
        ) ?: return false

        return preferences.getBoolean("NETWORKING_PREFERENCE_FIRST_LAUNCH", true)
    }

    /**
     * The user's own switch, on by default. shouldShowInterests also requires the event setting.
     */
    fun isShowInterestPref(): Boolean {
        val preferences = PrefsHelper.getPreferences(
            appContext,
            "NETWORKING_PREFERENCE"
        ) ?: return false
        return preferences.getBoolean("NETWORKING_PREFERENCE_SHOW_INTEREST", true)
    }

    // Interests are shown only when the event allows it and the user has not turned them off
    fun shouldShowInterests(): Boolean = isShowInterests() && isShowInterestPref()

    /**
     * Returns true only when both LauncherModules checks pass for the codes given.
     */
    fun isFeatureEnabled() = LauncherModules.hasLauncher("35") && LauncherModules.hasNotesLauncher("100")

    /**
     * Three conditions must all hold: the event's showchatondetail setting, which counts as on
     * when missing; a LauncherModules check; and the event's messaging enablechat setting, which
     * counts as off when missing. Without a selected event, chat is reported as disabled.
     */
    fun isChatEnabled(): Boolean {
        val eventId = EventManager.getInstance().eventId
        if (eventId == null) {
            return false
        } else {
            val settings = AppDatabase.getRowWhere("networkingSettings", "eventid", eventId)
            return ("1" == settings.getString("showchatondetail", "1") && LauncherModules.hasLauncher("101")
                    && "1" == AppDatabase.getRowWhere("messagingsettings", "eventid", eventId).getString("enablechat", "0"))
        }
    }

    /**
     * A missing showinterests setting counts as "1", so interests are shown unless the event turns
     * them off.
     */
    fun isShowInterests(): Boolean {
        val eventId = EventManager.getInstance().eventId
        return eventId != null && "1" == AppDatabase.getRowWhere("networkingSettings", "eventid", eventId).getString("showinterests", "1")
    }

    /**
     * Same pattern as isShowInterests, using showemailondetail, which also counts as on when
     * missing.
     */
    fun isShowEmail(): Boolean {
        val eventId = EventManager.getInstance().eventId
        return eventId != null && "1" == AppDatabase.getRowWhere("networkingSettings", "eventid", eventId).getString("showemailondetail", "1")
    }

    /**
     * Uses Integer.parseInt, so the stored value must be a decimal integer. The default "1"
     * applies when the setting is absent.
     */
    private fun getShowInterests(eventId: String): Int {
        val s = AppDatabase.getRowWhere("networkingSettings", "eventid", eventId).getString("showinterests", "1")!!
        return Integer.parseInt(s)
    }

    /**
     * Unlike the other settings, a missing defaultdiscoverable counts as "0".
     */
    fun isDefaultDiscoverable(): Boolean {
        val eventId = EventManager.getInstance().eventId
        return eventId != null && "1" == AppDatabase.getRowWhere("networkingSettings", "eventid", eventId).getString("defaultdiscoverable", "0")
    }

    /**
     * Reads the flag from the registrant that LoginManager returns; a missing flag counts as not
     * discoverable.
     */
    fun isDiscoverable(context: Context): Boolean {
        val contact = LoginManager.getRegistrant(context)
        val value = contact.getString("isdiscoverable", "0")
        return value == "1"
    }

    /**
     * Returns the IANA id of the device's default time zone, sent with contact requests.
     */
    private fun currentTimezone(): String {
        return TimeZone.getDefault().id
    }

    /**
     * Replaces the cached connected contacts for the event with the server's list, then stores any
     * interests and moods. It always returns the connected rows read back from the database,
     * sorted according to sortKey.
     */
    private fun syncContacts(data: JSONObject, eventId: String): List<DataRow> {
        val contacts = data.optJSONArray("contacts") ?: return queryContactsByStatus(eventId, "connected")
        // An empty contacts array leaves the cached connected rows as they are. A non-empty array
        // deletes all of them first, so contacts dropped on the server disappear locally only when
        // at least one contact remains.
        if (contacts.length() > 0) {
            clearContactStatus(eventId, "connected")
            val cv = ContentValues()
            cv.put("eventid", eventId)
            cv.put("status", "connected")
            val map = HashMap<String, ContentValues>()
            // Extra column values added to every upserted contacts record, keyed by table name.
            map["contacts"] = cv
            JsonSyncParser2.upsertRecords("contacts", contacts, map)
            val interests = data.optJSONArray("interests")
            if (interests != null && interests.length() > 0) {
                JsonSyncParser2.parseRecordArray("interests", interests)
            }

            val moods = data.optJSONArray("moods")
            if (moods != null && moods.length() > 0) {
                JsonSyncParser2.parseRecordArray("mood", moods)
            }
        }
        return queryContactsByStatus(eventId, "connected")
    }

    /**
     * Stores interests first, in a transaction of their own. It then stores the registrants under
     * the given status and returns them as contact rows. A missing or empty registrants array
     * gives an empty list, even when interests were saved.
     */
    private fun saveRegistrants(data: JSONObject, eventId: String, status: String): List<DataRow> {
        val interests = data.optJSONArray("interests")
        if (interests != null && interests.length() > 0) {
            AppDatabase.beginTransaction()
            try {
                JsonSyncParser2.parseRecordArray("interests", interests)
                AppDatabase.setTransactionSuccessful()
            } finally {
                AppDatabase.endTransaction()
            }
        }

        val registrants = data.optJSONArray("registrants") ?: return emptyList()

        val count = registrants.length()
        if (count > 0) {
            // With a known contacts table, the rows go into the table named by tempTableName and
            // are read back with a join. Otherwise each registrant is looked up one at a time by
            // id.
            if (AppDatabase.isKnownTable("contacts")) {
                AppDatabase.beginTransaction()
                try {
                    val table = AppDatabase.tempTableName("contacts")
                    // Only rows with the same status are cleared, so an EVENT discovery leaves
                    // BADGE rows in place, and a BADGE discovery leaves EVENT rows.
                    AppDatabase.deleteByColumn(table, "status", status)
                    val cv = ContentValues()
                    cv.put("status", status)
                    val map = HashMap<String, ContentValues>()
                    map[table] = cv
                    JsonSyncParser2.upsertRecords(table, registrants, map)
                    AppDatabase.setTransactionSuccessful()
                } finally {
                    AppDatabase.endTransaction()
                }

                // queryEventContacts reads tmp_contacts and orders by the column chosen from
                // sortKey.
                return queryContactsBySort(eventId, status)
            } else {
                // Entries that are not objects, or have no id, are skipped. Ids with no cached
                // registrant still add an empty DataRow from getRegistrantById.
                val contacts = ArrayList<DataRow>(count)
                for (i in 0 until count) {
                    val jObj = registrants.optJSONObject(i) ?: continue
                    if (jObj.has("id")) {
                        val contactId = jObj.getString("id")
                        contacts.add(getRegistrantById(eventId, contactId))
                    }
                }

                return contacts
            }
        }

        return emptyList()
    }

    /**
     * Both values pass through DatabaseUtils.sqlEscapeString, which wraps them in single quotes
     * and doubles any quote inside, before they go into the SQL. Returns the first row, or an
     * empty DataRow when the registrant is not cached for the event.
     */
    private fun getRegistrantById(eventId: String, registrantId: String): DataRow {
        val id = DatabaseUtils.sqlEscapeString(registrantId)
        val event = DatabaseUtils.sqlEscapeString(eventId)
        val query = "select registrant.id, registrant.firstname, registrant.name, registrant.imageurl, registrant.function, registrant.company, " +
            "(SELECT contacts.status FROM contacts JOIN registrant ON $id = contacts.id) AS status, " +
            "(SELECT contacts.requestid FROM contacts JOIN registrant ON $id = contacts.id) AS requestid, " +
            "(SELECT GROUP_CONCAT(name) FROM (SELECT * FROM interests INNER JOIN registrant ON $id = interests.registrantid AND registrant.id = interests.registrantid AND interests.isdeleted = '0')) AS interests " +
            "from registrant where (registrant.id == $id AND registrant.eventid == $event)"
        val rows = AppDatabase.rawQueryRows(query)
        return if (rows.size > 0) rows[0] else DataRow()
    }

    /**
     * SORT_DEFAULT and any unknown key keep firstname. There is no SORT_MOST_RECENT case here, so
     * that key also orders by firstname.
     */
    private fun queryContactsBySort(eventId: String, status: String): List<DataRow> {
        var orderBy = "firstname"
        when (sortKey) {
            "SORT_FIRST_NAME" -> orderBy = "firstname"
            "SORT_LAST_NAME" -> orderBy = "name"
            "SORT_COMPANY" -> orderBy = "company"
        }
        return queryEventContacts(eventId, status, orderBy)
    }

    /**
     * Always sorts ascending by the given column and ignores sortKey. It does not change
     * pendingSortKey either.
     */
    private fun queryContactsSorted(eventId: String, status: String, orderColumn: String): List<DataRow> {
        return queryContactsOrdered(eventId, status, orderColumn, "ASC")
    }
    
    /**
     * Joins the discovered rows in tmp_contacts with registrant, leaving out the logged-in
     * registrant. For each row it adds the contacts status and requestid, and the interest names
     * joined with GROUP_CONCAT.
     */
    private fun queryEventContacts(eventId: String, status: String, orderColumn: String): List<DataRow> {
        val myId = LoginManager.getRegistrantId(appContext)
        val selectAll = "select registrant.id, registrant.firstname, registrant.name, registrant.imageurl, registrant.function, " +
            "registrant.company,(SELECT contacts.status FROM contacts JOIN tmp_contacts ON (tmp_contacts.id = contacts.id AND registrant.id = " +
            "contacts.id)) AS status,(SELECT contacts.requestid FROM contacts JOIN tmp_contacts ON (tmp_contacts.id = contacts.id AND registrant" +
            ".id = contacts.id)) AS requestid,(SELECT GROUP_CONCAT(name) FROM (SELECT * FROM interests JOIN tmp_contacts ON ((tmp_contacts" +
            ".id = interests.registrantid) AND (registrant.id = interests.registrantid) AND (interests.isdeleted = '0'))))" +
            " AS interests"
        val sql: String
        // "EVENT" ignores tmp_contacts.status, so it returns every discovered row for the event.
        // Other values, such as "BADGE", keep only rows with that status.
        sql = if ("EVENT" == status)
            "$selectAll from tmp_contacts INNER JOIN registrant ON (tmp_contacts.id = registrant.id AND registrant.id != '$myId' AND registrant" +
                    ".eventid = '$eventId') ORDER BY CASE WHEN $orderColumn IS " +
                    "NULL THEN 3 WHEN $orderColumn = '' THEN 2 ELSE 1 END, $orderColumn COLLATE NOCASE ASC"
        else
            "$selectAll from tmp_contacts INNER JOIN registrant ON (tmp_contacts" +
                    ".id = registrant.id AND registrant.id != '$myId' AND tmp_contacts.status = '$status' " +
                      "AND registrant.eventid = '$eventId') ORDER BY CASE WHEN $orderColumn IS NULL THEN 3 WHEN $orderColumn = '' " +
                      "THEN 2 ELSE 1 END, $orderColumn COLLATE NOCASE ASC"
        return AppDatabase.rawQueryRows(sql)
    }

    /**
     * Select ordered list of Contacts table
     *
     * @param eventId
     * @param status
     * @param orderColumn
     * @param order
     */
    private fun queryContactsOrdered(
        eventId: String,
        status: String,
        orderColumn: String,
        order: String
    ): List<DataRow> {
        // Takes the registrant profile columns, every contacts column, the registrant note text
        // and the interest names, joined with GROUP_CONCAT.
        val selectAll = "select registrant.id, registrant.firstname, registrant.name, registrant.imageurl, registrant.function, " +
                "registrant.company, registrant.email, registrant.phonenr, contacts.*, " +
                "(SELECT note.text FROM note JOIN contacts ON (note.type = 'registrants' AND contacts.id = note.typeid AND registrant.id = note.typeid)) AS note" +
                ", (SELECT GROUP_CONCAT(name) FROM (SELECT * FROM interests JOIN contacts" +
                " ON (contacts.id = interests.registrantid AND registrant.id = interests.registrantid AND interests.isdeleted = '0'))) AS interests"
        // Rows are ordered with non-empty values first, then empty strings, then nulls, and within
        // the first group by value ignoring case. For example, "bob", null, "" and "Alice" come
        // out as Alice, bob, "", null.
        val rows = AppDatabase.rawQueryRows(
            "$selectAll from contacts INNER JOIN registrant ON (contacts.id = registrant.id AND contacts.status = '$status' " +
                "AND registrant.eventid = '$eventId') ORDER BY CASE WHEN $orderColumn IS NULL THEN 3 " +
                "WHEN $orderColumn = '' THEN 2 ELSE 1 END, $orderColumn COLLATE NOCASE $order"
        )
        return rows
    }

    /**
     * Copies every cached connected contact of the current event into the device address book. It
     * does nothing when no event is selected.
     */
    fun loadConnectedContacts(contactResultCallback: ContactRepository) {
        EventManager.getInstance().eventId?.let { eventId ->
            addContactsToAddressBook(contactResultCallback, queryContactsByStatus(eventId, "connected"))
        }
    }

    private fun addContactsToAddressBook(contactResultCallback: ContactRepository, contacts: List<DataRow>) {
        // map is used only to run the call once per contact, and its list of results is not kept.
        // Each contact gets its own batch.
        contacts.map { addContactToAddressBook(contactResultCallback, it) }
    }

    private fun addContactToAddressBook(contactResultCallback: ContactRepository, contact: DataRow) {
        val operations = ArrayList<ContentProviderOperation>()
        // Operation 0 creates a raw contact with a null account type and name, which Android
        // treats as a local device contact.
        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        )

        // withValueBackReference(RAW_CONTACT_ID, 0) fills in the id of the raw contact created by
        // operation 0, so every data row attaches to it.
        val nameBuilder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        // Joins first name and last name with one space, dropping nulls. For example, "Ann" and
        // "Lee" give "Ann Lee".
        val fullName = arrayOf(contact.getString("firstname", ""), contact.getString("name", "")).filterNotNull().joinToString(" ")
        operations.add(nameBuilder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fullName).build())

        val email = contact.getString("email", "")
        operations.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                .build()
        )

        // Adds one work organization row with the company and the function as title.
        if (contact.getString("company", "") != null || contact.getString("function", "") != null) {
            val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getString("company", ""))
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.getString("function", ""))
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
            operations.add(builder.build())
        }

        // Passes the batch to the repository, which applies it; nothing is written to the address
        // book in this method.
        contactResultCallback.applyBatch2(operations)
    }

    fun getConnectedContacts(): List<DataRow> {
        val eventId = EventManager.getInstance().eventId ?: return emptyList()
        return queryContactsByStatus(eventId, "connected")
    }


    /**
     * Builds CSV rows from the cached connected contacts and writes them to a file. Failure sets
     * ERROR_EXPORT_TO_EMAIL on the repository; success passes the file to exportToFile.
     */
    fun exportContacts(contactResultCallback: ContactRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val connectedContacts = queryContactsByStatus(eventId, "connected")
        // The flags here (email on, phone off) must match the ones passed to exportContactsCsv
        // below, or the columns will not line up with the header.
        val rows = toCsvRows(connectedContacts)
        val file = exportContactsCsv(rows, true, false)
        if (file == null) {
            contactResultCallback.observeStatus().setValue("ERROR_EXPORT_TO_EMAIL")
        } else {
            contactResultCallback.exportToFile(file)
        }
    }

    private fun toCsvRows(contacts: List<DataRow>): List<Array<String>> {
        return contacts.map { contactToCsvRow(it, true, false) }
    }

    /**
     * Builds the fields in header order: name, then email and phone when asked for, then title,
     * company and note. A row without an id becomes an empty array, which writeRecord receives as
     * an empty record.
     */
    private fun contactToCsvRow(row: DataRow, includeEmail: Boolean, includePhone: Boolean): Array<String> {
        val registrantId = row.getString("id") ?: return emptyArray()
        val firstName = row.getString("firstname", "")
        val lastName = row.getString("name", "")
        val email = row.getString("email", "")
        val phone = row.getString("phonenr", "")
        val title = row.getString("function", "")
        val company = row.getString("company", "")
        // Runs one database lookup per exported contact.
        val note = getContactNote(registrantId)

        val fields = ArrayList<String>()
        fields.add(arrayOf(firstName, lastName).filterNotNull().joinToString(" "))
        if (includeEmail) fields.add(email)
        if (includePhone) fields.add(phone)
        fields.add(title)
        fields.add(company)
        fields.add(note)
        return fields.toTypedArray()
    }
    
    private fun exportContactsCsv(contacts: List<Array<String>>, includeEmail: Boolean, includePhone: Boolean): File? {
        // The export goes to a fixed path at the external storage root, so each export overwrites
        // the previous file.
        val path = Environment.getExternalStorageDirectory().absolutePath + File.separator + "ContactsExport.csv"
        val output = File(path)
        var writer: QuotingCsvWriter? = null
        try {
            val fs = FileOutputStream(output)
            // UTF-8 byte order mark
            fs.write(0xef)
            fs.write(0xbb)
            fs.write(0xbf)

            // QuotingCsvWriter writes through an OutputStreamWriter on the same stream, after the
            // byte order mark.
            writer = QuotingCsvWriter(OutputStreamWriter(fs))
            // Chooses the header columns to match the fields contactToCsvRow adds for the same two
            // flags.
            val headers = when {
                includeEmail && includePhone -> arrayOf("NAME", "EMAIL", "PHONE", "TITLE", "COMPANY", "NOTE")
                includeEmail -> arrayOf("NAME", "EMAIL", "TITLE", "COMPANY", "NOTE")
                includePhone -> arrayOf("NAME", "PHONE", "TITLE", "COMPANY", "NOTE")
                else -> arrayOf("NAME", "TITLE", "COMPANY", "NOTE")
            }
            writer.writeRecord(headers)

            for (row in contacts) writer.writeRecord(row)
            // The finally block closes the writer, which flushes the rows, after the return value
            // has been worked out and before the method returns.
            return output
        } catch (e: Exception) {
            AppConstants.Logger.log("Networking", "exportContactsToEmail error: ${e.message}")
        } finally {
            writer?.close()
        }
        return null
    }
    
    /**
     * Looks up the first note of type "registrants" for this registrant; the default "" is used
     * when there is no note.
     */
    private fun getContactNote(registrantId: String): String {
        return AppDatabase.getFirstMatch(
            "note",
            "type =? AND typeid =?",
            arrayOf("registrants", registrantId)
        ).getString("text", "")
    }
    
    
    /**
     * Maps sortKey to an ORDER BY column: first name, last name, company or dateconnected.
     * SORT_DEFAULT and any unknown key fall back to dateconnected. For example, SORT_COMPANY
     * orders by company, ascending, ignoring case.
     */
    private fun queryContactsByStatus(eventId: String, status: String): List<DataRow> {
        var orderBy = "dateconnected"
        when (sortKey) {
            "SORT_FIRST_NAME" -> orderBy = "firstname"
            "SORT_LAST_NAME" -> orderBy = "name"
            "SORT_COMPANY" -> orderBy = "company"
            "SORT_MOST_RECENT" -> orderBy = "dateconnected"
        }

        // Records the key just used. fetchContacts and fetchContactRequests copy it back into
        // sortKey.
        pendingSortKey = sortKey
        return queryContactsOrdered(eventId, status, orderBy, "ASC")
    }

    /**
     * Deletes this event's contacts rows that have the given status. Rows of other statuses or
     * other events stay.
     */
    private fun clearContactStatus(eventId: String, status: String) {
        AppDatabase.deleteMatching("contacts", "eventid=? AND status=?", arrayOf(eventId, status))
    }

    /**
     * Returns SUCCESS only when a registrant row with the contact's id was actually updated. If no
     * registrant is cached for that id, the result is UNKNOWN, even though the server accepted the
     * change.
     */
    private fun updateDiscoverableStatus(contact: DataRow, status: Boolean): String {
        val where = arrayOf(contact.getString("id"))
        val cv = ContentValues()
        if (status)
            cv.put("isdiscoverable", "1")
        else
            cv.put("isdiscoverable", "0")
        if (AppDatabase.updateRows("registrant", cv, "id =?", where) > 0)
            return "ERROR_UPDATE_DISCOVERABLE_SUCCESS"
        else
            return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
    }

    // Discoverable

    private fun updateDiscoverable(status: Boolean): String {
        // Sends discoverable "1" or "0" for the logged-in registrant. Once the server has
        // confirmed with data "OK", it updates the locally cached flag as well.
        val eventId = EventManager.getInstance().eventId
            ?: return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"

        // The registrant comes from the TCApplication context; its id is needed only for the local
        // update, since the request itself sends no registrant id.
        val contact = LoginManager.getRegistrant(TCApplication.getInstance().applicationContext)
        if (!contact.has("id"))
            return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"

        if (NetworkState.isNetworkConnected()) {
            val nameValuePairs = ArrayList<BasicNameValuePair>()
            nameValuePairs.add(BasicNameValuePair("eventid", eventId))
            nameValuePairs.add(BasicNameValuePair("discoverable", if (status) "1" else "0"))
            val response = ServerApi.requestByMethod(
                    "POST", "networking/1.0/registrant/updatediscoverable", nameValuePairs, appContext
            )

            AppConstants.Logger.log(
                    "Networking",
                    "Update Discoverable Response : $response"
            )

            if (StringUtil.isBlankOrNull(response))
                return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"

            try {
                val jsonObject = JSONObject(response)
                return if (jsonObject.optString("status", "") == "200") {
                    val status1 = jsonObject.optString("data", "")
                    if (StringUtil.isBlankOrNull(status1))
                        return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"

                    if (status1 == "OK")
                        updateDiscoverableStatus(contact, status)
                    else
                        "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
                } else
                    "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
            } catch (e: Exception) {
                AppConstants.Logger.log(
                        "Networking",
                        "Error while Update Discoverable : " + e.message
                )
            }

            return "ERROR_UPDATE_DISCOVERABLE_UNKNOWN"
        } else
            return "ERROR_UPDATE_DISCOVERABLE_INTERNET_UNAVAILABLE"
    }

    // Request

    private fun saveContactRequests(data: JSONObject, eventId: String): String {
        // Both lists are cleared before any check on the arrays, so a response without requests or
        // sent leaves no pending or sent rows for the event.
        clearContactStatus(eventId, "pending")
        clearContactStatus(eventId, "sent")
        val requests = data.optJSONArray("requests")
        if (requests != null && requests.length() > 0) {
            val cv = ContentValues()
            cv.put("eventid", eventId)
            cv.put("status", "pending")
            // upsertRecordsWithLink receives the "id" and "registrantid" field names along with
            // the event and status values added to each record.
            JsonSyncParser2.upsertRecordsWithLink(
                "contacts",
                requests,
                cv,
                "id",
                "registrantid"
            )
        }
        val sent = data.optJSONArray("sent")
        if (sent != null && sent.length() > 0) {
            val cv = ContentValues()
            cv.put("eventid", eventId)
            cv.put("status", "sent")
            JsonSyncParser2.upsertRecordsWithLink(
                "contacts",
                sent,
                cv,
                "id",
                "registrantid"
            )
        }
        val interests = data.optJSONArray("interests")
        if (interests != null && interests.length() > 0) {
            JsonSyncParser2.parseRecordArray("interests", interests)
        }
        val moods = data.optJSONArray("moods")
        if (moods != null && moods.length() > 0) {
            JsonSyncParser2.parseRecordArray("mood", moods)
        }
        return "ERROR_GET_CONTACT_REQUEST_SUCCESS"
    }

    /**
     * Fetches incoming and sent requests for the event and rewrites their cached rows through
     * saveContactRequests. It returns only a status string, since onTaskComplete reloads the lists
     * from the database instead of using the value.
     */
    private fun getContactRequests(): Any {
        val eventId = EventManager.getInstance().eventId ?: return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"

        if (NetworkState.isNetworkConnected()) {
            val nameValuePairs = ArrayList<BasicNameValuePair>()
            nameValuePairs.add(BasicNameValuePair("eventid", eventId))
            val response = ServerApi.requestByMethod(
                    "GET", "networking/1.0/contactrequest/get", nameValuePairs, appContext
            )

            AppConstants.Logger.log(
                    "Networking",
                    "Contact Request Get Response : $response"
            )

            try {
                if (StringUtil.isBlankOrNull(response))
                    return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"

                val jsonObject = JSONObject(response)
                if ("200" == jsonObject.optString("status", "")) {
                    val data = jsonObject.optJSONObject("data")
                        ?: return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"

                    return saveContactRequests(data, eventId)
                } else
                    return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"
            } catch (e: Exception) {
                AppConstants.Logger.log(
                        "Networking",
                        "Error while Contact Request Get : " + e.message
                )
            }

            return "ERROR_GET_CONTACT_REQUEST_UNKNOWN"
        } else
            return "ERROR_GET_CONTACT_REQUEST_INTERNET_UNAVAILABLE"
    }

    /**
     * Registers the caller and starts the fetch unless one is already running. Either way, sortKey
     * is then reset from pendingSortKey.
     */
    fun fetchContactRequests(contactResultCallback: ContactRepository) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_GET_CONTACT_REQUEST"))
            AppConstants.Logger.log(
                "Networking",
                "Contact request get already going on"
            )
        else {
            resultCallback = WeakReference(contactResultCallback)
            BackgroundTaskUtil.executeTask(
                this,
                "TASK_GET_CONTACT_REQUEST", null
            )
        }
        // Runs even when the fetch was skipped. It restores the key last recorded by
        // queryContactsByStatus, which is the key that the deliver methods use for their maps.
        sortKey = pendingSortKey
    }

    /**
     * Same pattern as fetchContactRequests, for the connected contacts list.
     */
    fun fetchContacts(contactResultCallback: ContactRepository) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_CONTACT_GET"))
            AppConstants.Logger.log(
                "Networking",
                "Contact get already going on"
            )
        else {
            resultCallback = WeakReference(contactResultCallback)
            BackgroundTaskUtil.executeTask(
                this,
                "TASK_CONTACT_GET", null
            )
        }
        sortKey = pendingSortKey
    }

    /**
     * Shares its task id with startGroupDiscovery, so either one blocks the other while it runs.
     * deliverEventDiscoverResult tells the callers apart by type.
     */
    fun startEventDiscovery(contactResultCallback: ContactRepository) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_DISCOVER_CONTACT_FOR_EVENT"))
            AppConstants.Logger.log(
                "Networking",
                "Discover Contact already going on"
            )
        else {
            resultCallback = WeakReference(contactResultCallback)
            BackgroundTaskUtil.executeTask(
                this,
                "TASK_DISCOVER_CONTACT_FOR_EVENT", null
            )
        }
    }

    /**
     * Registers a GroupRepository, which receives the discovered list as a map keyed by sortKey.
     */
    fun startGroupDiscovery(discoverResultCallback: GroupRepository) {
        if (BackgroundTaskUtil.isTaskRunning("TASK_DISCOVER_CONTACT_FOR_EVENT"))
            AppConstants.Logger.log(
                "Networking",
                "Discover Contact already going on"
            )
        else {
            resultCallback = WeakReference(discoverResultCallback)
            BackgroundTaskUtil.executeTask(
                this,
                "TASK_DISCOVER_CONTACT_FOR_EVENT", null
            )
        }
    }

    /**
     * Delete runs in parallel mode with no duplicate guard. Each call replaces the registered
     * caller.
     */
    fun requestDeleteContact(contactResultCallback: ContactRepository, contact: DataRow) {
        resultCallback = WeakReference(contactResultCallback)
        BackgroundTaskUtil.executeParallelTask(
                this,
                "TASK_DELETE_CONTACT", contact
        )
    }

    // Interests

    fun getInterests(eventId: String, registrantId: String): DataRow {
        // Joins the names of one registrant's non-deleted interests for the event with commas. An
        // aggregate without GROUP BY always returns one row, whose interests value is null when
        // nothing matches. The ids are escaped by sqlEscapeString.
        val query =
            "SELECT GROUP_CONCAT(name)AS interests FROM (SELECT * FROM interests where registrantid =${DatabaseUtils.sqlEscapeString(registrantId)}" +
                " AND isdeleted = '0' AND eventid=${DatabaseUtils.sqlEscapeString(eventId)})"

        val rows = AppDatabase.rawQueryRows(query)
        return if (rows.size > 0) rows[0] else DataRow()
    }

    // Moods


    fun getMoods(eventId: String, registrantId: String): DataRow {
        // Same shape as getInterests, reading the mood table into a moods column.
        val query =
            "SELECT GROUP_CONCAT(name)AS moods FROM (SELECT * FROM mood where registrantid =${DatabaseUtils.sqlEscapeString(registrantId)}" +
                "  AND isdeleted = '0' AND eventid=${DatabaseUtils.sqlEscapeString(eventId)}) "
        val rows = AppDatabase.rawQueryRows(query)
        return if (rows.size > 0) rows[0] else DataRow()
    }

    // Notes

    fun getLiveNote(typeid: String, guId: String?): LiveData<DataRow> {
        // Builds the filter from typeid, a "registrant" type prefix and the guid, plus the current
        // event id. It returns the single row wrapped by DataRow.toLiveData, so the value does not
        // change when the note is saved later.
        val query =
            "typeid ='$typeid' AND type like 'registrant%' AND guid ='$guId' AND eventid"

        val row = AppDatabase.getRowWhere(
            "note",
            query,
            EventManager.getInstance().eventId
        )

        return DataRow.toLiveData(row)
    }


    fun saveNote(
        id: String,
        title: String,
        text: String,
        type: String,
        typeId: String,
        userId: String,
        guId: String,
        moduleTypeId: String
    ) {
        // Writes the note locally only; addNote sends it to the server.
        val cv = ContentValues()

        cv.put("type", type)

        cv.put("typeid", typeId)

        cv.put("title", title)

        cv.put("text", text)

        cv.put("moduletypeid", moduleTypeId)

        cv.put("eventid", EventManager.getInstance().eventId)

        // Whether the note exists is decided by guid, but the update then matches on id. Both must
        // refer to the same row for the update to take effect. The insert stores both id and guid.
        val count = AppDatabase.countWhere("note", "guid", guId)
        if (count != 0) {
            AppDatabase.updateWhere("note", cv, "id='$id'")
        } else {
            cv.put("id", id)
            cv.put("guid", guId)
            AppDatabase.insertRow("note", cv)
        }
    }

    // Sorting

    fun loadSentByFirstName(contactResultCallback: ContactRepository) {
        // The sent load functions use a fixed map key for their column rather than sortKey, and
        // publish through getContactsByGroup.
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, ArrayList<DataRow>>()
        modules["SORT_FIRST_NAME"] = queryContactsSorted(eventId, "sent", "firstname") as ArrayList<DataRow>
        contactResultCallback.getContactsByGroup().setValue(modules)
    }

    fun loadSentByLastName(contactResultCallback: ContactRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, ArrayList<DataRow>>()
        modules["SORT_LAST_NAME"] = queryContactsSorted(eventId, "sent", "name") as ArrayList<DataRow>
        contactResultCallback.getContactsByGroup().setValue((modules))
    }

    fun loadSentByRecent(contactResultCallback: ContactRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, ArrayList<DataRow>>()
        modules["SORT_MOST_RECENT"] = queryContactsSorted(eventId, "sent", "dateconnected") as ArrayList<DataRow>
        contactResultCallback.getContactsByGroup().setValue((modules))
    }

    fun loadSentByCompany(contactResultCallback: ContactRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, ArrayList<DataRow>>()
        modules["SORT_COMPANY"] = queryContactsSorted(eventId, "sent", "company") as ArrayList<DataRow>
        contactResultCallback.getContactsByGroup().setValue((modules))
    }

    /**
     * The connected load functions follow the same pattern but publish through
     * getContactsByLetter.
     */
    fun loadConnectedByFirstName(contactResultCallback: ContactRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, ArrayList<DataRow>>()
        modules["SORT_FIRST_NAME"] = queryContactsSorted(eventId, "connected", "firstname") as ArrayList<DataRow>
        contactResultCallback.getContactsByLetter().setValue(modules)
    }

    fun loadConnectedByLastName(contactResultCallback: ContactRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, ArrayList<DataRow>>()
        modules["SORT_LAST_NAME"] = queryContactsSorted(eventId, "connected", "name") as ArrayList<DataRow>
        contactResultCallback.getContactsByLetter().setValue((modules))
    }

    fun loadConnectedByRecent(contactResultCallback: ContactRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, ArrayList<DataRow>>()
        modules["SORT_MOST_RECENT"] = queryContactsSorted(eventId, "connected", "dateconnected") as ArrayList<DataRow>
        contactResultCallback.getContactsByLetter().setValue((modules))
    }

    fun loadConnectedByCompany(contactResultCallback: ContactRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, ArrayList<DataRow>>()
        modules["SORT_COMPANY"] = queryContactsSorted(eventId, "connected", "company") as ArrayList<DataRow>
        contactResultCallback.getContactsByLetter().setValue((modules))
    }

    /**
     * The badge load functions read tmp_contacts rows with status BADGE, ordered by the given
     * column, and publish through getContactsByLetter.
     */
    fun loadBadgesByFirstName(discoverCallback: GroupRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, List<DataRow>>()
        modules["SORT_FIRST_NAME"] = queryEventContacts(eventId, "BADGE", "firstname")
        discoverCallback.getContactsByLetter().setValue(modules)
    }

    fun loadBadgesByRecent(discoverCallback: GroupRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, List<DataRow>>()
        modules["SORT_MOST_RECENT"] = queryEventContacts(eventId, "BADGE", "dateconnected")
        discoverCallback.getContactsByLetter().setValue((modules))
    }

    fun loadBadgesByLastName(discoverCallback: GroupRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, List<DataRow>>()
        modules["SORT_LAST_NAME"] = queryEventContacts(eventId, "BADGE", "name")
        discoverCallback.getContactsByLetter().setValue((modules))
    }

    fun loadBadgesByCompany(discoverCallback: GroupRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, List<DataRow>>()
        modules["SORT_COMPANY"] = queryEventContacts(eventId, "BADGE", "company")
        discoverCallback.getContactsByLetter().setValue((modules))
    }

    /**
     * The event load functions read every discovered row for the event, whatever its status, and
     * publish through getContactsByGroup.
     */
    fun loadEventByFirstName(discoverCallback: GroupRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, List<DataRow>>()
        modules["SORT_FIRST_NAME"] = queryEventContacts(eventId, "EVENT", "firstname")
        discoverCallback.getContactsByGroup().setValue((modules))
    }

    fun loadEventByCompany(discoverCallback: GroupRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, List<DataRow>>()
        modules["SORT_COMPANY"] = queryEventContacts(eventId, "EVENT", "company")
        discoverCallback.getContactsByGroup().setValue((modules))
    }

    fun loadEventByLastName(discoverCallback: GroupRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, List<DataRow>>()
        modules["SORT_LAST_NAME"] = queryEventContacts(eventId, "EVENT", "name")
        discoverCallback.getContactsByGroup().setValue((modules))
    }

    fun loadEventByRecent(discoverCallback: GroupRepository) {
        val eventId = EventManager.getInstance().eventId ?: return
        val modules = HashMap<String, List<DataRow>>()
        modules["SORT_MOST_RECENT"] = queryEventContacts(eventId, "EVENT", "dateconnected")
        discoverCallback.getContactsByGroup().setValue((modules))
    }

    /**
     * Looks up one cached registrant by escaped id and event. It wraps the first row, or an empty
     * DataRow when none is found, in LiveData.
     */
    fun getLiveRegistrantById(eventId: String, registrantId: String): LiveData<DataRow> {
        val rows = AppDatabase.rawQueryRows(
            "select * from registrant where (registrant.id == ${DatabaseUtils.sqlEscapeString(registrantId)} AND " +
                "registrant.eventid == ${DatabaseUtils.sqlEscapeString(eventId)})"
        )
        var value = DataRow()
        if (rows.size > 0) value = rows[0]
        return DataRow.toLiveData(value)

    }

    /**
     * Returns an empty ArrayList when no event is selected. The by-name getters below follow the
     * same pattern for sent, connected and event lists.
     */
    fun getBadgeContactsByName(): ArrayList<DataRow> {
        return EventManager.getInstance().eventId?.let { eventId ->
            queryEventContacts(eventId, "BADGE", "name") as ArrayList<DataRow>
        } ?: ArrayList(0)
    }

    fun getSentContactsByName(): ArrayList<DataRow> {
        return EventManager.getInstance().eventId?.let { eventId ->
            queryContactsSorted(eventId, "sent", "name") as ArrayList<DataRow>
        } ?: ArrayList(0)
    }

    fun getConnectedContactsByName(): ArrayList<DataRow> {
        return EventManager.getInstance().eventId?.let { eventId ->
            queryContactsSorted(eventId, "connected", "name") as ArrayList<DataRow>
        } ?: ArrayList(0)
    }

    fun getEventContactsByName(): ArrayList<DataRow> {
        return EventManager.getInstance().eventId?.let { eventId ->
            queryEventContacts(eventId, "EVENT", "name") as ArrayList<DataRow>
        } ?: ArrayList(0)
    }

    /**
     * Checks only the local cache, counting connected rows for the current event.
     */
    fun hasConnectedContacts(): Boolean {
        val eventId = EventManager.getInstance().eventId ?: return false
        return AppDatabase.countRows("contacts", "eventid=? AND status=?", arrayOf(eventId, "connected")) > 0
    }

    /**
     * Runs work one item at a time on the single-thread executor, outside BackgroundTaskUtil, with
     * no result or callback.
     */
    fun runOnExecutor(f: () -> Unit) {
        executor.execute { f() }
    }

    companion object {


        /**
         * Shared by all instances. It is the map key for lists delivered after a task, and
         * queryContactsByStatus and queryContactsBySort choose their ORDER BY column from it.
         */
        var sortKey = "SORT_DEFAULT"
        /**
         * Written by queryContactsByStatus and copied back into sortKey by the fetch starters.
         */
        var pendingSortKey = "SORT_DEFAULT"

        private fun clearPreferences(context: Context) {
            val preferences = PrefsHelper.getPreferences(
                context,
                "NETWORKING_PREFERENCE"
            ) ?: return
            preferences.edit().clear().commit()
        }

        /**
         * Clears the whole networking preference file; the contact tables in the database are not
         * touched.
         */
        fun clearData(context: Context, id: String?) {
            clearPreferences(context)
        }
    }
}
