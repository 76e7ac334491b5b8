/*
 * Writes rows parsed from sync JSON into local database tables by upsert. The core path,
 * insertOrUpdateRecord, starts from caller-supplied preset values for the table. It then copies
 * each non-null JSON field whose name is a known column of the table (its tmp_ prefix stripped) or
 * one of id, eventid, appid and loggingpath. Finally it updates the row with that id and inserts
 * one when no row matched. Entity parsers for attendees, registrants, conversations and leads call
 * it and recurse into nested objects. The array helpers run one upsert per element inside its own
 * try, so a failing element is logged and the rest are still saved.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.database.SchemaManager;
import app.database.AppDatabase;

public class JsonSyncParser2 {
    /**
     * Save attendee in the database.
     *
     * @param jObj            attendee JSON
     * @param meetingAttendee marks the attendee as a meeting attendee
     */
    public static void parseAttendee(JSONObject jObj, boolean meetingAttendee) {
        // The meetingAttendee preset is added only when the flag is true. JSON columns are copied
        // after presets, so a known column of the same name in the JSON replaces it.
        try {
            HashMap<String, ContentValues> contentValuesMap = new HashMap<>();
            ContentValues contentValues = new ContentValues();

            if (meetingAttendee) {
                contentValues.put("meetingAttendee", "1");
            }

            contentValuesMap.put("attendees", contentValues);
            String tableName = "attendees";
            insertOrUpdateRecord(tableName, jObj, contentValuesMap);
        } catch (Exception e) {
            AppConstants.Logger.error("Parser", "Error while parsing the attendee");
        }
    }

    public static void parseRegistrant(JSONObject singleRegistrant) {
        try {
            // The same object is saved into registrant and tmp_registrant, and the tmp_ table is
            // filled using the registrant column list.
            JsonSyncParser2.parseNamedRecord("registrant", singleRegistrant);
            JsonSyncParser2.parseNamedRecord("tmp_registrant", singleRegistrant);
            // getString throws when id is missing. By then both rows are already written, and the
            // nested parts below are skipped.
            String registrantID = singleRegistrant.getString("id");

            if (singleRegistrant.has("metavalues")) {
                // Existing meta values are deleted only when the key is present, so the array
                // replaces the old set. A registrant sent without metavalues keeps its previous
                // rows.
                AppDatabase.deleteByColumn("registrantmetavalue", "registrantid", registrantID);
                JSONArray metavalues = singleRegistrant.getJSONArray("metavalues");
                JsonSyncParser2.parseRecordArray("registrantmetavalue", metavalues);
            }

            // mood is parsed only when it is a JSON object, so a null or string mood is skipped.
            if (singleRegistrant.has("mood") && singleRegistrant.get("mood") instanceof JSONObject) {
                JSONObject object = singleRegistrant.getJSONObject("mood");
                JsonSyncParser2.parseNamedRecord("mood", object);
            }

            if (singleRegistrant.has("interests")) {
                JSONArray interests = singleRegistrant.getJSONArray("interests");
                // Unlike metavalues, interests are upserted without first deleting existing rows.
                JsonSyncParser2.parseRecordArray("interests", interests);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void insertOrUpdateRecord(String tableName, JSONObject jObj, HashMap<String, ContentValues> contentValuesMap) {
        try {
            ContentValues contentValues = new ContentValues();

            if (contentValuesMap != null && contentValuesMap.containsKey(tableName)) {

                Set<Map.Entry<String, Object>> contentValuesSet = contentValuesMap.get(tableName).valueSet();
                for (Map.Entry<String, Object> entry : contentValuesSet) {
                    // Preset values are converted with toString, so each preset column is stored
                    // as text.
                    contentValues.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }

            String[] defaultColumns = {"id", "eventid", "appid", "loggingpath"};

            // Stripping tmp_ lets a staging table reuse its main table's column list; for example,
            // tmp_registrant uses registrant's columns.
            List<String> columns = new ArrayList<>(Arrays.asList(SchemaManager.knownTables.get(tableName.replace("tmp_", ""))));
            // The four default columns are appended after the table's own, so they are copied
            // last.
            columns.addAll(Arrays.asList(defaultColumns));

            for (String column : columns) {
                // personal_download rows take their id from the autoincrement value
                if (tableName.equalsIgnoreCase("personal_download") &&
                        column.equalsIgnoreCase("autoincrement_value")
                        && jObj.has("autoincrement")
                        && !jObj.isNull("autoincrement")
                ) {
                    // When the column list contains autoincrement_value, a non-null autoincrement
                    // value becomes the id. Because id is a default column checked later, a
                    // non-null JSON id then replaces this value.
                    contentValues.put("id", jObj.optString("autoincrement").trim());
                } else if (jObj.has(column) && !jObj.isNull(column)) {
                    // Missing and JSON-null fields are skipped, so an update leaves those columns
                    // unchanged. Stored values are trimmed strings.
                    contentValues.put(column, jObj.optString(column).trim());
                }
            }

            // With no id copied, getAsString gives null and the update matches against the text
            // null. When the update touches zero rows, a new row is inserted.
            if (updateById(tableName, contentValues, contentValues.getAsString("id")) == 0) {
                AppDatabase.insertRow(tableName, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int updateById(String tableName, ContentValues contentValues, String id) {
        // Binds the id as the single argument of id = ? and returns the updated row count, which
        // callers compare with zero.
        return AppDatabase.updateRows(tableName, contentValues, "id = ?", new String[]{String.valueOf(id)});
    }

    public static void parseConversation(JSONObject jObj, String registrantid) {
        try {
            // The conversation row is upserted, without presets, before its participants are
            // handled.
            insertOrUpdateRecord("conversation", jObj, null);

            if (jObj.has("participants")) {
                JSONArray participants = jObj.getJSONArray("participants");

                // Every participant link of this conversation is deleted before the loop, so the
                // joined participants in this payload become the full set.
                AppDatabase.deleteByColumn("conversationparticipant", "conversationid", jObj.getString("id"));

                for (int i = 0; i < participants.length(); i++) {
                    JSONObject singleParticipant = participants.getJSONObject(i);
                    // Each participant is also saved as a registrant, whatever its status.
                    parseRegistrant(singleParticipant);

                    // Only the status joined creates a link row. A participant with no status
                    // throws and ends the whole loop, so later participants are not processed.
                    if (singleParticipant.getString("status").equals("joined")) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("eventid", jObj.getString("eventid"));
                        contentValues.put("conversationid", jObj.getString("id"));
                        contentValues.put("registrantid", singleParticipant.getString("id"));
                        contentValues.put("status", singleParticipant.getString("status"));

                        AppDatabase.insertRow("conversationparticipant", contentValues);
                    }
                }


                // A conversation counts as one-on-one when the participants array has exactly two
                // entries, of any status, and its name is null or empty.
                if (participants.length() == 2 && (jObj.isNull("name") || jObj.getString("name").equals(""))) {
                    for (int i = 0; i < participants.length(); i++) {
                        JSONObject singleParticipant = participants.getJSONObject(i);

                        // Stores the id of the participant who is not the given registrant. If
                        // neither participant matches, both updates run and the second id remains.
                        if (!singleParticipant.getString("id").equals(registrantid)) {
                            ContentValues contentValues = new ContentValues();

                            contentValues.put("one_on_one_registrant_id", singleParticipant.getString("id"));

                            updateById("conversation", contentValues, jObj.getString("id"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void upsertRecordsByKey(String tableName, JSONArray resultArray, String keyName, String[] userKeys) {
        // keyName is passed on as the update's where clause. userKeys name the JSON fields whose
        // values fill its placeholders, in order. No presets are applied.
        upsertRecordsWithCondition(tableName, resultArray, null, keyName, userKeys);
    }

    /**
     * Will crash if array is null
     */
    public static void upsertRecords(String tableName, JSONArray resultArray, HashMap<String, ContentValues> contentValuesMap) {

        // Each element has its own try, so one bad element is logged and the rest are still saved.
        for (int i = 0; i < resultArray.length(); i++) {

            try {
                JSONObject jObj = resultArray.getJSONObject(i);
                insertOrUpdateRecord(tableName, jObj, contentValuesMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts or performs an update of contentValues, adding extra information
     * that is linked through a json field in the main object.
     *
     * @param tableName        Table being managed to insert or update.
     * @param resultArray      Parsed JSONArray containing tableName objects.
     * @param extraValues      SHARED info for all objects in array created in advance.
     * @param linkedField      Key of the ContentValues destination field. Can be null if extraValues needed.
     * @param linkedJsonObject Name of existing JSON of the value being copied into linkedField. Can be null if extraValues needed.
     */
    public static void upsertRecordsWithLink(
            String tableName, JSONArray resultArray,
            ContentValues extraValues, String linkedField, String linkedJsonObject) {

        for (int i = 0; i < resultArray.length(); i++) {

            HashMap<String, ContentValues> contentValuesMap;

            try {
                JSONObject jObj = resultArray.getJSONObject(i);

                // One extraValues object is reused for every element. linkedField is overwritten
                // with each element's value, and a caller-supplied ContentValues is left holding
                // the last one.
                if (!StringUtil.isBlankOrNull(linkedField) && !StringUtil.isBlankOrNull(linkedJsonObject)) {
                    if (extraValues == null) {
                        extraValues = new ContentValues();
                    }
                    // optString with an empty default stores an empty string when the element
                    // lacks linkedJsonObject.
                    extraValues.put(linkedField, jObj.optString(linkedJsonObject, ""));
                }
                contentValuesMap = new HashMap<>();
                contentValuesMap.put(tableName, extraValues);

                insertOrUpdateRecord(tableName, jObj, contentValuesMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts or performs an update of contentValues, adding extra information
     * that is linked through a json field in the main object.
     *
     * @param tableName   Table being managed to insert or update.
     * @param resultArray Parsed JSONArray containing tableName objects.
     * @param pairs       Pairs key value of ContentValues, key is destination column, value extracted from object
     */
    public static void upsertRecordsWithPairs(String tableName, JSONArray resultArray, ArrayList<Pair<String, String>> pairs) {
        if (resultArray != null && resultArray.length() > 0) {
            for (int i = 0; i < resultArray.length(); i++) {
                try {
                    ContentValues contentValues = new ContentValues();
                    JSONObject currentObject = resultArray.getJSONObject(i);
                    String[] defaultColumns = {"id", "eventid", "appid", "loggingpath"};

                    List<String> columns = new ArrayList<>(Arrays.asList(SchemaManager.knownTables.get(tableName.replace("tmp_", ""))));
                    columns.addAll(Arrays.asList(defaultColumns));

                    for (String column : columns) {
                        if (currentObject.has(column) && !currentObject.isNull(column)) {
                            // Unlike insertOrUpdateRecord, values here come from getString and are
                            // not trimmed.
                            contentValues.put(column, currentObject.getString(column));
                        }
                    }
                    if (!pairs.isEmpty()) {
                        // Pairs are applied after the columns, so a pair whose destination is a
                        // known column overrides it. For example, a pair of sessionid and
                        // session_id copies the element's session_id into sessionid. A pair whose
                        // source field is absent is skipped.
                        for (Pair<String, String> currentPair : pairs) {
                            if (currentObject.has(currentPair.second)) {
                                contentValues.put(currentPair.first, currentObject.getString(currentPair.second));
                            }
                        }
                    }

                    // Same upsert rule as insertOrUpdateRecord: update by id, and insert when zero
                    // rows changed.
                    if (updateById(tableName, contentValues, contentValues.getAsString("id")) == 0) {
                        AppDatabase.insertRow(tableName, contentValues);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The id parameter holds a where clause, not an id value. Rows matching the clause are
     * updated; otherwise a row is inserted.
     */
    private static void upsertRecordWithCondition(String tableName, JSONObject jObj, HashMap<String, ContentValues> contentValuesMap, String id, String[] userKeys) {
        try {
            ContentValues contentValues = new ContentValues();

            if (contentValuesMap != null && contentValuesMap.containsKey(tableName)) {

                Set<Map.Entry<String, Object>> contentValuesSet = contentValuesMap.get(tableName).valueSet();
                for (Map.Entry<String, Object> entry : contentValuesSet) {
                    contentValues.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }

            String[] defaultColumns = {"id", "eventid", "appid", "loggingpath"};

            List<String> columns = new ArrayList<>(Arrays.asList(SchemaManager.knownTables.get(tableName.replace("tmp_", ""))));
            columns.addAll(Arrays.asList(defaultColumns));

            for (String column : columns) {
                if (jObj.has(column) && !jObj.isNull(column)) {
                    contentValues.put(column, jObj.getString(column));
                }
            }

            int rowsAffected = 0;
            String[] conditionalArgs = null;

            if (userKeys != null && userKeys.length > 0) {
                conditionalArgs = new String[userKeys.length];
                for (int i = 0, counter = userKeys.length; i < counter; i++) {
                    // Each user key must exist in the JSON. getString throws on a missing key, and
                    // the whole record is skipped.
                    conditionalArgs[i] = jObj.getString(userKeys[i]);
                }
            }

            // An update is tried only with a non-blank clause and at least one argument. Otherwise
            // the row goes straight to insert, so calls without userKeys always insert.
            if (!StringUtil.isBlankOrNull(id) && conditionalArgs != null && conditionalArgs.length > 0) {
                rowsAffected = AppDatabase.updateRows(tableName, contentValues, id, conditionalArgs);
            }

            if (rowsAffected <= 0) {
                AppDatabase.insertRow(tableName, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void parseNamedRecord(String string, JSONObject singleParticipant) {
        // Upserts a single object into the named table with no presets.
        insertOrUpdateRecord(string, singleParticipant, null);
    }

    public static void parseRecordArray(String string, JSONArray optJSONArray) {
        // Upserts every element of the array into the named table with no presets.
        upsertRecords(string, optJSONArray, null);
    }

    public static void parseLead(JSONObject singleLead) {
        try {
            HashMap<String, ContentValues> contentVals = new HashMap<>();
            ContentValues cv = new ContentValues();
            // Leads from the server are preset as not deleted and synced. The JSON still overrides
            // either column if it is one of the lead columns.
            cv.put("deleted", "0");
            cv.put("synced", "1");
            String tableName = "leads";
            contentVals.put(tableName, cv);
            insertOrUpdateRecord(tableName, singleLead, contentVals);


            // Scanner and registrant are nested objects, and a non-object value makes
            // getJSONObject throw and ends the method. A bad scanner therefore also skips the
            // registrant.
            if (singleLead.has("scanner")) {
                JSONObject scanner = singleLead.getJSONObject("scanner");
                String tableNameScanner = "scanner";
                parseNamedRecord(tableNameScanner, scanner);
            }

            if (singleLead.has("registrant")) {
                JSONObject registrant = singleLead.getJSONObject("registrant");
                parseRegistrant(registrant);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void upsertRecordsWithCondition(String tableName, JSONArray resultArray, HashMap<String, ContentValues> contentValuesMap, String conditionalUpsert, String[] userKeys) {
        // A null or empty array does nothing. Otherwise each element is upserted under the
        // condition inside its own try.
        if (resultArray != null && resultArray.length() > 0) {
            for (int i = 0; i < resultArray.length(); i++) {
                try {
                    JSONObject jObj = resultArray.getJSONObject(i);
                    upsertRecordWithCondition(tableName, jObj, contentValuesMap, conditionalUpsert, userKeys);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
