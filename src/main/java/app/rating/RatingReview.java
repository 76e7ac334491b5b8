/*
 * Caches and retrieves speaker and session ratings and reviews. Type "1" maps to the speakerid
 * request parameter and type "2" to sessionid, and every public request method returns early for
 * any other type. The fetch methods post to the server only when the network is connected. A
 * status "200" reply is parsed and written into the local "ratings" and "reviews" tables. A
 * missing, failed or unparsable reply falls back to the stored rows instead. The save paths
 * (upsertRating, saveReview) look up an existing row first and update it, or insert when none
 * matches, so repeated fetches refresh rows rather than adding duplicates.
 */
package app.rating;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields; every method works only on its arguments, the login and event singletons and
 * the local database, so instances carry no state between calls.
 */
public class RatingReview {

    /**
     * Creates a review ContentValues map from review JSON and registrant JSON
     */
    private ContentValues buildReviewValues(String type, JSONObject r, JSONObject reg) {
        ContentValues cv = new ContentValues();

        if (r != null) {
            cv.put("reviewidentifier", r.optString("rr_id"));
            cv.put("eventid", r.optString("rr_eventid"));
            cv.put("reviewstatus", r.optString("rr_ratingreviewstatus"));
            cv.put("registrantid", r.optString("rr_registrantid"));
            cv.put("review", r.optString("rr_review"));
            cv.put("score", r.optString("rr_score"));
            // A review row has a single reviewid column for both item kinds. It takes rr_speakerid
            // whenever that key is present, even if empty, and otherwise rr_sessionid; org.json's
            // optString yields "" for a missing key.
            if (r.has("rr_speakerid")) cv.put("reviewid", r.optString("rr_speakerid"));
            else cv.put("reviewid", r.optString("rr_sessionid"));
            cv.put("deviceid", r.optString("rr_udid"));
            cv.put("rr_timestampcreated", r.optString("rr_timestampcreated"));
        }

        // Each JSON part is optional: a null ratings or registrant object simply leaves its
        // columns out of the map rather than failing.
        if (reg != null) {
            cv.put("registrantbarcode", reg.optString("reg_barcode"));
            cv.put("registrantcompany", reg.optString("reg_company"));
            cv.put("registrantcountry", reg.optString("reg_country"));
            cv.put("registrantemail", reg.optString("reg_email"));
            cv.put("registrantexternalid", reg.optString("reg_external_id"));
            cv.put("registrantfirstname", reg.optString("reg_firstname"));
            cv.put("registrantname", reg.optString("reg_name"));
            cv.put("registrantphonenum", reg.optString("reg_phonenr"));
            cv.put("registrantstatus", reg.optString("reg_registrationstatus"));
            cv.put("registrantscancode", reg.optString("reg_scancode"));
            cv.put("registrantimageurl", reg.optString("reg_imageurl"));
        }

        // type is written even when both JSON objects are null, so the result always has at least
        // this one column.
        cv.put("type", type);
        return cv;
    }

    /**
     * UPSERT: Updates rating(aggregate) or inserts if one does not yet
     * exist for the given type + id pair
     */
    private long upsertRating(String eventId, String type, String id, ContentValues cv) {
        // The selection ends with the bare column name ratingid, and the item id is passed
        // separately to getRowWhere. The update below uses bound arguments for the same three
        // keys.
        String selection = "eventid = " + eventId + " AND type = " + type + " AND ratingid";
        DataRow dr = AppDatabase.getRowWhere("ratings", selection, id);
        // Callers only check that the returned value is positive, so both the update result and
        // the insert result count as success when greater than zero.
        if (dr.has("ratingid")) {
            return AppDatabase.updateRows("ratings", cv, "eventid=? AND ratingid=? AND type=?", new String[]{eventId, id, type});
        } else {
            return AppDatabase.insertRow("ratings", cv);
        }
    }

    /**
     * Queries the local database for approved reviews
     */
    private List<DataRow> queryApprovedReviews(String eventId, String type, String reviewId) {
        // Only rows whose status is exactly 'approved' are returned, which is the same subset
        // parseReviews hands back after a successful fetch.
        String selection = "eventid = " + eventId + " AND type = " + type + " " + "AND reviewstatus = 'approved' AND reviewid";
        return AppDatabase.queryWhere("reviews", selection, reviewId);
    }

    /**
     * Request reviews from API
     */
    private String requestReviews(Context ctx, String type, String reviewId, String registrantId, String deviceId) {
        String response = null;
        // Returns null without any request for a blank id or an unknown type; callers treat null
        // as a reason to use local data.
        if (StringUtil.isBlankOrNull(reviewId)) {
            return response;
        }
        List<NameValuePair> params = new ArrayList<>();

        switch (type) {
            case "1":
                params.add(new BasicNameValuePair("speakerid", reviewId));
                break;
            case "2":
                params.add(new BasicNameValuePair("sessionid", reviewId));
                break;
            default:
                return response;
        }

        // The registrant id wins over the device id, and at most one of them is sent. getReviews
        // passes both blank, so its request is not narrowed to one user.
        if (!StringUtil.isBlankOrNull(registrantId))
            params.add(new BasicNameValuePair("registrantid", registrantId));
        else if (!StringUtil.isBlankOrNull(deviceId))
            params.add(new BasicNameValuePair("udid", deviceId));

        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        // When offline the response stays null, and every caller falls back to the database rather
        // than failing.
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("rating/reviews", params,ctx);
        }
        return response;
    }

    /**
     * Saves the review to the database or updates its current entry
     * for the registrant or device
     */
    private long saveReview(String eventId, String type, String registrantId, String deviceId, String reviewId, ContentValues reviewvalues) {
        // Without a registrant or device id there is no key to match a row by, so nothing is
        // stored and -1 is returned, which callers read as failure.
        if (StringUtil.isBlankOrNull(registrantId) && StringUtil.isBlankOrNull(deviceId))
            return -1;
        DataRow dr = null;
        // Three lookup keys are used. A registrant id, when present, identifies the row. Otherwise
        // the device id is used, narrowed by the server's reviewidentifier when the values carry
        // one. For example, a device with server reviews 17 and 18 on the same item keeps two
        // rows, while a local save without an identifier keeps one row per device and item.
        if (StringUtil.isBlankOrNull(registrantId) && StringUtil.isBlankOrNull(reviewvalues.getAsString("reviewidentifier"))) {
            dr = AppDatabase.queryRow("reviews", "eventid=? AND type=? AND deviceid=? AND reviewid=?", new String[]{eventId, type, deviceId, reviewId});
        } else if (StringUtil.isBlankOrNull(registrantId)) {
            dr = AppDatabase.queryRow("reviews", "eventid=? AND type=? AND deviceid=? AND reviewid=? AND reviewidentifier=?", new String[]{eventId, type, deviceId, reviewId, reviewvalues.getAsString("reviewidentifier")});
        } else {
            dr = AppDatabase.queryRow("reviews", "eventid=? AND type=? AND registrantid=? AND reviewid=?", new String[]{eventId, type, registrantId, reviewId});
        }
        // The update reuses the exact key chosen for the lookup, so only the row that was found is
        // changed; with no match a new row is inserted.
        if (dr.has("reviewid")) {
            if (StringUtil.isBlankOrNull(registrantId) && StringUtil.isBlankOrNull(reviewvalues.getAsString("reviewidentifier"))) {
                return AppDatabase.updateRows("reviews", reviewvalues, "eventid=? AND reviewid=? AND type=? AND deviceid=?", new String[]{eventId, reviewId, type, deviceId});
            } else if (StringUtil.isBlankOrNull(registrantId)) {
                return AppDatabase.updateRows("reviews", reviewvalues, "eventid=? AND reviewid=? AND type=? AND deviceid=? AND reviewidentifier=?", new String[]{eventId, reviewId, type, deviceId, reviewvalues.getAsString("reviewidentifier")});
            } else {
                return AppDatabase.updateRows("reviews", reviewvalues, "eventid=? AND reviewid=? AND type=? AND registrantid=?", new String[]{eventId, reviewId, type, registrantId});
            }
        } else {
            return AppDatabase.insertRow("reviews", reviewvalues);
        }
    }

    /**
     * Deletes the reviews of an item from the local database
     */
    private void deleteReview(String eventId, String type, String reviewId) {
        AppDatabase.deleteMatching("reviews", "eventid=? AND type=? AND reviewid=?", new String[]{eventId, type, reviewId});
    }

    /**
     * Parses JSON array to a list of reviews, saves them to the database
     * and returns the approved ones
     */
    private List<DataRow> parseReviews(JSONArray reviews, String eventId, String type, String reviewId) {
        // A null data array counts as zero reviews.
        int count = reviews == null ? 0 : reviews.length();
        if (count <= 0) {
            // An empty server list means the item has no reviews, so all cached reviews for it are
            // removed before returning an empty list. This keeps queryApprovedReviews from later
            // showing reviews the server no longer returns.
            deleteReview(EventManager.getInstance().getEventId(), type, reviewId);
            return Collections.emptyList();
        }

        List<DataRow> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            try {
                JSONObject obj = reviews.optJSONObject(i);
                if (obj == null) continue;

                JSONObject r = obj.optJSONObject("ratings");
                JSONObject reg = obj.optJSONObject("registrant");

                ContentValues rcv = buildReviewValues(type, r, reg);

                // The registrant and device keys come from the review record itself, so each
                // author's review is stored under its own key. A missing ratings object makes r
                // null, and that element is then skipped through the catch below.
                long rowid = saveReview(eventId, type, r.optString("rr_registrantid"), r.optString("rr_udid"), reviewId, rcv);
                if (0 < rowid) {
                    DataRow dr = new DataRow();
                    for (String key : rcv.keySet()) dr.values.put(key, rcv.getAsString(key));
                    // Every parsed review is saved locally, but only those whose status is
                    // approved (ignoring case) are returned to the caller.
                    if (dr.get("reviewstatus").equalsIgnoreCase("approved")) list.add(dr);
                }
            } catch (Exception e) {
                AppConstants.Logger.log("TC : RatingReview", "Error while parsing review data : " + e.getMessage());
            }
        }

        return list;
    }

    /**
     * Parses the JSON rating and saves it to the database and
     * then returns all data as a DataRow
     */
    private DataRow parseRating(JSONObject jRate, String type, String eventId, String itemId) {
        // A status "200" reply with no data object yields null here, not the cached row.
        if (jRate == null) return null;

        ContentValues cv = new ContentValues();
        cv.put("ratingid", itemId);
        cv.put("type", type);
        cv.put("eventid", eventId);
        cv.put("averagerating", jRate.optString("averagerating"));
        cv.put("numberofrates", jRate.optString("numberofrates"));
        cv.put("ownrating", jRate.optString("ownrating"));
        cv.put("rated_1", jRate.optString("rated_1"));
        cv.put("rated_2", jRate.optString("rated_2"));
        cv.put("rated_3", jRate.optString("rated_3"));
        cv.put("rated_4", jRate.optString("rated_4"));
        cv.put("rated_5", jRate.optString("rated_5"));
        cv.put("ratingstatus", jRate.optString("ratingstatus"));

        // The upsert replaces the aggregate fields from the server while keeping one row per
        // event, type and item.
        long rowid = upsertRating(eventId, type, itemId, cv);

        if (0 < rowid) {
            DataRow dr = new DataRow();
            for (String key : cv.keySet()) dr.values.put(key, cv.getAsString(key));
            // cv carries no deviceid, so the device id stored earlier by markRated is read back
            // from the row and copied into the result.
            DataRow temp = queryRating(eventId, type, itemId);
            if (temp != null && temp.has("deviceid")) {
                dr.values.put("deviceid", temp.get("deviceid"));
            }
            return dr;
        }
        return null;
    }

    /**
     * Marks the Speaker/Session as rated in the local database
     */
    private void markRated(String itemId, String type, String eventId, String deviceId) {
        // Only the key columns and deviceid are written; the stored deviceid is what parseRating
        // later copies into its result.
        ContentValues cv = new ContentValues();
        cv.put("ratingid", itemId);
        cv.put("type", type);
        cv.put("eventid", eventId);
        cv.put("deviceid", deviceId);

        upsertRating(eventId, type, itemId, cv);
    }

    /**
     * Submits the rating/review to the API, marks the item as rated locally
     * and returns a row with the status of the request
     */
    public DataRow addRatingReview(Context ctx, String type, String itemId, boolean showRating, boolean showReview, boolean anonymousOptionon, float score, String reviewtext, boolean isAnonymous) {
        AppConstants.Logger.log("TC : RatingReview", "Adding rating/review for : " + type + " : " + itemId);
        // A blank id or an unknown type returns null before anything is sent.
        if (StringUtil.isBlankOrNull(itemId)) return null;

        List<NameValuePair> params = new ArrayList<>();
        switch (type) {
            case "1":
                params.add(new BasicNameValuePair("speakerid", itemId));
                break;
            case "2":
                params.add(new BasicNameValuePair("sessionid", itemId));
                break;
            default:
                return null;
        }

        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        // A user who is not logged in is always sent as anonymous "1". A logged-in user is
        // anonymous only when the option is on and isAnonymous is set; otherwise "0" is sent.
        String registrant = LoginManager.getRegistrantId(ctx);
        if (StringUtil.isBlankOrNull(registrant)) {
            params.add(new BasicNameValuePair("anonymous", "1"));
        } else {
            params.add(new BasicNameValuePair("registrantid", registrant));
            if (anonymousOptionon) {
                if (isAnonymous) params.add(new BasicNameValuePair("anonymous", "1"));
                else params.add(new BasicNameValuePair("anonymous", "0"));
            } else {
                params.add(new BasicNameValuePair("anonymous", "0"));
            }
        }
        // A score is sent only when ratings are shown and the score is above zero, so 0 means no
        // rating was given.
        if (showRating)
            if (0.f < score) params.add(new BasicNameValuePair("score", String.valueOf(score)));
        // The review text is URL-encoded before being added and is skipped when blank or when
        // reviews are hidden.
        if (showReview)
            if (!StringUtil.isBlankOrNull(reviewtext))
                params.add(new BasicNameValuePair("review", StringUtil.urlEncode(reviewtext)));
        String deviceId = AppSettingsUtils.getDeviceId(ctx.getApplicationContext());
        params.add(new BasicNameValuePair("udid", deviceId));

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("rating/add", params,ctx);
        }

        AppConstants.Logger.log("TC : RatingReview", "Adding rating/review response : " + response);
        try {
            // An offline or empty reply returns null, and the item is not marked as rated.
            if (StringUtil.isBlankOrNull(response)) return null;

            JSONObject obj = new JSONObject(response);
            String status = obj.optString("status", "");
            String error = obj.optString("error", "");

            // A success marks the item as rated for this device and returns a row with only
            // KEY_STATUS set.
            if (status.equals("200")) {
                markRated(itemId, type, EventManager.getInstance().getEventId(), deviceId);

                DataRow rating = new DataRow();
                rating.values.put("KEY_STATUS", "STATUS_SUCCESS");
                return rating;
            } else if (status.equals("400") && "Already rated.".equals(error)) {
                markRated(itemId, type, EventManager.getInstance().getEventId(), deviceId);

                DataRow rating = new DataRow();
                rating.values.put("KEY_STATUS", "STATUS_FAILED");
                rating.values.put("KEY_ERROR", "ERROR_ALREADY_RATED");
                return rating;
            }
        } catch (Exception e) {
            AppConstants.Logger.log("TC : RatingReview", "Error while getting add rating/review data : " + e.getMessage());
        }
        return null;
    }

    /**
     * Opens the screen that displays the rating results and reviews of an item
     */
    public void openRatingResults(FragmentActivity ctx, String type, String itemid, String itemName, boolean showRating, boolean showReview, String imageUrl, String itemCompany, String itemCategory, boolean ratingEnabled, boolean reviewEnabled) {
        Intent intent = new Intent();
        intent.putExtra("KEY_TYPE", type);
        intent.putExtra("KEY_ID", itemid);
        intent.putExtra("KEY_IMAGE_URL", imageUrl);
        intent.putExtra("KEY_NAME", itemName);
        intent.putExtra("KEY_COMPANY", itemCompany);
        intent.putExtra("KEY_FUNCTION", itemCategory);
        // A section is shown only when its display flag and its enabled flag are both true.
        intent.putExtra("KEY_SHOW_RATING", showRating && ratingEnabled);
        intent.putExtra("KEY_SHOW_REVIEW", showReview && reviewEnabled);
        // The screen title is read from the preference key rating_label_results.
        NavigationUtils.navigate(ctx, intent, NavigationUtils.RATING_RESULTS, AppPrefs.getRawString("rating_label_results"), NavigationUtils.NavigationTarget.Activity, true);
    }

    /**
     * Fetches the rating data from the API for a particular type and itemid
     */
    public DataRow getRating(Context ctx, String type, String itemId) {
        // The fallback order is: no reply, a non-"200" status or a parse error returns the cached
        // row from queryRating, and a "200" reply is stored and returned through parseRating.
        AppConstants.Logger.log("TC : RatingReview", "Getting rating for : " + type + " : " + itemId);

        if (StringUtil.isBlankOrNull(itemId)) return null;

        List<NameValuePair> params = new ArrayList<>();

        switch (type) {
            case "1":
                params.add(new BasicNameValuePair("speakerid", itemId));
                break;
            case "2":
                params.add(new BasicNameValuePair("sessionid", itemId));
                break;
            default:
                return null;
        }

        String registrantId = LoginManager.getRegistrantId(ctx);
        if (!StringUtil.isBlankOrNull(registrantId))
            params.add(new BasicNameValuePair("registrantid", registrantId));

        String deviceId = AppSettingsUtils.getDeviceId(ctx.getApplicationContext());
        params.add(new BasicNameValuePair("udid", deviceId));

        params.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("rating/results", params,ctx);
        }

        AppConstants.Logger.log("TC : RatingReview", "Rating response : " + response);
        try {
            // A blank response covers both offline and a null from the server call.
            if (StringUtil.isBlankOrNull(response))
                return queryRating(EventManager.getInstance().getEventId(), type, itemId);

            JSONObject result = new JSONObject(response);
            if (result.optString("status").equals("200")) {
                JSONObject jRate = result.optJSONObject("data");
                return parseRating(jRate, type, EventManager.getInstance().getEventId(), itemId);
            }

            return queryRating(EventManager.getInstance().getEventId(), type, itemId);
        } catch (Exception e) {
            AppConstants.Logger.log("TC : RatingReview", "Error while getting rating data : " + e.getMessage());
            return queryRating(EventManager.getInstance().getEventId(), type, itemId);
        }
    }

    /**
     * Opens the screen where an item can be rated and reviewed
     */
    public void openRatingPage(FragmentActivity ctx, String title, String type, String itemid, String imageUrl, String itemName, String itemCompany, String itemCategory, boolean allowRating, boolean allowReview, boolean allowAnonymous, boolean moderation, boolean showDetail, boolean showReview, boolean showRating) {
        // Anonymous posting is offered only to a logged-in user, matching addRatingReview, which
        // always sends anonymous "1" for users without a registrant id.
        boolean anonymousAllowed = allowAnonymous && LoginManager.isLoggedIn(ctx.getApplicationContext());
        Intent intent = new Intent();
        intent.putExtra("KEY_TYPE", type);
        intent.putExtra("KEY_ID", itemid);
        intent.putExtra("KEY_IMAGE_URL", imageUrl);
        intent.putExtra("KEY_NAME", itemName);
        intent.putExtra("KEY_COMPANY", itemCompany);
        intent.putExtra("KEY_FUNCTION", itemCategory);

        intent.putExtra("KEY_ALLOW_RATING", allowRating);
        intent.putExtra("KEY_ALLOW_REVIEW", allowReview);
        intent.putExtra("KEY_ALLOW_ANONYMOUS", anonymousAllowed);
        intent.putExtra("KEY_MODERATION", moderation);

        intent.putExtra("KEY_SHOW_DETAIL", showDetail);
        intent.putExtra("KEY_SHOW_REVIEW", showReview);
        intent.putExtra("KEY_SHOW_RATING", showRating);
        NavigationUtils.navigate(ctx, intent, NavigationUtils.RATING_PAGE, title, NavigationUtils.NavigationTarget.Activity, true);
    }

    /**
     * Returns the approved reviews of an item from the server when reachable, and otherwise from
     * the local cache.
     */
    public List<DataRow> getReviews(Context context, String type, String reviewId) {
        AppConstants.Logger.log("TC : RatingReview", "Getting review for : " + type + " : " + reviewId);

        // Blank registrant and device ids request all reviews of the item rather than one user's
        // review.
        String response = requestReviews(context, type, reviewId, "", "");

        AppConstants.Logger.log("TC : RatingReview", "Review response : " + response);
        try {
            if (StringUtil.isBlankOrNull(response)) {
                return queryApprovedReviews(EventManager.getInstance().getEventId(), type, reviewId);
            }
            JSONObject result = new JSONObject(response);
            if (result.optString("status").equals("200")) {
                JSONArray jReviews = result.optJSONArray("data");
                // A successful reply replaces the cached copy and returns only the approved
                // reviews, or an empty list after deleting the cache when the array is empty.
                return parseReviews(jReviews, EventManager.getInstance().getEventId(), type, reviewId);
            }
            return queryApprovedReviews(EventManager.getInstance().getEventId(), type, reviewId);
        } catch (Exception e) {
            AppConstants.Logger.log("TC : RatingReview", "Error while getting review data : " + e.getMessage());
            return queryApprovedReviews(EventManager.getInstance().getEventId(), type, reviewId);
        }
    }

    /**
     * Finds the stored review of one user for an item, keyed by registrant id when present and
     * otherwise by device id; returns null when both are blank.
     */
    public DataRow queryReview(String eventId, String type, String reviewId, String registrantId, String deviceId) {
        if (StringUtil.isBlankOrNull(registrantId) && StringUtil.isBlankOrNull(deviceId)) {
            AppConstants.Logger.log("TC : RatingReview", "Error while getting review : RegistrantId & DeviceId is empty");
            return null;
        }

        String where = "eventid=? AND type=? AND reviewid=?";
        String[] whereArgs = {eventId, type, reviewId};

        // The extra condition makes the query match one user's row; the registrant id is
        // preferred, matching the key saveReview uses.
        if (!StringUtil.isBlankOrNull(registrantId)) {
            where += " AND registrantid=?";
            whereArgs = new String[]{eventId, type, reviewId, registrantId};
        } else if (!StringUtil.isBlankOrNull(deviceId)) {
            where += " AND deviceid=?";
            whereArgs = new String[]{eventId, type, reviewId, deviceId};
        }

        return AppDatabase.queryRow("reviews", where, whereArgs);
    }

    /**
     * Stores the user's own rating and review locally and updates the aggregate rating counts
     */
    public void saveLocalRating(Context ctx, String type, String itemid, String campid, float myrating, String myreview) {
        ContentValues values = new ContentValues();

        values.put("ratingid", itemid);
        values.put("type", type);
        values.put("eventid", campid);
        values.put("ownrating", myrating);
        // An existing aggregate row is updated incrementally; without one, a fresh aggregate is
        // built from this single rating.
        DataRow currentrating = AppDatabase.getRowWhere("ratings", "eventid = " + campid + " AND type = " + type + " AND ratingid", itemid);
        if (currentrating.has("ratingid")) {
            // numberofrates is stored as text, so it is parsed and a missing value counts as 0.
            int currentcount = Integer.valueOf(currentrating.getOrDefault("numberofrates", "0"));
            currentcount = currentcount + 1;
            values.put("numberofrates", currentcount);
            String avg = currentrating.getOrDefault("averagerating", "0");
            float currentaverage = StringUtil.isBlankOrNull(avg) ? 0f : Float.parseFloat(avg);
            // The mean is updated incrementally: with 3 earlier rates averaging 4.0 and a new
            // rating of 2, the count becomes 4 and the average becomes (4.0 × 3 + 2) / 4 = 3.5.
            values.put("averagerating", (currentaverage * (currentcount - 1) + myrating) / currentcount);
            // The rating is rounded to pick a star bucket, so 2.6 counts under rated_3. A value
            // that rounds outside 1 to 5 changes the count and average but no bucket.
            switch (Math.round(myrating)) {
                case 1:
                    int ra1 = Integer.valueOf(currentrating.getOrDefault("rated_1", "0"));
                    ra1 = ra1 + 1;
                    values.put("rated_1", ra1);
                    break;
                case 2:
                    int ra2 = Integer.valueOf(currentrating.getOrDefault("rated_2", "0"));
                    ra2 = ra2 + 1;
                    values.put("rated_2", ra2);
                    break;
                case 3:
                    int ra3 = Integer.valueOf(currentrating.getOrDefault("rated_3", "0"));
                    ra3 = ra3 + 1;
                    values.put("rated_3", ra3);
                    break;
                case 4:
                    int ra4 = Integer.valueOf(currentrating.getOrDefault("rated_4", "0"));
                    ra4 = ra4 + 1;
                    values.put("rated_4", ra4);
                    break;
                case 5:
                    int ra5 = Integer.valueOf(currentrating.getOrDefault("rated_5", "0"));
                    ra5 = ra5 + 1;
                    values.put("rated_5", ra5);
                    break;
            }
        } else {
            // On first rating all five buckets are zeroed before one is set to 1, so the row never
            // has missing bucket columns.
            values.put("numberofrates", 1);
            values.put("averagerating", myrating);
            values.put("rated_1", 0);
            values.put("rated_2", 0);
            values.put("rated_3", 0);
            values.put("rated_4", 0);
            values.put("rated_5", 0);
            switch (Math.round(myrating)) {
                case 1:
                    values.put("rated_1", 1);
                    break;
                case 2:
                    values.put("rated_2", 1);
                    break;
                case 3:
                    values.put("rated_3", 1);
                    break;
                case 4:
                    values.put("rated_4", 1);
                    break;
                case 5:
                    values.put("rated_5", 1);
                    break;
            }
        }
        // ownrating is stored along with the aggregates, so the user's own score is available from
        // the same row.
        upsertRating(campid, type, itemid, values);

        ContentValues rcv = new ContentValues();
        rcv.put("eventid", campid);
        String registrantId = LoginManager.getRegistrantId(ctx);
        String deviceId = AppSettingsUtils.getDeviceId(ctx);
        // registrantid is left out for logged-out users, so saveReview then matches on the device
        // id.
        if (!StringUtil.isBlankOrNull(registrantId))
            rcv.put("registrantid", registrantId);
        rcv.put("review", myreview);
        rcv.put("reviewid", itemid);
        rcv.put("deviceid", deviceId);
        rcv.put("type", type);
        // The review row is written only when there is a registrant or device id to key it by, the
        // same rule that makes saveReview return -1.
        if (!StringUtil.isBlankOrNull(registrantId) || !StringUtil.isBlankOrNull(deviceId)) {
            DataRow dr = null;
            if (StringUtil.isBlankOrNull(registrantId)) {
                dr = AppDatabase.queryRow("reviews", "eventid=? AND type=? AND deviceid=? AND reviewid=?", new String[]{campid, type, deviceId, itemid});
            } else {
                dr = AppDatabase.queryRow("reviews", "eventid=? AND type=? AND registrantid=? AND reviewid=?", new String[]{campid, type, registrantId, itemid});
            }

            // The score is set only on a new review row, so editing an existing review's text
            // keeps the score it already holds.
            if (!dr.has("reviewid")) {
                rcv.put("score", myrating);
            }
            // rcv has no reviewidentifier, so a device-only save uses the one-row-per-device key
            // in saveReview.
            saveReview(campid, type, registrantId, deviceId, itemid, rcv);
        }
    }

    /**
     * Fetches the review data from the API under provided context for a particular type and itemid
     */
    public DataRow fetchReview(Context ctx, String type, String itemId) {
        String registrantId = LoginManager.getRegistrantId(ctx);
        // The device id is used only when no registrant is logged in, so the request and the local
        // lookup each use exactly one key.
        String deviceId = "";
        if (StringUtil.isBlankOrNull(registrantId)) {
            deviceId = AppSettingsUtils.getDeviceId(ctx);
        }
        AppConstants.Logger.log("TC : RatingReview", "Getting review for particular : " + type + " : " + itemId + registrantId + " : " + deviceId);

        // A blank id or an unknown type gives a null response and leads to the local query.
        String response = requestReviews(ctx, type, itemId, registrantId, deviceId);
        AppConstants.Logger.log("TC : RatingReview", "Review response : " + response);
        try {
            if (StringUtil.isBlankOrNull(response)) {
                return queryReview(EventManager.getInstance().getEventId(), type, itemId, registrantId, deviceId);
            }
            JSONObject result = new JSONObject(response);
            if (result.optString("status").equals("200")) {
                JSONArray jReviews = result.optJSONArray("data");
                // Only the first returned review is used, since the request is narrowed to this
                // user.
                if (jReviews != null && jReviews.length() != 0) {
                    JSONObject obj = jReviews.optJSONObject(0);
                    if (obj == null)
                        return queryReview(EventManager.getInstance().getEventId(), type, itemId, registrantId, deviceId);

                    JSONObject r = obj.optJSONObject("ratings");
                    JSONObject reg = obj.optJSONObject("registrant");

                    ContentValues rcv = buildReviewValues(type, r, reg);

                    // The row is saved under the logged-in registrant or this device, not the ids
                    // inside the JSON, so a later queryReview with the same key finds it.
                    long rowid = saveReview(EventManager.getInstance().getEventId(), type, registrantId, deviceId, itemId, rcv);
                    if (0 < rowid) {
                        DataRow dr = new DataRow();
                        for (String key : rcv.keySet()) dr.values.put(key, rcv.getAsString(key));
                        return dr;
                    }
                }
            }
        } catch (Exception e) {
            AppConstants.Logger.log("TC : RatingReview", "Error while getting review data : " + e.getMessage());
        }

        // The fallback is reached after a non-"200" status, an empty array, a failed save or a
        // parse error.
        return queryReview(EventManager.getInstance().getEventId(), type, itemId, registrantId, deviceId);
    }

    /**
     * Reads the cached aggregate for one item and is also the offline fallback for getRating.
     */
    public DataRow queryRating(String eventId, String type, String itemId) {
        String selection = "eventid = " + eventId + " AND type = " + type + " AND ratingid";
        return AppDatabase.getRowWhere("ratings", selection, itemId);
    }
}
