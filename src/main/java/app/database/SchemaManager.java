/*
 * Describes the local SQLite schema as data and applies it: each table is built from
 * IMPLICIT_COLUMNS plus its entry in knownTables, all columns TEXT, and three tables also get a
 * tmp_ copy with the same columns. createTables issues CREATE TABLE IF NOT EXISTS for each name in
 * TABLES, and migrateTables compares each table's existing columns with the same list and adds
 * those missing, so it needs the tables to exist first. The remaining methods delete user rows,
 * for one event or entirely, and reset the timestamp of app and events rows to '0'.
 */
package app.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import appsettings.AppPrefs;

/**
 * The tables of the local database and their columns. Every column is TEXT; each table also has
 * the columns every synced record may carry (id, eventid, appid, loggingpath, venueid). The
 * column lists are also the whitelist the sync parsers store from the JSON records.
 * Tables and columns are those the queries, inserts and sync mappings of the app use.
 */
public class SchemaManager {
    /** Columns every table has: the sync parsers always store them when a record carries them. */
    public static final String[] IMPLICIT_COLUMNS = {"id", "eventid", "appid", "loggingpath", "venueid"};

    /** table name -> its columns (beside the implicit ones) */
    public static final Map<String, String[]> knownTables;

    /** Tables that also have a tmp_ copy filled by searches and downloads. */
    public static final String[] tempCapableTables = {"checkins", "contacts", "registrant"};

    /** Tables that belong to the user (cleared at logout, kept on an event resync). */
    static final String[] USER_TABLES = {"personal", "note", "tag", "favorites", "favoritesv2", "push", "messages",
            "persprog", "checkins", "checkincount", "userscore", "posts", "conversation", "conversationparticipant",
            "conversationmessage", "ratings", "reviews", "formsubmission", "formsubmissionV1", "myagenda", "leads",
            "contacts", "usermodulesettings", "scavengerhuntscan", "personal_download"};

    /** Tables the sync keeps between syncs and inserts into again (voting polls): one row per id, a second insert is refused. */
    static final List<String> UNIQUE_ID_TABLES = Collections.singletonList("votingpolls");

    static {
        // A LinkedHashMap keeps the order of these put calls, so TABLES and the creation order
        // follow this list, with the tmp_ copies last.
        Map<String, String[]> t = new LinkedHashMap<>();
        // Column names keep their case, but SQLite compares them without regard to case, so no
        // table may list two names that differ only in case (Like and like would clash) or repeat
        // an implicit column such as id.
        t.put("ActivityFeed", new String[]{"Address", "AuthorId", "ChannelId", "ColumnAttendeeId", "Company", "Country", "Description", "Email", "ExternalId", "FirstName", "Following", "Function", "height", "imageurl", "LastLike", "Like", "LikeCount", "Location", "Mentions", "name", "ParentPostId", "PostId", "PostImage", "PostLikeUserId", "PostText", "PubNubChannelID", "RegistrantId", "ReplyCount", "ScanCode", "SessionId", "Source", "SourceType", "SpeakerOrder", "Subscribed", "SubType", "TimeStampCreated", "Type", "UserName", "width"});
        t.put("activityfeedsettings", new String[]{"allowspeakerfollowings", "disable_comments", "disable_likes", "disable_socialfeeds", "moderation"});
        t.put("ad", new String[]{"adid", "image", "image_ipad", "logged_this_session", "path", "score", "time", "website"});
        t.put("agendasettings", new String[]{"displaytype", "initialfilteroption", "notallowparallelsessions", "storelocally", "supportedfilteroptions", "myagendareadonly"});
        t.put("analyticssettings", new String[]{"countlyappkey", "countlyenabled"});
        // This timestamp and the one in events are what applySetting and applyDefaultSetting set
        // to 0.
        t.put("app", new String[]{"apptypeid", "cookiedomain", "datetimeformat", "defaultlanguage", "environment", "initialbrandscreen", "name", "privacyurl", "timestamp"});
        t.put("appcontainer", new String[]{"accesscode", "environment", "tcappid", "tceventid"});
        t.put("appearance", new String[]{"controlname", "type", "value"});
        t.put("attendees", new String[]{"address", "company", "country", "description", "email", "facebook", "firstname", "function", "imageurl", "linkedin", "meetingAttendee", "name", "order_value", "phonenr", "registrantid", "scancode", "twitter", "allowmessaging", "visibleinchat"});
        t.put("attendeessettings", new String[]{"offlineattendees"});
        t.put("bravano", new String[]{"booth", "description", "imageurl", "mapid", "name", "order_value", "web", "x1", "y1"});
        t.put("catalog", new String[]{"description", "imageurl", "name", "order_value", "type"});
        t.put("checkincount", new String[]{"checkincount", "checkoutcount", "incount", "sessionid"});
        // checkins has a tmp_ copy; CheckinDashboardFragment reads its action, time, parenttype,
        // parentid, deleted, registrantid and scancode columns.
        t.put("checkins", new String[]{"action", "attendeeid", "ctime", "deleted", "from_downloader", "ischeckin", "parentid", "parenttype", "registrantid", "scancode", "server_id", "synced", "time", "timestamp"});
        t.put("checkinsettings", new String[]{"cameratype", "checkintype", "disablecheckout", "disableeventcheckin", "eseating", "restrict", "selfserviceeventcheckin", "selfservicesessioncheckin", "sessionlastallowedcheckinpercentage"});
        // contacts has a tmp_ copy with these same columns.
        t.put("contacts", new String[]{"dateconnected", "guid", "isdiscoverable", "moduletypeid", "requestid", "status", "text", "title", "type", "typeid"});
        t.put("conversation", new String[]{"fromorganizer", "is_session_conversation", "lastmessage", "lastmessageauthor", "lastmessagedate", "muted", "name", "one_on_one_registrant_id", "public", "pubnubchannelid", "pubnubchannellastmessagedate", "read", "unreadcount"});
        // ConversationMessageDao sets read to 1 by conversationid, senderid and timestamp.
        t.put("conversationmessage", new String[]{"conversationid", "imageurl", "isdeleted", "isnotification", "isvideocallstatusmsg", "lastmessagedate", "messagebody", "messagepayload", "muted", "name", "pubnubchannelid", "read", "senderid", "timestamp"});
        t.put("conversationparticipant", new String[]{"conversationid", "meetingAttendee", "one_on_one_registrant_id", "registrantid", "status"});
        t.put("discoverable", new String[]{"isdiscoverable"});
        t.put("eventappearance", new String[]{"controlname", "type", "value"});
        t.put("eventlanguages", new String[]{"language"});
        // events.timestamp is reset to '0' by prepareTable, applySetting and applyDefaultSetting.
        t.put("events", new String[]{"accesscode", "androiddigitalpass", "datafromgeteventcall", "datefrom", "datetimeformat", "dateto", "defaultlanguage", "environment", "homescreenurl", "imageurl", "launcherview", "name", "permissions", "sessionregistrationenabled", "showads", "timestamp", "timezone", "description"});
        // An empty array gives a table of the five implicit columns only.
        t.put("favorites", new String[]{});
        t.put("favoritesv2", new String[]{});
        t.put("fieldsettings", new String[]{"launcherid", "metaid", "show"});
        t.put("formfieldoptions", new String[]{"formfieldid", "formflow_nextscreenid", "isotheroption", "sortorder", "value"});
        // order_value and sortorder are TEXT like every other column, so numeric ordering needs a
        // cast, as CheckinDashboardFragment does for checkins.time.
        t.put("formfields", new String[]{"defaultvalue", "fontsize", "formfieldtypeid", "formscreenid", "label", "order_value", "placeholder", "query", "required", "sticky"});
        t.put("forms", new String[]{"allowanonymoussubmissions", "allowmutliplesubmissions", "launcherid", "linkedObjectId", "submissionbuttonlabel", "submissionconfirmationtext", "title"});
        t.put("formscreens", new String[]{"formid", "order_value", "title", "visible"});
        t.put("formsubmission", new String[]{"formid", "json", "leadcode"});
        // Mixed-case names such as KEY_ALREADY_SUBMITTED are kept as written in the schema, while
        // SQL lookups by column name ignore case.
        t.put("formsubmissionV1", new String[]{"anonymous", "deviceId", "formData", "formid", "KEY_ALREADY_SUBMITTED", "launcherid", "linkedObjectId", "registrantid", "submitId", "submitted"});
        t.put("groupitems", new String[]{"groupid", "itemid", "itemtable"});
        t.put("groups", new String[]{"imageurl", "name", "order_value", "parentid"});
        t.put("indoor_routing_paths", new String[]{"length", "map_routingpointid_end", "map_routingpointid_start", "mapid"});
        t.put("indoor_routing_points", new String[]{"mapid", "x", "y"});
        t.put("interests", new String[]{"isdeleted", "name", "registrantid"});
        t.put("languages", new String[]{"language"});
        t.put("launchers", new String[]{"allowaddtoconfbag", "description", "groupid", "icon", "internetrequired", "locationservicesrequired", "mobileurl", "moduletypeid", "order_value", "splashscreenurl", "title", "url"});
        t.put("LeaderBoard", new String[]{"address", "company", "country", "description", "email", "external_id", "FirstName", "function", "ImageUrl", "Name", "phonenr", "Points", "Position", "RegistrantId", "scancode"});
        // leads, like checkins and personal, carries synced and deleted flags as text.
        t.put("leads", new String[]{"deleted", "extra", "guid", "scannedcode", "scannedregistrantid", "synced", "timestampcreated", "userid"});
        t.put("linkedobject", new String[]{"destinationitemid", "sourceitemid", "sourcetable"});
        t.put("Localizations", new String[]{"event_id", "key", "language_id", "timestampupdated", "value"});
        // SessionDetailFragment looks up name here by the session's locationid.
        t.put("locations", new String[]{"mapid", "name", "sortorder", "xpos", "ypos"});
        t.put("loginsettings", new String[]{"allowtouchid", "timeout", "timeoutenabled"});
        t.put("logscores", new String[]{"adid", "logged_this_session", "path", "score"});
        t.put("map", new String[]{"height", "imageurl", "parentId", "title", "width", "x", "y"});
        t.put("mapv2", new String[]{"imageurl", "mapid", "zoomlevel"});
        // meetings repeats the sessions columns except allowQandA and adds meetingstatus.
        t.put("meetings", new String[]{"meetingstatus", "allowSessionRating", "allowsessionreview", "color", "date", "description", "enddate", "endtime", "imageurl", "isclosed", "isfull", "line2", "location", "locationid", "mapid", "meeting", "name", "order_value", "parentid", "registrationrequired", "restrict", "sessiongroupid", "sortorder", "startdate", "starttime", "xpos", "ypos"});
        // MessageDetailFragment reads description and imageurl from this table by id.
        t.put("messages", new String[]{"conversationid", "deleted", "description", "imageurl", "isdeleted", "isnotification", "messagebody", "messagepayload", "payload", "read", "senderid", "timestamp", "title", "userid", "timestampcreated", "meetingconfirmed", "name", "senderusername"});
        // NotificationCenterFragment looks up conversationid here by eventid, one of the implicit
        // columns.
        t.put("messagingsettings", new String[]{"conversationid", "enablechat", "encryptionenabled", "encryptionkey", "is_video_chat_enabled", "pubnubpublishkey", "pubnubsubscribekey"});
        t.put("metavalues", new String[]{"metaId", "name", "parentId", "parentType", "sortorder", "type", "value"});
        t.put("mood", new String[]{"isdeleted", "name", "registrantid"});
        t.put("myagenda", new String[]{"registrantid", "sessionid"});
        t.put("myprofilesettings", new String[]{"hideattendeesinterests", "showbarcode", "traveldetailsenabled"});
        t.put("networkingSettings", new String[]{"defaultdiscoverable", "showchatondetail", "showemailondetail", "showinterests"});
        t.put("news", new String[]{"datum", "image", "title", "txt"});
        t.put("notaccessibleevents", new String[]{"status"});
        t.put("note", new String[]{"displaytitle", "guid", "isdiscoverable", "moduletypeid", "status", "text", "title", "type", "typeid"});
        t.put("notes", new String[]{"launcherid"});
        t.put("oblevio", new String[]{"itemtable", "tableid"});
        t.put("participants", new String[]{"firstname", "imageurl", "name", "participantid", "votingpollid"});
        t.put("personal", new String[]{"deleted", "email", "extra", "synced", "table_value", "tableid", "type"});
        t.put("personal_download", new String[]{"autoincrement_value", "isdeleted", "registrantid", "tableid", "timestamplastupdate"});
        t.put("personalsettings", new String[]{"allowlocalnotifications", "launcherid", "myagendareadonly", "otherenabled", "storelocally"});
        // SessionDetailFragment reads meetingstatus by sessionid and attendeeid and sets it to
        // confirmed after an accepted meeting.
        t.put("persprog", new String[]{"attendeeid", "bravanoid", "catalogid", "exhibitorsid", "mandatory", "meetingrole", "meetingstatus", "origin", "sessionid"});
        t.put("places", new String[]{"addr", "imageurl", "info", "lat", "lng", "parentId", "title"});
        // PostLike, ActivityFeed and Topics share one column list; a change meant for all three
        // must be made in each.
        t.put("PostLike", new String[]{"Address", "AuthorId", "ChannelId", "ColumnAttendeeId", "Company", "Country", "Description", "Email", "ExternalId", "FirstName", "Following", "Function", "height", "imageurl", "LastLike", "Like", "LikeCount", "Location", "Mentions", "name", "ParentPostId", "PostId", "PostImage", "PostLikeUserId", "PostText", "PubNubChannelID", "RegistrantId", "ReplyCount", "ScanCode", "SessionId", "Source", "SourceType", "SpeakerOrder", "Subscribed", "SubType", "TimeStampCreated", "Type", "UserName", "width"});
        t.put("posts", new String[]{});
        t.put("premium", new String[]{"extraline", "groupid", "tableId", "tablename", "title"});
        t.put("push", new String[]{"read"});
        t.put("pushtoken", new String[]{"enabled", "token"});
        t.put("question", new String[]{"company", "dislike_count", "email", "external_id", "firstname", "imageurl", "like_count", "like_dislike", "name", "question_anonymous", "question_answer", "question_answeredtimestamp", "question_askedbycompany", "question_askedbyname", "question_description", "question_isanswered", "question_isdeleted", "question_questionstatus", "question_registrantid", "question_sessionid", "question_showonexternalscreen", "question_sortorder", "question_speakerid", "question_timestampcreated", "registrant_id", "scancode"});
        t.put("questionsettings", new String[]{"allowanonymous", "allowdislike", "allowlike", "autorefresh", "disableaskaquestionforspeakers", "displayquestions", "moderation"});
        t.put("ratings", new String[]{"averagerating", "deviceid", "numberofrates", "ownrating", "rated_1", "rated_2", "rated_3", "rated_4", "rated_5", "ratingid", "ratingstatus", "registrantbarcode", "registrantcompany", "registrantcountry", "registrantemail", "registrantexternalid", "registrantfirstname", "registrantid", "registrantimageurl", "registrantname", "registrantphonenum", "registrantscancode", "registrantstatus", "review", "reviewid", "reviewidentifier", "reviewstatus", "rr_timestampcreated", "score", "type"});
        t.put("ratingsnreviewssettings", new String[]{"allowsessionratings", "allowsessionreviews", "allowspeakerratings", "allowspeakerreviews", "anonymous", "sessionmoderation", "showratings", "showreviews"});
        // registrant has a tmp_ copy, and CheckinDashboardFragment joins it on id for firstname
        // and name.
        t.put("registrant", new String[]{"address", "company", "country", "description", "dislike_count", "email", "external_id", "firstname", "from_downloader", "function", "guid", "imageurl", "isdeleted", "isdiscoverable", "lastmessage", "lastmessageauthor", "lastmessagedate", "like_count", "like_dislike", "moduletypeid", "name", "phonenr", "Points", "Position", "pubnubchannelid", "pubnubchannellastmessagedate", "question_anonymous", "question_answer", "question_answeredtimestamp", "question_askedbycompany", "question_askedbyname", "question_description", "question_isanswered", "question_isdeleted", "question_questionstatus", "question_registrantid", "question_sessionid", "question_showonexternalscreen", "question_sortorder", "question_speakerid", "question_timestampcreated", "reg_roles", "registrant", "registrant_id", "RegistrantId", "scancode", "status", "text", "timestampupdated", "title", "type", "typeid", "unreadcount", "visibleinchat"});
        t.put("registrantcategory", new String[]{"categoryid", "name", "registrantid"});
        t.put("registranteseatingdata", new String[]{"isdeleted", "planname", "registrantid", "seatnumber", "tableid", "tablename"});
        t.put("registrantmetavalue", new String[]{"name", "registrantid", "sortorder", "type", "value"});
        t.put("reviews", new String[]{"deviceid", "registrantbarcode", "registrantcompany", "registrantcountry", "registrantemail", "registrantexternalid", "registrantfirstname", "registrantid", "registrantimageurl", "registrantname", "registrantphonenum", "registrantscancode", "registrantstatus", "review", "reviewid", "reviewidentifier", "reviewstatus", "rr_timestampcreated", "score", "type"});
        t.put("scanner", new String[]{"firstname", "imageurl", "name", "userid", "username"});
        t.put("scavengerhunt", new String[]{"congratulationstext", "congratulationsurl", "launcherid"});
        t.put("scavengerhuntscan", new String[]{"catalogid", "email", "timestamplastupdate", "userid"});
        t.put("securedmodules", new String[]{});
        t.put("sessiongroups", new String[]{"name", "order_value"});
        // SessionDetailFragment reads name, date, starttime, endtime, location, locationid and
        // description from here.
        t.put("sessions", new String[]{"allowQandA", "allowSessionRating", "allowsessionreview", "color", "date", "description", "enddate", "endtime", "imageurl", "isclosed", "isfull", "line2", "location", "locationid", "mapid", "meeting", "name", "order_value", "parentid", "registrationrequired", "restrict", "sessiongroupid", "sortorder", "startdate", "starttime", "xpos", "ypos"});
        t.put("sessiontracks", new String[]{"sessionid", "trackid"});
        t.put("social", new String[]{"facebookurl", "instagramurl", "twithash", "twitter"});
        t.put("socialshare", new String[]{"launcherid"});
        // Join table between speakers and sessions, queried by sessionid to list a session's
        // speakers.
        t.put("speaker_session", new String[]{"sessionid", "speakerid"});
        // firstname and name form a speaker's shown name, and the list is sorted by name ignoring
        // case.
        t.put("speakers", new String[]{"allowQandA", "allowspeakerrating", "allowspeakerreview", "company", "description", "email", "ExternalId", "firstname", "Following", "function", "imageurl", "name", "order_value", "registrantid", "SessionId", "SpeakerOrder"});
        t.put("sponsors", new String[]{"name", "description", "website", "imageurl"});
        t.put("tag", new String[]{});
        t.put("tags", new String[]{});
        t.put("tagsv2", new String[]{"itemid", "itemtype", "tag"});
        t.put("Topics", new String[]{"Address", "AuthorId", "ChannelId", "ColumnAttendeeId", "Company", "Country", "Description", "Email", "ExternalId", "FirstName", "Following", "Function", "height", "imageurl", "LastLike", "Like", "LikeCount", "Location", "Mentions", "name", "ParentPostId", "PostId", "PostImage", "PostLikeUserId", "PostText", "PubNubChannelID", "RegistrantId", "ReplyCount", "ScanCode", "SessionId", "Source", "SourceType", "SpeakerOrder", "Subscribed", "SubType", "TimeStampCreated", "Type", "UserName", "width"});
        t.put("tracks", new String[]{"color", "name", "sortorder"});
        t.put("traveldetails", new String[]{"airline", "arrivaldatetime", "checkinfromdatetime", "checkouttodatetime", "departuredatetime", "description", "flightdestination", "flightnumber", "flightorigin", "flighttype", "isdeleted", "name", "registrantid", "sortorder", "traveltype"});
        t.put("user_settings_app", new String[]{"authorizationendpoint", "jwttokenpayloadusernameclaim", "logoutendpoint", "oidccallback", "oidcclientid", "oidcenabled", "permissions", "tokenendpoint"});
        t.put("usermodulesettings", new String[]{"datafromgeteventcall", "externaluserid", "permissions", "stayloggedin", "timestamp", "userregistrantid"});
        t.put("userscore", new String[]{});
        t.put("venues", new String[]{"name"});
        t.put("votingpollquestionoptions", new String[]{"answervotecount", "color", "imageurl", "name", "optiontype", "percentage", "sortorder", "votingpollquestionid"});
        // Same column list as votingpolls, but without the unique id.
        t.put("votingpollquestions", new String[]{"allowmultiplesubmission", "charttype", "confirmationtext", "displayparticipants", "isactive", "isanswered", "isdeleted", "isvotesubmitted", "launcherid", "name", "pollcount", "questionvotecount", "scheduledfromtimestamp", "scheduledtotimestamp", "sessionid", "showinactivityfeed", "showinpolloverviewinapp", "showresultsinapp", "sortorder", "timestampcreated", "visible", "votingpollid", "votingpollpermission"});
        // The one entry of UNIQUE_ID_TABLES, so its CREATE TABLE adds a UNIQUE constraint on id.
        t.put("votingpolls", new String[]{"allowmultiplesubmission", "charttype", "confirmationtext", "displayparticipants", "isactive", "isanswered", "isdeleted", "isvotesubmitted", "launcherid", "name", "pollcount", "questionvotecount", "scheduledfromtimestamp", "scheduledtotimestamp", "sessionid", "showinactivityfeed", "showinpolloverviewinapp", "showresultsinapp", "sortorder", "timestampcreated", "visible", "votingpollid", "votingpollpermission"});
        // A read-only view: put on knownTables throws, so the table list is fixed once this block
        // has run.
        knownTables = Collections.unmodifiableMap(t);
    }

    /** All table names, temp copies included. */
    public static final String[] TABLES = allTables();

    /**
     * Runs from the TABLES initializer, which Java executes after the static block above because
     * it comes later in the source; moved above that block, knownTables would still be null here.
     * Result: the known names in map order, then tmp_checkins, tmp_contacts and tmp_registrant.
     */
    private static String[] allTables() {
        List<String> names = new ArrayList<>(knownTables.keySet());
        for (String table : tempCapableTables) {
            names.add("tmp_" + table);
        }
        return names.toArray(new String[0]);
    }

    /**
     * Implicit columns always come first, then the table's own; for a tmp_ name the prefix is cut,
     * so tmp_contacts takes the contacts list. A name missing from knownTables gets the implicit
     * columns only.
     */
    private static List<String> columnsOf(String table) {
        List<String> columns = new ArrayList<>();
        Collections.addAll(columns, IMPLICIT_COLUMNS);
        // substring(4) removes exactly the four characters of tmp_.
        String[] own = knownTables.get(table.startsWith("tmp_") ? table.substring(4) : table);
        if (own != null) {
            Collections.addAll(columns, own);
        }
        return columns;
    }

    private static String quote(String name) {
        // Wraps a name in double quotes and doubles any quote inside, so a"b becomes "a""b";
        // quoting lets keywords such as key serve as table and column names.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Creates every missing table. */
    public static void createTables(SQLiteDatabase db) {
        // IF NOT EXISTS makes the call repeatable: tables already present are left as they are
        // even if their columns differ, which migrateTables handles. For venues this builds CREATE
        // TABLE IF NOT EXISTS "venues" ("id" TEXT, "eventid" TEXT, "appid" TEXT, "loggingpath"
        // TEXT, "venueid" TEXT, "name" TEXT).
        for (String table : TABLES) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table)).append(" (");
            // columnsOf gives the same list migrateTables checks against, so a fresh and a
            // migrated table end with the same columns, though a migrated one may have them in
            // another order.
            List<String> columns = columnsOf(table);
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(quote(columns.get(i))).append(" TEXT");
            }
            // The UNIQUE clause exists only in CREATE TABLE; migrateTables adds columns but no
            // constraints, so an existing votingpolls table keeps the constraints it was created
            // with.
            if (UNIQUE_ID_TABLES.contains(table)) sql.append(", UNIQUE (\"id\")");
            sql.append(")");
            // Each statement runs separately; a failing one throws and leaves the tables before it
            // already created.
            db.execSQL(sql.toString());
        }
    }

    /** Adds the columns an older database lacks to its tables. */
    public static void migrateTables(SQLiteDatabase db) {
        // Covers every name in TABLES, tmp_ copies included.
        for (String table : TABLES) {
            List<String> present = new ArrayList<>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", (String[]) null);
            try {
                while (c.moveToNext()) {
                    present.add(c.getString(c.getColumnIndex("name")).toLowerCase(Locale.ROOT));
                }
            } finally {
                c.close();
            }
            // Each missing column is added as TEXT and reads NULL in rows that already exist.
            for (String column : columnsOf(table)) {
                if (!present.contains(column.toLowerCase(Locale.ROOT))) {
                    db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " TEXT");
                    // Recorded as present so a second entry with the same name in another case is
                    // not added twice.
                    present.add(column.toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    /** Readies an event to be loaded again: drops the user's rows of it and forces a full refetch. */
    public static void prepareTable(SQLiteDatabase db, String eventId) {
        // Every user table has the implicit eventid column, so this delete works on each; rows
        // whose eventid is NULL or another event stay.
        for (String table : USER_TABLES) {
            db.delete(table, "eventid = ?", new String[]{eventId});
        }
        // The timestamp is stored as the text 0, the same value the apply methods write.
        db.execSQL("UPDATE events SET timestamp = '0' WHERE id = ?", new Object[]{eventId});
    }

    /** Drops the data of the signed-out user and the temp copies. */
    public static void cleanup(SQLiteDatabase db) {
        // A null where clause deletes every row, whatever event it belongs to; the tables
        // themselves remain.
        for (String table : USER_TABLES) {
            db.delete(table, null, null);
        }
        // The tmp_ copies of checkins, contacts and registrant are emptied too.
        for (String table : tempCapableTables) {
            db.delete("tmp_" + table, null, null);
        }
    }

    /** A setting (language) changed for no app/event in particular: refetch everything. */
    public static void applyDefaultSetting(SQLiteDatabase db) {
        // No WHERE clause: every app and events row is reset.
        db.execSQL("UPDATE app SET timestamp = '0'");
        db.execSQL("UPDATE events SET timestamp = '0'");
    }

    /** A setting (language) changed for an app and event: refetch their data, and load their labels in it. */
    public static void applySetting(SQLiteDatabase db, String appId, String eventId) {
        // Only the rows with these ids are reset; AppPrefs.trackEvent is called after both
        // updates.
        db.execSQL("UPDATE app SET timestamp = '0' WHERE id = ?", new Object[]{appId});
        db.execSQL("UPDATE events SET timestamp = '0' WHERE id = ?", new Object[]{eventId});
        AppPrefs.trackEvent(appId, eventId);
    }
}
