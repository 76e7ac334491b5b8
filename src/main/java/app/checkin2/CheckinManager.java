/*
 * Records check-ins and check-outs for one parent, an event or a session given by parentType and
 * parentId, as rows in the local checkins table. A new row is sent through CheckInSync when the
 * network is connected; otherwise the callback gets an unsynced result. In offline usage, read per
 * event from PrefsHelper, scans are first checked against local data and the counters are computed
 * from local rows. Outside offline usage the counters come from the checkincount table. Deleting
 * drops a never-synced row outright but keeps a synced one, flagged as deleted, so the deletion
 * can be sent.
 */
package app.checkin2;

import android.content.ContentValues;
import android.content.Context;

import app.checkin.CheckInHandler;
import app.database.AppDatabase;
import appsettings.AppPrefs;

import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CheckinManager {

	/**
	 * A synced value of "0", which is also the default when the column is absent, means the server
	 * never saw the row, so it is removed. Otherwise it is flagged deleted and marked unsynced
	 * again before CheckInSync is told.
	 */
	public static void deleteCheckin(Context context, String id) {
		if (AppDatabase.getRowWhere("checkins", "id", id).getOrDefault("synced", "0")
				.equals("0")) {
			AppDatabase.deleteByColumn("checkins", "id", id);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("deleted", "1");
			cv.put("synced", "0");

			AppDatabase.updateWhere("checkins", cv, "id == '" + id + "'");
			CheckInSync.deleteCheckIn(context, id);
		}

	}
	
	
	
	/**
	 * In this file the offline paths call onResult with the scan code in the registrantId slot and
	 * false. onError carries result codes such as RESULT_INVALID_REGISTRANT, and onSkipped means
	 * no row was stored.
	 */
	public interface CheckinCallback {
		public void onResult(String registrantId, boolean checkin);
		public void onError(String registrantId, String scanCode, String result);
		public void onSkipped();
	}

	/**
	 * parentType is compared with "event" and "session", and together with parentId it scopes
	 * every insert and query of an instance.
	 */
	private Context context;
	private String parentType;
	private String parentId;

	public CheckinManager(Context context, String parentType, String parentId) {
		this.context = context;
		this.parentType = parentType;
		this.parentId = parentId;
	}

	/**
	 * The match is limited to the current event. Callers test hasKey("id") to tell a missing
	 * registrant from a found one.
	 */
	public static DataRow findRegistrantByScancode(String scancode) {
		return AppDatabase.getFirstMatch("registrant",
				"eventid = ? AND scancode = ?", new String[] {
						EventManager.getInstance().getEventId(), scancode });
	}

	public static DataRow findRegistrant(String registrantId) {
		return AppDatabase.getRowWhere("registrant", "id",
				registrantId);
	}

	/**
	 * Only the pattern letters take today's device date; the digits and colons are copied as they
	 * are, so the string always ends in 00:00:00 before it is converted to the event's time zone.
	 * countCheckedIn uses it as the lower bound.
	 */
	public static String startOfToday() {
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
		final String startDate = sdf.format(now);
		AppConstants.Logger.log("FRD_TIME", "Start of today: "+startDate);
		
		return DateFormatter.toEventTimeZone(EventManager.getInstance()
				.getEventId(), startDate);
	}

	/**
	 * Same as startOfToday but fixed at 23:59:59. countCheckedIn compares it with a strict "<", so
	 * it is the upper bound.
	 */
	public static String endOfToday() {
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
		final String endDate = sdf.format(now);

		return DateFormatter.toEventTimeZone(EventManager.getInstance()
				.getEventId(), endDate);
	}

	public void checkIn(String scancode, CheckinCallback callback) {
		DataRow cs = AppDatabase.getRowWhere("checkinsettings",
				"eventid", EventManager.getInstance().getEventId());

		boolean networkConnected = NetworkState.isNetworkConnected();
		// A percentage that is absent or "0" counts as unset.
		boolean sessionPercentageSet = !cs.getOrDefault("sessionlastallowedcheckinpercentage", "0").equals("0");
		boolean isDownloadBasedUsage = PrefsHelper.OfflineCheckinSync.isOfflineUsage(context, EventManager.getInstance().getEventId());
		
		// Any non-null refusal goes to onError and nothing is inserted.
		if (isDownloadBasedUsage) {
			// the same rules as the search's and the detail's check-in (CheckInHandler)
			String refusal = CheckInHandler.checkInRefusal(parentType, parentId, scancode);
			if (refusal != null) {
				if (callback != null)
					callback.onError(null, scancode, refusal);
				return;
			}
		}
		// Skipped only without network, outside offline usage and with a percentage set. Every
		// other case stores a row first.
		if (!networkConnected && !isDownloadBasedUsage && sessionPercentageSet) {
			if (callback != null) callback.onSkipped();
		} else {
			String id = insertCheckin(scancode);
			
			if (networkConnected) {
				CheckInSync.checkIn(context, id, callback);
			} else {
				// The row stays at synced "0", waiting to be sent later.
				if (callback != null) callback.onResult(scancode, false);
				
			}
		}
	}

	/**
	 * Unlike checkIn, the offline checks are done here. A session uses its own restrict flag,
	 * while any other parent uses the event's checkinsettings flag.
	 */
	public void checkOut(final String scancode, final CheckinCallback callback) {
		DataRow cs = AppDatabase.getRowWhere("checkinsettings",
				"eventid", EventManager.getInstance().getEventId());

		boolean networkConnected = NetworkState.isNetworkConnected();
		boolean restrict = cs.getOrDefault("restrict", "0").equals("1");
		boolean sessionPercentageSet = !cs.getOrDefault("sessionlastallowedcheckinpercentage", "0").equals("0");
		boolean isDownloadBasedUsage = PrefsHelper.OfflineCheckinSync.isOfflineUsage(context, EventManager.getInstance().getEventId());
		
		if (isDownloadBasedUsage) {
			if (parentType.equals("session")) {
				DataRow session = AppDatabase.getRowWhere("sessions", "id", parentId);
				boolean registrantVerfied = session.getOrDefault("restrict", "0")
						.equals("1");
				
				if (registrantVerfied && isDownloadBasedUsage) {
					
					DataRow row = findRegistrantByScancode(scancode);
					
					if (!row.hasKey("id")) {
						if (callback != null) callback.onError(null, scancode, "RESULT_INVALID_REGISTRANT");
						return;
					}
					
					
					// Access needs a non-deleted personal_download row linking this registrant to
					// this session, matched through tableid = parentId.
					int count= AppDatabase.countRows("personal_download", "eventid = ? AND registrantid = ? AND tableid = ? AND isdeleted = 0", new String[] {EventManager.getInstance().getEventId(), row.get("id"), parentId});
					
					if(count == 0){
						if (callback != null) callback.onError(null, scancode, "RESULT_ACCESS_DENIED");
						return;
					}
					
					
				}
			}else{
			    if (restrict && !findRegistrantByScancode(scancode).hasKey("id")) {
			        if (callback != null) callback.onError(null, scancode, "RESULT_INVALID_REGISTRANT");
			        return;
			    }
			}
		}
			// This skip does not depend on offline usage: with no network and a percentage set,
			// nothing is stored even in offline usage.
			if (!networkConnected && sessionPercentageSet) {
				if (callback != null) callback.onSkipped();
			} else {
			String id = insertCheckout(scancode);
			if (networkConnected) {
				CheckInSync.checkIn(context, id, callback);
			} else {
				if (callback != null) callback.onResult(scancode, false);
			}

		}
	}

	/**
	 * "id +0" makes SQLite order the ids numerically, so with ids 1 to 10 it picks 10 rather than
	 * 9 and returns "11". An empty table gives "1".
	 */
	private String nextCheckinId() {
		int count = AppDatabase.countAll("checkins");
		String newId = "1";

		if (count != 0) {
			DataRow row = AppDatabase.getRowOrdered("checkins", "id +0 DESC");
			newId = String.valueOf(Integer
					.valueOf(row.get("id")) + 1);
		}

		return newId;
	}

	/**
	 * With a single MAX aggregate, SQLite takes the bare columns from the row holding the latest
	 * timestamp of each registrant. The query therefore keeps registrants whose latest row is a
	 * check-in, and a local checkout is inserted for each one. The server-wide checkOutAll follows
	 * only outside offline usage.
	 */
	public void syncCheckins() {
		List<DataRow> rows = AppDatabase.rawQueryRows("SELECT * FROM checkins " +
				"WHERE parenttype = '" + parentType + "' AND parentid = '" + parentId + "' " +
				"GROUP BY registrantid " +
				"HAVING MAX(timestamp) AND action = 'checkin' " +
		        "ORDER BY time DESC");

		for (DataRow row : rows) {
			String scanCode;
			// Rows without a stored scan code fall back to the registrant's scancode, and blank
			// codes are skipped.
			if (!row.hasKey("scancode")) {
				scanCode = findRegistrant(row.get("registrantid")).get("scancode");
			} else {
				scanCode = row.get("scancode");
			}

			if (!StringUtil.isBlankOrNull(scanCode))
				insertCheckout(scanCode);
		}

		if (!PrefsHelper.OfflineCheckinSync.isOfflineUsage(context, EventManager.getInstance().getEventId()))
			CheckInSync.checkOutAll(context, parentType, parentId);
	}

	/**
	 * Takes this parent's row for the scan code, ordered id DESC, and reports true only when its
	 * action is checkin. With no row the default is checkout, so the result is false.
	 */
	public boolean isCheckedIn(String scanCode) {
		DataRow row = AppDatabase.getRow("checkins", "parenttype = '"
				+ parentType + "' AND parentid = '" + parentId + "' AND scancode", scanCode, "id DESC");

		String action = row.getOrDefault("action", "checkout");

		boolean checkin = action.equals("checkin") ? true : false;

		return checkin;
	}

	public int countCheckins() {
		String eventid = EventManager.getInstance().getEventId();
		int count;
		
		// Offline, each distinct registrant and calendar day pair counts once. A registrant who
		// checks in twice on one day adds 1, and on two days adds 2.
		if (PrefsHelper.OfflineCheckinSync.isOfflineUsage(context, eventid)) {
			if (parentType.equals("event"))
				
				count = AppDatabase.countRowsGrouped
					("checkins", 
					"eventid = ? AND action = ? AND parenttype = ? AND parentid = ?",
					new String[] {eventid, "checkin", parentType, parentId},
					"checkins.registrantid , date(datetime(timestamp))");
			else
				count = AppDatabase.countRowsGrouped
						("checkins", 
						"eventid = ? AND action = ? AND parenttype = ? AND parentid = ?",
						new String[] {eventid, "checkin", parentType, parentId}, 
						"checkins.registrantid , date(datetime(timestamp))");
			
		} else {
			// For an event the summary row is the one with a null sessionid and eventid equal to
			// parentId. For a session it is keyed by sessionid, and a missing row counts as 0.
			if (parentType.equals("event")) {
				DataRow row = AppDatabase
						.getRowWhere("checkincount", "sessionid IS NULL AND eventid", parentId);
	
				count = Integer.parseInt(row.getOrDefault("checkincount", "0"));
			} else {
				DataRow row = AppDatabase.getRowWhere("checkincount", "sessionid", parentId);
	
				count = Integer.parseInt(row.getOrDefault("checkincount", "0"));
			}
		}

		return count;
	}
	
	
	/**
	 * Mirrors countCheckins for checkout rows and the checkoutcount column.
	 */
	public int countCheckouts() {
		String eventid = EventManager.getInstance().getEventId();
		int count;
		
		if (PrefsHelper.OfflineCheckinSync.isOfflineUsage(context, eventid)) {
			if (parentType.equals("event"))
				count = AppDatabase.countRowsGrouped
				("checkins", 
				"eventid = ? AND action = ? AND parenttype = ? AND parentid = ?", 
				new String[] {eventid, "checkout", parentType, parentId},
				"checkins.registrantid , date(datetime(timestamp))");
			else
				count = AppDatabase.countRowsGrouped
				("checkins", 
				"eventid = ? AND action = ? AND parenttype = ? AND parentid = ?", 
				new String[] {eventid, "checkout", parentType, parentId},
				"checkins.registrantid , date(datetime(timestamp))");
			
		} else {
			if (parentType.equals("event")) {
				DataRow row = AppDatabase.getRowWhere("checkincount", "sessionid IS NULL AND eventid", parentId);
	
				count = Integer.parseInt(row.getOrDefault("checkoutcount", "0"));
			} else {
				DataRow row = AppDatabase.getRowWhere("checkincount", "sessionid", parentId);
	
				count = Integer.parseInt(row.getOrDefault("checkoutcount", "0"));
			}
		}
		
		return count;
	}
		
	public int countCheckedIn() {
		String eventId = EventManager.getInstance().getEventId();
		int count;
		
		if (PrefsHelper.OfflineCheckinSync.isOfflineUsage(context, eventId)) {
			
			// For an event only rows between startOfToday and endOfToday count; sessions have no
			// day window. Each registrant counts once, only when their latest row is a check-in.
			if (parentType.equals("event"))
				count = AppDatabase.countRowsGrouped
					("checkins", 
					"eventid = ? AND timestamp > ? AND timestamp < ? AND parenttype = ? AND parentid = ?",
					new String[] {eventId, startOfToday(), endOfToday(), parentType, parentId},
					"checkins.registrantid  HAVING MAX(timestamp) AND action = 'checkin' ");
			else
				count = AppDatabase.countRowsGrouped
					("checkins", 
					"eventid = ? AND parenttype = ? AND parentid = ?",
					new String[] {eventId, parentType, parentId},
					"checkins.registrantid  HAVING MAX(timestamp) AND action = 'checkin' ");
			
		} else {
			
			if (parentType.equals("event")) {
				DataRow row = AppDatabase
						.getRowWhere("checkincount", "sessionid IS NULL AND eventid", parentId);
	
				count = Integer.parseInt(row.getOrDefault("incount", "0"));
			} else {
				DataRow row = AppDatabase.getRowWhere("checkincount", "sessionid", parentId);
	
				count = Integer.parseInt(row.getOrDefault("incount", "0"));
			}
		}
		
		return count;
	}

	public void reset() {
	}

	/**
	 * registrantid is set only when the scan code matches a registrant of the current event.
	 * Otherwise the row keeps just the scan code, which syncCheckins later resolves. time holds
	 * epoch milliseconds, and timestamp is the formatted string that the counters group and
	 * compare on.
	 */
	public String insertCheckin(String scancode) {
		long time = new Date().getTime();
		String checkinId = nextCheckinId();

		
		ContentValues values = new ContentValues();
		DataRow row = findRegistrantByScancode(scancode);

		if (row.hasKey("id")) {
			values.put("registrantid", row.get("id"));
		}
		
		values.put("id", checkinId);
		values.put("time", time);
		values.put("eventid", EventManager.getInstance().getEventId());
		values.put("scancode", scancode);
		values.put("timestamp",
				DateFormatter.formatWithPattern(new Date(), "yyyy-MM-dd HH:mm:ss"));
		values.put("ischeckin", "1");
		values.put("action", "checkin");
		values.put("deleted", "0");
		values.put("synced", "0");
		values.put("from_downloader", "0");
		values.put("parenttype", parentType);
		values.put("parentid", parentId);
		AppDatabase.insertRow("checkins", values);
		
		return checkinId;
	}
	
	
	/**
	 * Written by checkOut and by syncCheckins, with the same fields as insertCheckin but ischeckin
	 * "0" and action checkout.
	 */
	public String insertCheckout(String scancode) {
		long time = new Date().getTime();
		String checkoutId = nextCheckinId();

		ContentValues values = new ContentValues();
		DataRow row = findRegistrantByScancode(scancode);

		if (row.hasKey("id")) {
			values.put("registrantid", row.get("id"));
		}
		
		values.put("id", checkoutId);
		values.put("scancode", scancode);
		values.put("time", time);
		values.put("eventid", EventManager.getInstance().getEventId());
		values.put("timestamp",
				DateFormatter.formatWithPattern(new Date(), "yyyy-MM-dd HH:mm:ss"));
		values.put("ischeckin", "0");
		values.put("action", "checkout");
		values.put("deleted", "0");
		values.put("synced", "0");
		values.put("from_downloader", "0");
		values.put("parenttype", parentType);
		values.put("parentid", parentId);
		AppDatabase.insertRow("checkins", values);
		
		return checkoutId;
	}
}
