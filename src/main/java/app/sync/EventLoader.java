package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import app.database.AppDatabase;
import appsettings.AppPrefs;

import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.JsonSyncParser;
import com.melvovio.app.utils.RequestBuilder;
import com.melvovio.app.utils.ServerApi;

import inbox.LoginManager;

/**
 * Loads one event of the current container app (getEvent, as LoadEventFragment does) and tells
 * its listener how the server answered: loaded, login needed, account activation needed, or a
 * device time the server refuses. Login parameters stored for the event are sent; a caller that
 * has fresh credentials adds them with addParams before executeAsync.
 */
public class EventLoader extends RequestBuilder {

	public interface EventLoadListener {
		void onLoaded();

		void onLoginRequired(boolean isPasswordRecovery);

		void onActivateAccount(boolean isPasswordRecovery);

		void onTimeMismatch();
	}

	private final String eventId;
	private EventLoadListener listener;

	public EventLoader(Context context, String eventId) {
		super(context, "getEvent");
		this.eventId = eventId;

		String lang = AppSettingsUtils.getLanguage(context, eventId);
		if (lang.equals("zh_CN")) {
			lang = "zh-Hans";
		} else if (lang.equals("zh_TW")) {
			lang = "zh-Hant";
		}

		addParam("appid", AppConstants.currentAppId);
		addParam("eventid", eventId);
		addParam("lang", lang);
		addParam("currenttimestamp", DateFormatter.currentTimestamp());
		addParam("os", "Android");
		addParam("timestamp", AppDatabase.getRowWhere("events", "id", eventId).get("timestamp"));
		addParam("bundleid", context.getPackageName());
		addParam("deviceid", AppSettingsUtils.getDeviceId(context));
		addParams(LoginManager.buildLoginParamsFor(context, eventId, null));
	}

	public EventLoader setEventLoadListener(EventLoadListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void executeAsync() {
		new LoadTask().execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, JsonSyncParser.LoginResult> {

		@Override
		protected JsonSyncParser.LoginResult doInBackground(Void... voids) {
			String appId = AppConstants.currentAppId;
			JsonSyncParser.LoginResult status = new JsonSyncParser(context)
					.syncEvent(ServerApi.openGzipStream("getEvent", getParams(), true), eventId);

			AppPrefs.trackEvent(appId, eventId);
			if (status != JsonSyncParser.LoginResult.NoAccess && status != JsonSyncParser.LoginResult.Suspended) {
				AppPrefs.setAppEvent(appId, eventId);
			}
			return status;
		}

		@Override
		protected void onPostExecute(JsonSyncParser.LoginResult status) {
			if (listener == null) {
				return;
			}
			if (status == null) {
				// Logged out while offline: only a new login opens the event
				listener.onLoginRequired(false);
				return;
			}
			switch (status) {
				case Continue:
					listener.onLoaded();
					break;
				case ACTIVATION_WITH_PASSWORD_RECOVERY:
					listener.onActivateAccount(true);
					break;
				case ACTIVATION:
					listener.onActivateAccount(false);
					break;
				case PASSWORD_RECOVERY:
					listener.onLoginRequired(true);
					break;
				case TIMESTAMP_INVALID:
					listener.onTimeMismatch();
					break;
				default:
					// LoginText, LoginPincode, NoAccess, Suspended: the user has to log in
					listener.onLoginRequired(false);
					break;
			}
		}
	}
}
