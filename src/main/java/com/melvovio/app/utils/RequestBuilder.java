/*
 * Builds one HTTP request, runs it through ServerApi either on an AsyncTask or on the calling
 * thread, and turns the JSON reply into callback events. Chained setters fill the shared maps and
 * flags, and RequestTask reads them only when it runs, so all configuration must come before
 * execution. performRequest makes the network call and, with auto-store on, writes each keyed
 * array under "data" into a known database table. handleResponse then dismisses the progress
 * dialog, classifies the reply and dispatches it to RequestCallback, ending with onEnd.
 */
package com.melvovio.app.utils;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.melvovio.app.views.DialogFactory;

import app.database.AppDatabase;
import app.database.SchemaManager;
import appsettings.AppPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder
{
	protected Context context;
	protected String url;
	/**
	 * When true, performRequest writes arrays from a successful reply into the database before the
	 * callback sees the reply.
	 */
	protected boolean autoStore = false;
	/**
	 * Has effect only with autoStore; it also copies each array into the matching "tmp_" table
	 * when the table is listed in SchemaManager.tempCapableTables.
	 */
	protected boolean tempTables = false;
	/**
	 * Even when true, a dialog appears only if a callback is set, because handleResponse calls
	 * showError only in that case.
	 */
	protected boolean showErrorDialog = true;
	/**
	 * Passed only to ServerApi.postLegacy; GET requests ignore it.
	 */
	protected boolean urlEncode = true;
	/**
	 * Set to true by performRequest when the reply is blank or null, and no shown code resets it,
	 * so it stays true after one such reply.
	 */
	public boolean responseError;
	
	public static enum HttpMethod
	{
		POST,
		GET
	}
	protected HttpMethod httpMethod = HttpMethod.POST;
	
	protected HashMap<String, String> params;
	protected HashMap<String, Integer> storedCounts;	// RequestBuilder.getStoredCounts
	/**
	 * Maps a key found in the reply's "data" object to the table name used for auto-store; filled
	 * by addKeyAlias.
	 */
	protected HashMap<String, String> votingPollTableNames;
	/**
	 * Per-table column values, handed as one map to every upsert that auto-store does.
	 */
	protected HashMap<String, ContentValues> contentValues;
	/**
	 * Tables listed here are upserted through upsertRecordsWithCondition with their key column and
	 * columns instead of plain upsertRecords.
	 */
	protected HashMap<String, TableMapping> tableMappings;
	
	private ProgressDialog progressDialog;
	protected RequestCallback callback;
	
	protected RequestTask task;
	
	public RequestBuilder(Context context, String url)
	{
		this(context, url, HttpMethod.POST);
	}
	
	public RequestBuilder(Context context, String url, HttpMethod httpMethod)
	{
		super();
		
		this.context = context;
		this.url = url;
		this.httpMethod = httpMethod;
		this.params = new HashMap<String, String>();
		this.storedCounts = new HashMap<String, Integer>();
		this.votingPollTableNames = new HashMap<String, String>();
		this.contentValues = new HashMap<String, ContentValues>();
		this.tableMappings = new HashMap<String, TableMapping>();
		
		// The task and its url are fixed here, so a later change to url has no effect; an
		// AsyncTask can execute only once, so executeAsync works at most once per builder.
		this.task = new RequestTask();
	}
	
	public RequestBuilder enableAutoStore()
	{
		autoStore = true;
		
		return this;
	}
	
	public Map<String, Integer> getStoredCounts()
	{
		return storedCounts;
	}
	
	public RequestBuilder addUniqueKey(String table, String keyColumn, String[] columns)
	{
		tableMappings.put(table, new TableMapping(keyColumn, columns));
		return this;
	}
	
	/**
	 * Each pair overwrites any earlier parameter of the same name.
	 */
	public RequestBuilder addParams(List<BasicNameValuePair> params)
	{
		for (BasicNameValuePair pair : params)
			this.params.put(pair.getName(), pair.getValue());
		return this;
	}
	
	public RequestBuilder disableUrlEncode()
	{
		this.urlEncode = false;
		return this;
	}
	
	public RequestBuilder enableTempTables()
	{
		tempTables = true;
		
		return this;
	}
	
	public RequestBuilder build()
	{
		return this;
	}
	
	/**
	 * Runs performRequest on a background thread and handleResponse on the main thread through
	 * onPostExecute, after onPreExecute has shown the progress dialog and called onStart.
	 */
	public void executeAsync()
	{
		task.execute();
	}
	
	public RequestBuilder disableErrorDialog()
	{
		showErrorDialog = false;
		return this;
	}
	
	/**
	 * Shows the alert only when enabled, and logs instead of throwing if it cannot be shown; the
	 * message then goes to the callback whenever one is set.
	 */
	protected void showError(String error)
	{
		if (showErrorDialog)
		{
			try
			{
				DialogFactory.showAlert(context, false, "", error);
			}
			catch (Exception ex)
			{
				AppConstants.Logger.log("RequestBuilder", "Error while showing the error dialog : " + ex.getLocalizedMessage());
			}
		}
		
		if(callback != null)
			callback.onError2(error);
	}
	
	public RequestBuilder addKeyAlias(String keyValue, String keyAlias)
	{
		votingPollTableNames.put(keyValue, keyAlias);
		
		return this;
	}
	
	public RequestBuilder setProgressDialog(ProgressDialog progressDialog)
	{
		this.progressDialog = progressDialog;
		
		return this;
	}
	
	/**
	 * Copies the parameter map into pairs and skips any entry whose key or value is null; the
	 * order follows HashMap iteration, not insertion order.
	 */
	public List<NameValuePair> getParams()
	{
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		
		Iterator<Entry<String, String>> i = this.params.entrySet().iterator();
		
		while (i.hasNext())
		{
			Entry<String, String> entry = i.next();
			if(entry == null) continue;
			
			Object key = entry.getKey();
			Object value = entry.getValue();
			
			if (key != null && value != null)
			{
				result.add(new BasicNameValuePair(key.toString(), value.toString()));
			}
		}
		
		return result;
	}
	
	public RequestBuilder addParam(String key, String value)
	{
		params.put(key, value);
		
		return this;
	}
	
	/**
	 * Repeated calls for the same table merge into one ContentValues, and a repeated column
	 * replaces its earlier value.
	 */
	public RequestBuilder addContentValue(String table, String column, String value)
	{
		ContentValues cv;
		if (contentValues.containsKey(table))
		{
			cv = contentValues.get(table);
			if (cv == null)
				cv = new ContentValues();
		}
		else
		{
			cv = new ContentValues();
		}
		cv.put(column, value);
		
		contentValues.put(table, cv);
		
		return this;
	}
	
	/**
	 * Makes the network call on the caller's thread and skips onPreExecute, so no progress dialog
	 * is shown and onStart is never called, though onEnd still is.
	 */
	public void executeSync()
	{
		String response = task.performRequest();
		
		task.handleResponse(response);
	}
	
	/**
	 * onAttach fires at once, so a callback can read or change the builder before execution.
	 */
	public RequestBuilder setCallback(RequestCallback callback)
	{
		this.callback = callback;
		
		if (this.callback != null)
			this.callback.onAttach(this);
		
		return this;
	}
	
	/**
	 * Every hook has a logging default, so a subclass overrides only the events it needs.
	 */
	public static abstract class RequestCallback
	{
		protected void onReceivedString(String response)
		{
			AppConstants.Logger.log("FRD_RequestCallback", "RequestCallback.receivedString() : " + this.getClass().getCanonicalName());
		}
		
		protected void onReceivedJsonArray(JSONArray jsonArray)
		{
			AppConstants.Logger.log("FRD_RequestCallback", "RequestCallback.receivedJsonArray() : " + this.getClass().getCanonicalName());
		}
		
		public void onError2(String errorMessage)
		{
			AppConstants.Logger.log("FRD_RequestCallback", "RequestCallback.error() : " + this.getClass().getCanonicalName() + " : " + errorMessage);
		}
		
		public void onEnd()
		{
			AppConstants.Logger.log("FRD_RequestCallback", "RequestCallback.end() : " + this.getClass().getCanonicalName());
		}
		
		protected void onReceivedJsonObject(JSONObject jsonObject) throws JSONException
		{
			AppConstants.Logger.log("FRD_RequestCallback", "RequestCallback.receivedJsonObject() : " + this.getClass().getCanonicalName());
		}
		
		/**
		 * Returning true lets handleResponse also show the connection error; returning false
		 * suppresses it.
		 */
		protected boolean onInternetNotAvailable(String errorMessage)
		{
			AppConstants.Logger.log("FRD_RequestCallback", "RequestCallback.onInternetNotAvailable() : " + this.getClass().getCanonicalName());
			return true;
		}
		
		protected void onNoContentChange()
		{
			AppConstants.Logger.log("FRD_RequestCallback", "RequestCallback.noContentChange() : " + this.getClass().getCanonicalName());
		}
		
		public void onStart()
		{
			AppConstants.Logger.log("FRD_RequestCallback", "RequestCallback.start() : " + this.getClass().getCanonicalName());
		}
		
		public void onAttach(RequestBuilder builder)
		{
			
		}
	}
	
	public class RequestTask extends AsyncTask<Void, String, String>
	{
		protected String url;
		
		public RequestTask()
		{
			this(RequestBuilder.this.url);
		}
		
		public RequestTask(String url)
		{
			super();
			this.url = url;
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			return performRequest();
		}
		
		/**
		 * Applies the same success rule as handleResponse: "status" must be "200"; without it,
		 * "httpstatus" may be "200" or "304"; without either, any "results" key counts. For
		 * example {"httpstatus":"500","results":{}} fails, because the httpstatus branch is
		 * checked before results. Parse errors yield false.
		 */
		protected boolean isSuccess(JSONObject json)
		{
			if (json == null)
				return false;
			
			boolean result = false;
			
			try
			{
				if (json.has("status"))
					result = json.getString("status").equals("200");
				else if (json.has("httpstatus"))
					result = json.getString("httpstatus").equals("200") || json.getString("httpstatus").equals("304");
				else if (json.has("results"))
					result = true;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if (progressDialog != null && !progressDialog.isShowing())
			{
				try
				{
					progressDialog.show();
				}
				catch (Exception ex)
				{
					AppConstants.Logger.log("RequestBuilder", "Error while performing show on progress dialog : " + ex.getLocalizedMessage());
				}
			}
			
			if(callback != null)
				callback.onStart();
		}
		
		/**
		 * Shared by onPostExecute and executeSync. A blank reply and the no-internet marker become
		 * connection errors, and anything else is parsed as JSON; when a callback is set, onEnd is
		 * called last in every case.
		 */
		protected void handleResponse(String response)
		{	
			if (progressDialog != null && progressDialog.isShowing())
			{
				try
				{
					progressDialog.dismiss();
				}
				catch (Exception ex)
				{
					AppConstants.Logger.log("RequestBuilder", "Error while performing dismiss on progress dialog : " + ex.getLocalizedMessage());
				}
			}
			
			if (StringUtil.isBlankOrNull(response))
			{
				if (callback != null)
					showError(AppPrefs.getRawString("general_alert_message_please_check_your_connection"));
			}
			else if ("RESPONSE_INTERNET_NOT_AVAILABLE".equals(response))
			{
				if(callback == null)
				{
					AppConstants.Logger.log("RequestBuilder", "Internet not available");
				}
				else
				{
					String message = AppPrefs.getRawString("general_alert_message_please_check_your_connection");
					if(callback.onInternetNotAvailable(message))
						showError(message);
				}
			}
			else
			{
				try
				{
					JSONObject json = new JSONObject(response);
					boolean isSuccess = false;
					boolean noChange = false;
					if (json.has("status"))
						isSuccess = json.getString("status").equals("200");
					else if (json.has("httpstatus"))
					{
						isSuccess = json.getString("httpstatus").equals("200") || json.getString("httpstatus").equals("304");
						// A 304 counts as success but goes to onNoContentChange whatever data it
						// carries.
						noChange = json.getString("httpstatus").equals("304");
					}
					else if(json.has("results"))
						isSuccess = true;
					
					if (isSuccess)
					{
						Object jsonData = null;
						
						// Top-level "data" may be any JSON type, but under "results" only an array
						// is accepted; getJSONArray throws otherwise, which lands in the generic
						// error below.
						if(json.has("data"))
						{
							jsonData = json.get("data");
						}
						else if(json.has("results"))
						{
							JSONObject results = json.getJSONObject("results");
							if(results.has("data"))
								jsonData = results.getJSONArray("data");
						}
						
						if (noChange)
						{
							if (callback != null)
								callback.onNoContentChange();
						}
						else if (jsonData instanceof JSONObject)
						{
							if(callback != null)
								callback.onReceivedJsonObject((JSONObject)jsonData);
						}
						else if(jsonData instanceof JSONArray)
						{
							if (callback != null)
								callback.onReceivedJsonArray((JSONArray)jsonData);
						}
						else
						{
							// A successful reply with no data reaches onReceivedString as an empty
							// string.
							if (callback != null)
								callback.onReceivedString(jsonData == null ? "" : jsonData.toString());
						}
					}
					else
					{
						// A failed reply may still carry login settings at
						// data.checklogin.settings, and these are stored before the error is
						// reported.
						if(json.has("data"))
						{
							Object data = json.get("data");
							if(data instanceof JSONObject)
							{
								JSONObject jsonObject = (JSONObject)data;
								if(jsonObject.has("checklogin"))
								{
									jsonObject = jsonObject.getJSONObject("checklogin");
									if(jsonObject.has("settings"))
									{
										AppConstants.Logger.log("FRD_USERMODULE", "Saved settings after incorrect login");
										JsonSyncParser2.parseNamedRecord("usermodulesettings", jsonObject.getJSONObject("settings"));
									}
								}
							}
						}
						
						// If the reply has no "error" key, getString throws and the catch below
						// shows the generic message instead.
						if (callback != null)
							showError(json.getString("error"));
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					
					if (callback != null)
						showError(AppPrefs.getRawString("general_alert_message_something_wrong"));
				}
			}
			
			if (callback != null)
				callback.onEnd();
		}
		
		protected String performRequest()
		{
			// Returns a marker string instead of calling the server; handleResponse recognises it,
			// and the early return means auto-store parses nothing.
			if(!NetworkState.isNetworkConnected())
				return "RESPONSE_INTERNET_NOT_AVAILABLE";
			
			String response = null;
			
			if (httpMethod == HttpMethod.POST)
				response = ServerApi.postLegacy(url, getParams(), context, urlEncode);
			else
				response = ServerApi.getLegacy(url, getParams(), context);
			
			if (StringUtil.isBlankOrNull(response))
				responseError = true;
			
			// Any parse failure here, including on a blank reply, is caught by the outer catch,
			// and the raw response is still returned to handleResponse.
			if (autoStore)
			{
				try
				{
					JSONObject json = new JSONObject(response);
					
					Object results = null;
					boolean success = isSuccess(json);
					if (success)
					{
						if (json.has("data"))
							results = json.get("data");
						else if (json.has("results"))
						{
							JSONObject jsonObject = json.getJSONObject("results");
							if(jsonObject.has("data"))
								results = jsonObject.getJSONArray("data");
						}
					}
					
					// Only keyed objects of arrays are stored automatically
					if (results instanceof JSONObject)
					{
						JSONObject result = ((JSONObject)results);
						
						for (Iterator<String> i = result.keys(); i.hasNext();)
						{
							String key = i.next();
							
							AppConstants.Logger.log("FRD_PARSE", "Parsing " + key);
							
							// Each key is stored in its own try and transaction, so one failing
							// key neither stops the others nor rolls back tables already
							// committed.
							try
							{
								Object data = result.get(key);
								
								if (data instanceof JSONArray)
								{
									// Lookup order is the alias first, then the name as given,
									// then its singularized form; a key that matches none is
									// logged and skipped. Non-array values are ignored.
									if (votingPollTableNames.containsKey(key))
										key = votingPollTableNames.get(key);
									
									boolean isTable = SchemaManager.knownTables.containsKey(key);
									if (!isTable)
									{
										key = StringUtil.singularize(key);
										
										isTable = SchemaManager.knownTables.containsKey(key);
									}
									
									if (isTable)
									{
										AppDatabase.beginTransaction();
										
										try
										{
											JSONArray resultsArray = (JSONArray)data;
											
											if (resultsArray != null)
											{
												if (tableMappings.get(key) == null)
													JsonSyncParser2.upsertRecords(key, resultsArray, contentValues);
												else
													JsonSyncParser2.upsertRecordsWithCondition(key, resultsArray, contentValues, tableMappings.get(key).getKeyColumn(), tableMappings.get(key).getColumns());
												
												// Records the array length, which is the number of
												// items sent to the upsert and not a count of rows
												// changed.
												storedCounts.put(key, resultsArray.length());
												
												if (tempTables)
												{
													String tempTableName = "tmp_" + key;
													
													// The temp copy runs in the same transaction and
													// uses the same mapping, found under the plain key,
													// and the same content values as the main table.
													if(Arrays.asList(SchemaManager.tempCapableTables).contains(key))
													{
														if (tableMappings.get(key) == null)
															JsonSyncParser2.upsertRecords(tempTableName, resultsArray, contentValues);
														else
															JsonSyncParser2.upsertRecordsWithCondition(tempTableName, resultsArray, contentValues, tableMappings.get(key).getKeyColumn(), tableMappings.get(key).getColumns());
														
														storedCounts.put(tempTableName, resultsArray.length());
													}
												}
											}
											
											AppDatabase.setTransactionSuccessful();
											
											AppConstants.Logger.log("FRD_PARSE", "Automatically stored " + resultsArray.length() + " items in the '" + key + "' table");
										}
										finally
										{
											AppDatabase.endTransaction();
										}
									}
									else
									{
										AppConstants.Logger.log("FRD_PARSE", "Unable to parse " + key);
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(String response)
		{
			super.onPostExecute(response);
			
			handleResponse(response);
		}
	}
	
	/**
	 * Holds the key column and column list given to addUniqueKey, which are passed to
	 * upsertRecordsWithCondition for that table.
	 */
	public static final class TableMapping
	{
		private String keyColumn;
		private String[] columns;
		
		public TableMapping(String keyColumn, String[] columns)
		{
			this.keyColumn = keyColumn;
			this.columns = columns;
		}
		
		public String getKeyColumn()
		{
			return keyColumn;
		}
		
		public String[] getColumns()
		{
			return columns;
		}
	}
}
