/*
 * Fetches form definitions from the server, stores them and their screens, fields and field
 * options in local tables, and sends filled-in forms back. getFormByLinkedObject and
 * getFormByLauncher first look in the local forms table for an earlier submission when only one is
 * allowed, then call fetchForm and persist the result through saveFormResponse, falling back to
 * the database when the fetch fails. submitFormData flattens per-screen answers, encodes image
 * fields and posts them through submitForm, which records accepted or duplicate submissions with
 * saveSubmission. Rows left in formsubmissionV1 with submitted=0 are retried by submitPending,
 * which startSubmission runs as a background task through doTask. Sticky field values live in a
 * SharedPreferences file named per event.
 */
package app.form;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppConstants.Logger;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.BackgroundTaskUtil;
import com.melvovio.app.utils.BackgroundTaskUtil.TaskCallback;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import app.database.AppDatabase;
import inbox.LoginManager;
import kotlin.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class for handling form related functionality
 */
public class FormManager  implements TaskCallback
{
    /**
     * Saves a form to database
     * 
     * @param linkedObjectId
     *            The id of the linked object stored with the form
     */
    private void saveForm(JSONObject form, String launcherId, String linkedObjectId)
    {
        // The key is written before the record is parsed, so getFormByLinkedObject can read the
        // form back by linkedObjectId; getFormByLauncher passes "" here. A null form (no "form"
        // key in the response) throws NullPointerException rather than JSONException, which
        // saveFormResponse catches and turns into false.
        try
        {
            form.put("linkedObjectId", linkedObjectId);
        }
        catch (JSONException e)
        {
            // Do nothing
        }

        // Hands the record to JsonSyncParser2 under the name "forms", the same table the lookup
        // methods below query.
        JsonSyncParser2.parseNamedRecord("forms", form);
    }

    /**
     * Saves all the available field options to database
     * 
     * @param fieldOptionArray
     *            The array of field options
     */
    private void saveFieldOptions(JSONArray fieldOptionArray)
    {
        // Holds the field ids whose old options were already deleted during this call, so each
        // field's stored options are cleared once, before its first new option. For options A(f1),
        // B(f1), C(f2): delete f1, save A, save B, delete f2, save C. Without the list, saving B
        // would first delete A.
        ArrayList<String> fieldIds = new ArrayList<String>();
        // A missing array gives zero passes, so nothing is deleted and the stored options stay as
        // they were.
        int length = fieldOptionArray == null ? 0 : fieldOptionArray.length();
        for (int index = 0; index < length; index++)
        {
            // Entries that are not JSON objects are skipped and delete nothing.
            JSONObject fieldOption = fieldOptionArray.optJSONObject(index);
            if (fieldOption == null)
            {
                continue;
            }

            // A missing id comes back as "", so such options are grouped together and clear the
            // rows whose formfieldid is "".
            String fieldId = fieldOption.optString("formfieldid");
            if (!fieldIds.contains(fieldId))
            {
                AppDatabase.deleteMatching("formfieldoptions", "formfieldid=?", new String[] {
                        fieldId });
                fieldIds.add(fieldId);
            }

            JsonSyncParser2.parseNamedRecord("formfieldoptions", fieldOption);
        }
    }

    /**
     * Fetches a form from server
     * 
     * @param context
     *            instance of the Context of caller
     * @param param
     *            The parameter for fetching the form
     * @return The form details as JSON
     */
    private JSONObject fetchForm(Context context, BasicNameValuePair param)
    {
        // Prepare form data
        List<NameValuePair> formData = new ArrayList<NameValuePair>();
        // param is either launcherid or linkedobjectid, depending on which lookup method called.
        formData.add(param);
        formData.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        formData.add(new ParcelableNameValuePair("lang", AppSettingsUtils.getLanguage(context,
                EventManager.getInstance().getEventId())));

        // Make the server request
        String response = NetworkState.isNetworkConnected() ? ServerApi.postAuthenticated("form/get", formData,
                context) : null;
        // response is null when the device is offline, because the request is then never made.
        Logger.log("Form", "Get form response : " + response);

        try
        {
            // Offline or empty replies return null, which makes both lookup methods fall back to
            // the local database.
            if (StringUtil.isBlankOrNull(response))
            {
                return null;
            }

            // Status is compared as the string "200"; a numeric status is still read as a string
            // by optString.
            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.optString("status", "");
            // Check if success
            if (status.equals("200"))
            {
                // success
                return jsonResponse.optJSONObject("data");
            }
        }
        catch (Exception e)
        {
            // Parse errors and any other exception are logged and end in the same null result as a
            // failed request.
            Logger.log("Form", "Error while getting form details : " + e.getMessage());
        }

        // Reached for any status other than "200", and after a caught exception.
        return null;
    }



    /**
     * The file name includes the current event id, so sticky values and clearPrefs only touch the
     * event selected when they are called.
     */
    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("Form_" + AppConstants.prefsPrefix + "_" +EventManager.getInstance().getEventId(), Context.MODE_PRIVATE);
    }



    /**
     * Saves all the available form screens to database
     * 
     * @param formScreenArray
     *            The array of form screens
     */
    private void saveFormScreens(JSONArray formScreenArray)
    {
        // Same delete-once pattern as saveFieldOptions, keyed by formid: the first screen seen for
        // a form removes that form's old screens, and later screens of the same form are added
        // beside it.
        ArrayList<String> formIds = new ArrayList<String>();
        int length = formScreenArray == null ? 0 : formScreenArray.length();
        for (int index = 0; index < length; index++)
        {
            JSONObject formScreen = formScreenArray.optJSONObject(index);
            if (formScreen == null)
            {
                continue;
            }

            String formId = formScreen.optString("formid");
            if (!formIds.contains(formId))
            {
                AppDatabase.deleteMatching("formscreens", "formid=?", new String[] { formId });
                formIds.add(formId);
            }

            try
            {
                // Copies sortorder into order_value before the record is parsed; a missing
                // sortorder stores "".
                formScreen.put("order_value", formScreen.optString("sortorder"));
            }
            catch (JSONException jsonException)
            {
                Logger.log("Form", "Error while parsing form screen data");
            }

            JsonSyncParser2.parseNamedRecord("formscreens", formScreen);
        }
    }

    /**
     * Saves all the form fields to database
     * 
     * @param formFieldArray
     *            The array of form fields
     */
    private void saveFormFields(JSONArray formFieldArray)
    {
        // Old fields are cleared per screen id on the first field seen for each screen, so screens
        // that are absent from the response keep their stored fields.
        ArrayList<String> formScreenIds = new ArrayList<String>();
        int length = formFieldArray == null ? 0 : formFieldArray.length();
        for (int index = 0; index < length; index++)
        {
            JSONObject formField = formFieldArray.optJSONObject(index);
            if (formField == null)
            {
                continue;
            }

            String formScreenId = formField.optString("formscreenid");
            if (!formScreenIds.contains(formScreenId))
            {
                AppDatabase
                        .deleteMatching("formfields", "formscreenid=?", new String[] { formScreenId });
                formScreenIds.add(formScreenId);
            }

            try
            {
                // Same sortorder copy as for screens.
                formField.put("order_value", formField.optString("sortorder"));
            }
            catch (JSONException jsonException)
            {
                Logger.log("Form", "Error while parsing form field data");
            }

            JsonSyncParser2.parseNamedRecord("formfields", formField);
        }
    }

    /**
     * Submits the form to server
     * 
     * @param context
     *            instance of caller Context
     * @param deviceId
     *            The device id
     * @param formId
     *            The id of form to be submitted
     * @param formData
     *            The data to be submitted along with the form
     * @param launcherId
     *            The launcher id to associate with the form
     * @return The response from the server for form submission
     */
    private Object submitForm(Context context, String eventId, String formId, JSONArray formData, String deviceId,
            String launcherId, String linkedObjectId, String anonymous)
    {
        // Every value travels as a form parameter; the answers go as one JSON string under
        // "fields".
        List<NameValuePair> formSubmitData = new ArrayList<NameValuePair>();
        formSubmitData.add(new BasicNameValuePair("eventid", eventId));
        formSubmitData.add(new BasicNameValuePair("deviceid", deviceId));
        formSubmitData.add(new BasicNameValuePair("formid", formId));
        formSubmitData.add(new BasicNameValuePair("fields", formData.toString()));
        formSubmitData.add(new ParcelableNameValuePair("lang", AppSettingsUtils.getLanguage(context,
                EventManager.getInstance().getEventId())));
        // The linked object id is sent only when it is non-blank; anonymous is always added, even
        // when null.
        if (!StringUtil.isBlankOrNull(linkedObjectId))
        {
            formSubmitData.add(new BasicNameValuePair("linkedobjectid", linkedObjectId));
        }
        formSubmitData.add(new BasicNameValuePair("anonymous", anonymous));

        // When offline, nothing is sent and null is returned, so pending rows keep submitted=0 and
        // are retried later.
        String response = NetworkState.isNetworkConnected() ? ServerApi.postAuthenticated("form/submit", formSubmitData,
                context) : null;
        Logger.log("Form", "Submit form response : " + response);

        try
        {
            // A blank reply returns null, which callers treat as not sent.
            if (StringUtil.isBlankOrNull(response))
            {
                return null;
            }

            JSONObject jsonResponse = new JSONObject(response);
            String status = jsonResponse.optString("status", "");
            // Check if success
            if (status.equals("200"))
            {
                // success
                String data = jsonResponse.optString("data");
                // Returned value is always a JSONObject or null; status "1" means accepted.
                JSONObject result = new JSONObject();

                // Record the submission locally, which will restrict further submissions
                if (!StringUtil.isBlankOrNull(data))
                {
                    // Adds a separate submitted=1 row whose submitId is the server's data; the
                    // one-submission checks in the lookup methods find this row. With blank data
                    // no row is written, but "1" is still returned.
                    saveSubmission(context, formId, null, launcherId, linkedObjectId, data, "1", anonymous);
                }

                result.put("status", "1");
                return result;
            }
            else if (status.equals("400"))
            {
                // Only this exact error text is treated as a duplicate; any other 400 error falls
                // through to null.
                if ("Multiple submission not allowed.".equals(jsonResponse.optString("error", "")))
                {
                    // Mark in DB that already submitted
                    saveSubmission(context, formId, null, launcherId, linkedObjectId, "", "1", anonymous);

                    // submitPending matches on the error text "Already Submitted" to stop retrying
                    // the pending row.
                    JSONObject result = new JSONObject();
                    result.put("status", "0");
                    result.put("error", "Already Submitted");
                    return result;
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions from parsing or from saveSubmission end in a null result.
            Logger.log("Form", "Error while submitting form : " + e.getMessage());
        }

        return null;
    }

    /**
     * Saves the form fetched from the server
     * 
     * @param response
     *            The response obtained from server
     * @return status of save operation
     */
    private boolean saveFormResponse(JSONObject response, String launcherId, String linkedObjectId)
    {
        // Saves the form, then its screens, fields and field options. Each helper deletes old rows
        // only for the ids present in the response. An exception in any step stops the later steps
        // and returns false, keeping the rows already written.
        try
        {
            // Save form to database
            saveForm(response.optJSONObject("form"), launcherId, linkedObjectId);

            // Save the available form screens
            saveFormScreens(response.optJSONArray("formscreens"));

            // Save the available form fields
            saveFormFields(response.optJSONArray("formfields"));

            // Save the available options for each field
            saveFieldOptions(response.optJSONArray("formfieldoptions"));

            // true means every step ran; the lookup methods then read the form back from the
            // database.
            return true;
        }
        catch (Exception e)
        {
            Logger.log("Form", "Error while parsing form response : " + e.getMessage());
        }
        return false;
    }

    /**
     * Submits all the pending submissions available in form submission table.
     * This method fetches all the pending submissions and submits it to the server. If the submission succeeds, then it
     * updates the flag on the submission in the database.
     * 
     * @param context
     *            The instance of context of caller
     */
    private void submitPending(Context context)
    {
        // Get all pending submissions
        List<DataRow> submissions = AppDatabase.queryWhere("formsubmissionV1", "submitted", "0");
        // Pending rows are selected by submitted=0 alone, across every event; countPending limits
        // its count to the current event.
        if (submissions == null || submissions.isEmpty())
        {
            Logger.log("Form", "No pending submission found");
            return;
        }

        // Each row is sent with the event, device and anonymous values stored with it, not the
        // current ones.
        for (DataRow row : submissions)
        {
            String eventId = row.getString("eventid");
            String submissionId = row.getString("id");
            String deviceId = row.getString("deviceId");
            String formId = row.getString("formid");
            String anonymous = row.getString("anonymous");
            // Get Form data
            JSONArray formData = null;
            try
            {
                // Stored answers still hold file paths for image fields, as saveSubmission stores
                // them; they are encoded here, just before sending. A parse failure is logged by
                // the outer catch and formData stays null.
                formData = new JSONArray(row.getString("formData"));
                int length = formData.length();
                for (int index = 0; length > 0 && index < length; index++)
                {
                    try
                    {
                        JSONObject data = formData.optJSONObject(index);
                        // Only entries flagged KEY_FORM_ENCODE_FIELD_VALUE hold a file path; all
                        // other entries are sent unchanged.
                        if (data == null || data.optBoolean("KEY_FORM_ENCODE_FIELD_VALUE", false) == false)
                        {
                            continue;
                        }

                        String filePath = data.optString("value", "");
                        if (StringUtil.isBlankOrNull(filePath))
                        {
                            // A flagged entry with a blank path is kept as it is, still flagged;
                            // submitFormData instead leaves such entries out.
                            continue;
                        }

                        // The path is replaced by the file's Base64 content, and the flag is
                        // removed so the server receives only the value.
                        data.put("value", ImageUtil.encodeImageBase64(filePath));
                        data.remove("KEY_FORM_ENCODE_FIELD_VALUE");
                    }
                    catch (JSONException jsonException)
                    {
                        Logger.log("Form", "Error while adding form data : " + jsonException.getMessage());
                    }
                }
            }
            catch (JSONException e)
            {
                Logger.log("Form", "Error while getting pending submission : " + e.getMessage());
            }

            // Get the launcher id
            String launcherId = row.getString("launcherid");
            // Blank ids are not stored by saveSubmission, so these can be null; submitForm then
            // omits linkedobjectid.
            String linkedObjectId = row.getString("linkedObjectId");

            // submit the form
            Object result = submitForm(context, eventId, formId, formData, deviceId, launcherId, linkedObjectId, anonymous);

            // If success, then track it and mark the submission as submitted

            if (result != null && (result instanceof JSONObject))
            {
                // submitForm returns only JSONObject or null; null (offline or error) leaves the
                // row pending.
                JSONObject response = (JSONObject) result;
                // On success, submitForm has already inserted its own submitted=1 row; this branch
                // also marks the original pending row as done.
                if (response.optString("status", "0").equals("1"))
                {
                    //Mark Form submit Analytic
                    AnalyticsTracker.INSTANCE.trackAction("submittedform", "form", formId, new Pair<String, String>("userid", LoginManager.getUserId(TCApplication.getInstance().getApplicationContext())),
                            new Pair<String, String>("source", "Network"));

                    // If the submission was successful, then update in database
                    ContentValues values = new ContentValues();
                    // Without this update, the row would be sent again on every later run.
                    values.put("submitted", "1");
                    AppDatabase.updateRows("formsubmissionV1", values, "id=?",
                            new String[] { submissionId });
                }
                else if ("Already Submitted".equals(response.optString("error", "")))
                {
                    // Server already has this submission, so stop retrying it
                    ContentValues values = new ContentValues();
                    // A duplicate reply also marks the row as done, since resending can only
                    // repeat the same error.
                    values.put("submitted", "1");
                    AppDatabase.updateRows("formsubmissionV1", values, "id=?",
                            new String[] { submissionId });
                }
            }
        }
    }

    /**
     * Starts a background task to submit all the pending submissions to the server
     * 
     * @param context
     *            instance of caller Context
     */
    public void startSubmission(Context context)
    {
        // Only one run of this named task may be active; a second call while one runs returns
        // without queueing anything.
        if (BackgroundTaskUtil.isTaskRunning("TASK_FORM_SUBMISSION"))
        {
            Logger.log("Form", "Form submission is already in progress");
            return;
        }

        // The application context becomes the task parameter, which doTask passes to
        // submitPending.
        BackgroundTaskUtil.executeTask(this, "TASK_FORM_SUBMISSION", context.getApplicationContext());
    }

    /**
     * Submits the contents of a form to server
     * 
     * @param context
     *            instance of caller Context
     * @param formDataMap
     *            The collected data from a form
     * @param formId
     *            The id of form
     * @return The result of the submission
     */
    public Object submitFormData(Context context, String formId, HashMap<Integer, JSONArray> formDataMap,
            String launcherId, String linkedObjectId, String anonymous)
    {
        // Null or blank form ids return null, like an offline failure.
        if (StringUtil.isBlankOrNull(formId))
        {
            return null;
        }

        if (formDataMap == null || formDataMap.isEmpty())
        {
            return null;
        }

        // Prepare the form data
        JSONArray formData = new JSONArray();
        // Fields are appended screen by screen in the map's key order, which HashMap does not
        // define; screen ids are not sent.
        Set<Integer> formScreenKeys = formDataMap.keySet();
        for (Integer formScreenId : formScreenKeys)
        {
            JSONArray fieldData = formDataMap.get(formScreenId);
            if (fieldData == null)
            {
                continue;
            }

            int length = fieldData.length();
            if (length <= 0)
            {
                continue;
            }

            for (int index1 = 0; index1 < length; index1++)
            {
                try
                {
                    // Entries that are not JSON objects throw here and are logged and skipped.
                    JSONObject data = fieldData.getJSONObject(index1);
                    if (data.optBoolean("KEY_FORM_ENCODE_FIELD_VALUE", false))
                    {
                        String filePath = data.optString("value", "");
                        if (StringUtil.isBlankOrNull(filePath))
                        {
                            // A flagged field with a blank path is left out of the submission
                            // entirely.
                            continue;
                        }

                        // Changes the caller's JSONObject in place, so after this call the map's
                        // entry holds Base64 content instead of the path and no longer carries the
                        // flag.
                        data.put("value", ImageUtil.encodeImageBase64(filePath));
                        data.remove("KEY_FORM_ENCODE_FIELD_VALUE");
                    }

                    formData.put(data);
                }
                catch (JSONException jsonException)
                {
                    Logger.log("Form", "Error while adding form data : " + jsonException.getMessage());
                }
            }
        }

        // Submit the form
        return submitForm(context, EventManager.getInstance().getEventId(), formId, formData,
                AppSettingsUtils.getDeviceId(context), launcherId, linkedObjectId, anonymous);
    }

    @Override
    public Object doTask(String taskType, Object param)
    {
        // Every task type runs the pending submission, and only when the parameter is a Context,
        // as startSubmission passes it; the return value is always null.
        if (param instanceof Context)
        {
            submitPending((Context) param);
        }
        return null;
    }

    public void saveSubmission(Context context, String formId, HashMap<Integer, JSONArray> formDataMap,
            String launcherId, String linkedObjectId, String submitId, String submitted, String anonymous)
    {
        // The id is formId, an underscore and the current time in milliseconds, e.g. formId "42"
        // at time 123456 gives "42_123456". Because the time is part of the id, the lookup below
        // finds a row only if the same form is saved twice in one millisecond, so each call
        // normally inserts a new row.
        String submissionId = formId + "_" + System.currentTimeMillis();
        ContentValues valuesv1 = new ContentValues();
        valuesv1.put("id", submissionId);
        valuesv1.put("eventid", EventManager.getInstance().getEventId());
        valuesv1.put("deviceId", AppSettingsUtils.getDeviceId(context));
        valuesv1.put("formid", formId);
        // "0" queues the row for submitPending; submitForm passes "1" to record a finished
        // submission.
        valuesv1.put("submitted", submitted);
        valuesv1.put("anonymous", anonymous);

        // With a null or empty map no formData column is written; submitForm's records take this
        // path.
        if (formDataMap != null && !formDataMap.isEmpty())
        {
            JSONArray formData = new JSONArray();
            Set<Integer> formScreenKeys = formDataMap.keySet();
            for (Integer formScreenId : formScreenKeys)
            {
                JSONArray fieldData = formDataMap.get(formScreenId);
                if (fieldData == null)
                {
                    continue;
                }

                int length = fieldData.length();
                if (length <= 0)
                {
                    continue;
                }

                for (int index1 = 0; index1 < length; index1++)
                {
                    try
                    {
                        // Objects are stored as given, including flagged file paths, so
                        // submitPending encodes images at send time.
                        formData.put(fieldData.getJSONObject(index1));
                    }
                    catch (JSONException jsonException)
                    {
                        Logger.log("Form", "Error while adding form data : " + jsonException.getMessage());
                    }
                }
            }
            valuesv1.put("formData", formData.toString());
        }

        if (!StringUtil.isBlankOrNull(launcherId))
        {
            valuesv1.put("launcherid", launcherId);
        }
        if (!StringUtil.isBlankOrNull(linkedObjectId))
        {
            valuesv1.put("linkedObjectId", linkedObjectId);
        }
        if (!StringUtil.isBlankOrNull(submitId))
        {
            valuesv1.put("submitId", submitId);
        }
        // The current registrant is recorded so the lookup methods can match submissions per user;
        // when it is blank the column stays unset, which their "registrantid IS NULL" checks rely
        // on.
        String registrantId = LoginManager.getRegistrantId(context);
        if (!StringUtil.isBlankOrNull(registrantId))
        {
            valuesv1.put("registrantid", registrantId);
        }

        // Check if the submission is already available in DB, if yes, then update, else insert
        DataRow submissionInDB = AppDatabase.queryRow("formsubmissionV1",
                "formid=? AND id =?", new String[] { formId, submissionId });
        // An existing row with this form and id is overwritten with the new values; otherwise a
        // new row is inserted.
        if (submissionInDB.hasValue("formid"))
        {
            AppDatabase.updateRows("formsubmissionV1", valuesv1, "formid=? AND id =?",
                    new String[] { formId, submissionId });

            return;
        }

        AppDatabase.insertRow("formsubmissionV1", valuesv1);
    }

    public void clearPrefs(Context context)
    {
        // commit writes synchronously and clears only the current event's file.
        prefs(context).edit().clear().commit();
    }

    public int countPending()
    {
        // Without a current event no count is made and 0 is returned.
        if (StringUtil.isBlankOrNull(EventManager.getInstance().getEventId()))
        {
            return 0;
        }

        // Counts only the current event's pending rows, while submitPending sends the pending rows
        // of every event.
        List<DataRow> submissions = AppDatabase.queryFilter("formsubmissionV1",
                "submitted=? AND eventid=?", new String[] { "0", EventManager.getInstance().getEventId() });

        return submissions.size();
    }

    public String getStickyValue(Context context, String key)
    {
        // Keys are stored with the "stickyvalue_" prefix; an unknown key returns "".
        return prefs(context).getString("stickyvalue_" + key, "");
    }

    public void saveStickyValues(Context context, HashMap<String, String> stickyValues)
    {
        // All entries are written through one editor and saved by a single commit, so the new
        // values are stored together.
        Set<String> keys = stickyValues.keySet();

        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : keys)
        {
            editor.putString("stickyvalue_" + key, stickyValues.get(key));
        }
        editor.commit();
    }

    public DataRow getFormByLinkedObject(Context context, String linkedObjectId)
    {
        // A blank id returns null before any database or network access.
        if (StringUtil.isBlankOrNull(linkedObjectId))
        {
            return null;
        }

        // First check if form is available in DB
        DataRow form = AppDatabase.queryRow("forms", "linkedObjectId=?",
                new String[] { linkedObjectId });

        // When no form is stored under this linked object, the linkedobject row's
        // destinationitemid is used as the form id.
        if (form == null || !form.hasValue("id"))
        {
            DataRow linkedObjectRow = AppDatabase.getRowWhere("linkedobject", "id", linkedObjectId);
            form = AppDatabase.getRowWhere("forms", "id", linkedObjectRow.getString("destinationitemid"));
        }

        // Only the value "yes" allows repeated submissions; a missing value defaults to "no", so
        // the form is then checked for an earlier submission.
        if (form.hasValue("id"))
        { // Form found in DB
          // Check if multiple submission is true, if not, then verify if already submission was made
            if (!form.getStringOrDefault("allowmutliplesubmissions", "no").equals("yes"))
            {
                // get the current registrant id
                String registrantId = LoginManager.getRegistrantId(context);

                DataRow submissionRow = null;
                // A blank registrant matches rows saved while no registrant was set, because
                // saveSubmission leaves that column unset.
                if (StringUtil.isBlankOrNull(registrantId))
                {
                    // Check without the registrant id
                    submissionRow = AppDatabase.queryRow("formsubmissionV1",
                            "eventid=? AND linkedObjectId=? AND registrantid IS NULL",
                            new String[] { EventManager.getInstance().getEventId(), linkedObjectId });
                }
                else
                {
                    // Check with the registrant id
                    submissionRow = AppDatabase.queryRow("formsubmissionV1",
                            "eventid=? AND linkedObjectId=? AND registrantid=?", new String[] {
                                    EventManager.getInstance().getEventId(), linkedObjectId, registrantId });
                }

                // Any earlier row for this event and linked object counts, whether pending or
                // submitted.
                if (submissionRow.hasValue("formid"))
                {
                    // Already submitted
                    DataRow result = new DataRow();
                    // The returned row carries only this marker, with no form fields, and is
                    // returned before any server fetch.
                    result.values.put("KEY_ALREADY_SUBMITTED", "1");
                    return result;
                }
            }
        }

        // Try fetching the form from server, fall back to DB if that fails
        JSONObject response = fetchForm(context, new BasicNameValuePair("linkedobjectid", linkedObjectId));
        // Offline or failed fetches fall back to the stored form, first by linkedObjectId, then
        // through the linkedobject row's destinationitemid.
        if (response == null)
        {
            DataRow result = null;
            result = AppDatabase.getRowWhere("forms", "linkedObjectId", linkedObjectId);
            if (result != null && result.hasValue("id"))
            { // if form found, return it
                return result;
            }
            else
            {
                DataRow linkedObjectRow = AppDatabase.getRowWhere("linkedobject", "id", linkedObjectId);
                result = AppDatabase.getRowWhere("forms", "id", linkedObjectRow.getString("destinationitemid"));
            }
            return result;
        }

        // An empty launcher id is passed, so the saved form is tied only to the linked object.
        if (saveFormResponse(response, "", linkedObjectId))
        {
            // Read back by linkedObjectId, which saveForm wrote into the record.
            return AppDatabase.getRowWhere("forms", "linkedObjectId", linkedObjectId);
        }

        // null here means the fetch succeeded but saving its response failed.
        return null;
    }

    public DataRow getFormByLauncher(Context context, String launcherId)
    {
        if (StringUtil.isBlankOrNull(launcherId))
        {
            return null;
        }

        // First check if form is available in DB
        DataRow form = AppDatabase.queryRow("forms", "launcherid=?", new String[] { launcherId });

        // Unlike getFormByLinkedObject, an earlier submission does not stop the fetch; the form is
        // still returned, with the marker added.
        boolean alreadySubmitted = false;
        // Form found in DB
        // Check if multiple submission is true, if not, then verify if already submission was made
        if (form.hasValue("id") && !form.getStringOrDefault("allowmutliplesubmissions", "no").equals("yes"))
        {
            // get the current registrant id
            String registrantId = LoginManager.getRegistrantId(context);

            DataRow submissionRow = null;
            // Same registrant matching as getFormByLinkedObject, keyed by launcherid instead of
            // the linked object.
            if (StringUtil.isBlankOrNull(registrantId))
            {
                // Check without the registrant id
                submissionRow = AppDatabase.queryRow("formsubmissionV1",
                        "eventid=? AND launcherid=? AND registrantid IS NULL",
                        new String[] { EventManager.getInstance().getEventId(), launcherId });
            }
            else
            {
                // Check with the registrant id
                submissionRow = AppDatabase.queryRow("formsubmissionV1",
                        "eventid=? AND launcherid=? AND registrantid=?", new String[] {
                                EventManager.getInstance().getEventId(), launcherId, registrantId });
            }

            if (submissionRow.hasValue("formid"))
            {
                // Already submitted
                alreadySubmitted = true;
            }
        }

        // Try fetching the form from server, fall back to DB if that fails
        JSONObject response = fetchForm(context, new BasicNameValuePair("launcherid", launcherId));
        // Offline or failed fetches fall back only to the form stored under this launcher id.
        if (response == null)
        {
            DataRow result = null;
            result = AppDatabase.getRowWhere("forms", "launcherid", launcherId);
            if (alreadySubmitted)
            {
                // The marker is added to the form row, so callers get both the form and the
                // already-submitted flag.
                result.values.put("KEY_ALREADY_SUBMITTED", "1");
            }
            return result;
        }

        // An empty linked object id is written into the saved form record.
        if (saveFormResponse(response, launcherId, ""))
        {
            DataRow retValue = AppDatabase.getRowWhere("forms", "launcherid", launcherId);
            ;
            if (alreadySubmitted)
            {
                // The marker is set after the read-back, so it is never stored in the database.
                retValue.values.put("KEY_ALREADY_SUBMITTED", "1");
            }

            return retValue;
        }

        // null here means the fetch succeeded but saving the form failed.
        return null;
    }

    /**
     * Cancellation, start and completion need no handling; rows still at submitted=0 are picked up
     * by the next startSubmission.
     */
    @Override
    public void onTaskCancelled(String taskType, Object param)
    {
    }

    /**
     * Always returns null; submitPending works only with the Context passed through doTask.
     */
    @Override
    public Context getContext()
    {
        return null;
    }

    @Override
    public void onTaskComplete(String taskType, Object param)
    {
    }

    @Override
    public void onTaskPreExecute(String taskType)
    {
    }
}
