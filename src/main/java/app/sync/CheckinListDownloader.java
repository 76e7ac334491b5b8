/*
 * Downloads the check-in records of one event and tags each stored row as coming from the
 * downloader and as synced. Its last timestamp is the newest downloaded ctime for the event, and
 * each finished download stamps the event's offline check-in sync time in preferences.
 */
package app.sync;

import android.content.Context;

import app.database.AppDatabase;

import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DownloadList;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.PrefsHelper;

import java.util.List;

public class CheckinListDownloader extends DownloadList {
	private String eventId;	

	public CheckinListDownloader(Context context, String eventId) {
		super(context, "checkin/downloadlist", "checkin", 1000);
		this.eventId = eventId;
		addParam("eventid", eventId);		
		
		String lang = AppSettingsUtils.getLanguage(context, eventId);
		addParam("lang", lang);		
		
		// add static data for storage, special table ("checkins" instead of "checkin")
		addContentValue("checkins", "from_downloader", "1");
		addContentValue("checkins", "synced", "1");
	}

	@Override
	protected String getLastTimestamp() {
		
		// Only downloader-tagged rows of the event are read, so other check-in rows never move the
		// cutoff; rows with ctime 12 and 40 give "40", and no rows give "0".
		final List<DataRow> checkins = AppDatabase.rawQueryRows(String.format(
				"SELECT ctime FROM checkins WHERE from_downloader = '1' AND eventid = %1$s ORDER BY ctime DESC LIMIT 1",
				eventId));

		if (checkins.size() == 0) {
			return "0";
		} else {
			return checkins.get(0).getString("ctime", "0");
		}
	}

	@Override
	protected void onDownloaded() {
		PrefsHelper.OfflineCheckinSync.updateSyncTimestamp(context, eventId);
	}
	
	@Override
	protected void onComplete() {
	}

}
