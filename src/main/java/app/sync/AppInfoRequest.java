package app.sync;

import android.content.Context;
import android.util.JsonReader;

import app.database.AppDatabase;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.RequestBuilder;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoRequest extends RequestBuilder {

	private interface AppInfoCallback {

		/**
		 * Called if there is an error with the request.
		 *
		 * @param errorMessage
		 *            The error message
		 */
		public void onError(String errorMessage);

		/**
		 * Called if the response data is succesfully saved.
		 *
		 * @param appId
		 *            The id of the app
		 */
		public void onSuccess(String appId);

		public void onIncorrectLogin();

	}

	public static abstract class AppInfoHandler extends RequestCallback
			implements AppInfoCallback {

		Context context;
		private String appId;
		
		public AppInfoHandler(Context activity, String appId) {
			super();
			this.context = activity;
			this.appId = appId;
		}

		@Override
		public void onError2(String errorMessage) {
			super.onError2(errorMessage);
			if (errorMessage.equals("Incorrect login")) {
				onIncorrectLogin();
			} else {
				onError(errorMessage);
			}

		}

		@Override
		public void onReceivedJsonObject(JSONObject jsonObject)
				throws JSONException {
			super.onReceivedJsonObject(jsonObject);

			String id = appId;

			// Save the app records
			if (jsonObject.has("app")) {
				JsonSyncParser2.parseRecordArray("app",
						jsonObject.getJSONArray("app"));

				// Extract the ID of our app
				try {
					JSONArray appItems = jsonObject.getJSONArray("app");
					for (int i = 0; i < appItems.length(); i++) {
						JSONObject appItem = appItems.getJSONObject(i);
						if (appItem.has("id")) {
							id = appItem.getString("id");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (jsonObject.has("events")) {
				String enviornment = null;

				if (id != null) {
					DataRow existingApp = AppDatabase.getRowWhere("app",
							"id", id);

					// the app's environment is set on every event
					enviornment = existingApp.getString("environment", null);
				}

				JSONArray itemArray = jsonObject.getJSONArray("events");

				for (int i = 0; i < itemArray.length(); i++) {
					JSONObject eventItem = itemArray.getJSONObject(i);

					// Delete the event from notaccessibleevents
					AppDatabase.deleteByColumn("notaccessibleevents", "id",
							eventItem.getString("id"));

					if (enviornment != null) {
						eventItem.put("environment", enviornment);
					}
					JsonSyncParser2.parseNamedRecord("events", eventItem);
				}

			}

			if (jsonObject.has("notaccessibleevents")) {
				// Save the notaccessibleevents records
				JsonSyncParser2.parseRecordArray("notaccessibleevents",
						jsonObject.getJSONArray("notaccessibleevents"));
			}

			if (jsonObject.has("venues")) {
				// Save the venues records
				JsonSyncParser2.parseRecordArray("venues",
						jsonObject.getJSONArray("venues"));
			}

			if (jsonObject.has("languages")) {
				// Save the languages records
				JsonSyncParser2.parseRecordArray("languages",
						jsonObject.getJSONArray("languages"));
			}

			// Parse the checklogin object
			if (jsonObject.has("checklogin")) {
				try {
					JSONObject checkloginObj = jsonObject.getJSONObject("checklogin");
					StringReader sr = new StringReader(checkloginObj.toString());
					JsonReader reader = new JsonReader(sr);
					JsonSyncParser.parseCheckLoginNoEvent(context, reader);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (shouldContinue(id)) onSuccess(id);
		}

		@Override
		protected void onNoContentChange() {
			super.onNoContentChange();
			if (shouldContinue(appId)) onSuccess(appId);
		}

		/** Whether the stored app goes on to onSuccess; a subclass may take another way instead. */
		protected boolean shouldContinue(String appId) {
			return true;
		}
	}

	public AppInfoRequest(Context context, String appId) {
		super(context, "app/get");
		
		this.context = context;
		addParam("appid", appId);
		
		DataRow app = AppDatabase.getRowWhere("app", "id", appId);
		if(app.containsKey("timestamp")) addParam("timestamp", app.getValue("timestamp"));
		
		if (context != null) {
			String packageName = context.getPackageName();
			if (packageName != null && packageName.contains(".demoapp")) {
				addParam("status", "pre-event");
			}
		}
	}

}
