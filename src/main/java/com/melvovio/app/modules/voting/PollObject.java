/*
 * Holds one poll's attributes as raw strings, filled in one of three ways: Gson maps JSON keys
 * onto the fields through the @SerializedName names; fromCursor builds polls from local database
 * rows and runs one extra participant query per row; or the CREATOR rebuilds an object from a
 * Parcel that writeToParcel filled. No field is parsed or checked, so flags, timestamps and counts
 * stay as text. The parcel path has no field tags, only position, so writeToParcel and
 * createFromParcel must handle the same fields in the same order.
 */
package com.melvovio.app.modules.voting;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.database.AppDatabase;

import java.util.ArrayList;
import java.util.List;

public class PollObject implements Parcelable{

    /**
     * JSON key "id"; fromCursor reads the same name from the database row, and the value is also
     * the key used to look up that poll's participants.
     */
    @SerializedName("id")
    @Expose
    private String recordId;
    @SerializedName("eventid")
    @Expose
    private String eventId;
    @SerializedName("launcherid")
    @Expose
    private String launcherId;
    @SerializedName("sessionid")
    @Expose
    private String sessionId;
    @SerializedName("name")
    @Expose
    private String pollName;
    /**
     * Like the other flag fields below, this is kept as received text; nothing in this class
     * converts it to a boolean or compares it to a value.
     */
    @SerializedName("isactive")
    @Expose
    private String isActive;
    @SerializedName("visible")
    @Expose
    private String isVisible;
    @SerializedName("displayparticipants")
    @Expose
    private String displayParticipants;
    @SerializedName("votingpollpermission")
    @Expose
    private String votingPollPermission;
    @SerializedName("charttype")
    @Expose
    private String chartType;
    /**
     * Both schedule bounds are opaque strings here; no format is assumed or checked by this class.
     */
    @SerializedName("scheduledfromtimestamp")
    @Expose
    private String scheduledFromTimestamp;
    @SerializedName("scheduledtotimestamp")
    @Expose
    private String scheduledToTimestamp;
    @SerializedName("showinpolloverviewinapp")
    @Expose
    private String showInPollOverviewInApp;
    @SerializedName("showresultsinapp")
    @Expose
    private String showResultsInApp;
    @SerializedName("showinactivityfeed")
    @Expose
    private String showInActivityFeed;
    @SerializedName("allowmultiplesubmission")
    @Expose
    private String allowMultipleSubmission;
    @SerializedName("confirmationtext")
    @Expose
    private String confirmationText;
    @SerializedName("timestampcreated")
    @Expose
    private String timestampCreated;
    @SerializedName("sortorder")
    @Expose
    private String sortOrder;
    @SerializedName("isdeleted")
    @Expose
    private String isDeleted;

    /**
     * votingPollId has no getter or setter, and fromCursor never sets it, so only Gson and
     * createFromParcel (by direct field assignment) give it a value.
     */
    @Expose
    @SerializedName("votingpollid")
    private String votingPollId;

    /**
     * Stored as delivered; it is not derived from the size of participants, which fromCursor caps
     * at five.
     */
    @Expose
    @SerializedName("pollcount")
    private String pollCount ;



    @Expose
    @SerializedName("isvotesubmitted")
    private String isVoteSubmitted ;



    /**
     * Starts as an empty list rather than null because createFromParcel reads the parcelled
     * participants straight into the list returned by getParticipants().
     */
    @Expose
    @SerializedName("participants")
    private List<Participant> participants = new ArrayList<>();


    public String getPollCount() {
        return pollCount;
    }

    public void setPollCount(String pollCount) {
        this.pollCount = pollCount;
    }

    public String getIsVoteSubmitted() {
        return isVoteSubmitted;
    }

    public void setIsVoteSubmitted(String isVoteSubmitted) {
        this.isVoteSubmitted = isVoteSubmitted;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     *
     * @return
     * The recordId
     */
    public String getRecordId() {
        return recordId;
    }

    /**
     *
     * @param id
     * The id
     */
    public void setRecordId(String id) {
        this.recordId = id;
    }

    /**
     *
     * @return
     * The eventId
     */
    public String getEventId() {
        return eventId;
    }

    /**
     *
     * @param eventId
     * The eventid
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     *
     * @return
     * The launcherId
     */
    public String getLauncherId() {
        return launcherId;
    }

    /**
     *
     * @param launcherId
     * The launcherid
     */
    public void setLauncherId(String launcherId) {
        this.launcherId = launcherId;
    }

    /**
     *
     * @return
     * The sessionId
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     *
     * @param sessionId
     * The sessionid
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     *
     * @return
     * The pollName
     */
    public String getPollName() {
        return pollName;
    }

    /**
     *
     * @param name
     * The name
     */
    public void setPollName(String name) {
        this.pollName = name;
    }

    /**
     *
     * @return
     * The isActive
     */
    public String getIsActive() {
        return isActive;
    }

    /**
     *
     * @param isactive
     * The isactive
     */
    public void setIsActive(String isactive) {
        this.isActive = isactive;
    }

    /**
     *
     * @return
     * The isVisible
     */
    public String getIsVisible() {
        return isVisible;
    }

    /**
     *
     * @param visible
     * The visible
     */
    public void setIsVisible(String visible) {
        this.isVisible = visible;
    }

    /**
     *
     * @return
     * The displayParticipants
     */
    public String getDisplayParticipants() {

        return displayParticipants;
    }

    /**
     *
     * @param displayparticipants
     * The displayparticipants
     */
    public void setDisplayParticipants(String displayparticipants) {
        this.displayParticipants = displayparticipants;
    }

    /**
     *
     * @return
     * The votingPollPermission
     */
    public String getVotingPollPermission() {
        return votingPollPermission;
    }

    /**
     *
     * @param votingpollpermission
     * The votingpollpermission
     */
    public void setVotingPollPermission(String votingpollpermission) {
        this.votingPollPermission = votingpollpermission;
    }

    /**
     *
     * @return
     * The chartType
     */
    public String getChartType() {
        return chartType;
    }

    /**
     *
     * @param charttype
     * The charttype
     */
    public void setChartType(String charttype) {
        this.chartType = charttype;
    }

    /**
     *
     * @return
     * The scheduledFromTimestamp
     */
    public String getScheduledFromTimestamp() {
        return scheduledFromTimestamp;
    }

    /**
     *
     * @param scheduledfromtimestamp
     * The scheduledfromtimestamp
     */
    public void setScheduledFromTimestamp(String scheduledfromtimestamp) {
        this.scheduledFromTimestamp = scheduledfromtimestamp;
    }

    /**
     *
     * @return
     * The scheduledToTimestamp
     */
    public String getScheduledToTimestamp() {
        return scheduledToTimestamp;
    }

    /**
     *
     * @param scheduledtotimestamp
     * The scheduledtotimestamp
     */
    public void setScheduledToTimestamp(String scheduledtotimestamp) {
        this.scheduledToTimestamp = scheduledtotimestamp;
    }

    /**
     *
     * @return
     * The showInPollOverviewInApp
     */
    public String getShowInPollOverviewInApp() {
        return showInPollOverviewInApp;
    }

    /**
     *
     * @param showinpolloverviewinapp
     * The showinpolloverviewinapp
     */
    public void setShowInPollOverviewInApp(String showinpolloverviewinapp) {
        this.showInPollOverviewInApp = showinpolloverviewinapp;
    }

    /**
     *
     * @return
     * The showResultsInApp
     */
    public String getShowResultsInApp() {
        return showResultsInApp;
    }

    /**
     *
     * @param showresultsinapp
     * The showresultsinapp
     */
    public void setShowResultsInApp(String showresultsinapp) {
        this.showResultsInApp = showresultsinapp;
    }

    /**
     *
     * @return
     * The showInActivityFeed
     */
    public String getShowInActivityFeed() {
        return showInActivityFeed;
    }

    /**
     *
     * @param showinactivityfeed
     * The showinactivityfeed
     */
    public void setShowInActivityFeed(String showinactivityfeed) {
        this.showInActivityFeed = showinactivityfeed;
    }

    /**
     *
     * @return
     * The allowMultipleSubmission
     */
    public String getAllowMultipleSubmission() {
        return allowMultipleSubmission;
    }

    /**
     *
     * @param allowmultiplesubmission
     * The allowmultiplesubmission
     */
    public void setAllowMultipleSubmission(String allowmultiplesubmission) {
        this.allowMultipleSubmission = allowmultiplesubmission;
    }

    /**
     *
     * @return
     * The confirmationText
     */
    public String getConfirmationText() {
        return confirmationText;
    }

    /**
     *
     * @param confirmationtext
     * The confirmationtext
     */
    public void setConfirmationText(String confirmationtext) {
        this.confirmationText = confirmationtext;
    }

    /**
     *
     * @return
     * The timestampCreated
     */
    public String getTimestampCreated() {
        return timestampCreated;
    }

    /**
     *
     * @param timestampcreated
     * The timestampcreated
     */
    public void setTimestampCreated(String timestampcreated) {
        this.timestampCreated = timestampcreated;
    }

    /**
     *
     * @return
     * The sortOrder
     */
    public String getSortOrder() {
        return sortOrder;
    }

    /**
     *
     * @param sortOrder
     * The sortOrder
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in this poll and in
     * what writeToParcel later writes.
     */
    public List<Participant> getParticipants() {
        return participants;
    }

    /**
     * Stores the given reference as is; passing null is accepted, and after a parcel round trip a
     * null list comes back as the empty default list.
     */
    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    @Override
    public int describeContents() {
        // Zero means no flag is set, so the parcel is not marked as carrying file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here is the parcel layout: 23 string values, then the participant list,
        // read back by CREATOR in the same sequence. writeValue records a type tag with each
        // value, so null strings survive the round trip as null.
        parcel.writeValue(recordId);
        parcel.writeValue(eventId);
        parcel.writeValue(launcherId);
        parcel.writeValue(sessionId);
        parcel.writeValue(pollName);
        parcel.writeValue(isActive);
        parcel.writeValue(isVisible);
        parcel.writeValue(displayParticipants);
        parcel.writeValue(votingPollPermission);
        parcel.writeValue(chartType);
        parcel.writeValue(scheduledFromTimestamp);
        parcel.writeValue(scheduledToTimestamp);
        parcel.writeValue(showInPollOverviewInApp);
        parcel.writeValue(showResultsInApp);
        parcel.writeValue(showInActivityFeed);
        parcel.writeValue(allowMultipleSubmission);
        parcel.writeValue(confirmationText);
        parcel.writeValue(timestampCreated);
        parcel.writeValue(sortOrder);
        parcel.writeValue(isDeleted);
        // votingPollId sits between isDeleted and pollCount; createFromParcel must read it at that
        // same position.
        parcel.writeValue(votingPollId);
        parcel.writeValue(pollCount);
        parcel.writeValue(isVoteSubmitted);
        // writeList writes the size and then each element through writeValue, so every Participant
        // must be a type a Parcel can write; a null list is written as size -1.
        parcel.writeList(participants);
    }


    /**
     * Builds polls from the cursor rows, each with up to five participants loaded from the database.
     */
    public List<PollObject> fromCursor(Cursor cursor) {
        List<PollObject> list = new ArrayList<>();
        // moveToNext steps from the cursor's current position, so a fresh cursor yields its first
        // row first; a null or empty cursor gives an empty list. For example, three rows produce
        // three polls and three participant queries.
        if (cursor != null && cursor.moveToNext()) {
            do {
                PollObject pollObject = new PollObject();
                // The id is kept in a local so the same value serves as the query argument and as
                // the back-link set on each participant.
                String pollId = cursor.getString(cursor.getColumnIndex("id"));
                pollObject.setRecordId(cursor.getString(cursor.getColumnIndex("id")));
                pollObject.setEventId(cursor.getString(cursor.getColumnIndex("eventid")));
                pollObject.setLauncherId(cursor.getString(cursor.getColumnIndex("launcherid")));
                pollObject.setSessionId(cursor.getString(cursor.getColumnIndex("sessionid")));
                pollObject.setPollName(cursor.getString(cursor.getColumnIndex("name")));
                pollObject.setIsActive(cursor.getString(cursor.getColumnIndex("isactive")));
                pollObject.setIsVisible(cursor.getString(cursor.getColumnIndex("visible")));
                pollObject.setDisplayParticipants(cursor.getString(cursor.getColumnIndex("displayparticipants")));
                pollObject.setVotingPollPermission(cursor.getString(cursor.getColumnIndex("votingpollpermission")));
                pollObject.setChartType(cursor.getString(cursor.getColumnIndex("charttype")));
                pollObject.setScheduledFromTimestamp(cursor.getString(cursor.getColumnIndex("scheduledfromtimestamp")));
                pollObject.setScheduledToTimestamp(cursor.getString(cursor.getColumnIndex("scheduledtotimestamp")));
                pollObject.setShowInPollOverviewInApp(cursor.getString(cursor.getColumnIndex("showinpolloverviewinapp")));
                pollObject.setShowResultsInApp(cursor.getString(cursor.getColumnIndex("showresultsinapp")));
                pollObject.setShowInActivityFeed(cursor.getString(cursor.getColumnIndex("showinactivityfeed")));
                pollObject.setAllowMultipleSubmission(cursor.getString(cursor.getColumnIndex("allowmultiplesubmission")));
                pollObject.setConfirmationText(cursor.getString(cursor.getColumnIndex("confirmationtext")));
                pollObject.setTimestampCreated(cursor.getString(cursor.getColumnIndex("timestampcreated")));
                pollObject.setSortOrder(cursor.getString(cursor.getColumnIndex("sortorder")));
                pollObject.setIsDeleted(cursor.getString(cursor.getColumnIndex("isdeleted")));
                pollObject.setPollCount(cursor.getString(cursor.getColumnIndex("pollcount")));
                // Every column named in this block must be in the cursor's result set, because
                // getColumnIndex returns -1 for a missing name.
                pollObject.setIsVoteSubmitted(cursor.getString(cursor.getColumnIndex("isvotesubmitted")));

                // With no ORDER BY, which five participants come back is left to SQLite's row
                // order.
                String sql = "Select  * from participants where participants.votingpollid = ? LIMIT 5";
                // Runs once per poll row on the database from AppDatabase.getDatabase(). A null
                // pollId would be turned by String.valueOf into the text "null" and passed as the
                // argument.
                Cursor participantCursor = AppDatabase.getDatabase().rawQuery(sql, new String[]{String.valueOf(pollId)});

                // A fresh list per poll, so participants of one poll never carry over to the next.
                List<Participant> participantList = new ArrayList<>();
                if (participantCursor != null && participantCursor.moveToNext()) {
                    do {
                        Participant particpantsObject = new Participant();
                        particpantsObject.setParticipantId(participantCursor.getString(participantCursor.getColumnIndex("participantid")));
                        particpantsObject.setName(participantCursor.getString(participantCursor.getColumnIndex("name")));
                        particpantsObject.setFirstName(participantCursor.getString(participantCursor.getColumnIndex("firstname")));
                        particpantsObject.setImageUrl(participantCursor.getString(participantCursor.getColumnIndex("imageurl")));
                        // The poll id is set from the outer row instead of being read from the
                        // participant column, which holds the same value because of the WHERE
                        // clause.
                        particpantsObject.setVotingPollId(pollId);
                        participantList.add(particpantsObject);
                    } while (participantCursor.moveToNext());
                }
                // Closed inside the loop, before the next poll row, so only one participant cursor
                // is open at a time.
                participantCursor.close();
                // Replaces the default empty list with the loaded one, which holds zero to five
                // entries.
                pollObject.setParticipants(participantList);
                list.add(pollObject);
            } while (cursor.moveToNext());
        }

        // Never null; it holds one poll for each row read from the cursor.
        return list;
    }


    /**
     * Rebuilds a poll by reading the 23 values and the list in exactly the order writeToParcel
     * wrote them; any change to one side must be mirrored on the other.
     */
    public static final Creator<PollObject> CREATOR = new Creator<PollObject>() {
        @Override
        public PollObject createFromParcel(Parcel parcel) {
            // Creating the object through the default constructor gives it the non-null empty
            // participants list that the final readList fills.
            PollObject pollObject = new PollObject();
            pollObject.setRecordId((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setEventId((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setLauncherId((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setSessionId((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setPollName((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setIsActive((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setIsVisible((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setDisplayParticipants((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setVotingPollPermission((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setChartType((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setScheduledFromTimestamp((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setScheduledToTimestamp((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setShowInPollOverviewInApp((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setShowResultsInApp((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setShowInActivityFeed((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setAllowMultipleSubmission((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setConfirmationText((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setTimestampCreated((String) parcel.readValue(String.class.getClassLoader()));

            pollObject.setSortOrder((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setIsDeleted((String) parcel.readValue(String.class.getClassLoader()));
            // Assigned directly because no setter exists; access is allowed because the creator is
            // nested inside PollObject.
            pollObject.votingPollId = (String) parcel.readValue(String.class.getClassLoader());
            pollObject.setPollCount((String) parcel.readValue(String.class.getClassLoader()));
            pollObject.setIsVoteSubmitted((String) parcel.readValue(String.class.getClassLoader()));
            // the participant list is restored
            parcel.readList(pollObject.getParticipants(), Participant.class.getClassLoader());

            return pollObject;
        }

        public PollObject[] newArray(int i) {
            // Called by the Parcel machinery when it restores arrays of polls; the slots start as
            // null.
            return new PollObject[i];
        }
    };
}
