/*
 * Tracks scavenger-hunt scans for an event. Each scan is written to the local scavengerhuntscan
 * table with timestamplastupdate "0" and posted to the server at once. A row keeps that pending
 * marker until syncFromServer copies back the server's timestamp for the matching catalog id and
 * user id. syncPendingScans re-posts every still-pending row on an IO thread, and
 * countPendingScans reports how many remain. loadGroupItems and findScancodeItem build
 * ScavengerItems from the groups, groupitems, catalog and metavalues tables joined to local scans,
 * while isGroupScanComplete compares a group's scan-coded entries with its scanned ones.
 */
package app.scavenger;

import android.content.ContentValues;
import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;

import app.database.AppDatabase;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScavengerHuntManager {

    /**
     * Scan codes are matched under either spelling of the metavalue name in every query of this
     * class.
     */
    final static String META_VALUE_SCANCODE = "Scancode";
    final static String META_VALUE_SCANCODE_LOWERCASE = "scancode";
    private final static String META_VALUE_GROUP_TYPE_SCAVENGER_HUNT = "scavengerhunt";
    private final static String META_VALUE_TABLE_CATALOG_LOWERCASE = "catalog";

    /**
     * Preference file and key prefix for the explanation-image flag; the full key is the prefix
     * followed by the event id, e.g. "ExplanationImage_" + "42".
     */
    private final static String PREF_SCAVENGER_HUNT = "ScavengerHunt";
    private final static String PREF_EXPLANATION_IMAGE = "ExplanationImage_";

    /**
     * Set to true by loadGroupItems when the requested group has child groups; nothing here sets
     * it back to false, so it stays true for the life of this instance.
     */
    private boolean hasGroups = false;

    /**
     * Written with apply(), so the disk write is asynchronous, but isExplanationImageShown in the
     * same process reads the new value right away.
     */
    void setExplanationImageShown(String eventId, boolean visible) {
        TCApplication tcApplication = TCApplication.getInstance();
        Context context = tcApplication.getApplicationContext();

        context.getSharedPreferences(PREF_SCAVENGER_HUNT, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(PREF_EXPLANATION_IMAGE + eventId, visible)
            .apply();
    }

    /**
     * Returns false for an event that has never been stored, so the image counts as not shown
     * until setExplanationImageShown records true.
     */
    boolean isExplanationImageShown(String eventId) {
        TCApplication tcApplication = TCApplication.getInstance();
        Context context = tcApplication.getApplicationContext();

        return context.getSharedPreferences(PREF_SCAVENGER_HUNT, Context.MODE_PRIVATE)
            .getBoolean(PREF_EXPLANATION_IMAGE + eventId, false);
    }

    /**
     * The scan is stored locally before it is posted so it survives a failed upload; the row keeps
     * timestamplastupdate "0" until syncFromServer writes the server timestamp, and that marker is
     * what countPendingScans and syncPendingItems look for.
     */
    void recordScan(String eventId, String catalogId) {
        ContentValues cv = new ContentValues();
        cv.put("appid", AppConstants.appId);
        cv.put("eventid", eventId);

        TCApplication tcApplication = TCApplication.getInstance();
        Context context = tcApplication.getApplicationContext();

        // The email is stored even for a signed-out user, while userid is added to the row only
        // when logged in and is otherwise left unset.
        String email = LoginManager.getEmail(context);
        String userId = "";

        if (LoginManager.isLoggedIn(context)) {
            userId = LoginManager.getUserId(context);
            cv.put("userid", userId);
        }

        cv.put("email", email);
        cv.put("catalogid", catalogId);
        cv.put("timestamplastupdate", "0");
        // The same random UUID becomes the local row id and the id sent to the server, so a later
        // re-post from syncPendingItems carries that id again.
        String id = UUID.randomUUID().toString();
        cv.put("id", id);

        AppDatabase.insertRow("scavengerhuntscan", cv);

        postScanRecord(id, eventId, userId, email, catalogId);
    }

    /**
     * Finds the newest server timestamp already stored for the event, so syncFromServer asks only
     * for later changes; with no synced rows it returns "0". Filtering and ordering compare the
     * stored text, so rows still at "0" are excluded and e.g. "1700" sorts above "0".
     */
    private String getLastSyncTimestamp(String eventId) {
        String sql = "SELECT timestamplastupdate FROM scavengerhuntscan WHERE timestamplastupdate > '0' AND timestamplastupdate IS NOT NULL AND eventid = ? ORDER BY timestamplastupdate DESC LIMIT 1";
        List<DataRow> timestamplastupdateList = AppDatabase.rawQueryList(sql, new String[]{eventId});

        String timestamplastupdate;

        if (timestamplastupdateList.size() == 0) {
            timestamplastupdate = "0";
        } else {
            timestamplastupdate = timestamplastupdateList.get(0).getValueOrDefault("timestamplastupdate", "0");
        }

        return timestamplastupdate;
    }

    /**
     * Clears the flag so the explanation image counts as not shown for this event again.
     */
    public void resetExplanationImage(String eventId) {
        setExplanationImageShown(eventId, false);
    }

    /**
     * Matches the scan code exactly against one group's catalog entries. With no match it returns
     * an otherwise empty item carrying only the code; with a match it uses the first row's catalog
     * id and joined scan timestamp, with type 0 and a blank name and image, in the same argument
     * order as loadGroupItems.
     */
    public ScavengerItem findScancodeItem(String groupId, String scancode) {
        List<DataRow> dataRows = AppDatabase.rawQueryList("SELECT metavalues.parentId, metavalues.value, scavengerhuntscan.timestamplastupdate FROM metavalues INNER JOIN catalog ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id INNER JOIN groupitems ON groupitems.itemid == catalog.id LEFT JOIN scavengerhuntscan ON scavengerhuntscan.catalogid == metavalues.parentId WHERE LOWER(groupitems.itemtable) == 'catalog' AND groupitems.groupid == ? AND metavalues.value == ? AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')", new String[]{groupId, scancode});

        if (dataRows.isEmpty()) {
            ScavengerItem scavengerItem = new ScavengerItem();
            scavengerItem.code = scancode;
            return scavengerItem;
        } else {
            return new ScavengerItem(dataRows.get(0).values.get("parentId"), 0, "", scancode, "", dataRows.get(0).values.get("timestamplastupdate"));
        }
    }

    /**
     * Returns the group's child groups when it has any, as type 1 items with name, image and
     * timestamp "0". Only when it has none does it list the group's scavenger-hunt catalog entries
     * as type 0 items with their scan code. Both branches sort by order_value, where "+0" forces a
     * numeric sort so "10" comes above "9", then by name ignoring case.
     */
    List<ScavengerItem> loadGroupItems(String groupId) {
        List<ScavengerItem> scavengerItems = new ArrayList<>();

        List<DataRow> groupDataRows = AppDatabase.queryList("groups", "parentid", groupId, "order_value +0 DESC, name COLLATE NOCASE");

        if (groupDataRows.size() > 0) {
            hasGroups = true;
            for (DataRow groupDataRow : groupDataRows) {
                ScavengerItem scavengerItem = new ScavengerItem(groupDataRow.getValue("id"), 1, groupDataRow.getValue("name"), "", groupDataRow.getValueOrDefault("imageurl", ""), "0");
                scavengerItems.add(scavengerItem);
            }
        } else {
            // GROUP BY catalog.id folds the several scans one entry can have into one row, and MAX
            // keeps the newest timestamp; the LEFT JOINs keep entries that have no scan or no scan
            // code.
            String catalogSql = "SELECT catalog.*, metavalues.value, MAX(scavengerhuntscan.timestamplastupdate) AS timestamplastupdate FROM catalog INNER JOIN groupitems ON groupitems.itemid == catalog.id LEFT JOIN scavengerhuntscan ON scavengerhuntscan.catalogid == catalog.id LEFT JOIN metavalues ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id AND (metavalues.name == 'Scancode' OR metavalues.name == 'scancode')" + "WHERE LOWER(groupitems.itemtable) == 'catalog' AND groupitems.groupid == ? AND catalog.type = 'scavengerhunt' GROUP BY catalog.id ORDER BY catalog.order_value +0 DESC, catalog.name COLLATE NOCASE";
            List<DataRow> catalogDataRows = AppDatabase.rawQueryList(catalogSql, new String[]{groupId});
            for (DataRow catalogDataRow : catalogDataRows) {
                ScavengerItem scavengerItem = new ScavengerItem(catalogDataRow.getValue("id"), 0, catalogDataRow.getValueOrDefault("name", ""), catalogDataRow.getValueOrDefault("value", ""), "", catalogDataRow.getValueOrDefault("timestamplastupdate", ""));
                scavengerItems.add(scavengerItem);
            }
        }

        return scavengerItems;
    }

    boolean getHasGroups() {
        return hasGroups;
    }

    /**
     * Pulls the event's scan records changed after the last stored server timestamp, merges them
     * into scavengerhuntscan, and returns "SUCCESS" or "FAILED"; without a network connection or a
     * logged-in user it fails before any request is made.
     */
    String syncFromServer(String eventId) {
        TCApplication tcApplication = TCApplication.getInstance();
        Context context = tcApplication.getApplicationContext();

        if (!NetworkState.isNetworkConnected() || !LoginManager.isLoggedIn(context)) {
            AppConstants.Logger.log("Scavenger Hunt", "Scavenger hunt get failed : Internet not available or User not login");
            return "FAILED";
        }

        List<BasicNameValuePair> request = new ArrayList<>();
        request.add(new BasicNameValuePair("eventid", eventId));
        request.add(new BasicNameValuePair("lastsynctimestamp", getLastSyncTimestamp(eventId)));

        String result = ServerApi.post("scavengerhunt/get", request);
        if (StringUtil.isBlankOrNull(result)) {
            AppConstants.Logger.log("Scavenger Hunt", "Scavenger hunt get failed : " + result);
            return "FAILED";
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // optString turns a numeric status into text, so both 200 and "200" from the
                // server are accepted.
                if (jsonObject.optString("status").equals("200")) {
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    // optJSONArray yields null when data is missing or is not an array, and only
                    // that case reaches the "No record found" branch; an empty array still opens
                    // and commits an empty transaction.
                    if (jsonArray != null && jsonArray.length() >= 0) {
                        int size = jsonArray.length();
                        JSONObject item;
                        try {
                            // All rows are written in one transaction; an exception skips
                            // setTransactionSuccessful, the finally block still ends the
                            // transaction, and the outer catch returns "FAILED".
                            AppDatabase.beginTransaction();
                            for (int i = 0; i < size; i++) {
                                item = jsonArray.optJSONObject(i);
                                if (item != null) {
                                    String timestamplastupdate = item.optString("timestamplastupdate");
                                    String catalogid = item.optString("catalogid");
                                    String userid = item.optString("userid");
                                    // Items missing a timestamp, catalog id or user id are
                                    // skipped, because catalog id and user id form the match key
                                    // and the timestamp is the value written.
                                    if (!StringUtil.isBlankOrNull(timestamplastupdate) && !StringUtil.isBlankOrNull(catalogid) && !StringUtil.isBlankOrNull(userid)) {

                                        String whereClause = "catalogid =? AND userid =?";
                                        String[] whereArgs = new String[]{catalogid, userid};

                                        ContentValues cv = new ContentValues();
                                        cv.put("timestamplastupdate", timestamplastupdate);

                                        // Updates every local row for this catalog and user, which
                                        // clears the "0" marker on scans made on this device; only
                                        // when none matched is a new row inserted from the
                                        // server's fields, without a local id.
                                        int recordUpdate = AppDatabase.updateRows("scavengerhuntscan", cv, whereClause, whereArgs);
                                        if (recordUpdate <= 0) {
                                            cv.put("email", item.optString("email"));
                                            cv.put("catalogid", catalogid);
                                            cv.put("eventid", item.optString("eventid"));
                                            cv.put("userid", item.optString("userid"));

                                            AppDatabase.insertRow("scavengerhuntscan", cv);
                                        }
                                    }
                                }
                            }
                            AppDatabase.setTransactionSuccessful();
                        } finally {
                            AppDatabase.endTransaction();
                        }

                    } else {
                        AppConstants.Logger.log("Scavenger Hunt", "Scavenger hunt get success : No record found");
                    }
                } else {
                    AppConstants.Logger.log("Scavenger Hunt", "Scavenger hunt get failed : " + result);
                    return "FAILED";
                }

            } catch (Exception e) {
                AppConstants.Logger.log("Scavenger Hunt", "Error while scavenger hunt get : " + e.getMessage());
                return "FAILED";
            }
        }
        return "SUCCESS";
    }

    /**
     * Failures are only logged, and this method never writes the local row, so the scan stays
     * pending for syncPendingItems. userid and email are sent only when they are not blank.
     */
    private void postScanRecord(String id, String eventId, String userId, String email, String catalogid) {
        if (!NetworkState.isNetworkConnected()) {
            AppConstants.Logger.log("Scavenger Hunt", "Scavenger hunt add failed : Internet not available");
            return;
        }

        List<BasicNameValuePair> request = new ArrayList<>();
        request.add(new BasicNameValuePair("id", id));
        request.add(new BasicNameValuePair("appid", AppConstants.appId));
        request.add(new BasicNameValuePair("eventid", eventId));
        if (!StringUtil.isBlankOrNull(userId)) {
            request.add(new BasicNameValuePair("userid", userId));
        }
        if (!StringUtil.isBlankOrNull(email)) {
            request.add(new BasicNameValuePair("email", email));
        }
        request.add(new BasicNameValuePair("catalogid", catalogid));

        try {
            String response = ServerApi.post("scavengerhunt/add", request);
            if (StringUtil.isBlankOrNull(response)) {
                AppConstants.Logger.log("Scavenger Hunt", "Scavenger hunt add failed : " + response);
                return;
            }

            JSONObject resResult = new JSONObject(response);
            if (resResult.optString("status").equals("200")) {
                AppConstants.Logger.log("Scavenger Hunt", "Scavenger hunt add success added : " + catalogid);
            }
        } catch (Exception e) {
            AppConstants.Logger.log("Scavenger Hunt", "Error while scavenger hunt add : " + e.getMessage());
        }
    }

    /**
     * Re-posts every row still marked pending, across all events, with one request per row; a row
     * without an id gets a fresh UUID for this request only, and nothing is written back.
     */
    private void syncPendingItems() {
        List<DataRow> dataRows = AppDatabase.queryFilter("scavengerhuntscan", "timestamplastupdate IS NULL OR timestamplastupdate =?", new String[]{"0"});

        for (DataRow dataRow : dataRows) {
            AppConstants.Logger.log("Scavenger Hunt", "Syncing item : " + dataRow.getValue("catalogid"));

            String eventId = dataRow.getValue("eventid");
            String userId = dataRow.getValueOrDefault("userid", "");
            String email = dataRow.getValueOrDefault("email", "");
            String catalogid = dataRow.getValue("catalogid");

            postScanRecord(dataRow.getValueOrDefault("id", UUID.randomUUID().toString()), eventId, userId, email, catalogid);
        }

    }

    /**
     * A blank eventId counts pending rows of all events; otherwise the parentheses keep the
     * NULL-or-"0" test inside the event filter.
     */
    public int countPendingScans(String eventId) {
        String timestamplastupdate = "0";

        String sqlWhere;
        String[] whereArgs;
        if (StringUtil.isBlankOrNull(eventId)) {
            sqlWhere = " timestamplastupdate IS NULL OR timestamplastupdate = ? ";
            whereArgs = new String[]{timestamplastupdate};
        } else {
            sqlWhere = "eventid =? AND (timestamplastupdate IS NULL OR timestamplastupdate = ?) ";
            whereArgs = new String[]{eventId, timestamplastupdate};
        }

        return AppDatabase.countRows("scavengerhuntscan", sqlWhere, whereArgs);
    }

    // Uploads pending scans in the background and ignores the result on the main thread
    public void syncPendingScans() {
        Observable
            .fromCallable(this::syncPendingItemsCallable)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ScavengerHuntManager::ignoreResult);
    }

    /**
     * RxJava 2's fromCallable may not emit null, so a non-null Boolean is returned even though
     * ignoreResult discards it.
     */
    private Boolean syncPendingItemsCallable() throws Exception {
        syncPendingItems();
        return Boolean.FALSE;
    }

    private static void ignoreResult(Boolean result) throws Exception { }

    /**
     * Compares the group's scavenger-hunt catalog entries that have a scan-code metavalue with the
     * number of distinct catalog ids that have a local scan row and belong to the group; the scan
     * count does not filter by user or event.
     */
    boolean isGroupScanComplete(String groupId) {
        //noinspection ConstantConditions
        int scanCodesInCatalog = AppDatabase.queryInt("SELECT count(*) FROM catalog INNER JOIN groupitems ON groupitems.itemid == catalog.id INNER JOIN metavalues ON metavalues.parentType == 'catalog' AND metavalues.parentId = catalog.id " + "WHERE groupitems.groupid = ? " + "AND catalog.type = '" + META_VALUE_GROUP_TYPE_SCAVENGER_HUNT + "' " + "AND LOWER(groupitems.itemtable) == '" + META_VALUE_TABLE_CATALOG_LOWERCASE + "' " + "AND (metavalues.name == '" + META_VALUE_SCANCODE + "' " + "OR metavalues.name == '" + META_VALUE_SCANCODE_LOWERCASE + "') " + "ORDER BY catalog.order_value +0 DESC, catalog.name COLLATE NOCASE", new String[]{groupId});

        //noinspection ConstantConditions
        int scanCodesInScavengerHuntScan = AppDatabase.queryInt("select " + "count(DISTINCT scavengerhuntscan.catalogid) " + "from scavengerhuntscan " + "INNER JOIN groupitems ON groupitems.itemid == scavengerhuntscan.catalogid " + "WHERE groupitems.groupid == ?", new String[]{groupId});

        // The group counts as complete when the two counts are equal, e.g. 5 coded entries and 5
        // distinct scanned ids; a group with neither gives 0 == 0 and also counts as complete.
        return scanCodesInCatalog == scanCodesInScavengerHuntScan;
    }

}
