/*
 * Reads and changes the activity feed of the current event (posts, comments, likes, topics,
 * speakers and mention search) by posting form parameters to server endpoints and copying the
 * replies into local database tables. Every request carries the event id from the EventManager
 * singleton, and most also add the logged-in registrant id from LoginManager. A blank reply, which
 * is what an offline device gets, or a status other than "200" makes the read methods answer from
 * the cached tables instead. Read methods return rows directly, while write methods report through
 * ResultCallback, which postResult runs on the main thread. Cached rows are upserted through
 * findRow, and getInitialSection keeps a per-event flag in the login preferences.
 */
package com.melvovio.app.modules.activityFeed1;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import inbox.LoginManager;

import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields of its own. All state it touches lives in the ActivityFeed, Topics, PostLike,
 * speakers and activityfeedsettings tables, in the login preferences, or in the EventManager and
 * LoginManager singletons, so separate instances behave the same.
 */
public class ActivityFeedRepository {

    /**
     * Log tag for reportUser and markCommentAbuse; the other methods log under fixed literal tags.
     */
    public static final String MODULE_NAME = "wergergesddfbwq";

    /**
     * Both arguments are untyped, and their meaning depends on the caller. The toggle methods pass
     * the row they were given plus a Boolean; togglePostLike passes a DataRow of new values
     * instead on success. addComment and sendPost pass null plus the new post id, or null on
     * failure. reportUser and markCommentAbuse pass null plus a status string, with "400" standing
     * for a local failure.
     */
    public interface ResultCallback {
        void onResult(Object data, Object result);
    }

    // ====================================== Data Fetching ==================================================

    public DataRow getCurrentUser(Context context){
        // Returns the registrant row whose "id" field every other method reads to decide whether
        // to send the registrantid parameter.
        return LoginManager.getRegistrant(context);
    }

    /**
     * Private worker behind fetchFilteredPosts and fetchPostsByHashtag. When the server answers
     * with "200", the list comes from parsePostsResponse, and when it is non-empty its first
     * element is a header row of counts. When the answer comes from the local fallback, there is
     * no header row, so callers must check for the count keys before treating element 0 as a post.
     * Returns null when the reply cannot be parsed.
     */
    private List<DataRow> fetchPosts(Context context, String topicId, String searchString, String offset, boolean filterOrganizer, boolean filterSpeaker, boolean filterAttendee, boolean filterTwitter, boolean filterFacebook, String filterHashtag, boolean isActivityFeed) {
        AppConstants.Logger.debug("ActivityFeedFragment", "Getting post data : " + topicId + " : "+ searchString + " : "+ offset + " : "+ filterOrganizer + " : "+ filterSpeaker + " : "+ filterAttendee);

        // One page size serves two uses: the limit parameter sent to the server and the count part
        // of the SQL LIMIT clause in the offline queryPosts.
        String limit = "25";
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        nvps.add(new BasicNameValuePair("limit", limit));
        nvps.add(new BasicNameValuePair("filter", searchString));
        nvps.add(new BasicNameValuePair("offset", offset));
        // The language is looked up for the current event, so post text comes back in the language
        // chosen for that event.
        nvps.add(new BasicNameValuePair("lang", AppSettingsUtils.getLanguage(context,EventManager.getInstance().getEventId())));

        // Each of the six yes/no flags is always sent, either "yes" or "no", so the server never
        // has to assume a default for a missing key.
        if(filterOrganizer){
            nvps.add(new BasicNameValuePair("organizerposts", "yes"));
        }else{
            nvps.add(new BasicNameValuePair("organizerposts", "no"));
        }
        if(filterAttendee){
            nvps.add(new BasicNameValuePair("attendeeposts", "yes"));
        }else{
            nvps.add(new BasicNameValuePair("attendeeposts", "no"));
        }
        if(filterSpeaker){
            nvps.add(new BasicNameValuePair("speakerposts", "yes"));
        }else{
            nvps.add(new BasicNameValuePair("speakerposts", "no"));
        }
        if(filterTwitter){
            nvps.add(new BasicNameValuePair("twitterposts", "yes"));
        }else{
            nvps.add(new BasicNameValuePair("twitterposts", "no"));
        }
        if(filterFacebook){
            nvps.add(new BasicNameValuePair("facebookposts", "yes"));
        }else{
            nvps.add(new BasicNameValuePair("facebookposts", "no"));
        }
        if(isActivityFeed){
            nvps.add(new BasicNameValuePair("isactivityfeed", "yes"));
        }else{
            nvps.add(new BasicNameValuePair("isactivityfeed", "no"));
        }

        // A blank topic or the "TOPIC_ID_GENERAL_" entry that buildTopicList puts first both mean
        // the whole feed, so no channel parameter is sent.
        if (!StringUtil.isBlankOrNull(topicId) && !"TOPIC_ID_GENERAL_".equals(topicId)) {
            nvps.add(new BasicNameValuePair("activityfeedchannelid", topicId));
        }

        // Only fetchPostsByHashtag supplies a hashtag; fetchFilteredPosts passes null, which
        // leaves this parameter out.
        if(!StringUtil.isBlankOrNull(filterHashtag)){
            nvps.add(new BasicNameValuePair("hashtag", filterHashtag));
        }

        // Stays null when there is no network, which sends control into the local-database branch
        // below instead of failing.
        String response = null;
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("activityFeed/listPosts", nvps, context);
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Post list response : " + response);

        try {
            // The offline query applies only the event, topic, paging and the
            // organizer/speaker/attendee flags. The search string, the Twitter/Facebook flags and
            // the hashtag have no effect on cached results.
            if (StringUtil.isBlankOrNull(response)) {
                List<DataRow> queryResponse = queryPosts(
                        EventManager.getInstance().getEventId(),
                        topicId,
                        offset,
                        limit,
                        filterOrganizer,
                        filterSpeaker,
                        filterAttendee
                );
                return queryResponse;
            }

            JSONObject obj = new JSONObject(response);
            // optString returns an empty string when "status" is missing, so a reply without a
            // status falls to the cached data in the else branch rather than throwing.
            if (obj.optString("status").equals("200")) {
                JSONObject dataObj = obj.getJSONObject("data");
                // Besides parsing, this stores each post and deletes any ids the server lists as
                // deleted, so later offline reads match the server.
                List<DataRow> data = parsePostsResponse(dataObj, EventManager.getInstance().getEventId(), true);
                return data;
            } else {
                List<DataRow> queryResponse = queryPosts(
                        EventManager.getInstance().getEventId(),
                        topicId,
                        offset,
                        limit,
                        filterOrganizer,
                        filterSpeaker,
                        filterAttendee
                );
                return queryResponse;
            }
        } catch (Exception e) {
            AppConstants.Logger.debug("ActivityFeedFragment", "Error while getting post data : " + e.getMessage());
        }
        return null;
    }

    /**
     * Unlike fetchPosts, the server reply is never returned directly. It is saved with saveTopics
     * and then read back through queryTopics, so online and offline callers get the same row
     * shape, sorted case-insensitively by name. With isSubscribedCheck set, only topics whose
     * Subscribed column is "1" come back.
     */
    public List<DataRow> fetchTopics(Context context, boolean isSubscribedCheck) {
        AppConstants.Logger.debug("ActivityFeedFragment", "Getting topics data");

        DataRow lrv = LoginManager.getRegistrant(context);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("lang", AppSettingsUtils.getLanguage(context, EventManager.getInstance().getEventId())));

        // The registrant id is sent only when the logged-in row has a non-blank id; a guest
        // request carries just the language and event.
        if (!StringUtil.isBlankOrNull(lrv.getString("id"))) {
            nvps.add(new BasicNameValuePair("registrantid", lrv.getString("id")));
        }
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("activityFeedChannel/listChannels", nvps, context);
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Topic list response : " + response);

        try {
            if (StringUtil.isBlankOrNull(response)) {
                List<DataRow> queryResponse = queryTopics(
                        EventManager.getInstance().getEventId(),
                        isSubscribedCheck
                );
                return queryResponse;
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200")) {
                JSONArray dataArr = obj.getJSONArray("data");
                // saveTopics clears the table before writing, so topics the server no longer lists
                // disappear from the cache on each successful refresh.
                saveTopics(dataArr, EventManager.getInstance().getEventId());
                List<DataRow> data = queryTopics(
                        EventManager.getInstance().getEventId(),
                        isSubscribedCheck
                );
                return data;
            } else {
                List<DataRow> queryResponse = queryTopics(
                        EventManager.getInstance().getEventId(),
                        isSubscribedCheck
                );
                return queryResponse;
            }
        } catch (Exception e) {
            AppConstants.Logger.debug("ActivityFeedFragment", "Error while getting topics data : " + e.getMessage());
        }
        return null;
    }

    /**
     * Reports another attendee and passes a status string to the callback: "200" on success, the
     * server's own status otherwise, and "400" when there was no reply or it could not be parsed.
     */
    public void reportUser(Context context, String attendeeId, final ResultCallback callback) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("abregistrantid", attendeeId));
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("abusement/markAbuseRegistrant", nvps, context);
        }
        AppConstants.Logger.debug(MODULE_NAME, "Report User response : " + response);
        try {
            if (StringUtil.isBlankOrNull(response)) {
                postResult(null, "400", callback);
                return;
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200") ) {
                postResult(null, "200", callback);
            } else {
                // The server's status is forwarded unchanged, so a reply without a status reaches
                // the callback as an empty string.
                postResult(null, obj.optString("status"), callback);
            }
        } catch (Exception e) {
            AppConstants.Logger.debug(MODULE_NAME, "Error while Report User : " + e.getMessage());
            postResult(null, "400", callback);
        }
    }

    /**
     * The direction comes from the row's current Subscribed value: "1" means unsubscribe, and
     * anything else, including null, blank or "0", means subscribe. The analytics action is
     * recorded before the request is sent, so it is logged even when the request later fails. The
     * callback always gets the original topic row plus a Boolean.
     */
    public void toggleTopicSubscription(Context context, DataRow topic, final ResultCallback callback) {

        // Check subscription
        String isSubscribed = topic.fields.get("Subscribed");
        String topicId = topic.fields.get("id");
        boolean toSubscribe = false;
        if (!StringUtil.isBlankOrNull(isSubscribed) && "1".equals(isSubscribed)) {
            if ("1".equals(isSubscribed)) {
                AnalyticsTracker.instance.trackAction("unfollowtopic", "activityfeedchannel", topicId);
            }
        } else {
            toSubscribe = true;
            AnalyticsTracker.instance.trackAction("followtopic", "activityfeedchannel", topicId);
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Processing topic subscription : " + topicId + " : " + toSubscribe);

        // Send to server ..
        DataRow lrv = LoginManager.getRegistrant(context);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (!StringUtil.isBlankOrNull(lrv.getString("id"))) {
            nvps.add(new BasicNameValuePair("registrantid", lrv.getString("id")));
        }
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        // The topic id is sent as given; if the row has no "id" field the parameter carries null.
        nvps.add(new BasicNameValuePair("activityfeedchannelid", topicId));

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            if (toSubscribe) {
                response = ServerApi.postAuthenticated("activityFeedChannel/subscribe", nvps, context);
            } else {
                response = ServerApi.postAuthenticated("activityFeedChannel/unsubscribe", nvps, context);
            }
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Topic Subscribed/UnSubscribed response : " + response);

        try {
            if (StringUtil.isBlankOrNull(response)) {
                // With no reply there is no local change, so the cached Subscribed value stays as
                // it was and the callback reports false.
                postResult(topic, false, callback);
                return;
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200") ) {
                JSONObject dataObj = obj.getJSONObject("data");
                if (dataObj != null && dataObj.optString("subscribed").equals("1")) {
                    // Update into db ..
                    ContentValues values = new ContentValues();
                    if (toSubscribe) {
                        values.put("Subscribed", "1");
                    } else {
                        values.put("Subscribed", "0");
                    }

                    // The new Subscribed value is written only to the cached row for this event
                    // and topic. A positive return from updateRows counts as success; otherwise
                    // the server change has happened but the callback still gets false.
                    long newId = AppDatabase.updateRows("Topics", values, "eventid=? AND id=?", new String[]{EventManager.getInstance().getEventId(), topicId});
                    if (newId > 0) {
                        postResult(topic, true, callback);
                    } else {
                        postResult(topic, false, callback);
                    }
                } else {
                    postResult(topic, false, callback);
                }
            } else {
                postResult(topic, false, callback);
            }
        } catch (Exception e) {
            AppConstants.Logger.debug("ActivityFeedFragment", "Error while processing topic subscription");
            postResult(topic, false, callback);
        }
    }

    /**
     * Blank or "0" in the Like field means add a like, and any other value means remove one. Only
     * "1" records the removal in analytics. On success the callback's second argument is a fresh
     * DataRow holding Like, LikeCount and LastLike, so the caller can merge it into its own row;
     * every failure passes Boolean false instead.
     */
    public void togglePostLike(Context context, DataRow postDataRow, final ResultCallback callback) {

        // Check post like..
        String postLikeStr = postDataRow.fields.get("Like");
        String postId = postDataRow.fields.get("PostId");

        boolean isPostLike = false;
        if (StringUtil.isBlankOrNull(postLikeStr) || "0".equals(postLikeStr)) {
            isPostLike = true;
            AnalyticsTracker.instance.trackAction("addlike", "post", postId);

        } else {
            if ("1".equals(postLikeStr)) {
                AnalyticsTracker.instance.trackAction("removelike", "post", postId);
            }
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Processing post like : " + postId + " : " + isPostLike);

        // Send to like / dislike server ..
        DataRow lrv = LoginManager.getRegistrant(context);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (!StringUtil.isBlankOrNull(lrv.getString("id"))) {
            nvps.add(new BasicNameValuePair("registrantid", lrv.getString("id")));
        }
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        // PostId is the server's post key, the same column the ActivityFeed table is matched on
        // below.
        nvps.add(new BasicNameValuePair("postid", postId));

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            if (isPostLike) {
                response = ServerApi.postAuthenticated("activityFeed/addlike", nvps, context);
            } else {
                response = ServerApi.postAuthenticated("activityFeed/removelike", nvps, context);
            }
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Post like/dislike response : " + response);

        try {
            if (StringUtil.isBlankOrNull(response)) {
                postResult(postDataRow, false, callback);
                return;
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200") ) {
                // The reply's data is an array whose first element describes the like state. An
                // empty array makes getJSONObject(0) throw, which ends in the catch and a false
                // result.
                JSONArray dataArr = obj.getJSONArray("data");
                JSONObject likeObj = dataArr.getJSONObject(0);
                // The reply is accepted only when "liked" matches the requested direction. For
                // example, adding a like expects "1" and removing one expects "0"; a mismatch
                // leaves the cache untouched.
                if (likeObj != null && (( isPostLike && likeObj.optString("liked").equals("1")) ||
                                        (!isPostLike && likeObj.optString("liked").equals("0")))) {
                    // Update into db ..
                    DataRow updateDataRow = new DataRow();
                    ContentValues values = new ContentValues();
                    if (isPostLike) {
                        values.put("Like", "1");
                        updateDataRow.fields.put("Like", "1");
                    } else {
                        values.put("Like", "0");
                        updateDataRow.fields.put("Like", "0");
                    }
                    // Count and last-liker are stored exactly as the server sent them; a missing
                    // field becomes an empty string through optString.
                    values.put("LikeCount", likeObj.optString("numberoflikes"));
                    values.put("LastLike", likeObj.optString("lastlikeby"));
                    updateDataRow.fields.put("LikeCount", likeObj.optString("numberoflikes"));
                    updateDataRow.fields.put("LastLike", likeObj.optString("lastlikeby"));

                    // Only an already cached post can be updated here. If the post was never
                    // stored for this event, no row changes and the callback reports false even
                    // though the server accepted the like.
                    long newId = AppDatabase.updateRows("ActivityFeed", values, "eventid=? AND PostId=?", new String[]{EventManager.getInstance().getEventId(), postId});
                    if (newId > 0) {
                        postResult(postDataRow, updateDataRow, callback);
                    } else {
                        postResult(postDataRow, false, callback);
                    }
                } else {
                    postResult(postDataRow, false, callback);
                }
            } else {
                postResult(postDataRow, false, callback);
            }
        } catch (Exception e) {
            AppConstants.Logger.debug("ActivityFeedFragment", "Error while processing post like/dislike");
            postResult(postDataRow, false, callback);
        }

    }

    /**
     * With an existing file, the image is shrunk until the file is at most 1 MB, read back as
     * Base64, and decoded once more to learn its final size before sending. Without a file the
     * post goes out as text only. imgBitmap is read only for its starting width and height, so it
     * must be non-null whenever the file is over the limit.
     */
    public void createPostWithImage(Context context, String topicId, String postTextTag, File imagePathFile, Bitmap imgBitmap, String mentionsListStr, final ResultCallback callback) {

        // Shrink the image while it is larger than 1 MB
        if(imagePathFile != null && imagePathFile.exists()) {
            // 1024 * 1024 is 1,048,576 bytes. A file of 1,048,576 bytes or less skips resizing
            // entirely.
            if((1024 * 1024) < imagePathFile.length()) {
                // each pass halves the size again; the same target size every pass may never get under 1 MB
                int width = imgBitmap.getWidth(), height = imgBitmap.getHeight();
                // Every pass halves the previous width and height and overwrites the same file in
                // place. A 4000x3000 bitmap becomes 2000x1500, then 1000x750, and so on, until the
                // file length drops to the limit. PNG is lossless, so the quality value of 100
                // does not change the file size; only the dimensions do.
                do {
                    width /= 2;
                    height /= 2;
                    ImageUtil.resizeAndSave(imagePathFile.getPath(),
                            imagePathFile.getPath(),
                            Bitmap.CompressFormat.PNG,
                            100,
                            width,
                            height
                    );
                } while ((1024 * 1024) < imagePathFile.length());
            }

            // The dimensions come from decoding the encoded data rather than from imgBitmap, so
            // they describe the image that is actually sent after any shrinking.
            String imageData = ImageUtil.encodeImageBase64(imagePathFile.getPath());
            byte[] decodedString = Base64.decode(imageData, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            int width = bitmap.getWidth(), height = bitmap.getHeight();

            sendPost(
                context, topicId,
                postTextTag,
                imageData,
                String.valueOf(width),
                String.valueOf(height),
                mentionsListStr,
                callback
            );
        }else{
            // Empty image data makes sendPost treat this as a text post; if the text is blank too,
            // sendPost reports failure without contacting the server.
            sendPost(
                    context, topicId,
                    postTextTag,
                    "",
                    "",
                    "",
                    mentionsListStr,
                    callback
            );
        }
    }

    /**
     * Needs both non-blank text and a non-blank parent post id, or the callback gets (null, null)
     * at once. On success the comment is stored in ActivityFeed with its ParentPostId, which is
     * how queryComments finds it offline, and the callback gets the new post id.
     */
    public void addComment(Context context, String postTextTag, String postId, final ResultCallback callback) {

        AppConstants.Logger.debug("ActivityFeedFragment", "Adding comment : " + " : " + postTextTag + " : " + postId);
        // Send post text to server...
        if (!StringUtil.isBlankOrNull(postTextTag) && !StringUtil.isBlankOrNull(postId)) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            DataRow lrv = LoginManager.getRegistrant(context);
            if (!StringUtil.isBlankOrNull(lrv.getString("id"))) {
                nvps.add(new BasicNameValuePair("registrantid",  lrv.getString("id")));
            }
            nvps.add(new BasicNameValuePair("eventid",  EventManager.getInstance().getEventId()));
            nvps.add(new BasicNameValuePair("type", "text"));
            nvps.add(new BasicNameValuePair("parentpostid", postId));
            // The text is URL-encoded before it is added to the form, the same way sendPost
            // encodes post text.
            nvps.add(new BasicNameValuePair("text", StringUtil.urlEncode(postTextTag)));

            String response = null;
            if (NetworkState.isNetworkConnected()) {
                response = ServerApi.postAuthenticated("activityFeed/addComment", nvps, context);
            }
            AppConstants.Logger.debug("ActivityFeedFragment", "Add comment response : " + response);

            try {
                if (StringUtil.isBlankOrNull(response)) {
                    postResult(null, null, callback);
                    return;
                }

                JSONObject obj = new JSONObject(response);
                if (obj.optString("status").equals("200") ) {
                    JSONArray dataArr = obj.getJSONArray("data");
                    JSONObject postObj = dataArr.getJSONObject(0);
                    if (postObj != null) {

                        // The analytics action is logged only after the server confirms the
                        // comment, unlike the toggle methods, which log before the request.
                        AnalyticsTracker.instance.trackAction("addcomment", "post", postObj.optString("postid"));

                        // Save to db ..
                        ContentValues values = new ContentValues();
                        values.put("PostId", postObj.optString("postid"));
                        // The event id stored here is the one in the reply, not the one from
                        // EventManager that was sent.
                        values.put("eventid", postObj.optString("eventid"));
                        values.put("SessionId", postObj.optString("sessionid"));
                        values.put("ParentPostId", postObj.optString("parentpostid"));
                        values.put("LikeCount", postObj.optString("numberoflikes"));
                        values.put("ReplyCount", postObj.optString("numberofcomments"));
                        values.put("Type", postObj.optString("type"));
                        values.put("TimeStampCreated", postObj.optString("timestampcreated"));
                        values.put("PostImage", postObj.optString("url"));
                        values.put("PostText", postObj.optString("text"));
                        values.put("Like", postObj.optString("liked"));
                        values.put("Source", postObj.optString("source"));
                        values.put("SubType", postObj.optString("subtype"));
                        values.put("ChannelId", postObj.optString("channelid"));
                        values.put("SourceType", postObj.optString("sourcetype"));
                        values.put("LastLike", postObj.optString("lastlikeby"));
                        values.put("Location", postObj.optString("location"));

                        // getJSONObject throws when the reply has no author object. The catch then
                        // reports null even though the server has already stored the comment.
                        JSONObject authorObj = postObj.getJSONObject("author");
                        if (authorObj != null) {
                            values.put("AuthorId", authorObj.optString("authorid"));
                            values.put("UserName", authorObj.optString("username"));
                            values.put("RegistrantId", authorObj.optString("registrantid"));
                            values.put("FirstName", authorObj.optString("firstname"));
                            values.put("name", authorObj.optString("name"));
                            values.put("imageurl", authorObj.optString("imageurl"));
                        }

                        // Uses a plain insert rather than the look-up-then-update used for posts,
                        // so no existing row is checked. A positive row id is the only success
                        // signal passed on.
                        long newId = AppDatabase.insertRow("ActivityFeed", values);
                        if (newId > 0) {
                            postResult(null, postObj.optString("postid"), callback);
                        } else {
                            postResult(null, null, callback);
                        }
                    } else {
                        postResult(null, null, callback);
                    }
                } else {
                    postResult(null, null, callback);
                }
            } catch (Exception e) {
                AppConstants.Logger.debug("ActivityFeedFragment", "Error while adding comment : " + e.getMessage());
                postResult(null, null, callback);
            }
        } else {
            postResult(null, null, callback);
        }
    }

    /**
     * Liker rows from the reply are upserted into PostLike, but the method returns every cached
     * liker of the post, not just the requested page. offset only affects what the server sends.
     * Without a reply the cached likers are returned, or null when the post or event id is blank.
     */
    public List<DataRow> fetchPostLikes(Context context, String postId, String offset) {
        AppConstants.Logger.debug("ActivityFeedFragment", "Getting post like details : " + postId + " : " + offset);

        String limit = "25";
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        DataRow lrv = LoginManager.getRegistrant(context);
        if (!StringUtil.isBlankOrNull(lrv.getString("id"))) {
            nvps.add(new BasicNameValuePair("registrantid", lrv.getString("id")));
        }
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        nvps.add(new BasicNameValuePair("limit", limit));
        nvps.add(new BasicNameValuePair("postid", postId));
        nvps.add(new BasicNameValuePair("offset", offset));

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("activityFeed/likeby", nvps, context);
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Post like list response : " + response);

        try {
            if (StringUtil.isBlankOrNull(response)) {
                return queryLikes(EventManager.getInstance().getEventId(), postId);
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200")) {
                JSONArray data = obj.getJSONArray("data");
                // Each liker is keyed by event, post and liker id, so fetching the same page twice
                // updates rows instead of duplicating them.
                saveLikes(data, EventManager.getInstance().getEventId(), postId);
                return queryLikes(EventManager.getInstance().getEventId(), postId);
            } else {
                return queryLikes(EventManager.getInstance().getEventId(), postId);
            }
        } catch (Exception e) {
            AppConstants.Logger.debug("ActivityFeedFragment", "Error while getting post like data : " + e.getMessage());
            // A parse error returns null rather than the cached likers.
            return null;
        }
    }


    /**
     * The online path returns exactly the page the server sent, parsed with no header row. The
     * offline path pages the cached comments with SQL LIMIT "offset,limit", so offset "25" with
     * limit "25" returns cached comments 26 to 50.
     */
    public List<DataRow> fetchComments(Context context, String postId, String offset) {
        AppConstants.Logger.debug("ActivityFeedFragment", "Getting post comments : " + postId + " : " + offset);

        String limit = "25";
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        DataRow lrv = LoginManager.getRegistrant(context);
        if (!StringUtil.isBlankOrNull(lrv.getString("id"))) {
            nvps.add(new BasicNameValuePair("registrantid", lrv.getString("id")));
        }
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        nvps.add(new BasicNameValuePair("limit", limit));
        nvps.add(new BasicNameValuePair("postid", postId));
        nvps.add(new BasicNameValuePair("offset", offset));

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("activityFeed/listcomments", nvps, context);
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Post comment list response : " + response);

        try {
            if (StringUtil.isBlankOrNull(response)) {
                return queryComments(
                        EventManager.getInstance().getEventId(),
                        postId,
                        offset,
                        limit
                );
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200")) {
                JSONArray data = obj.getJSONArray("data");
                // parseComments also writes every comment to ActivityFeed, so a later offline call
                // can find them by ParentPostId.
                return parseComments(data, EventManager.getInstance().getEventId());
            } else {
                return queryComments(
                        EventManager.getInstance().getEventId(),
                        postId,
                        offset,
                        limit
                );
            }
        } catch (Exception e) {
            AppConstants.Logger.debug("ActivityFeedFragment", "Error while getting post comment data : " + e.getMessage());
            return null;
        }
    }

    /**
     * Refreshes one post from the server and always answers from the local table. A blank id
     * returns null with no request; a missing reply or a non-200 status returns the cached row; an
     * exception returns null.
     */
    public DataRow fetchPost(Context context, String postId) {
        AppConstants.Logger.debug("ActivityFeedFragment", "Getting post details : " + " : " + postId);

        if (StringUtil.isBlankOrNull(postId)) {
            return null;
        }

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        DataRow lrv = LoginManager.getRegistrant(context);
        if (!StringUtil.isBlankOrNull(lrv.getString("id"))) {
            nvps.add(new BasicNameValuePair("registrantid", lrv.getString("id")));
        }
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        nvps.add(new BasicNameValuePair("postid", postId));
        nvps.add(new BasicNameValuePair("lang", AppSettingsUtils.getLanguage(context,EventManager.getInstance().getEventId())));

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("activityFeed/getPost", nvps, context);
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Getting post details response : " + response);

        try {
            if (StringUtil.isBlankOrNull(response)) {
                return getPostFromDb(postId);
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200")) {
                // The post is the first element of the data array; an empty array throws and the
                // method returns null.
                JSONArray dataArr = obj.getJSONArray("data");
                JSONObject postObj = dataArr.getJSONObject(0);
                if (postObj != null) {

                    // Update to db ..
                    ContentValues values = new ContentValues();
                    values.put("PostId", postObj.optString("postid"));
                    values.put("SessionId", postObj.optString("sessionid"));
                    values.put("ParentPostId", postObj.optString("parentpostid"));
                    values.put("LikeCount", postObj.optString("numberoflikes"));
                    values.put("ReplyCount", postObj.optString("numberofcomments"));
                    values.put("Type", postObj.optString("type"));
                    values.put("eventid", postObj.optString("eventid"));
                    values.put("TimeStampCreated", postObj.optString("timestampcreated"));
                    values.put("PostImage", postObj.optString("url"));
                    values.put("PostText", postObj.optString("text"));
                    values.put("Like", postObj.optString("liked"));
                    values.put("Source", postObj.optString("source"));
                    values.put("SubType", postObj.optString("subtype"));
                    values.put("ChannelId", postObj.optString("channelid"));
                    values.put("SourceType", postObj.optString("sourcetype"));
                    values.put("LastLike", postObj.optString("lastlikeby"));
                    values.put("Location", postObj.optString("location"));

                    JSONObject authorObj = postObj.getJSONObject("author");
                    if (authorObj != null) {
                        values.put("AuthorId", authorObj.optString("authorid"));
                        values.put("UserName", authorObj.optString("username"));
                        values.put("RegistrantId", authorObj.optString("registrantid"));
                        values.put("FirstName", authorObj.optString("firstname"));
                        values.put("name", authorObj.optString("name"));
                        values.put("imageurl", authorObj.optString("imageurl"));
                    }

                    // getJSONArray throws when the reply has no mentions key, so a post without
                    // one is neither stored nor returned. The mentions are stored as a compact
                    // JSON array such as [{"id":"7","FirstName":"...","name":"..."}], with keys
                    // renamed to the column style.
                    JSONArray mentionsObjArr = postObj.getJSONArray("mentions");
                    if (mentionsObjArr != null) {
                        int size = mentionsObjArr.length();
                        // An empty mentions array puts no Mentions value, so an update keeps
                        // whatever mentions the cached row already had.
                        if (0 < size) {
                            JSONArray mentsArr = new JSONArray();
                            for (int j = 0 ; j < size; j++) {
                                JSONObject mentsObj = mentionsObjArr.getJSONObject(j);
                                JSONObject ments = new JSONObject();
                                ments.put("id", mentsObj.optString("id"));
                                ments.put("FirstName", mentsObj.optString("firstname"));
                                ments.put("name", mentsObj.optString("name"));
                                mentsArr.put(ments);
                            }
                            // save ...
                            values.put("Mentions", mentsArr.toString());
                        }
                    }

                    // findRow returns an empty row when nothing matches, so hasKey fails and the
                    // post is inserted rather than updated.
                    DataRow postExist = findRow("ActivityFeed", "eventid=? AND PostId=?", new String[] { EventManager.getInstance().getEventId(), postObj.optString("postid") });
                    if (postExist.hasKey("PostId")) {
                        AppDatabase.updateRows("ActivityFeed", values, "eventid=? AND PostId=?", new String[] { EventManager.getInstance().getEventId(), postObj.optString("postid") });
                    } else {
                        AppDatabase.insertRow("ActivityFeed", values);
                    }

                    // The row is read back by the requested id rather than by the id in the reply,
                    // and without an event filter.
                    return getPostFromDb(postId);
                } else {
                    return null;
                }
            } else {
                return getPostFromDb(postId);
            }
        } catch (Exception e) {
            AppConstants.Logger.debug("ActivityFeedFragment", "Error while adding comment : " + e.getMessage());
        }
        return null;
    }

    /**
     * Follows the same status-string protocol as reportUser. A blank post id reports "400" without
     * contacting the server.
     */
    public void markCommentAbuse(Context context, String postId, final ResultCallback callback) {
        AppConstants.Logger.debug(MODULE_NAME, "Mark Abuse comment : " + postId);

        if (StringUtil.isBlankOrNull(postId)) {
            postResult(null, "400", callback);
            return;
        }

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        DataRow lrv = LoginManager.getRegistrant(context);

        if (!StringUtil.isBlankOrNull(lrv.getString("id"))) {
            nvps.add(new BasicNameValuePair("registrantid", lrv.getString("id")));
        }
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        nvps.add(new BasicNameValuePair("postid", postId));

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("abusement/markAbuse", nvps, context);
        }

        AppConstants.Logger.debug(MODULE_NAME, "Mark Abuse response : " + response);
        try {
            if (StringUtil.isBlankOrNull(response)) {
                postResult(null, "400", callback);
                return;
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200")) {
                postResult(null, "200", callback);
            } else {
                postResult(null, obj.optString("status"), callback);
            }
        } catch (Exception e) {
            AppConstants.Logger.debug(MODULE_NAME, "Error while Mark Abuse comment : " + e.getMessage());
            postResult(null, "400", callback);
        }
    }

    // Fetch speakers from server...
    public List<DataRow> fetchSpeakers(Context context) {
        // The server reply, the speakers this registrant can follow, is upserted through
        // saveSpeakers. The result always comes from querySpeakers, which leaves out the speaker
        // row that belongs to the logged-in registrant. A missing or non-200 reply still returns
        // cached speakers, and only a parse error returns null.
        AppConstants.Logger.debug("ActivityFeedFragment", "Getting speaker data");

        DataRow lrv = LoginManager.getRegistrant(context);
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (!StringUtil.isBlankOrNull(lrv.getString("id"))) {
            nvps.add(new BasicNameValuePair("registrantid", lrv.getString("id")));
        }
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

        String response = null;

        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("speaker/following", nvps, context);
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Speaker response : " + response);

        try {
            if (StringUtil.isBlankOrNull(response)) {
                List<DataRow> queryResponse = querySpeakers(context, EventManager.getInstance().getEventId());
                return queryResponse;
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200")) {
                JSONArray dataArr = obj.getJSONArray("data");
                saveSpeakers(dataArr, EventManager.getInstance().getEventId());

                List<DataRow> queryResponse = querySpeakers(context, EventManager.getInstance().getEventId());
                return queryResponse;
            } else {
                List<DataRow> queryResponse = querySpeakers(context, EventManager.getInstance().getEventId());
                return queryResponse;
            }
        } catch (Exception e) {
            AppConstants.Logger.debug("ActivityFeedFragment", "Error while getting speaker data");
            return null;
        }
    }

    /**
     * "1" in the Following field means unfollow, and any other value, including null, means
     * follow. As with topics, analytics is logged before the request. The callback always receives
     * the speaker row it was given, plus a Boolean.
     */
    public void toggleSpeakerFollow(Context context, DataRow speakerDataRow, final ResultCallback callback) {
        boolean toFollow = false;
        String isFollowingStr = speakerDataRow.fields.get("Following");
        String speakerId = speakerDataRow.fields.get("id");
        // Do toggle.
        if (!StringUtil.isBlankOrNull(isFollowingStr) && "1".equals(isFollowingStr)) {
            toFollow = false;
            if ("1".equals(isFollowingStr)) {
                AnalyticsTracker.instance.trackAction("unfollowspeaker", "speaker", speakerId);
            }
        } else {
            toFollow = true;
            AnalyticsTracker.instance.trackAction("followspeaker", "speaker", speakerId);
        }

        AppConstants.Logger.debug("ActivityFeedFragment", "Processing speaker follow : " + speakerId + " : " + toFollow);

        DataRow lrv = LoginManager.getRegistrant(context);
        List<NameValuePair> nvps = new ArrayList<>();
        if (!StringUtil.isBlankOrNull(lrv.getString("id"))) {
            nvps.add(new BasicNameValuePair("registrantid", lrv.getString("id")));
        }
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        nvps.add(new BasicNameValuePair("speakerid", speakerId));

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            if (toFollow) {
                response = ServerApi.postAuthenticated("speaker/follow", nvps, context);
            } else {
                response = ServerApi.postAuthenticated("speaker/unfollow", nvps, context);
            }
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Speaker Follow/Unfollow response : " + response);

        try {
            if (StringUtil.isBlankOrNull(response)) {
                postResult(speakerDataRow, false, callback);
                return;
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200")) {
                JSONObject dataObj = obj.getJSONObject("data");
                if (dataObj != null && dataObj.optString("follower").equals("1")) {
                    // Update into db ..
                    ContentValues values = new ContentValues();
                    if (toFollow) {
                        values.put("Following", "1");
                    } else {
                        values.put("Following", "0");
                    }

                    // An existing speaker row for this event is updated, and otherwise a row
                    // holding only the Following value is inserted. The returned number must be
                    // positive for the callback to report true.
                    long newId = 0;
                    DataRow speakerExist = findRow("speakers", "eventid=? AND id=?", new String[] { EventManager.getInstance().getEventId(), speakerId });
                    if (speakerExist.hasKey("id")) {
                        newId = AppDatabase.updateRows("speakers", values, "eventid=? AND id=?", new String[] { EventManager.getInstance().getEventId(), speakerId });
                    } else {
                        newId = AppDatabase.insertRow("speakers", values);
                    }

                    if (newId > 0) {
                        postResult(speakerDataRow, true, callback);
                    } else {
                        postResult(speakerDataRow, false, callback);
                    }
                } else {
                    postResult(speakerDataRow, false, callback);
                }
            } else {
                postResult(speakerDataRow, false, callback);
            }
        } catch (Exception e) {
            AppConstants.Logger.debug("ActivityFeedFragment", "Error while processing speaker follow");
            postResult(speakerDataRow, false, callback);
        }
    }

    /**
     * Blank ids return null without touching the database. Otherwise the lookup matches PostId
     * alone, so the event is not part of the match.
     */
    public DataRow findPost(String postId) {
        if (StringUtil.isBlankOrNull(postId)) {
            return null;
        }
        DataRow postDataRow = AppDatabase.getRowWhere("ActivityFeed", "PostId", postId);
        return postDataRow;
    }

    /**
     * Public entry for the filtered feed with no hashtag; see fetchPosts for how the result list
     * is shaped.
     */
    public List<DataRow> fetchFilteredPosts(Context context, String topicId, String searchString, String offset, boolean filterOrganizer, boolean filterSpeaker, boolean filterAttendee, boolean filterTwitter, boolean filterFacebook, boolean isActivityFeed) {
        return fetchPosts(context, topicId, searchString, offset, filterOrganizer, filterSpeaker, filterAttendee, filterTwitter, filterFacebook, null, isActivityFeed);
    }

    /**
     * Image data wins: with it the post type is "picture" and the text is optional. Without it,
     * non-blank text makes a "text" post, and a blank text reports (null, null) with no request.
     * Width and height are sent only with an image.
     */
    private void sendPost(Context context, String topicId, String postTextTag, String imageData, String width, String height, String mentionsListStr, final ResultCallback callback) {
        AppConstants.Logger.debug("ActivityFeedFragment", "Sending post : " + " : " + postTextTag + " : " + width + " : " + height);

        String response = null;

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Send image to server..

        String postytpe = "";
        if (!StringUtil.isBlankOrNull(imageData)) {
            postytpe = "picture";
            nvps.add(new BasicNameValuePair("image", imageData));
            nvps.add(new BasicNameValuePair("width", width));
            nvps.add(new BasicNameValuePair("height", height));
            if(!StringUtil.isBlankOrNull(postTextTag)) {
                nvps.add(new BasicNameValuePair("text", StringUtil.urlEncode(postTextTag)));
            }
        } else {
            // Send post text to server...
            if (!StringUtil.isBlankOrNull(postTextTag)) {
                postytpe = "text";
                nvps.add(new BasicNameValuePair("text", StringUtil.urlEncode(postTextTag)));
            } else {
                AppConstants.Logger.debug("ActivityFeedFragment", "Invalid data for post");

                postResult(null, null, callback);
                return;
            }
        }

        // Both entries that buildTopicList adds around the real topics ("TOPIC_ID_GENERAL_" first,
        // "TOPIC_ID_SUBSCRIBE" last) mean no channel, so neither is sent as a channel id.
        if (!StringUtil.isBlankOrNull(topicId) && !"TOPIC_ID_GENERAL_".equals(topicId) && !"TOPIC_ID_SUBSCRIBE".equals(topicId)) {
            nvps.add(new BasicNameValuePair("channelid", topicId));
        }
        if (!StringUtil.isBlankOrNull(mentionsListStr)) {
            // The mentions string is sent as the caller built it; this method does not parse or
            // check it.
            nvps.add(new BasicNameValuePair("mentions", mentionsListStr));
        }

        DataRow lrv = LoginManager.getRegistrant(context);
        if (!StringUtil.isBlankOrNull(lrv.getString("id"))) {
            nvps.add(new BasicNameValuePair("registrantid", lrv.getString("id")));
        }
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        nvps.add(new BasicNameValuePair("type", postytpe));

        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("activityFeed/addPost", nvps, context);
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Add post response : " + response);

        try {
            if (StringUtil.isBlankOrNull(response)) {
                postResult(null, null, callback);
                return;
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200") ) {
                JSONArray dataArr = obj.getJSONArray("data");
                JSONObject postObj = dataArr.getJSONObject(0);
                if (postObj != null) {

                    // Logged only when the reply holds a post object, so failed posts never reach
                    // analytics.
                    AnalyticsTracker.instance.trackAction("addpost", "post", postObj.optString("postid"));

                    // Save to db ..
                    ContentValues values = new ContentValues();
                    values.put("PostId", postObj.optString("postid"));
                    values.put("eventid", postObj.optString("eventid"));
                    values.put("SessionId", postObj.optString("sessionid"));
                    values.put("ParentPostId", postObj.optString("parentpostid"));
                    values.put("LikeCount", postObj.optString("numberoflikes"));
                    values.put("ReplyCount", postObj.optString("numberofcomments"));
                    values.put("Type", postObj.optString("type"));
                    values.put("TimeStampCreated", postObj.optString("timestampcreated"));
                    values.put("PostImage", postObj.optString("url"));
                    values.put("PostText", postObj.optString("text"));
                    values.put("Like", postObj.optString("liked"));
                    values.put("Source", postObj.optString("source"));
                    values.put("SubType", postObj.optString("subtype"));
                    values.put("ChannelId", postObj.optString("channelid"));
                    values.put("SourceType", postObj.optString("sourcetype"));
                    values.put("LastLike", postObj.optString("lastlikeby"));
                    values.put("Location", postObj.optString("location"));
                    // Width and height are stored for new posts so the image can be sized before
                    // it loads; addComment does not store them.
                    values.put("width", postObj.optString("width"));
                    values.put("height", postObj.optString("height"));

                    JSONObject authorObj = postObj.getJSONObject("author");
                    if (authorObj != null) {
                        values.put("AuthorId", authorObj.optString("authorid"));
                        values.put("UserName", authorObj.optString("username"));
                        values.put("RegistrantId", authorObj.optString("registrantid"));
                        values.put("FirstName", authorObj.optString("firstname"));
                        values.put("name", authorObj.optString("name"));
                        values.put("imageurl", authorObj.optString("imageurl"));
                    }

                    JSONArray mentionsObjArr = postObj.getJSONArray("mentions");
                    if (mentionsObjArr != null) {
                        int size = mentionsObjArr.length();
                        if (0 < size) {
                            JSONArray mentsArr = new JSONArray();
                            for (int j = 0 ; j < size; j++) {
                                JSONObject mentsObj = mentionsObjArr.getJSONObject(j);
                                JSONObject ments = new JSONObject();
                                ments.put("id", mentsObj.optString("id"));
                                ments.put("FirstName", mentsObj.optString("firstname"));
                                ments.put("name", mentsObj.optString("name"));
                                mentsArr.put(ments);
                            }
                            // save ...
                            values.put("Mentions", mentsArr.toString());
                        }
                    }

                    long newId = 0;
                    // The post may already be cached from a list refresh that ran while it was
                    // being sent, so the row is updated when present and inserted otherwise,
                    // avoiding a duplicate.
                    DataRow postExist = findRow("ActivityFeed", "eventid=? AND PostId=?", new String[] { EventManager.getInstance().getEventId(), postObj.optString("postid") });
                    if (postExist.hasKey("PostId")) {
                        newId = AppDatabase.updateRows("ActivityFeed", values, "eventid=? AND PostId=?", new String[] { EventManager.getInstance().getEventId(), postObj.optString("postid") });
                    } else {
                        newId = AppDatabase.insertRow("ActivityFeed", values);
                    }

                    if (newId > 0) {
                        // The callback gets the server's id for the new post, which the caller can
                        // pass to fetchPost or findPost.
                        postResult(null, postObj.optString("postid"), callback);
                    } else {
                        postResult(null, null, callback);
                    }
                } else {
                    postResult(null, null, callback);
                }
            } else {
                postResult(null, null, callback);
            }
        } catch (Exception e) {
            AppConstants.Logger.debug("ActivityFeedFragment", "Error while adding post" + e.getMessage());
            postResult(null, null, callback);
        }
    }

    /**
     * Hashtag search takes no topic, turns on organizer, speaker and attendee posts, and turns off
     * Twitter and Facebook. Offline, the hashtag has no effect and the cached feed is returned.
     */
    public List<DataRow> fetchPostsByHashtag(Context context, String searchString, String offset, String hashtag, boolean isActivityFeed) {
        return fetchPosts(context, null, searchString, offset, true, true, true, false, false, hashtag, isActivityFeed);
    }

    /**
     * Same lookup as findPost, but with no blank check, so the caller must supply an id.
     */
    public DataRow getPostFromDb(String postId) {
        return AppDatabase.getRowWhere("ActivityFeed", "PostId", postId);
    }

    /**
     * Streams a JSON array of topic objects out of a larger event payload; the reader must sit
     * just before the array. Known keys are copied into columns, with the given event id replacing
     * the one in the data, and each topic with an id is upserted by event and id. A parse error is
     * only logged, so topics before the failure stay saved and the reader may be left partway
     * through the array.
     */
    public void parseTopicsFromEvent(JsonReader reader, String eventId) {
        AppConstants.Logger.debug("TC: ActivityFeed", "Parsing topic data from getEvent : " + eventId);

        try {
            // Adding topics..
            ContentValues values;
            String key;
            String cat = "Topics";
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                values = new ContentValues();
                String topicId = null;
                while (reader.hasNext()) {
                    key = reader.nextName();
                    // Only these ten keys are kept; any other key falls to default and is skipped,
                    // along with its value whatever its type.
                    switch (key) {
                        case "channelid":
                        case "name":
                        case "timestampcreated":
                        case "registrantid":
                        case "subscribed":
                        case "id":
                        case "loggingpath":
                        case "appid":
                        case "venueid":
                        case "eventid":
                            // The given event id takes the place of the one in the data
                            if (key.equals("eventid") && eventId != null) {
                                reader.skipValue();
                                continue;
                            }
                            // A JSON null leaves the column unset, because nextString would throw
                            // on a NULL token.
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                                continue;
                            }

                            // Only five keys are renamed, for example "channelid" to "ChannelId".
                            // The rest, such as "id", "appid" and "venueid", keep the JSON name as
                            // the column name.
                            switch (key) {
                                case "channelid":
                                    key = "ChannelId";
                                    break;
                                case "name":
                                    key = "name";
                                    break;
                                case "timestampcreated":
                                    key = "TimeStampCreated";
                                    break;
                                case "registrantid":
                                    key = "RegistrantId";
                                    break;
                                case "subscribed":
                                    key = "Subscribed";
                                    break;
                                default:
                                    break;
                            }
                            // JsonReader.nextString also returns numbers in string form, so a
                            // numeric id is stored as text, for example 12 becomes "12".
                            String dataStr = reader.nextString();

                            if (key.equals("id")) {
                                topicId = dataStr;
                            }
                            values.put(key, dataStr);
                            break;

                        default:
                            reader.skipValue();
                            break;
                    }
                }
                // The event id is added after the loop so it overrides anything read. With a blank
                // event id the data's own value, if any, stays.
                if(!StringUtil.isBlankOrNull(eventId)) {
                    values.put("eventid", eventId);
                }

                // A topic without an id is read but not stored. When eventId is null, findRow
                // finds nothing, so each topic is inserted.
                if (!StringUtil.isBlankOrNull(topicId)) {
                    DataRow topicDataRow = findRow(cat, "eventid=? AND id=?", new String[]{eventId, topicId});
                    if (topicDataRow.hasKey("id")) {
                        AppDatabase.updateRows(cat, values, "eventid=? AND id=?", new String[]{eventId, topicId});
                    } else {
                        AppDatabase.insertRow(cat, values);
                    }
                }

                // Closing the object only after every name was read or skipped keeps the reader in
                // step with the next array element.
                reader.endObject();
            }
            reader.endArray();
        } catch (Exception e) {
            AppConstants.Logger.debug("TC: ActivityFeed", "Error while parsing topic data from getEvent" + e.getMessage());
        }
    }

    /**
     * Counts cached topics for the current event only. getInitialSection uses it to decide whether
     * the topics section is worth showing.
     */
    public int countTopics() {
        return AppDatabase.countWhere("Topics", "eventid", EventManager.getInstance().getEventId());
    }

    // Picks the section to show first; once speakers or topics were offered, the default is used
    public String getInitialSection(Context context) {
        // The stored flag is checked first, so once speakers or topics have been offered for this
        // event, no database or login work follows.
        if (isSpeakerTopicVisited(context)) {
            return NavigationUtils.SECTION_DEFAULT;
        }
        DataRow lrv = LoginManager.getRegistrant(context);
        DataRow settingsRow = AppDatabase.getRowWhere("activityfeedsettings", "eventid", EventManager.getInstance().getEventId());
        // A guest gets the default section without the flag being set, so the choice is made again
        // after login.
        if (StringUtil.isBlankOrNull(lrv.getString("id"))) {
            return NavigationUtils.SECTION_DEFAULT;
        }
        // Speaker following counts only when the event's settings row has "1"; a missing settings
        // row is read as "0".
        if ("1".equals(settingsRow.getStringOrDefault("allowspeakerfollowings", "0"))) {
            List<DataRow> speakers = AppDatabase.queryWhere("speakers", "eventid", EventManager.getInstance().getEventId());
            if (speakers != null && speakers.size() > 0) {
                // Two or more speakers always open the speakers section. A single speaker opens it
                // only when that speaker is someone other than the logged-in registrant. For
                // example, if the only speaker is the user, the topics section opens when at least
                // one topic exists, and the default section opens otherwise.
                if (1 != speakers.size()) {
                    setSpeakerTopicVisited(context, true);
                    return NavigationUtils.SECTION_SPEAKERS;
                }
                DataRow speaker = speakers.get(0);
                if (speaker.hasKey("registrantid")) {
                    String registrantId = LoginManager.getRegistrantId(context);
                    // A blank registrant id skips the speakers section and moves on to the topics
                    // check.
                    if (!StringUtil.isBlankOrNull(registrantId) && !registrantId.equals(speaker.getString("registrantid"))) {
                        setSpeakerTopicVisited(context, true);
                        return NavigationUtils.SECTION_SPEAKERS;
                    }
                    if (countTopics() > 0) {
                        setSpeakerTopicVisited(context, true);
                        return NavigationUtils.SECTION_TOPICS;
                    }
                } else if (countTopics() > 0) {
                    setSpeakerTopicVisited(context, true);
                    return NavigationUtils.SECTION_TOPICS;
                }
            } else if (countTopics() > 0) {
                setSpeakerTopicVisited(context, true);
                return NavigationUtils.SECTION_TOPICS;
            }
        } else if (countTopics() > 0) {
            setSpeakerTopicVisited(context, true);
            return NavigationUtils.SECTION_TOPICS;
        }
        // Reached when nothing qualified; the flag stays unset, so a later call, for example after
        // topics arrive, can still pick speakers or topics.
        return NavigationUtils.SECTION_DEFAULT;
    }

    /**
     * Asks the server for at most five registrants matching the typed text, sending the ids
     * already mentioned in a comma-separated list. Results are built from the reply only and never
     * cached, so offline or non-200 replies give an empty list. A parse error gives null instead.
     */
    public List<DataRow> searchRegistrants(Context context, String searchText, Set<String> mentionIds) {
        AppConstants.Logger.debug("ActivityFeedFragment", "Getting registrant for input : " + searchText);

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));
        nvps.add(new BasicNameValuePair("search", searchText));
        nvps.add(new BasicNameValuePair("limit", "5"));

        StringBuilder mentionsSb = new StringBuilder();
        if (mentionIds != null && !mentionIds.isEmpty()) {
            for (String mentionId : mentionIds) {
                // The first id is written without a comma. For example, {"3", "9"} becomes "3,9",
                // in the set's own iteration order.
                if (mentionsSb.toString().isEmpty()) {
                    mentionsSb.append(mentionId);
                    continue;
                }
                mentionsSb.append(",");
                mentionsSb.append(mentionId);
            }
        }
        if (!StringUtil.isBlankOrNull(mentionsSb.toString())) {
            nvps.add(new BasicNameValuePair("mentions", mentionsSb.toString()));
        }

        String response = null;
        if (NetworkState.isNetworkConnected()) {
            response = ServerApi.postAuthenticated("registrant/search", nvps, context);
        }
        AppConstants.Logger.debug("ActivityFeedFragment", "Registrant search response : " + response);

        try {
            if (StringUtil.isBlankOrNull(response)) {
                return Collections.emptyList();
            }

            JSONObject obj = new JSONObject(response);
            if (obj.optString("status").equals("200")) {
                JSONArray dataArr = obj.getJSONArray("data");
                int size = (dataArr == null ? 0 : dataArr.length());
                List<DataRow> dataList = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    JSONObject registrantObj = dataArr.getJSONObject(i);
                    try {
                        DataRow registrantDataRow = new DataRow();
                        registrantDataRow.fields.put("id", registrantObj.optString("id"));
                        registrantDataRow.fields.put("external_id", registrantObj.optString("external_id"));
                        registrantDataRow.fields.put("name", registrantObj.optString("name"));
                        registrantDataRow.fields.put("firstname", registrantObj.optString("firstname"));
                        registrantDataRow.fields.put("imageurl", registrantObj.optString("imageurl"));
                        dataList.add(registrantDataRow);
                    } catch (Exception e) {
                        // Entries that fail are left out
                    }
                }
                return dataList;
            }
            return Collections.emptyList();
        } catch (Exception e) {
            AppConstants.Logger.debug("ActivityFeedFragment", "Error while searching registrant : " + e.getMessage());
            return null;
        }
    }

    /**
     * The list always starts with the General entry, marked selected with "1", and ends with the
     * Subscribe entry. In between, a logged-in user gets the subscribed topics, each marked "0".
     * The two ids "TOPIC_ID_GENERAL_" and "TOPIC_ID_SUBSCRIBE" are the same ones fetchPosts,
     * queryPosts and sendPost treat specially.
     */
    public List<DataRow> buildTopicList(Context context) {
        List<DataRow> topicList = new ArrayList<>();

        DataRow generalTopic = new DataRow();
        generalTopic.fields.put("name", AppPrefs.getLabel("activityfeed_channel_general"));
        generalTopic.fields.put("id", "TOPIC_ID_GENERAL_");
        generalTopic.fields.put("KEY_TOPIC_SELECTED", "1");
        topicList.add(generalTopic);

        if (LoginManager.isLoggedIn(context.getApplicationContext())) {
            // fetchTopics may contact the server and rewrite the Topics table before returning the
            // subscribed rows; a null or empty result just leaves the two fixed entries.
            List<DataRow> subscribedTopics = fetchTopics(context, true);
            if (subscribedTopics != null && !subscribedTopics.isEmpty()) {
                int size = subscribedTopics.size();
                for (int i = 0; i < size; i++) {
                    DataRow topic = new DataRow();
                    topic.fields.put("name", subscribedTopics.get(i).fields.get("name"));
                    topic.fields.put("id", subscribedTopics.get(i).fields.get("id"));
                    topic.fields.put("KEY_TOPIC_SELECTED", "0");
                    topicList.add(topic);
                }
            }
        }

        DataRow subscribeTopic = new DataRow();
        subscribeTopic.fields.put("name", AppPrefs.getLabel("activityfeed_channel_subscribe"));
        subscribeTopic.fields.put("id", "TOPIC_ID_SUBSCRIBE");
        subscribeTopic.fields.put("KEY_TOPIC_SELECTED", "0");
        topicList.add(subscribeTopic);
        return topicList;
    }

    // ====================================== Internal Methods ==============================================

    private void postResult(Object data, Object result, final ResultCallback callback) {
        // Posting to the main looper makes every callback run on the UI thread, whatever thread
        // called the repository. The callback must not be null, or run throws on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(data, result);
            }
        });
    }

    /**
     * Returns an empty DataRow, not null, for "not found", so callers can call hasKey directly.
     * Any null argument short-circuits to that empty row without querying, so a record with a null
     * key is always treated as new and inserted.
     */
    private DataRow findRow(String table, String selection, String[] selectionArgs) {
        for (String arg : selectionArgs) {
            if (arg == null) {
                return new DataRow();
            }
        }
        List<DataRow> rows = AppDatabase.queryFilter(table, selection, selectionArgs);
        // Only the first match is used; any further rows with the same keys are left alone.
        return (rows == null || rows.isEmpty()) ? new DataRow() : rows.get(0);
    }

    /**
     * The key ends with the current event id, for example
     * "KEY_ACTIVITY_FEED_SPEAKER_TOPIC_VISITED_42" for event 42, so each event keeps its own flag.
     */
    private String buildVisitedKey(Context context) {
        return "KEY_ACTIVITY_FEED_SPEAKER_TOPIC_VISITED_" + EventManager.getInstance().getEventId();
    }

    /**
     * With no login preferences available, the answer is false, so getInitialSection goes on and
     * decides from the data.
     */
    private boolean isSpeakerTopicVisited(Context context) {
        SharedPreferences loginPrefs = LoginManager.getLoginPrefs(context);

        if (loginPrefs == null) {
            return false;
        }

        String trackedKey = buildVisitedKey(context);
        return loginPrefs.getBoolean(trackedKey, false);
    }

    private void setSpeakerTopicVisited(Context context, boolean visited) {
        SharedPreferences loginPrefs = LoginManager.getLoginPrefs(context);
        if (loginPrefs != null) {
            SharedPreferences.Editor editor = loginPrefs.edit();
            editor.putBoolean(buildVisitedKey(context), visited);
            // commit writes the flag synchronously, so a second getInitialSection call right after
            // sees it.
            editor.commit();
        }
    }

    /**
     * Upserts one PostLike row per liker, keyed by event, post and liker id. The post id comes
     * from the caller because the liker entries do not carry it. A failing entry is logged and
     * skipped, and the rest are still stored.
     */
    private void saveLikes(JSONArray dataArr, String eventId, String postId) {
        int size = dataArr == null ? 0 : dataArr.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject postObj = dataArr.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("PostLikeUserId", postObj.optString("id"));
                values.put("eventid", postObj.optString("eventid"));
                values.put("PostId", postId);
                values.put("ScanCode", postObj.optString("scancode"));
                values.put("name", postObj.optString("name"));
                values.put("FirstName", postObj.optString("firstname"));
                values.put("Description", postObj.optString("description"));
                values.put("imageurl", postObj.optString("imageurl"));
                values.put("Email", postObj.optString("email"));
                values.put("Function", postObj.optString("function"));
                values.put("Company", postObj.optString("company"));
                values.put("Address", postObj.optString("address"));
                values.put("Country", postObj.optString("country"));
                values.put("PubNubChannelID", postObj.optString("pubnubchannelid"));

                DataRow likeExist = findRow("PostLike", "eventid=? AND PostId=? AND PostLikeUserId=?", new String[] { eventId, postId, postObj.optString("id") });
                if (likeExist.hasKey("PostLikeUserId")) {
                    AppDatabase.updateRows("PostLike", values, "eventid=? AND PostId=? AND PostLikeUserId=?",
                        new String[] { eventId, postId, postObj.optString("id") });
                } else {
                    AppDatabase.insertRow("PostLike", values);
                }
            } catch (Exception e) {
                AppConstants.Logger.debug("ActivityFeedFragment", "Error while parsing post data : " + e.getMessage());
            }
        }
    }

    /**
     * Upserts each speaker by event and id, storing the server's "follower" value as the Following
     * column that toggleSpeakerFollow flips. An entry that throws is skipped without stopping the
     * loop.
     */
    private void saveSpeakers(JSONArray dataArr, String eventId) {
        int size = dataArr == null ? 0 : dataArr.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject objects = dataArr.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("id", objects.optString("id"));
                values.put("eventid", objects.optString("eventid"));
                values.put("ExternalId", objects.optString("external_id"));
                values.put("SessionId", objects.optString("sessionid"));
                values.put("firstname", objects.optString("firstname"));
                values.put("Company", objects.optString("company"));
                values.put("Function", objects.optString("function"));
                values.put("Description", objects.optString("description"));
                values.put("imageurl", objects.optString("imageurl"));
                values.put("SpeakerOrder", objects.optString("order"));
                values.put("Email", objects.optString("email"));
                values.put("RegistrantId", objects.optString("registrantid"));
                values.put("Following", objects.optString("follower"));
                values.put("loggingpath", objects.optString("loggingpath"));

                // A "lastname" key takes priority over "name". If lastname is present but blank,
                // no name is written at all, even when "name" also exists; for example
                // {"lastname":"","name":"X"} stores no name.
                if (objects.has("lastname")) {
                    String lastnameStr = objects.optString("lastname");
                    if (!StringUtil.isBlankOrNull(lastnameStr)) {
                        values.put("name", lastnameStr);
                    }
                } else if (objects.has("name")) {
                    String nameStr = objects.optString("name");
                    if (!StringUtil.isBlankOrNull(nameStr)) {
                        values.put("name", nameStr);
                    }

                }

                DataRow speakerExist = findRow("speakers", "eventid=? AND id=?", new String[] { eventId, objects.optString("id") });
                if (speakerExist.hasKey("id")) {
                    AppDatabase.updateRows("speakers", values, "eventid=? AND id=?", new String[] { eventId, objects.optString("id") });
                } else {
                    AppDatabase.insertRow("speakers", values);
                }
            } catch (Exception e) {
               AppConstants.Logger.debug("ActivityFeed", "Error while parsing speaker data");
            }
        }
    }

    /**
     * The table is emptied first and then refilled. The per-row look-up still matters because the
     * same id appearing twice in one reply updates the earlier row instead of adding a second one.
     */
    private void saveTopics(JSONArray dataArr, String eventId) {
        int size = (dataArr == null ? 0 : dataArr.length());

        // Delete all existing topics..
        AppDatabase.deleteByColumn("Topics", null, null);

        for (int i = 0; i < size; i++) {
            try {
                JSONObject objects = dataArr.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("id", objects.optString("id"));
                values.put("ChannelId", objects.optString("channelid"));
                values.put("eventid", objects.optString("eventid"));
                values.put("name", objects.optString("name"));
                values.put("RegistrantId", objects.optString("registrantid"));
                values.put("Subscribed", objects.optString("subscribed"));
                values.put("TimeStampCreated", objects.optString("timestampcreated"));

                DataRow topicExist = findRow("Topics", "eventid=? AND id=?", new String[]{eventId, objects.optString("id")});
                if (topicExist.hasKey("id")) {
                    AppDatabase.updateRows("Topics", values, "eventid=? AND id=?", new String[]{eventId, objects.optString("id")});
                } else {
                    AppDatabase.insertRow("Topics", values);
                }
            } catch (Exception e) {
                AppConstants.Logger.debug("ActivityFeedFragment", "Error while parsing topic data");
            }
        }
    }

    /**
     * Comments share the post storage and parsing; false means no header row of counts is added.
     */
    private List<DataRow> parseComments(JSONArray dataArr, String eventId) {
        return parsePosts(dataArr, eventId, false);
    }

    /**
     * Each entry is upserted into ActivityFeed, and then, if the write returned a positive value,
     * copied into a DataRow keyed by column names, so online and cached rows share one shape.
     * Entries that throw, for example because the author object or the mentions array is missing,
     * are neither stored nor returned.
     */
    private List<DataRow> parsePosts(JSONArray dataArr, String eventId, boolean isPostList) {
        int size = (dataArr == null ? 0 : dataArr.length());
        List<DataRow> dataList = new ArrayList<>(size);

        // These totals feed the header row. An entry is counted as soon as its source type is
        // read, before the author and mentions are parsed.
        int postCount = 0;
        int socialCount = 0;

        for (int i = 0; i < size; i++) {
            try {
                JSONObject postObj = dataArr.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("PostId", postObj.optString("postid"));
                values.put("SessionId", postObj.optString("sessionid"));
                values.put("ParentPostId", postObj.optString("parentpostid"));
                values.put("LikeCount", postObj.optString("numberoflikes"));
                values.put("ReplyCount", postObj.optString("numberofcomments"));
                values.put("Type", postObj.optString("type"));
                values.put("eventid", postObj.optString("eventid"));
                values.put("TimeStampCreated", postObj.optString("timestampcreated"));
                values.put("PostImage", postObj.optString("url"));
                values.put("PostText", postObj.optString("text"));
                values.put("Like", postObj.optString("liked"));
                values.put("Source", postObj.optString("source"));
                values.put("SubType", postObj.optString("subtype"));
                values.put("ChannelId", postObj.optString("channelid"));
                values.put("SourceType", postObj.optString("sourcetype"));
                values.put("LastLike", postObj.optString("lastlikeby"));
                values.put("Location", postObj.optString("location"));
                values.put("height", postObj.optString("height"));
                values.put("width", postObj.optString("width"));

                String sourceType = postObj.optString("sourcetype");
                // Only facebook, twitter and instagram count as social. Any other value, including
                // an empty source type, counts as a regular post.
                switch (sourceType) {
                    case "facebook":
                    case "twitter":
                    case "instagram":
                        socialCount++;
                        break;
                    default:
                        postCount++;
                        break;
                }

                JSONObject authorObj = postObj.getJSONObject("author");
                if (authorObj != null) {
                    values.put("AuthorId", authorObj.optString("authorid"));
                    values.put("UserName", authorObj.optString("username"));
                    values.put("RegistrantId", authorObj.optString("registrantid"));
                    // The attendee id is kept only when lists are parsed; the single-post and
                    // new-post paths do not store it.
                    values.put("ColumnAttendeeId", authorObj.optString("attendeeid"));
                    values.put("FirstName", authorObj.optString("firstname"));
                    values.put("name", authorObj.optString("name"));
                    values.put("imageurl", authorObj.optString("imageurl"));
                }

                JSONArray mentionsObjArr = postObj.getJSONArray("mentions");
                if (mentionsObjArr != null) {
                    int mentsSize = mentionsObjArr.length();
                    if (0 < mentsSize) {
                        JSONArray mentsArr = new JSONArray();
                        for (int j = 0 ; j < mentsSize; j++) {
                            JSONObject mentsObj = mentionsObjArr.getJSONObject(j);
                            JSONObject ments = new JSONObject();
                            ments.put("id", mentsObj.optString("id"));
                            ments.put("FirstName", mentsObj.optString("firstname"));
                            ments.put("name", mentsObj.optString("name"));
                            mentsArr.put(ments);
                        }
                        // save ...
                        values.put("Mentions", mentsArr.toString());
                    }
                }

                long newId = 0;
                DataRow postExist = findRow("ActivityFeed", "eventid=? AND PostId=?", new String[] { eventId, postObj.optString("postid") });
                if (postExist.hasKey("PostId")) {
                    newId = AppDatabase.updateRows("ActivityFeed", values, "eventid=? AND PostId=?", new String[] { eventId, postObj.optString("postid") });
                } else {
                    newId = AppDatabase.insertRow("ActivityFeed", values);
                }
                // A non-positive result from the write leaves the entry out of the returned list,
                // though it has already been counted.
                if (newId > 0) {

                    // Make a map of object..
                    DataRow postDataRow = new DataRow();
                    for (String key : values.keySet()) {
                        String data = values.getAsString(key);
                        postDataRow.fields.put(key, data);
                    }
                    dataList.add(postDataRow);
                }
            } catch (Exception e) {
                AppConstants.Logger.debug("ActivityFeedFragment", "Error while parsing post data : " + e.getMessage());
            }
        }

        // The header goes in only when at least one post was stored. For example, three stored
        // posts, one from twitter, give KEY_POST_COUNT "2" and KEY_POST_SOCIAL_COUNT "1" at index
        // 0, ahead of the three post rows.
        if (isPostList && 0 < dataList.size()) {
            // The first element carries the counts of regular and social posts
            DataRow postDataRow = new DataRow();

            postDataRow.fields.put("KEY_POST_COUNT", String.valueOf(postCount));
            postDataRow.fields.put("KEY_POST_SOCIAL_COUNT", String.valueOf(socialCount));
            dataList.add(0, postDataRow);
        }
        return dataList;
    }

    /**
     * Requires a "posts" array, since getJSONArray throws without one. deletedposts is an optional
     * comma-separated id list, for example "12,15", which removes those two posts of this event
     * from ActivityFeed. Deletion runs after parsing, so a post both listed and deleted stays in
     * the returned list but not in the cache.
     */
    private List<DataRow> parsePostsResponse(JSONObject dataObj, String eventId, boolean isPostList) throws JSONException {

        JSONArray postsArray = dataObj.getJSONArray("posts");
        List<DataRow> dataList = parsePosts(postsArray, eventId, isPostList);

        String deletedPosts = dataObj.optString("deletedposts");
        if (!StringUtil.isBlankOrNull(deletedPosts) && eventId != null) {
            String[] splited = deletedPosts.split("\\,");
            if (splited == null || splited.length == 0) {
                return dataList;
            }
            for (String splitStr : splited) {
                // The event id is quoted with DatabaseUtils.sqlEscapeString because it is joined
                // into the selection text rather than passed as a bound argument.
                AppDatabase.deleteByColumn("ActivityFeed", "eventid = " + DatabaseUtils.sqlEscapeString(eventId) + " AND PostId", splitStr);
            }
        }
        return dataList;
    }

    /**
     * A guest sees every cached speaker of the event. A logged-in user's own speaker row is left
     * out. Rows with a null registrantid need the explicit IS null test, because in SQL a
     * comparison with NULL is never true and "registrantid != ?" would drop them.
     */
    private List<DataRow> querySpeakers(Context context, String eventId) {

        String registrantId = LoginManager.getRegistrantId(context);
        if (StringUtil.isBlankOrNull(registrantId)) {
            return AppDatabase.queryWhere("speakers", "eventid", eventId);
        }
        return AppDatabase.queryFilter(
                "speakers",
                "eventid =? AND (registrantid !=? OR registrantid IS null)",
                new String[]{eventId, registrantId}
        );
    }

    /**
     * Subscribed topics are read with DISTINCT so that duplicate rows collapse. Both branches sort
     * by name with NOCASE, so "alpha" and "Beta" come out in that order.
     */
    private List<DataRow> queryTopics(String eventId, boolean isSubscribedCheck) {

        String cat = "Topics";
        if (isSubscribedCheck) {
            return AppDatabase.queryDistinct(
                    cat,
                    "eventid =? AND Subscribed=?",
                    new String[]{eventId, "1"},
                    "name COLLATE NOCASE ASC"
            );
        }

        return AppDatabase.queryList(
                cat,
                "eventid",
                eventId,
                "name COLLATE NOCASE ASC"
        );
    }

    /**
     * Returns null rather than an empty list when either key is blank; fetchPostLikes passes that
     * null straight to its caller.
     */
    private List<DataRow> queryLikes(String eventId, String postId) {
        if (StringUtil.isBlankOrNull(postId) || StringUtil.isBlankOrNull(eventId)) {
            return null;
        }
        return AppDatabase.queryFilter("PostLike", "eventid=? AND PostId=?", new String[] { eventId, postId });
    }

    /**
     * The limit text is "offset,limit", which SQLite reads as skip-then-count; for example "0,25"
     * returns the first 25 comments. No ORDER BY is given, so rows come back in whatever order the
     * database returns them.
     */
    private List<DataRow> queryComments(String eventId, String postId, String offset, String limit) {
        if (StringUtil.isBlankOrNull(postId) || StringUtil.isBlankOrNull(eventId)) {
            return null;
        }
        return AppDatabase.queryRows(true, "ActivityFeed", null, "eventid=? AND ParentPostId=?", new String[] { eventId, postId }, null, null, null, String.valueOf(offset) + "," + limit);
    }

    /**
     * Builds the offline feed query: top-level posts of the event, in the given channel or, for
     * General, with no channel, optionally narrowed to the chosen source types. For example,
     * General with organizer and speaker gives "... AND (SourceType=? OR SourceType=?)" with
     * arguments [eventId, "", "null", "", "null", "organizer", "speaker"].
     */
    private List<DataRow> queryPosts(String eventId, String topicId, String offset, String limit, boolean filterOrganizer, boolean filterSpeaker, boolean filterAttendee) {

        StringBuilder filterSb = new StringBuilder();
        String[] filterArr;
        String isParentIdCheckColStr;

        List<DataRow> listPosts = null;
        if (!StringUtil.isBlankOrNull(topicId) && !"TOPIC_ID_GENERAL_".equals(topicId)) {
            if (!filterOrganizer && !filterAttendee && !filterSpeaker) {
                filterArr = new String[4];
                filterArr[0] = eventId;
                filterArr[1] = topicId;
                filterArr[2] = "";
                // Both "" and the text "null" mean no parent, because optString turns a JSON null
                // into the string "null" when posts are stored.
                filterArr[3] = "null";
                isParentIdCheckColStr = "eventid=? AND ChannelId=? AND (ParentPostId=? OR ParentPostId=?)";
            } else {

                filterSb.append("(");
                List<String> filterList = new ArrayList<>();
                filterList.add(eventId);
                filterList.add(topicId);
                filterList.add("");
                filterList.add("null");
                if (filterOrganizer) {
                    filterSb.append("SourceType=?");
                    filterList.add("organizer");
                }
                if (filterAttendee) {
                    // A length above 1 means a condition already follows the opening "(", so a
                    // separator is needed. "(" alone gets no " OR ", while "(SourceType=?" does.
                    if (1 < filterSb.toString().length()) {
                        filterSb.append(" OR ");
                    }
                    filterSb.append("SourceType=?");
                    filterList.add("attendee");
                }
                if (filterSpeaker) {
                    if (1 < filterSb.toString().length()) {
                        filterSb.append(" OR ");
                    }
                    filterSb.append("SourceType=?");
                    filterList.add("speaker");
                }

                filterSb.append(")");
                isParentIdCheckColStr = "eventid=? AND ChannelId=? AND (ParentPostId=? OR ParentPostId=?)" + " AND " + filterSb.toString();
                // The argument list grows in the same order the placeholders are appended, which
                // keeps each "?" matched to its value.
                filterArr = filterList.toArray(new String[filterList.size()]);
            }
        } else {
            if (!filterOrganizer && !filterAttendee && !filterSpeaker) {
                filterArr = new String[5];
                filterArr[0] = eventId;
                filterArr[1] = "";
                filterArr[2] = "null";
                filterArr[3] = "";
                filterArr[4] = "null";
                isParentIdCheckColStr = "eventid=? AND (ChannelId=? OR ChannelId=?) AND (ParentPostId=? OR ParentPostId=?)";
            } else {

                filterSb.append("(");
                List<String> filterList = new ArrayList<>();
                filterList.add(eventId);
                filterList.add("");
                filterList.add("null");
                filterList.add("");
                filterList.add("null");
                if (filterOrganizer) {
                    filterSb.append("SourceType=?");
                    filterList.add("organizer");
                }
                if (filterAttendee) {
                    if (1 < filterSb.toString().length()) {
                        filterSb.append(" OR ");
                    }
                    filterSb.append("SourceType=?");
                    filterList.add("attendee");
                }
                if (filterSpeaker) {
                    if (1 < filterSb.toString().length()) {
                        filterSb.append(" OR ");
                    }
                    filterSb.append("SourceType=?");
                    filterList.add("speaker");
                }

                filterSb.append(")");
                isParentIdCheckColStr = "eventid=? AND (ChannelId=? OR ChannelId=?) AND (ParentPostId=? OR ParentPostId=?)" + " AND " + filterSb.toString();
                filterArr = filterList.toArray(new String[filterList.size()]);
            }
        }
        // DISTINCT drops repeated identical rows, and the "offset,limit" text pages the result the
        // same way as queryComments.
        listPosts = AppDatabase.queryRows(true, "ActivityFeed", null, isParentIdCheckColStr, filterArr, null, null, null, String.valueOf(offset) + "," + limit);
        return listPosts;
    }
}
