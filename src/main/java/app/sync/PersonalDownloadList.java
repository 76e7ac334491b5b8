/*
 * Downloads the personal program items of one event into the personal_download table and also
 * accepts them under the response key "personal". It reports the newest stored timestamplastupdate
 * as its last timestamp and does no extra work after download or completion.
 */
package app.sync;

import android.content.Context;

import app.database.AppDatabase;

import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DownloadList;
import com.melvovio.app.utils.EventManager;

import java.util.List;

public class PersonalDownloadList extends DownloadList {
	private String eventId;

	public PersonalDownloadList(Context context, String eventId) {
		super(context, "myprogram/downloadlist", "personal_download", 1000);

		this.eventId = eventId;
		addParam("eventid", eventId);

		String lang = AppSettingsUtils.getLanguage(context, eventId);
		addParam("lang", lang);
		
		addKeyAlias("personal", "personal_download");
	}

	@Override
	protected String getLastTimestamp() {

		// No rows for the event yield "0"; stored values 100 and 250 yield "250".
		final List<DataRow> items = AppDatabase.rawQueryRows(String.format(
				"SELECT timestamplastupdate FROM personal_download WHERE eventid = %1$s ORDER BY timestamplastupdate DESC LIMIT 1",
				eventId));

		if (items.size() == 0) {
			return "0";
		} else {
			return items.get(0).getString("timestamplastupdate", "0");
		}
	}

	@Override
	protected void onDownloaded() {
	}

	@Override
	protected void onComplete() {
	}

}
