/*
 * Runs question-and-answer operations for an event for an asynchronous operation queue: execute
 * reads each operation's priority code and dispatches it to one private method. Most methods post
 * the request's parameters to a question/... endpoint through ServerApi.openGzipStream and read
 * the reply with readJson. A reply is accepted only when status is "200" and error is empty; the
 * returned fields are then mirrored into the local question table and a DataRow describing the
 * change is returned. The fetch path also rewrites the cached question list and the registrant
 * table, while two methods only read the local database. Results are typed as Object: null for no
 * stream or unreadable JSON, the server's error String for a rejected reply, and otherwise a
 * DataRow, a list, a JSONObject or the request object.
 */
package app.askquestion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ServerApi;

import app.database.AppDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so all state lives in the request object passed in and in the shared
 * AppDatabase, and no call depends on an earlier call through the same instance.
 */
public class QuestionApi implements AsyncInputCallback
{
	/**
	 * The context argument is not kept, and construction does no work.
	 */
	public QuestionApi(Context c)
	{

	}

	//addquestion
	private Object addQuestion(QuestionRequestObject o)
	{
		// Unlike the other server calls, this one returns the parsed reply as is, without checking
		// status or writing to the database. The caller gets the raw JSONObject, or null when the
		// stream could not be opened or the body was not valid JSON. The parameter list is copied
		// into a new ArrayList before it is sent.
		InputStream is = ServerApi.openGzipStream("question/add", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null) return readJson(is);

		return null;
	}

	//question/get
	private Object getQuestions(AsyncInputOperations o)
	{
		// Starts empty, so a successful reply whose data cannot be parsed still leaves an empty
		// list on the request object.
		List<DataRow> questions = new ArrayList<DataRow>();
		// The payload is cast here because execute passes the whole operation to this method
		// rather than the payload; a payload of another type throws ClassCastException.
		QuestionRequestObject o1 = (QuestionRequestObject)o.getPayload();
		InputStream is = ServerApi.openGzipStream("question/get", new ArrayList<ParcelableNameValuePair>(o1.getParams()),o1.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			// An unreadable body returns null, the same result as a failed connection, so the
			// return value does not tell the two apart.
			if (json == null) return null;
			// These default to empty strings; a request without these parameters leaves them
			// empty, which decides the delete branch below.
			String sessionId = "";
			String speakerId = "";
			String offset = "";
			// Scans the request parameters by case-insensitive name. The loop breaks at the first
			// offset pair, so a sessionid or speakerid placed after offset is not read. Example:
			// params [sessionid=7, offset=0] give sessionId 7 and offset 0, while [offset=0,
			// sessionid=7] leave sessionId empty.
			for (ParcelableNameValuePair pair : o1.getParams())
			{
				if (pair.getName().equalsIgnoreCase("sessionid"))
					sessionId = pair.getValue();
				if (pair.getName().equalsIgnoreCase("speakerid"))
					speakerId = pair.getValue();
				if (pair.getName().equalsIgnoreCase("offset"))
				{
					offset = pair.getValue();
					break;
				}
			}
			// optString gives an empty string for a missing key, so a reply without status fails
			// the 200 check and a reply without error passes the empty-error check.
			String status = json.optString("status");
			String error = json.optString("error");
			// Only a successful first page (offset exactly "0") clears the cached questions, so
			// the rows parsed below replace the old set instead of merging into it. Later pages,
			// such as offset "20", keep existing rows and only upsert. The session id is used when
			// present, otherwise rows are cleared by speaker id. A failing delete is logged and
			// the fetch continues.
			if(offset.equalsIgnoreCase("0") && status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")){
				if(sessionId.length()>0){
					try{
						AppDatabase.deleteByColumn("question", "question_sessionid",sessionId);
					}catch(Exception e){
						AppConstants.Logger.logError("Ask a question remove session id ", e.getMessage());
					}
				}else{
					try{
						AppDatabase.deleteByColumn("question", "question_speakerid",speakerId);
					}catch(Exception e){
						AppConstants.Logger.logError("Ask a question remove speaker id ", e.getMessage());
					}
				}
			}
			// The status test is repeated here so that rows are parsed on every successful page,
			// not only on the first one.
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				try
				{
					// Parsing and saving share one try block. If data is missing or lacks the
					// question array, the exception skips both parseQuestions and saveRegistrants,
					// and questions stays empty. If only registrant is missing, the questions are
					// already stored and kept.
					JSONObject data = json.optJSONObject("data");
					JSONArray array = data.getJSONArray("question");
					// parseQuestions also writes each question to the local table in its own
					// transaction before it returns the rows.
					questions = parseQuestions(array);
					JSONObject RegistrantArray = data.getJSONObject("registrant");
					saveRegistrants(RegistrantArray);
				}catch (Exception e)
				{
					AppConstants.Logger.logError("Ask a question","Error while parsing getQuestion api  data "+e.getMessage());
				}
				// The list is attached to the request object and that object is returned, so the
				// caller reads the results from the same payload it submitted.
				o1.setQuestions(questions);
				return o1;
			}
			else
			{
				AppConstants.Logger.logError("Ask a question","Error code  get question api status: "+status+"error: "+error);
				// A rejected reply returns the error text, which is empty when only the status
				// differed from "200".
				return error;
			}
		}
		return null;
	}

	/**
	 * Registrants arrive as one JSON object whose values, under whatever keys, are registrant
	 * objects. Each is copied field by field into the registrant table, with registrant_* keys
	 * renamed to bare column names. All writes run in one transaction that is marked successful
	 * after the loop.
	 */
	private void saveRegistrants(JSONObject registrantJsonArray) {
		Iterator<?> itr=registrantJsonArray.keys();
		AppDatabase.beginTransaction();
		while(itr.hasNext()) {
			try{
				JSONObject registrantObject = (JSONObject) registrantJsonArray.get((String) itr.next());
				ContentValues values = new ContentValues();
				values.put("id", registrantObject.optString("registrant_id"));
				values.put("external_id", registrantObject.optString("registrant_external_id"));
				values.put("eventid", registrantObject.optString("registrant_eventid"));
				values.put("scancode", registrantObject.optString("registrant_scancode"));
				values.put("name", registrantObject.optString("registrant_name"));
				values.put("firstname", registrantObject.optString("registrant_firstname"));
				values.put("imageurl", registrantObject.optString("registrant_imageurl"));
				values.put("email", registrantObject.optString("registrant_email"));
				values.put("company", registrantObject.optString("registrant_company"));
				// Looks up an existing row by id to choose between update and insert; hasValue on
				// id tells whether the lookup found a stored row. Example: a registrant_id already
				// in the table is updated in place, while a new id is inserted.
				DataRow previousRegistrantDataRow = AppDatabase.getRowWhere("registrant", "id", registrantObject.optString("registrant_id"));
				// check if registrant Id is present int table or not
				boolean isPresent = previousRegistrantDataRow.hasValue("id");
				if (isPresent) {
					AppDatabase.updateRows("registrant", values, "id=?", new String[] {registrantObject.optString("registrant_id") });
				}else{
					AppDatabase.insertRow("registrant", values);
				}
			}catch(Exception e){
				AppConstants.Logger.logError("Ask a question","Error while updating or inserting registrant data "+e.getMessage());
			}

		}
		// Committed even when some entries failed, because each failure was caught inside the
		// loop. Only the entries that threw are missing from the table.
		AppDatabase.setTransactionSuccessful();
		AppDatabase.endTransaction();
	}

	/**
	 * Posts to question/markunanswered. On success, stores the server's isanswered value for the
	 * returned question id in the local question table and returns a DataRow holding id and
	 * question_isanswered.
	 */
	private Object markUnanswered(QuestionRequestObject o)
	{
		InputStream is = ServerApi.openGzipStream("question/markunanswered", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			// Both containers are filled from the same fields: dataRow is returned to the caller,
			// and contentValues feeds the local update.
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				// Stays empty when data is absent, in which case no fields are collected.
				String questionId = "";
				try
				{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						// optString returns these values as strings whatever their JSON type, and
						// they are stored that way.
						questionId = data.optString("questionid");
						String isAnswered = data.optString("isanswered");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("question_isanswered", isAnswered);
						contentValues.put("question_isanswered",isAnswered);
					}
				}catch (Exception e)
				{
					AppConstants.Logger.logError("Ask a question","Error while parsing Question UnAnswered url "+e.getMessage());
				}
				try {
					// The update runs only when at least one column was collected. A reply without
					// data leaves the table untouched and still returns an empty DataRow.
					if (contentValues.keySet() != null && contentValues.keySet().size() > 0)
						AppDatabase.updateRows("question", contentValues, "id=?", new String[]{questionId});
				}catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question MARK UnAnswered "+e.getMessage());
				}
				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code  question unAnswer api status: "+status+"error: "+error);
				return error;
			}
		}
		return null;

	}

	//answerquestion
	private Object answerQuestion(QuestionRequestObject o)
	{
		// Posts an answer and copies the answer text, the isanswered flag and the answered
		// timestamp from the reply into the question row with the returned id.
		InputStream is = ServerApi.openGzipStream("question/answer", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try
				{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						String isAnswered = data.optString("isanswered");
						String answer = data.optString("answer");
						String answeredTimeStamp = data.optString("answeredtimestamp");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("question_answer", answer);
						dataRow.fields.put("question_isanswered", isAnswered);
						dataRow.fields.put("question_answeredtimestamp", answeredTimeStamp);
						contentValues.put("question_answer",answer);
						contentValues.put("question_isanswered",isAnswered);
						contentValues.put("question_answeredtimestamp",answeredTimeStamp);
					}
				}catch (Exception e)
				{
					AppConstants.Logger.logError("Ask a question","Error while parsing send answer response "+e.getMessage());
				}
				try {
					// Runs even when data was absent, in which case contentValues and questionId
					// are empty. Any exception from updateRows is logged rather than thrown, so
					// the DataRow is still returned.
					AppDatabase.updateRows("question", contentValues, "id=?", new String[] {questionId});
				}
				catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db send answer response "+e.getMessage());
				}

				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code send answer of question api status: "+status+"error: "+error);
				return  error;
			}
		}
		return null;

	}

	/**
	 * Same flow as markUnanswered, but against question/markanswered, and the local update is
	 * attempted whether or not data was present.
	 */
	private Object markAnswered(QuestionRequestObject o)
	{
		InputStream is = ServerApi.openGzipStream("question/markanswered", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						String isAnswered = data.optString("isanswered");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("question_isanswered", isAnswered);
						contentValues.put("question_isanswered",isAnswered);
					}
				}catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while parsing Question Mark Answered "+e.getMessage());
				}
				try{
					AppDatabase.updateRows("question", contentValues, "id=?", new String[] {questionId});
				}catch(Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question MARK ANSWERED "+e.getMessage());
				}

				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code question mark answered api status:"+status+"error: "+error);
				return error;
			}

		}
		return null;
	}


	/**
	 * On success, question_showonexternalscreen is set to the fixed value "0" rather than to a
	 * value read from the reply; only the question id comes from data.
	 */
	private Object removeFromExternalScreen(QuestionRequestObject o)
	{
		InputStream is = ServerApi.openGzipStream("question/removedfromexternalscreen", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try
				{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("question_showonexternalscreen", "0");
						contentValues.put("question_showonexternalscreen","0");
					}
				}catch (Exception e)
				{
					AppConstants.Logger.logError("Ask a question","Error while parsing response remove from  screen "+e.getMessage());
				}
				try {
					AppDatabase.updateRows("question", contentValues, "id=?", new String[] {questionId});
				}
				catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question  remove from  screen status "+e.getMessage());
				}

				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code remove question from screen api status: "+status+"error: "+error);
				return  error;
			}
		}
		return null;
	}


	//question/showonexternalscreen
	private Object showOnExternalScreen(QuestionRequestObject o)
	{
		// Counterpart of removeFromExternalScreen: writes the fixed value "1" to
		// question_showonexternalscreen for the returned question id.
		InputStream is = ServerApi.openGzipStream("question/showonexternalscreen", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try
				{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("question_showonexternalscreen", "1");
						contentValues.put("question_showonexternalscreen","1");
					}
				}catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while parsing response Send to screen "+e.getMessage());
				}
				try {
					AppDatabase.updateRows("question", contentValues, "id=?", new String[] {questionId});
				}
				catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question  Send to screen status "+e.getMessage());
				}

				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code Send to screen api status: "+status+"error: "+error);
				return error;
			}
		}
		return null;
	}

	//question/pullbackfromspeaker
	private Object pullFromSpeaker(QuestionRequestObject o)
	{
		// Posts to question/pullbackfromspeaker and stores the reply's questionstatus in
		// question_questionstatus. Like markUnanswered, it skips the local update when no column
		// was collected.
		InputStream is = ServerApi.openGzipStream("question/pullbackfromspeaker", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try
				{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						String questionStatus = data.optString("questionstatus");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("question_questionstatus", questionStatus);
						contentValues.put("question_questionstatus",questionStatus);
					}
				}catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while parsing response pull from speaker "+e.getMessage());
				}
				try{
					if (contentValues.keySet() != null && contentValues.keySet().size() > 0)
						AppDatabase.updateRows("question", contentValues, "id=?", new String[] { questionId });
				}catch(Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question pull from speaker status "+e.getMessage());
				}

				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code Pull from speaker api status: "+status+"error: "+error);
				return error;
			}
		}
		return null;
	}

	//question/deny
	private Object denyQuestion(QuestionRequestObject o)
	{
		// After a deny, stores the server-provided questionstatus, so the local status follows
		// whatever value the server reports rather than one chosen here.
		InputStream is = ServerApi.openGzipStream("question/deny", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try
				{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						String questionStatus = data.optString("questionstatus");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("question_questionstatus", questionStatus);
						contentValues.put("question_questionstatus",questionStatus);
					}
				}catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while parsing Question deny status "+e.getMessage());
				}
				try{
					AppDatabase.updateRows("question", contentValues, "id=?", new String[] { questionId });
				}catch(Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question deny status "+e.getMessage());
				}

				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code question deny api status: "+status+"error: "+error);
				return error;
			}


		}
		return null;
	}
	
	//question/approve
	private Object approveQuestion(QuestionRequestObject o)
	{
		// Same status-copy flow as denyQuestion, against question/approve. The returned DataRow
		// holds id and question_questionstatus.
		InputStream is = ServerApi.openGzipStream("question/approve", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try
				{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						String questionStatus = data.optString("questionstatus");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("question_questionstatus", questionStatus);
						contentValues.put("question_questionstatus",questionStatus);
					}
				}catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while parsing Question Approved status "+e.getMessage());
				}
				try{
					AppDatabase.updateRows("question", contentValues, "id=?", new String[] { questionId });
				}catch(Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question Approved status "+e.getMessage());
				}

				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code question approved api status: "+status+"error: "+error);
				return error;
			}


		}
		return null;
	}

	
	//question/delete
	private Object deleteQuestion(QuestionRequestObject o){
		// Deletes remotely, then removes the local row whose id matches the reply's questionid.
		// Here data is read with getJSONObject, which throws when the key is missing; the
		// exception is logged and the delete still runs with questionId left empty.
		InputStream is = ServerApi.openGzipStream("question/delete", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try{
					JSONObject data = json.getJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						dataRow.fields.put("id", questionId);
					}
				}catch(Exception e){
					AppConstants.Logger.logError("Ask a question","Error while parsing  response question delete "+e.getMessage());
				}
				try{
					AppDatabase.deleteByColumn("question", "id", questionId);
				}catch(Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question  delete "+e.getMessage());
				}


				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code delete question api status: "+status+"error: "+error);
				return  error;
			}


		}
		return null;
	}
	//question/sendtospeaker
	private Object sendToSpeaker(QuestionRequestObject o)
	{
		// Stores the reply's questionstatus after a question is sent to the speaker. This writes
		// the same question_questionstatus column that approve, deny and pull-back write.
		InputStream is = ServerApi.openGzipStream("question/sendtospeaker", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						String questionStatus = data.optString("questionstatus");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("question_questionstatus", questionStatus);
						contentValues.put("question_questionstatus",questionStatus);
					}
				}catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while parsing response Send to speaker "+e.getMessage());
				}
				try {
					AppDatabase.updateRows("question", contentValues, "id=?", new String[] { questionId });
				} catch (Exception e) {
					AppConstants.Logger.logError("Ask a question","Error while updating db Question Send to speaker status "+e.getMessage());
				}
				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code send to speaker api status: "+status+ " error: "+ error);
				return error;
			}

		}
		return null;
	}


	//question/addlike
	private Object addLike(QuestionRequestObject o)
	{
		// Copies the server's like and dislike totals into the question row and records
		// like_dislike as "like". The stored counts therefore come from the reply and are not
		// incremented locally.
		InputStream is = ServerApi.openGzipStream("question/addlike", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						String registrant = data.optString("registrant");
						String likeCount = data.optString("likecount");
						String dislikeCount = data.optString("dislikecount");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("like_count",likeCount);
						dataRow.fields.put("dislike_count",dislikeCount);
						dataRow.fields.put("like_dislike","like");
						contentValues.put("like_dislike","like");
						contentValues.put("like_count",likeCount);
						contentValues.put("dislike_count",dislikeCount);
					}
				}catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while parsing Question ADD LIKE "+e.getMessage());
				}
				try{
					AppDatabase.updateRows("question", contentValues, "id=?", new String[] { questionId });
				}catch(Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question ADD LIKE "+e.getMessage());
				}

				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code question add like api status:"+status+"error: "+error);
				return error;
			}


		}
		return null;
	}


	//question/removelike
	private Object removeLike(QuestionRequestObject o)
	{
		// Writes the server totals and clears like_dislike. The table receives an empty string
		// while the returned DataRow holds null for that field.
		InputStream is = ServerApi.openGzipStream("question/removelike", new ArrayList<ParcelableNameValuePair>(o.getParams()), o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						String registrant = data.optString("registrant");
						String likeCount = data.optString("likecount");
						String dislikeCount = data.optString("dislikecount");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("like_count",likeCount);
						dataRow.fields.put("dislike_count",dislikeCount);
						dataRow.fields.put("like_dislike",null);
						contentValues.put("like_dislike","");
						contentValues.put("like_count",likeCount);
						contentValues.put("dislike_count",dislikeCount);


					}
				}catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while parsing Question REMOVE LIKE "+e.getMessage());
				}
				try{
					AppDatabase.updateRows("question", contentValues, "id=?", new String[] { questionId });
				}catch(Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question REMOVE LIKE "+e.getMessage());
				}

				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code remove like api status:"+status+"error: "+error);
				return error;
			}


		}
		return null;
	}

	

	//question/adddislike
	private Object addDislike(QuestionRequestObject o)
	{
		// Same as addLike, but records like_dislike as "dislike"; both totals are still taken from
		// the reply.
		InputStream is = ServerApi.openGzipStream("question/adddislike", new ArrayList<ParcelableNameValuePair>(o.getParams()),o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try
				{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						String registrant = data.optString("registrant");
						String likeCount = data.optString("likecount");
						String dislikeCount = data.optString("dislikecount");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("like_count",likeCount);
						dataRow.fields.put("dislike_count",dislikeCount);
						dataRow.fields.put("like_dislike","dislike");
						contentValues.put("like_dislike","dislike");
						contentValues.put("like_count",likeCount);
						contentValues.put("dislike_count",dislikeCount);

					}
				}catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while parsing Question ADD DISLIKE "+e.getMessage());
				}
				try{
					AppDatabase.updateRows("question", contentValues, "id=?", new String[] { questionId });
				}catch(Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question ADD DISLIKE "+e.getMessage());
				}

				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code question dislike api status: "+status+"error: "+error);
				return  error;
			}
		}
		return null;
	}


	//question/removedislike
	private Object removeDislike(QuestionRequestObject o)
	{
		// Works like removeLike, against question/removedislike: totals come from the reply, and
		// like_dislike becomes an empty string in the table and null in the returned row.
		InputStream is = ServerApi.openGzipStream("question/removedislike", new ArrayList<ParcelableNameValuePair>(o.getParams()), o.needsAuth());
		if (is != null)
		{
			JSONObject json = readJson(is);
			if (json == null) return null;
			String status = json.optString("status");
			String error = json.optString("error");
			DataRow dataRow = new DataRow();
			ContentValues contentValues = new ContentValues();
			if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase(""))
			{
				String questionId = "";
				try
				{
					JSONObject data = json.optJSONObject("data");
					if(data != null)
					{
						questionId = data.optString("questionid");
						String registrant = data.optString("registrant");
						String likeCount = data.optString("likecount");
						String dislikeCount = data.optString("dislikecount");
						dataRow.fields.put("id", questionId);
						dataRow.fields.put("like_count",likeCount);
						dataRow.fields.put("dislike_count",dislikeCount);
						dataRow.fields.put("like_dislike",null);
						contentValues.put("like_dislike","");
						contentValues.put("like_count",likeCount);
						contentValues.put("dislike_count",dislikeCount);


					}
				}catch (Exception e){
					AppConstants.Logger.logError("Ask a question","Error while parsing Question REMOVE DISLIKE "+e.getMessage());
				}
				try{
					AppDatabase.updateRows("question", contentValues, "id=?", new String[] { questionId });
				}catch(Exception e){
					AppConstants.Logger.logError("Ask a question","Error while updating db Question REMOVE DISLIKE "+e.getMessage());
				}

				return  dataRow;
			}else{
				AppConstants.Logger.logError("Ask a question","Error code question remove dislike api status: "+status+"error: "+error);
				return error;
			}


		}
		return null;
	}


	//list question
	private Object listQuestions(QuestionRequestObject o)
	{
		// Reads questions from the local database using the SQL text carried by the request, but
		// first checks the event's question settings row.
		List<DataRow> questions = new ArrayList<DataRow>();
		DataRow row =AppDatabase.getRowWhere("questionsettings","eventid", EventManager.getInstance().getEventId());
		String taskime = row.getString("disableaskaquestionforspeakers", "0");
		// When the flag reads "1", the empty list is returned and no query runs.
		if(taskime.equals("1"))
			return questions;
		// The query runs with no bind arguments, so the request must carry complete SQL.
		Cursor cursor = AppDatabase.getDatabase().rawQuery(o.getQuery(), null);
		if (cursor != null)
		{
			// Calling moveToNext before the do loop both tests for an empty result and positions
			// the cursor on the first row. Each DataRow is built from the row the cursor currently
			// points at, and the cursor is closed afterwards.
			if (cursor.moveToNext())
			{
				do
				{
					questions.add(new DataRow(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return questions;
	}

	// list question from the local database without checking the question settings
	private Object loadQuestions(QuestionRequestObject o)
	{
		List<DataRow> questions = new ArrayList<DataRow>();
		// Same cursor walk as listQuestions; a null cursor or an empty result yields an empty list
		// rather than null.
		Cursor cursor = AppDatabase.getDatabase().rawQuery(o.getQuery(), null);
		if (cursor != null)
		{
			if (cursor.moveToNext())
			{
				do
				{
					questions.add(new DataRow(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return questions;
	}


	/**
	 * Reads the whole stream as UTF-8 into one string and parses it as a single JSON object. Any
	 * read or parse failure is logged and becomes null, and every caller then returns null itself.
	 * The stream is closed in finally on every path, so it cannot be read again afterwards.
	 */
	private JSONObject readJson(InputStream is)
	{
		try
		{
			BufferedReader r;
			// StandardCharsets needs API level 19, so older devices look the charset up by name;
			// both branches decode UTF-8.
			if (Build.VERSION.SDK_INT > 18) r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			else r = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));

			StringBuilder jsonString = new StringBuilder();

			String line;
			while ((line = r.readLine()) != null)
			{
				// Lines are joined without separators. Line breaks in valid JSON are only
				// whitespace between tokens, so dropping them does not change the parse.
				jsonString.append(line);
			}

			return new JSONObject(jsonString.toString());
		}
		catch (IOException | JSONException e)
		{
			AppConstants.Logger.log(e.getMessage());
			return null;
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	/**
	 * Turns the server's question array into DataRows and upserts each one into the local question
	 * table with replaceRow. A null array gives length 0, so the transaction opens and commits
	 * with nothing written and an empty list is returned.
	 */
	private List<DataRow> parseQuestions(JSONArray data)
	{
		int length = 0;
		JSONObject obj;
		if (data == null) length = 0;
		else length = data.length();

		List<DataRow> questions = new ArrayList<DataRow>();
		// One transaction around all replaceRow calls makes the whole batch commit together after
		// the loop instead of one write per row.
		AppDatabase.beginTransaction();
		for (int i = 0; i < length; i++)
		{
			try
			{
				obj = data.getJSONObject(i);
				DataRow row = new DataRow();
				ContentValues values = new ContentValues();
				// Each field is written twice, to values for the table and to row for the caller.
				// question_questionid is stored as id and question_eventid as eventid, while other
				// keys keep their names. Missing keys become empty strings through optString.
				values.put("id", obj.optString("question_questionid"));
				row.fields.put("id", obj.optString("question_questionid"));
				values.put("eventid", obj.optString("question_eventid"));
				row.fields.put("eventid", obj.optString("question_eventid"));
				values.put("question_registrantid", obj.optString("question_registrantid"));
				row.fields.put("question_registrantid", obj.optString("question_registrantid"));

				values.put("question_askedbyname", obj.optString("question_askedbyname"));
				row.fields.put("question_askedbyname", obj.optString("question_askedbyname"));
				values.put("question_askedbycompany", obj.optString("question_askedbycompany"));
				row.fields.put("question_askedbycompany", obj.optString("question_askedbycompany"));
				values.put("question_description", obj.optString("question_description"));
				row.fields.put("question_description", obj.optString("question_description"));
				values.put("question_answer", obj.optString("question_answer"));
				row.fields.put("question_answer", obj.optString("question_answer"));
				values.put("question_answeredtimestamp", obj.optString("question_answeredtimestamp"));
				row.fields.put("question_answeredtimestamp", obj.optString("question_answeredtimestamp"));

				values.put("question_questionstatus", obj.optString("question_questionstatus"));
				row.fields.put("question_questionstatus", obj.optString("question_questionstatus"));
				values.put("question_sessionid", obj.optString("question_sessionid"));
				row.fields.put("question_sessionid", obj.optString("question_sessionid"));
				values.put("question_speakerid", obj.optString("question_speakerid"));
				row.fields.put("question_speakerid", obj.optString("question_speakerid"));
				values.put("question_sortorder", obj.optString("question_sortorder"));
				row.fields.put("question_sortorder", obj.optString("question_sortorder"));
				values.put("question_anonymous", obj.optString("question_anonymous"));
				row.fields.put("question_anonymous", obj.optString("question_anonymous"));
				values.put("question_showonexternalscreen", obj.optString("question_showonexternalscreen"));
				row.fields.put("question_showonexternalscreen", obj.optString("question_showonexternalscreen"));
				values.put("question_isanswered", obj.optString("question_isanswered"));
				row.fields.put("question_isanswered", obj.optString("question_isanswered"));
				values.put("question_timestampcreated", obj.optString("question_timestampcreated"));
				row.fields.put("question_timestampcreated", obj.optString("question_timestampcreated"));

				values.put("question_isdeleted", obj.optString("question_isdeleted"));
				row.fields.put("question_isdeleted", obj.optString("question_isdeleted"));
				values.put("registrant_id", obj.optString("registrant_id"));
				row.fields.put("registrant_id", obj.optString("registrant_id"));

				values.put("like_count", obj.optString("like_count"));
				row.fields.put("like_count", obj.optString("like_count"));
				values.put("dislike_count", obj.optString("dislike_count"));
				row.fields.put("dislike_count", obj.optString("dislike_count"));
				values.put("like_dislike", obj.optString("like_dislike"));
				row.fields.put("like_dislike", obj.optString("like_dislike"));

				// The row is added before replaceRow, so a question whose write throws is still
				// returned although it is not stored. An entry that is not a JSON object fails at
				// getJSONObject and is skipped entirely. Example: three entries with the second
				// not an object give a list of two.
				questions.add(row);
				AppDatabase.replaceRow("question", values);
			}
			catch (Exception e)
			{
				AppConstants.Logger.logError("Ask a question","Error while updating or inserting question table "+e.getMessage());
			}

		}
		AppDatabase.setTransactionSuccessful();
		AppDatabase.endTransaction();
		return questions;
	}

	/**
	 * Entry point from the async layer: the payload is cast once up front, then the priority code
	 * picks the operation. Only getQuestions receives the whole operation; the other methods get
	 * the cast payload.
	 */
	@Override
	public Object execute(AsyncInputOperations o)
	{
		QuestionRequestObject o1 = (QuestionRequestObject)o.getPayload();
		switch (o.getPriority())
		{
			case 10001:
				return addQuestion(o1);

			case 10002:
				return listQuestions(o1);

			case 10003:
			// Both codes reach the same fetch, and getQuestions does not look at the code, only at
			// the request's parameters.
			case 10033:
				return getQuestions(o);

			case 10004:
				return addLike(o1);

			case 10005:
				return removeLike(o1);

			case 10006:
				return addDislike(o1);

			case 10007:
				return removeDislike(o1);

			case 10008:
				return markAnswered(o1);

			case 100017:
				return markUnanswered(o1);

			case 10009:
				return approveQuestion(o1);

			// The codes mix five and six digits: 100014, not 10014, routes to answerQuestion, and
			// 10014 has no case.
			case 100014:
				return answerQuestion(o1);

			case 10012:
				return showOnExternalScreen(o1);

			case 10013:
				return deleteQuestion(o1);

			case 10016:
				return removeFromExternalScreen(o1);

			case 100018:
				return pullFromSpeaker(o1);

			case 10011:
				return sendToSpeaker(o1);

			case 10010:
				return denyQuestion(o1);

			case 100015:
				return loadQuestions(o1);
		}
		// Reached for any code without a case, which gives the caller null, the same value a
		// failed connection produces.
		return null;
	}
}
