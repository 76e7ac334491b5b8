/*
 * Fetches leaderboard and registrant data from the API when online and mirrors it into the local
 * LeaderBoard and registrant tables. It falls back to those tables when offline or when the
 * server's status is not "200". getLeaderboard saves every returned entry through saveLeaderboard
 * and then returns rows parsed straight from the response; otherwise loadCached rebuilds a similar
 * view from the database. getRegistrant stores the fetched record and returns the row read back
 * from the cache. Bad individual entries are logged and skipped, while a response that cannot be
 * read yields null.
 */
package leaderboard;

import android.content.ContentValues;
import android.content.Context;

import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.AppConstants.Logger;

import app.database.AppDatabase;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardLoader {
  /**
   * Reads the cached leaderboard: the top three, followed by either the rows around the
   * registrant's own position or the rows after the given offset.
   */
  private List<DataRow> loadCached(int offset, String registrantId, String eventId) {
    // The top three always come first. If that query gives null or no rows, that result is
    // returned as is and nothing further is added.
    List<DataRow> rows = AppDatabase.rawQueryRows("SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventId
        + " AND Position IN (1,2,3) ORDER BY Position ASC");
    if (rows != null && !rows.isEmpty()) {
      int lastPosition = 3;
      List<DataRow> moreRows;
      // A negative offset with a known registrant asks for a window around the registrant's own
      // position.
      if (offset < 0 && !StringUtil.isBlankOrNull(registrantId)) {
        DataRow ownRow = AppDatabase.getRowWhere("LeaderBoard", "RegistrantId", registrantId);
        String sql;
        if (ownRow != null && ownRow.has("Position")) {
          try {
            int position = Integer.valueOf(ownRow.get("Position"));
            // Examples: position 2 gives the first 25 rows after position 3; position 8 gives
            // positions 4 to 18; position 13 gives 4 to 23; position 20 gives 10 to 30. Each query
            // is capped at 25 rows.
            sql = 4 > position
                ? "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventId
                + " AND Position > 3 ORDER BY Position ASC LIMIT 25"
                : 13 < position
                ? "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventId + " AND Position BETWEEN "
                + (position - 10) + " AND " + (position + 10) + " ORDER BY Position ASC LIMIT 25"
                : "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventId
                + " AND Position BETWEEN 4  AND " + (position + 10) + " ORDER BY Position ASC LIMIT 25";
          } catch (NumberFormatException e) {
            // A Position value that is not a number falls back to the first ten rows after the top
            // three, as does a registrant with no row.
            sql = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventId
                + " AND Position > 3 ORDER BY Position ASC LIMIT 10";
          }
        } else {
          sql = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventId
              + " AND Position > 3 ORDER BY Position ASC LIMIT 10";
        }
        moreRows = AppDatabase.rawQueryRows(sql);
      } else {
        String sql;
        if (offset < 0) {
          sql = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventId
              + " AND Position > 3 ORDER BY Position ASC LIMIT 10";
        } else {
          // Offsets below 4 are raised to 3, so the page never repeats the top three. For example,
          // offset 0 becomes "Position > 3".
          if (4 > offset) {
            offset = 3;
          }
          sql = "SELECT DISTINCT * FROM LeaderBoard WHERE eventid == " + eventId + " AND Position > " + offset
              + " ORDER BY Position ASC LIMIT 25";
          lastPosition = offset;
        }
        moreRows = AppDatabase.rawQueryRows(sql);
        // A null or empty first page leaves just the top three, as the registrant branch above
        // does; an empty later page gives null, so the rows already shown stay.
        if (lastPosition >= 0 && moreRows == null || moreRows.isEmpty()) {
          return lastPosition > 3 ? null : rows;
        }
      }
      // Reached only from the registrant branch. A null result there leaves just the top three.
      if (moreRows == null) {
        return rows;
      }
      // The extra rows are appended to the list that the first query returned.
      rows.addAll(moreRows);
    }
    return rows;
  }

  private void saveLeaderboard(JSONArray array, String eventId) {
    int count;
    // A null array counts as zero entries, so an empty transaction still opens and commits.
    if (array == null) {
      count = 0;
    } else {
      count = array.length();
    }
    // All entries are written in one transaction. It is marked successful only after the loop, and
    // the finally block always ends it, so an error outside the per-entry catch rolls everything
    // back.
    AppDatabase.beginTransaction();
    int index = 0;
    try {
      for (; index < count; index++) {
        try {
          JSONObject jsonObject = array.getJSONObject(index);
          ContentValues values = new ContentValues();
          values.put("RegistrantId", jsonObject.optString("registrantid"));
          values.put("eventid", eventId);
          values.put("Name", jsonObject.optString("name"));
          values.put("FirstName", jsonObject.optString("firstname"));
          values.put("Points", jsonObject.optString("points"));
          values.put("ImageUrl", jsonObject.optString("imageurl"));
          values.put("Position", jsonObject.optString("position"));
          // First checks whether this event already has a row at the incoming position.
          DataRow rowAtPosition = AppDatabase.getRowWhere("LeaderBoard", "eventid == " + eventId + " AND Position",
              jsonObject.optString("position"));
          // The position is taken. Example: a registrant moving from 7 to 5 has the old row at 7
          // deleted, and the row at 5 is overwritten with their values.
          if (rowAtPosition.has("RegistrantId")) {
            DataRow rowOfRegistrant = AppDatabase.getRowWhere("LeaderBoard",
                "eventid == " + eventId + " AND RegistrantId", jsonObject.optString("registrantid"));
            if (rowOfRegistrant.has("RegistrantId")) {
              String positionA = rowAtPosition.getOrDefault("Position", "");
              String positionB = rowOfRegistrant.getOrDefault("Position", "");
              // the registrant moved: drop the old row before overwriting the position
              if (!StringUtil.isBlankOrNull(positionA) && !StringUtil.isBlankOrNull(positionB) && !positionA.equals(positionB)) {
                AppDatabase.deleteMatching("LeaderBoard", "eventid=? AND RegistrantId=?",
                    new String[]{eventId, jsonObject.optString("registrantid")});
              }
            }
            // Whoever held this position is replaced by the incoming entry.
            String[] whereArgs = new String[2];
            whereArgs[0] = eventId;
            whereArgs[1] = jsonObject.optString("position");
            AppDatabase.updateRows("LeaderBoard", values, "eventid=? AND Position=?", whereArgs);
          } else if (AppDatabase.getRowWhere("LeaderBoard",
              "eventid == " + eventId + " AND RegistrantId", jsonObject.optString("registrantid"))
              .has("RegistrantId")) {
            String[] whereArgs = new String[2];
            whereArgs[0] = eventId;
            whereArgs[1] = jsonObject.optString("registrantid");
            AppDatabase.updateRows("LeaderBoard", values, "eventid=? AND RegistrantId=?", whereArgs);
          } else {
            // Neither the position nor the registrant exists yet, so a new row is inserted.
            AppDatabase.insertRow("LeaderBoard", values);
          }
        } catch (Exception e) {
          // A failing entry is skipped and the remaining entries still go into the same
          // transaction.
          Logger.log("EV: Leaderboard",
              "Error while parsing leader board details");
        }
      }
      AppDatabase.setTransactionSuccessful();
    } finally {
      AppDatabase.endTransaction();
    }
  }

  /**
   * Builds rows with the same columns that saveLeaderboard writes, taken from the response itself,
   * so the online result does not depend on reading back the cache.
   */
  private List<DataRow> parseLeaderboard(JSONArray array, String eventId) {
    List<DataRow> rows = new ArrayList<>();
    int length = array.length();
    for (int i = 0; i < length; i++) {
      try {
        JSONObject jsonObject = array.getJSONObject(i);
        DataRow row = new DataRow();
        row.values.put("RegistrantId", jsonObject.optString("registrantid"));
        row.values.put("eventid", eventId);
        row.values.put("Name", jsonObject.optString("name"));
        row.values.put("FirstName", jsonObject.optString("firstname"));
        row.values.put("Points", jsonObject.optString("points"));
        row.values.put("ImageUrl", jsonObject.optString("imageurl"));
        row.values.put("Position", jsonObject.optString("position"));
        rows.add(row);
      } catch (Exception e) {
        Logger.log("EV : Leaderboard",
            "Error while parsing leaderboard response : " + e.getMessage());
      }
    }
    return rows;
  }

  /**
   * Upserts one registrant keyed on event and id. The existence check and the update use the
   * eventId argument, while the stored eventid column comes from the object. A null object saves
   * nothing.
   */
  private void saveRegistrant(JSONObject object, String eventId) {
    if (object == null) {
      return;
    }
    try {
      ContentValues values = new ContentValues();
      values.put("id", object.optString("id"));
      values.put("external_id", object.optString("external_id"));
      values.put("eventid", object.optString("eventid"));
      values.put("scancode", object.optString("scancode"));
      values.put("name", object.optString("name"));
      values.put("firstname", object.optString("firstname"));
      values.put("description", object.optString("description"));
      values.put("imageurl", object.optString("imageurl"));
      values.put("email", object.optString("email"));
      values.put("phonenr", object.optString("phonenr"));
      values.put("function", object.optString("function"));
      values.put("company", object.optString("company"));
      values.put("address", object.optString("address"));
      values.put("country", object.optString("country"));
      if (AppDatabase.getRowWhere("registrant", "eventid == " + eventId + " AND id",
          object.optString("id")).has("id")) {
        AppDatabase.updateRows("registrant", values, "eventid=? AND id=?",
            new String[]{eventId, object.optString("id")});
      } else {
        AppDatabase.insertRow("registrant", values);
      }
    } catch (Exception e) {
      Logger.log("EV: Leaderboard",
          "Error while parsing registrant details");
    }
  }

  /**
   * Looks up by id alone, with no event filter.
   */
  private DataRow getCachedRegistrant(String id) {
    return AppDatabase.getRowWhere("registrant", "id", id);
  }

  public List<DataRow> getLeaderboard(Context context, int offset) {
    Logger.log("EV : Leaderboard",
        "Loading data with offset : " + offset);
    DataRow registrant = LoginManager.getRegistrant(context);
    List params = new ArrayList<>();
    // registrantid is sent only when the current registrant has a non-empty id.
    if (!StringUtil.isBlankOrNull(registrant.get("id"))) {
      params.add(new BasicNameValuePair("registrantid", registrant.get("id")));
    }
    params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
    // Offset and limit are sent only for a non-negative offset. The limit of 25 matches the page
    // size that loadCached uses.
    if (offset >= 0) {
      params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
      params.add(new BasicNameValuePair("limit", String.valueOf(25)));
    }
    String response;
    // When offline, the response stays null and the cache is used.
    if (NetworkState.isNetworkConnected()) {
      response = ServerApi.postAuthenticated("leaderboard/getresults", params, context);
    } else {
      response = null;
    }
    Logger.log("EV : Leaderboard",
        "Leaderboard Response : " + response);
    try {
      if (response != null && !response.isEmpty()) {
        JSONObject object = new JSONObject(response);
        // The status is compared as the string "200". A missing status field throws, and that is
        // caught below as null.
        if (object.getString("status").equals("200")) {
          // The entries are saved before they are parsed, and the data array is read twice from
          // the same object.
          saveLeaderboard(object.getJSONArray("data"), EventManager.getInstance().getEventId());
          return parseLeaderboard(object.getJSONArray("data"),
              EventManager.getInstance().getEventId());
        }
        // Any other status falls back to the cached leaderboard.
        return loadCached(offset, registrant.get("id"), EventManager.getInstance().getEventId());
      }
      return loadCached(offset, registrant.get("id"), EventManager.getInstance().getEventId());
    } catch (Exception e) {
      Logger.log("EV : Leaderboard",
          "Error while getting loader board data");
      return null;
    }
  }

  public DataRow getRegistrant(Context context, String registrantId) {
    List params = new ArrayList<>();
    params.add(new BasicNameValuePair("registrantid", registrantId));
    params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
    String response;
    if (NetworkState.isNetworkConnected()) {
      response = ServerApi.postAuthenticated("registrant/get", params, context);
    } else {
      response = null;
    }
    if (response != null && !response.isEmpty()) {
      try {
        JSONObject object = new JSONObject(response);
        // On success the record is saved and then read back, so the caller gets the row as stored
        // in the registrant table.
        if (object.getString("status").equals("200")) {
          saveRegistrant(object.getJSONObject("data"), EventManager.getInstance().getEventId());
          return getCachedRegistrant(registrantId);
        }
        // Any other status returns whatever is already cached for this id.
        return getCachedRegistrant(registrantId);
      } catch (Exception e) {
        Logger.log("EV : Leaderboard",
            "Error while getting loader board data");
        // A response that cannot be parsed gives null rather than the cached row.
        return null;
      }
    }
    // An offline or empty response goes straight to the cache.
    return getCachedRegistrant(registrantId);
  }
}
