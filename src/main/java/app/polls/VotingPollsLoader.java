/*
 * Fetches voting polls, poll questions and poll results from the server, mirrors them into local
 * SQLite tables, and serves the same data from those tables when the device is offline. loadPolls
 * packs the request into an AsyncInputOperations with code 200001, puts it in a Bundle and starts
 * or restarts loader 200001. onCreateLoader unpacks it and gives it to an AgendaLoader together
 * with a fresh VotingPollsLoader as its handler. handleRequest then picks a method by the
 * operation's priority code. Online methods post to a voting endpoint, check the JSON "status" and
 * parse "data" with Gson before upserting rows. onLoadFinished then caches the poll list and tells
 * the owning fragment.
 */
package app.polls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.melvovio.app.modules.activityFeed1.ActivityFeedFragment2;
import com.melvovio.app.modules.voting.Option;
import com.melvovio.app.modules.voting.Participant;
import com.melvovio.app.modules.voting.PollObject;
import com.melvovio.app.modules.voting.PollObjectWithQuestion;
import com.melvovio.app.modules.voting.PollQuestionObject;
import com.melvovio.app.modules.voting.VotingRequestObject;
import com.melvovio.app.modules.voting.VotingResponseObject;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.network.AsyncInputOperations;
import com.melvovio.app.utils.network.ParcelableNameValuePair;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.SessionListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import loaders.AgendaLoader;
import requests.RequestHandler;
import appsettings.AppPrefs;
import app.agenda2.SessionDetailFragment;
import app.database.AppDatabase;

/**
 * Plays two roles. The instance a fragment creates receives loader callbacks, while onCreateLoader
 * builds a second instance that only answers handleRequest. Fields set in onLoadFinished therefore
 * live on the first instance alone.
 */
public class VotingPollsLoader implements RequestHandler, LoaderManager.LoaderCallbacks<Object> {

    /**
     * Taken from the fragment at construction and used for network-state checks, ServerApi calls
     * and reading the device id.
     */
    private Context context;
    /**
     * Its support LoaderManager drives loadPolls, and it is passed to AgendaLoader as the loader's
     * activity.
     */
    private FragmentActivity activity;
    /**
     * Holds the payload of the last successful 200001 load, whether it came from the server or the
     * database. It stays null until onLoadFinished runs.
     */
    private List<PollObject> polls;

    /**
     * Decides which refresh call onLoadFinished makes, and is handed to the handler instance that
     * onCreateLoader builds.
     */
    Fragment fragment;

    /**
     * Call this only while the fragment is attached, since getContext and getActivity return null
     * otherwise and loadPolls needs both.
     */
    public VotingPollsLoader(Fragment fragment) {
        this.context = fragment.getContext();
        this.activity = fragment.getActivity();
        this.fragment = fragment;
    }

    /**
     * The returned object becomes the loader's result, and an unknown priority code gives null.
     * Code 200003 always goes to the network. For 200001, only a non-null local result cuts the
     * call short; otherwise it falls through to fetchPolls.
     */
    @Override
    public Object handleRequest(AsyncInputOperations operations) {
        // Offline requests are answered from the local database
        switch (operations.getPriority()) {
            case 200001:
                if (!NetworkState.isOnline(context)) {
                    Object object = loadLocalPolls();
                    if (object != null) {
                        return object;
                    }
                }

                return fetchPolls(operations);
            // When offline, the operation's label is run as the question query instead of posting
            // to the server.
            case 200002:
                if (!NetworkState.isOnline(context)) {
                    return queryLocalQuestions(operations);
                }
                return fetchPollQuestions(operations);
            case 200003:
                return submitAnswer(operations);
            // Results follow the same offline rule as questions, but they need a query that also
            // returns questionvotecount.
            case 200004:
                if (!NetworkState.isOnline(context)) {
                    return queryLocalResults(operations);
                }
                return fetchPollResults(operations);

        }

        // A null result for loader 200001 is ignored by onLoadFinished.
        return null;
    }

    /**
     * Builds the question list from a caller-supplied SQL string and attaches each question's
     * options through a second query. The query must return the columns id, votingpollid, name,
     * sortorder, isdeleted and isanswered. A missing column makes getColumnIndex return -1, the
     * lookup throws, and the catch sets "dberror". An empty result still gives "dbsuccess" with an
     * empty list.
     */
    private Object queryLocalQuestions(AsyncInputOperations operations) {
        List<PollQuestionObject> pollQuestionList = new ArrayList<>();

        VotingResponseObject responseObject = new VotingResponseObject();

        try {

            // The label carries the whole SQL statement, and it is run with no bind arguments.
            String query = operations.getLabel();
            Cursor cursor = AppDatabase.getDatabase()
                    .rawQuery(query, null);

            if (cursor != null) {
                // moveToNext before the do-while means an empty cursor skips the loop, and each
                // row is visited exactly once.
                if (cursor.moveToNext()) {
                    do {
                        PollQuestionObject pollQuestion = new PollQuestionObject();

                        // Kept separately because it is bound as the parameter of the option query
                        // below.
                        String questionId = cursor.getString(cursor.getColumnIndex("id"));

                        pollQuestion.setQuestionId(cursor.getString(cursor.getColumnIndex("id")));
                        pollQuestion.setVotingPollId(cursor.getString(cursor.getColumnIndex("votingpollid")));
                        pollQuestion.setQuestionName(cursor.getString(cursor.getColumnIndex("name")));
                        pollQuestion.setSortOrder(cursor.getString(cursor.getColumnIndex("sortorder")));
                        pollQuestion.setIsDeleted(cursor.getString(cursor.getColumnIndex("isdeleted")));
                        pollQuestion.setIsAnswered(cursor.getString(cursor.getColumnIndex("isanswered")));

                        // Runs one extra query per question, returning options in their stored
                        // sortorder. For example, three questions cost four queries in total.
                        String questionOptionQuery = "Select  * from votingpollquestionoptions where votingpollquestionoptions.votingpollquestionid = ? order by sortorder ";
                        Cursor questionOptionCursor = AppDatabase.getDatabase()
                                .rawQuery(questionOptionQuery, new String[]{String.valueOf(questionId)});

                        List<Option> options = new ArrayList<>();

                        if (questionOptionCursor != null) {
                            if (questionOptionCursor.moveToNext()) {
                                do {
                                    Option option = new Option();

                                    option.setId(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("id")));
                                    option.setVotingPollQuestionId(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("votingpollquestionid")));
                                    option.setOptionType(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("optiontype")));
                                    option.setName(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("name")));
                                    option.setImageUrl(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("imageurl")));
                                    option.setColor(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("color")));
                                    option.setSortOrder(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("sortorder")));

                                    options.add(option);
                                } while (questionOptionCursor.moveToNext());
                            }
                        }
                        // Each option cursor is closed before the next question, so only one stays
                        // open at a time.
                        questionOptionCursor.close();
                        pollQuestion.setOptions(options);
                        pollQuestionList.add(pollQuestion);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // The payload is set even when the main cursor is null, so callers receive an empty
            // list rather than null.
            responseObject.setPayload(pollQuestionList);
            responseObject.setLabel("dbsuccess");

            return responseObject;

        } catch (Exception e) {
            e.printStackTrace();

            responseObject.setLabel("dberror");
            return responseObject;
        }
    }

    /**
     * Posts to voting/getpoll and parses "data" into a poll with its questions. It updates that
     * poll's stored row, then upserts every question and option. The label holds the server status
     * string. A failed parse or a non-"200" status returns early with details set and no payload.
     */
    private Object fetchPollQuestions(AsyncInputOperations operations) {
        VotingRequestObject requestObject = ((VotingRequestObject) operations.getPayload());

        // The request parameters are copied into a new ArrayList before posting.
        String response = ServerApi.postLegacy("voting/getpoll",
                new ArrayList<>(requestObject.getRequestParams()), this.context, true);

        List<PollQuestionObject> list = new ArrayList<>();

        VotingResponseObject responseObject = new VotingResponseObject();
        // The original request travels back with the response, so a receiver can tell which
        // request produced it.
        responseObject.setRequest(requestObject);

        JSONObject obj = null;
        try {
            obj = new JSONObject(response);
        } catch (JSONException e) {
            responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
            e.printStackTrace();
        }

        // Reached when the body is not valid JSON; the JSONException above has left obj null.
        if (obj == null) {
            responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
            return responseObject;
        }
        try {
            // A missing "status" throws JSONException, which is caught at the end. That leaves the
            // label unset and only the details filled.
            String status = obj.getString("status");
            responseObject.setLabel(status);

            // The status is compared as text, and onLoadFinished also checks for "200".
            if (!status.equals("200")) {
                responseObject.setDetails(obj.getString("error"));

                return responseObject;
            }

            // data.toString() turns the parsed JSON back into text so Gson can map it onto
            // PollObjectWithQuestion.
            Object data = obj.get("data");

            Gson gson = new Gson();
            PollObjectWithQuestion pollObjectWithQuestion = null;
            try {
                pollObjectWithQuestion = gson.fromJson(data.toString(), PollObjectWithQuestion.class);
            } catch (JsonSyntaxException e) {
                responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
                e.printStackTrace();
                return responseObject;
            }
            // If the server sends no questions, this is null. No question rows are written and the
            // payload stays unset, while the label remains "200".
            list = pollObjectWithQuestion.getQuestions();

            PollObject poll = pollObjectWithQuestion.getPollObject();

            // Only an update is issued here, never an insert, so a poll that fetchPolls has not
            // stored yet gains no row. Unlike fetchPolls, cv has no pollcount or isvotesubmitted
            // key.
            if (poll != null) {
                // update into voting polls
                ContentValues cv = new ContentValues();

                cv.put("id", poll.getRecordId());
                cv.put("eventid", poll.getEventId());
                cv.put("launcherid", poll.getLauncherId());
                cv.put("sessionid", poll.getSessionId());
                cv.put("name", poll.getPollName());
                cv.put("isactive", poll.getIsActive());
                cv.put("visible", poll.getIsVisible());
                cv.put("displayparticipants", poll.getDisplayParticipants());
                cv.put("votingpollpermission", poll.getVotingPollPermission());
                cv.put("charttype", poll.getChartType());
                cv.put("scheduledfromtimestamp", poll.getScheduledFromTimestamp());
                cv.put("scheduledtotimestamp", poll.getScheduledToTimestamp());
                cv.put("showinpolloverviewinapp", poll.getShowInPollOverviewInApp());
                cv.put("showresultsinapp", poll.getShowResultsInApp());
                cv.put("showinactivityfeed", poll.getShowInActivityFeed());
                cv.put("allowmultiplesubmission", poll.getAllowMultipleSubmission());
                cv.put("confirmationtext", poll.getConfirmationText());
                cv.put("timestampcreated", poll.getTimestampCreated());
                cv.put("sortorder", poll.getSortOrder());
                cv.put("isdeleted", poll.getIsDeleted());

                // A failed poll update is only logged, and the question and option writes below
                // still run.
                try {
                    AppDatabase.updateRows("votingpolls", cv, "id=?", new String[]{poll.getRecordId()});
                } catch (Exception e) {
                    AppConstants.Logger.log("Voting", "Error while putting polls : " + e.getMessage());
                }
            }
            if (list != null) {
                if (list.size() > 0) {
                    // Each question's options are upserted before the question row itself.
                    for (PollQuestionObject pollQuestionObject : list) {
                        ContentValues cv = new ContentValues();
                        cv.put("id", pollQuestionObject.getQuestionId());
                        cv.put("votingpollid", pollQuestionObject.getVotingPollId());
                        cv.put("name", pollQuestionObject.getQuestionName());
                        cv.put("sortorder", pollQuestionObject.getSortOrder());
                        cv.put("isdeleted", pollQuestionObject.getIsDeleted());
                        cv.put("isanswered", pollQuestionObject.getIsAnswered());

                        // getOptions() is iterated directly, with no null check.
                        for (Option option : pollQuestionObject.getOptions()) {
                            ContentValues cvOpt = new ContentValues();
                            cvOpt.put("id", option.getId());
                            cvOpt.put("votingpollquestionid", option.getVotingPollQuestionId());
                            cvOpt.put("optiontype", option.getOptionType());
                            cvOpt.put("name", option.getName());
                            cvOpt.put("imageurl", option.getImageUrl());
                            cvOpt.put("color", option.getColor());
                            cvOpt.put("sortorder", option.getSortOrder());

                            // Upsert by id: an existence lookup chooses between update and insert,
                            // costing two database calls per option.
                            if (AppDatabase.getRowWhere("votingpollquestionoptions", "id", option.getId()).exists("id")) {
                                AppDatabase.updateRows("votingpollquestionoptions", cvOpt, "id=?", new String[]{option.getId()});
                            } else {
                                AppDatabase.insertRow("votingpollquestionoptions", cvOpt);
                            }
                        }
                        // Same upsert rule for the question row, keyed on the question id.
                        if (AppDatabase.getRowWhere("votingpollquestions", "id", pollQuestionObject.getQuestionId()).exists("id")) {
                            AppDatabase.updateRows("votingpollquestions", cv, "id=?", new String[]{pollQuestionObject.getQuestionId()});
                        } else {
                            AppDatabase.insertRow("votingpollquestions", cv);
                        }

                    }
                }
                // The payload is the list parsed from the server, not rows re-read from the
                // database.
                responseObject.setPayload(list);
            }
            return responseObject;

        } catch (JSONException e) {
            responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
            e.printStackTrace();
        }
        return responseObject;
    }

    /**
     * Returns true when at least one participants row matches both ids. The cursor is closed in
     * finally even if moveToNext throws. A null id passes through String.valueOf as the text
     * "null".
     */
    private boolean participantExists(String participantId, String votingPollId) {

        String query = "Select * from participants where participantid = ? and votingpollid = ?";
        Cursor cursor = AppDatabase.getDatabase()
                .rawQuery(query, new String[]{String.valueOf(participantId), String.valueOf(votingPollId)});

        if (cursor != null) {
            try {
                return cursor.moveToNext();
            } finally {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Posts to voting/listpolls and stores every returned poll together with its participants.
     * Upserts use the poll's record id. For each poll, the stored participants are wiped and
     * rebuilt from the response. A locally recorded submitted vote wins over the server flag.
     */
    private Object fetchPolls(AsyncInputOperations operations) {
        VotingRequestObject requestObject = ((VotingRequestObject) operations.getPayload());

        // The request parameters are copied into a new list before posting.
        ArrayList<ParcelableNameValuePair> params = new ArrayList<>(requestObject.getRequestParams());

        String response = ServerApi.postLegacy("voting/listpolls", params, context, true);

        List<PollObject> votingPollArrList = new ArrayList<>();
        VotingResponseObject responseObject = new VotingResponseObject();
        responseObject.setRequest(requestObject);

        PollObject[] listArray;
        JSONObject obj = null;

        // A single try covers parsing, status and error reads. A JSONException anywhere ends with
        // the label possibly unset and the details filled.
        try {
            obj = new JSONObject(response);
            String status = obj.getString("status");
            responseObject.setLabel(status);
            if (status.equals("200")) {
                Object data = obj.get("data");
                Gson gson = new Gson();
                try {
                    // The "data" value must be a JSON array of polls; any other shape is reported
                    // through the details.
                    listArray = gson.fromJson(data.toString(), PollObject[].class);
                } catch (JsonSyntaxException e) {
                    responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
                    e.printStackTrace();
                    return responseObject;
                }
                List<PollObject> list = Arrays.asList(listArray);
                if (list != null) {
                    if (list.size() > 0) {
                        // Writes happen poll by poll, so a failure partway leaves the earlier
                        // polls already stored.
                        for (PollObject pollObject : list) {
                            ContentValues cv = new ContentValues();
                            cv.put("id", pollObject.getRecordId());
                            cv.put("eventid", pollObject.getEventId());
                            cv.put("launcherid", pollObject.getLauncherId());
                            cv.put("sessionid", pollObject.getSessionId());
                            cv.put("name", pollObject.getPollName());
                            cv.put("isactive", pollObject.getIsActive());
                            cv.put("visible", pollObject.getIsVisible());
                            cv.put("displayparticipants", pollObject.getDisplayParticipants());
                            cv.put("votingpollpermission", pollObject.getVotingPollPermission());
                            cv.put("charttype", pollObject.getChartType());
                            cv.put("scheduledfromtimestamp", pollObject.getScheduledFromTimestamp());
                            cv.put("scheduledtotimestamp", pollObject.getScheduledToTimestamp());
                            cv.put("showinpolloverviewinapp", pollObject.getShowInPollOverviewInApp());
                            cv.put("showresultsinapp", pollObject.getShowResultsInApp());
                            cv.put("showinactivityfeed", pollObject.getShowInActivityFeed());
                            cv.put("allowmultiplesubmission", pollObject.getAllowMultipleSubmission());
                            cv.put("confirmationtext", pollObject.getConfirmationText());
                            cv.put("timestampcreated", pollObject.getTimestampCreated());
                            cv.put("sortorder", pollObject.getSortOrder());
                            cv.put("isdeleted", pollObject.getIsDeleted());
                            cv.put("pollcount", pollObject.getPollCount());
                            cv.put("isvotesubmitted", pollObject.getIsVoteSubmitted());

                            // Delete poll participants so that we can recreate them hereafter
                            AppDatabase.deleteByColumn("participants", "votingpollid", pollObject.getRecordId());

                            // Each participant row takes its eventid and votingpollid from the
                            // poll, not from the participant object.
                            for (Participant p : pollObject.getParticipants()) {
                                ContentValues cv1 = new ContentValues();
                                cv1.put("participantid", p.getParticipantId());
                                cv1.put("eventid", pollObject.getEventId());
                                cv1.put("name", p.getName());
                                cv1.put("firstname", p.getFirstName());
                                cv1.put("imageurl", p.getImageUrl());
                                cv1.put("votingpollid", pollObject.getRecordId());

                                // After the delete above, this check only finds rows added earlier
                                // in this loop. For example, if participant p1 is listed twice for
                                // a poll, the first pass inserts it and the second pass updates
                                // that same row.
                                if (participantExists(p.getParticipantId(), pollObject.getRecordId())) {
                                    AppDatabase.updateRows("participants", cv1, "participantid=? and votingpollid=?", new String[]{p.getParticipantId(), pollObject.getRecordId()});
                                } else {
                                    AppDatabase.insertRow("participants", cv1);
                                }
                            }

                            // Reads the stored poll row before writing, to decide between update
                            // and insert and to see its stored vote flag.
                            DataRow dr = AppDatabase.getRowWhere("votingpolls", "id", pollObject.getRecordId());
                            if (dr.exists("id")) {
                                // Keep a locally recorded submitted vote
                                String isVoteSubmitted = dr.getOrDefault("isvotesubmitted", "0");

                                if (isVoteSubmitted.equals("1")) {
                                    cv.put("isvotesubmitted", "1");
                                }

                                AppDatabase.updateRows("votingpolls", cv, "id=?", new String[]{pollObject.getRecordId()});
                            } else {
                                AppDatabase.insertRow("votingpolls", cv);
                            }
                        }
                        // Polls are returned in server order, not in sortorder.
                        votingPollArrList.addAll(list);
                    }
                    // An empty server array still sets the payload, to an empty list, with label
                    // "200".
                    responseObject.setPayload(votingPollArrList);
                }
                return responseObject;

            } else {
                // For a non-"200" status, the server's "error" text becomes the details and no
                // payload is set.
                responseObject.setDetails(obj.getString("error"));
            }
        } catch (JSONException e) {
            responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
            e.printStackTrace();
        }
        return responseObject;
    }

    /**
     * Mirrors queryLocalQuestions but builds PollQuestion results with vote counts. The supplied
     * query must also return questionvotecount, and each option row needs percentage and
     * answervotecount. These columns are filled by fetchPollResults.
     */
    private Object queryLocalResults(AsyncInputOperations operations) {
        List<PollQuestion> pollQuestionList = new ArrayList<>();

        VotingResponseObject responseObject = new VotingResponseObject();

        try {

            String query = operations.getLabel();
            Cursor cursor = AppDatabase.getDatabase()
                    .rawQuery(query, null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    do {
                        PollQuestion pollQuestion = new PollQuestion();

                        String questionId = cursor.getString(cursor.getColumnIndex("id"));
                        // onUpdate receives the question's votingpollid column value.
                        pollQuestion.onUpdate(cursor.getString(cursor.getColumnIndex("votingpollid")));
                        pollQuestion.setQuestion(cursor.getString(cursor.getColumnIndex("name")));
                        pollQuestion.setQuestionId(questionId);
                        pollQuestion.setVoteCount(cursor.getString(cursor.getColumnIndex("questionvotecount")));

                        // Options are loaded per question in sortorder, exactly as in
                        // queryLocalQuestions.
                        String questionOptionQuery = "Select  * from votingpollquestionoptions where votingpollquestionoptions.votingpollquestionid = ? order by sortorder ";
                        Cursor questionOptionCursor = AppDatabase.getDatabase()
                                .rawQuery(questionOptionQuery, new String[]{String.valueOf(questionId)});

                        List<Option> options = new ArrayList<>();

                        if (questionOptionCursor != null) {
                            if (questionOptionCursor.moveToNext()) {
                                do {
                                    Option option = new Option();

                                    option.setId(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("id")));
                                    option.setVotingPollQuestionId(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("votingpollquestionid")));
                                    option.setOptionType(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("optiontype")));
                                    option.setName(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("name")));
                                    option.setImageUrl(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("imageurl")));
                                    option.setColor(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("color")));
                                    option.setSortOrder(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("sortorder")));
                                    // The percentage and count are read as strings, exactly as
                                    // stored.
                                    option.setPercentage(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("percentage")));
                                    option.setAnswerVoteCount(questionOptionCursor.getString(questionOptionCursor.getColumnIndex("answervotecount")));

                                    options.add(option);
                                } while (questionOptionCursor.moveToNext());
                            }
                        }
                        questionOptionCursor.close();
                        pollQuestion.setOptions(options);
                        pollQuestionList.add(pollQuestion);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            responseObject.setPayload(pollQuestionList);
            responseObject.setLabel("dbsuccess");

            return responseObject;

        } catch (Exception e) {
            e.printStackTrace();

            responseObject.setLabel("dberror");
            return responseObject;
        }
    }

    /**
     * Posts to voting/votingpollresults and parses "data" as an array of PollQuestion. It upserts
     * each option with its vote count and percentage, and updates questionvotecount on questions
     * that already exist. A non-"200" status sets only the label, without details or payload.
     */
    private Object fetchPollResults(AsyncInputOperations operations) {
        VotingRequestObject requestObject = ((VotingRequestObject) operations.getPayload());

        String response = ServerApi.postLegacy("voting/votingpollresults",
                new ArrayList<>(requestObject.getRequestParams()), this.context, true);

        VotingResponseObject responseObject = new VotingResponseObject();
        responseObject.setRequest(requestObject);

        JSONObject obj = null;
        try {
            obj = new JSONObject(response);
        } catch (JSONException e) {
            responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
            e.printStackTrace();
        }

        // Unparsable JSON from the server returns early with details set and no label.
        if (obj == null) {
            responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
            return responseObject;
        }
        try {
            String status = obj.getString("status");
            responseObject.setLabel(status);

            if (status.equals("200")) {
                Object data = obj.get("data");
                Gson gson = new Gson();
                PollQuestion[] listArray;
                try {
                    listArray = gson.fromJson(data.toString(), PollQuestion[].class);
                } catch (JsonSyntaxException e) {
                    responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
                    e.printStackTrace();
                    return responseObject;
                }
                List<PollQuestion> pollQuestionList = Arrays.asList(listArray);
                if (pollQuestionList != null) {
                    if (pollQuestionList.size() > 0) {
                        for (PollQuestion question : pollQuestionList) {
                            ContentValues cv = new ContentValues();
                            cv.put("questionvotecount", question.getVoteCount());

                            for (Option option : question.getOptions()) {
                                ContentValues cvOpt = new ContentValues();
                                cvOpt.put("id", option.getId());
                                // The option's question id comes from the enclosing question, not
                                // from the option object.
                                cvOpt.put("votingpollquestionid", question.getQuestionId());
                                cvOpt.put("optiontype", option.getOptionType());
                                cvOpt.put("name", option.getName());
                                cvOpt.put("imageurl", option.getImageUrl());
                                cvOpt.put("color", option.getColor());
                                cvOpt.put("sortorder", option.getSortOrder());
                                cvOpt.put("answervotecount", option.getAnswerVoteCount());
                                cvOpt.put("percentage", option.getPercentage());
                                if (AppDatabase.getRowWhere("votingpollquestionoptions", "id", option.getId()).exists("id")) {
                                    AppDatabase.updateRows("votingpollquestionoptions", cvOpt, "id=?", new String[]{option.getId()});
                                } else {
                                    AppDatabase.insertRow("votingpollquestionoptions", cvOpt);
                                }
                            }
                            // Questions are never inserted here, because cv holds only
                            // questionvotecount. A result for a question unknown locally therefore
                            // updates just its options.
                            if (AppDatabase.getRowWhere("votingpollquestions", "id", question.getQuestionId()).exists("id")) {
                                AppDatabase.updateRows("votingpollquestions", cv, "id=?", new String[]{question.getQuestionId()});
                            }
                        }
                    }
                    // The payload is the fixed-size list backed by the parsed array.
                    responseObject.setPayload(pollQuestionList);
                }
                return responseObject;
            }
        } catch (JSONException e) {
            responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
            e.printStackTrace();
        }
        return responseObject;
    }

    /**
     * Reads every stored poll ordered by sortorder and maps the rows through
     * PollObject.fromCursor. Only JsonSyntaxException is caught, so it returns "dberror"; other
     * exceptions propagate to handleRequest's caller.
     */
    private Object loadLocalPolls() {
        List<PollObject> votingPollArrLstLocal = new ArrayList<>();
        VotingResponseObject responseObject = new VotingResponseObject();

        try {
            String query = "Select * from votingpolls order by sortorder";
            Cursor cursor = AppDatabase.getDatabase()
                    .rawQuery(query, null);

            votingPollArrLstLocal = new PollObject().fromCursor(cursor);

            cursor.close();
            // An empty table still yields "dbsuccess" with whatever list fromCursor returns.
            responseObject.setPayload(votingPollArrLstLocal);
            responseObject.setLabel("dbsuccess");

        } catch (JsonSyntaxException e) {
            responseObject.setLabel("dberror");
            e.printStackTrace();
        }

        return responseObject;
    }

    /**
     * Posts one answer to voting/answerpollquestion and performs no database write. On "200" the
     * raw "data" value becomes the payload; otherwise "error" becomes the details. Unparsable JSON
     * returns with details set but no label.
     */
    private Object submitAnswer(AsyncInputOperations operations) {
        VotingRequestObject requestObject = ((VotingRequestObject) operations.getPayload());

        String response = ServerApi.postLegacy("voting/answerpollquestion",
                new ArrayList<>(requestObject.getRequestParams()), this.context, true);
        VotingResponseObject responseObject = new VotingResponseObject();
        responseObject.setRequest(requestObject);

        JSONObject obj = null;
        try {
            obj = new JSONObject(response);
        } catch (JSONException e) {
            responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
            e.printStackTrace();
        }

        if (obj == null) {
            return responseObject;
        }

        try {
            String status = obj.getString("status");
            responseObject.setLabel(status);

            if (status.equals("200")) {
                // obj.get returns whatever JSON type the server sent for "data", so receivers must
                // cast it themselves.
                responseObject.setPayload(obj.get("data"));
            } else {
                responseObject.setDetails(obj.getString("error"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            responseObject.setDetails(AppPrefs.getRawString(SessionListAdapter.somethingWrong));
        }
        return responseObject;
    }

    /**
     * The bundle key "votingRequestObject" must match the one loadPolls uses. Null args give the
     * loader a null input.
     */
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        AsyncInputOperations input = null;

        if (args != null) {
            input = args.getParcelable("votingRequestObject");
        }

        // A new handler instance is bound to the same fragment, so this instance keeps only the
        // callback role.
        return new AgendaLoader<>(activity, new VotingPollsLoader(this.fragment), input);
    }

    /**
     * Builds the poll-list request from the current event id, the device's ANDROID_ID sent as
     * "udid", and the event's language. It then starts loader 200001.
     */
    public void loadPolls() {
        List<ParcelableNameValuePair> list = new ArrayList<>();

        list.add(new ParcelableNameValuePair("eventid", EventManager.getInstance().getEventId()));
        String deviceId = Settings.Secure.getString(this.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        list.add(new ParcelableNameValuePair("udid", deviceId));

        list.add(new ParcelableNameValuePair("lang", AppSettingsUtils.getLanguage(this.context, EventManager.getInstance().getEventId())));

        VotingRequestObject requestObject = new VotingRequestObject(list, true);

        // 200001 serves both as the operation priority read by handleRequest and as the loader id
        // checked in onLoadFinished.
        AsyncInputOperations operations = new AsyncInputOperations(200001, requestObject);

        Bundle bundle = new Bundle();

        bundle.putParcelable("votingRequestObject", operations);

        // An existing loader is restarted so the new bundle is used, because initLoader would
        // reuse it with its old arguments. forceLoad starts a load in either case.
        Loader loader = activity.getSupportLoaderManager().getLoader(200001);
        if (loader != null) {
            activity.getSupportLoaderManager().restartLoader(200001, bundle, this).forceLoad();
        } else {
            activity.getSupportLoaderManager().initLoader(200001, bundle, this).forceLoad();
        }


    }

    /**
     * Only loader 200001 is handled. Success means label "200" from the server or "dbsuccess" from
     * the database. The payload is cast to a list of polls and stored before the fragment is told.
     * PollsFragment receives the loader and data, while the other two fragment types only refresh.
     * Any other label, or null data, is dropped without notice.
     */
    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        if (loader.getId() == 200001) {
            if (data != null) {
                VotingResponseObject responseObject = (VotingResponseObject) data;
                if (responseObject.getLabel() != null) {
                    if (responseObject.getLabel().equalsIgnoreCase("200") || responseObject.getLabel().equalsIgnoreCase("dbsuccess")) {
                        this.polls = (List<PollObject>) responseObject.getPayload();

                        if (fragment instanceof PollsFragment) {
                            ((PollsFragment) fragment).onLoadFinished(loader, data);
                        } else if (fragment instanceof ActivityFeedFragment2) {
                            ((ActivityFeedFragment2) fragment).refreshPolls();
                        } else if (fragment instanceof SessionDetailFragment) {
                            ((SessionDetailFragment) fragment).refreshPolls();
                        }
                    }
                }
            }

        }
    }

    /**
     * Nothing is released here, and polls keeps the last loaded list.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }
}
