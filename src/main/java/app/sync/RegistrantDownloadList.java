/*
 * Downloads the registrants of one event with their meta values, categories and seating data, and
 * stores the response through its own parser. The parser writes registrants first and clears each
 * one's three child tables. It then stores every other array in the data object under a known
 * table name, and also into a tmp_ copy when temp tables are on. The newest downloaded
 * timestampupdated serves as last timestamp, and a finished download marks registrants as synced
 * in preferences.
 */
package app.sync;

import android.content.Context;

import app.database.AppDatabase;
import app.database.SchemaManager;

import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DownloadList;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.AppConstants.Logger;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrantDownloadList extends DownloadList {
	private String eventId;
	
	public RegistrantDownloadList(Context context, String eventId) {
		super(context, "registrant/downloadlist", "registrant", 500);
	
		this.eventId = eventId;
		addParam("eventid", eventId);
		
		String lang = AppSettingsUtils.getLanguage(context, eventId);
		addParam("lang", lang);
		
		// Indexed fields[n] parameters name the three child collections that the parser clears per
		// registrant.
		addParam("fields[0]", "registrantmetavalue");
		addParam("fields[1]", "registrantcategory");
		addParam("fields[2]", "registranteseatingdata");
		
		addKeyAlias("registrants", "registrant");
		
		// add static data for storage
		addContentValue("registrant", "from_downloader", "1");
		
		// the response parser below stores the data itself
		autoStore = false;
		
		// Installs ResponseParser as the task that performs and stores this request.
		task = new ResponseParser();
	}
	
	@Override
	protected String getLastTimestamp() {
		// Only downloader-tagged rows of the event count; none gives "0", and rows updated at 300
		// and 800 give "800".
		List<DataRow> rdl = 
				AppDatabase.rawQueryRows(
						String.format("SELECT timestampupdated FROM registrant WHERE from_downloader = '1' AND eventid = '%1$s' ORDER BY timestampupdated DESC LIMIT 1", 
								eventId));
		
		if(rdl.size() == 0) {
			return "0";
		} else {
			return rdl.get(0).getString("timestampupdated", "0");
		}
	}

	@Override
	protected void onDownloaded() {
		PrefsHelper.RegistrantsSync.markSynced(context);
	}
	
	@Override
	protected void onComplete() {
	}
	
	private class ResponseParser extends RequestBuilder.RequestTask {

		@Override
		protected String performRequest() {

			String response;

			// A blank response only sets responseError; the JSON parse below then fails into the
			// outer catch and the raw response is returned.
			if (httpMethod == RequestBuilder.HttpMethod.POST) {
				response = ServerApi.postLegacy(this.url, getParams(), context, urlEncode);
			} else {
				response = ServerApi.getLegacy(this.url, getParams(), context);
			}

			if (StringUtil.isBlankOrNull(response)) {
				responseError = true;
			}

			JSONObject jsonDataObject = null;
			Object jsonData = null;

			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);

				// Check if the request succeeded
				if (!isSuccess(jsonObject)) {
					// Failed responses are returned untouched, with nothing stored.
					return response;
				}

				// Get the contents
				if (jsonObject.has("data")) {
					// Top-level data wins; otherwise results.data is used, and a results value
					// that is not an object throws into the outer catch.
					jsonData = jsonObject.get("data");
				} else if (jsonObject.has("results")) {
					// Fall back to the data inside "results"
					JSONObject resultsObject = jsonObject.getJSONObject("results");
					
					if(resultsObject.has("data")) 
						jsonData = resultsObject.get("data");
				}

				if (jsonData instanceof JSONObject) {
					jsonDataObject = (JSONObject) jsonData;
					if (jsonDataObject.has("registrants")) {
						// "registrants" is a JSON Array
						JSONArray registrantList = jsonDataObject.getJSONArray("registrants");

						// Registrants are upserted with the list's contentValues before their
						// child rows are cleared.
						JsonSyncParser2.upsertRecords("registrant", registrantList, contentValues);

						for (int i = 0; i < registrantList.length(); i++) {
							try {
								JSONObject registrant = registrantList.getJSONObject(i);
								if (registrant != null) {
									if (registrant.has("id")) {
										// These deletes run before the key loop below, so child
										// rows sent in this same response are stored after the
										// clean-up and survive it; a bad entry is skipped without
										// stopping the rest.
										String regid = registrant.getString("id");
										// Clean up the registrant's existing fields
										AppDatabase.deleteByColumn("registrantcategory", "registrantid", regid);
										AppDatabase.deleteByColumn("registrantmetavalue", "registrantid", regid);
										AppDatabase.deleteByColumn("registranteseatingdata", "registrantid", regid);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// update stored count
						storedCounts.put("registrant", registrantList.length());
						
					}

					Iterator<String> keys = jsonDataObject.keys();
					while (keys.hasNext()) {

						String tableName = keys.next();

						// Registrants were already stored above, so this key is skipped to avoid a
						// second upsert.
						if(tableName != null && tableName.equals("registrants")) continue;

						// a failing key is logged and the next key is parsed
						try {
							Object data = jsonDataObject.get(tableName);

							// Only array values are stored; any other value is ignored.
							if (data instanceof JSONArray) {

								// Map the key to its table name
								if(votingPollTableNames.containsKey(tableName)) {
									tableName = votingPollTableNames.get(tableName);
								}
								
								// A key unknown as is gets one more try in singular form; if still
								// unknown it is only logged.
								boolean valid = SchemaManager.knownTables.containsKey(tableName);

								// fix plural table names
								if (!valid) {
									tableName = StringUtil.singularize(tableName);
									valid = SchemaManager.knownTables.containsKey(tableName);
								}
								
								if (valid) {
									JSONArray itemList = (JSONArray) data;
									if (itemList != null) {
										// Tables with a mapping are upserted with its key column
										// and columns, others plainly; the same choice repeats for
										// the tmp_ table.
										if(tableMappings.get(tableName) == null) {
											JsonSyncParser2.upsertRecords(tableName, itemList, contentValues);
										} else {
											JsonSyncParser2.upsertRecordsWithCondition(tableName, itemList, contentValues, tableMappings.get(tableName).getKeyColumn(), tableMappings.get(tableName).getColumns());
										}
										
										// update stored count
										storedCounts.put(tableName, itemList.length());
										
										if(tempTables) {
											String tempTableName = "tmp_" + tableName;
											
											// The tmp_ copy is written only for temp-capable
											// tables, and its count is kept under the tmp_ name.
											if(Arrays.asList(SchemaManager.tempCapableTables).contains(tableName)) {
												if(tableMappings.get(tableName) == null) {
													JsonSyncParser2.upsertRecords(tempTableName, itemList, contentValues);
												} else {
													JsonSyncParser2.upsertRecordsWithCondition(tempTableName, itemList, contentValues, tableMappings.get(tableName).getKeyColumn(), tableMappings.get(tableName).getColumns());
												}
												
												storedCounts.put(tempTableName, itemList.length());
											}
										}
									}

									Logger.log("FRD_PARSE", "Automatically stored "
											+ itemList.length()
											+ " items in the '" + tableName + "' table");
								} else {
									Logger.log("FRD_PARSE", "Unable to parse "
											+ tableName);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else if (jsonData instanceof JSONArray) {
					// an array response is not stored
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return response;
		}
	}
}
