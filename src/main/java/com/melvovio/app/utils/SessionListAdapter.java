/*
 * Holds the keys of localized strings for the voting and poll screens, plus a few general and
 * check-in labels. Each field is set to the key named in its doc comment. The class has no
 * behavior of its own, and nothing here looks the keys up.
 */
package com.melvovio.app.utils;

/**
 * All fields are public static and not final, so any code can reassign a key at run time, and
 * every later reader sees the change. The keys fall into related sets. Poll states: poll open,
 * poll open in and poll closed, with already-voted variants. Actions: vote, vote now, vote again,
 * view results and next. Result labels: total votes, people took the poll, results title and
 * previous results. There are also the singular and plural day conjunctions, and general alerts
 * for an empty vote, errors, no internet and the OK button.
 */
public class SessionListAdapter {

    /**
     * voting_label_no_poll_available
     * */
    public static String noPollAvailable = "voting_label_no_poll_available";
    /**
     * voting_alert_message_empty_vote
     * */
    public static String alertEmptyVote = "voting_alert_message_empty_vote";
    /**
     * votingresults_title_voting_results
     * */
    public static String resultsTitle = "votingresults_title_voting_results";
    /**
     * checkin_label_no_internet
     * */
    public static String noInternet = "checkin_label_no_internet";
    /**
     * general_label_days_and
     * */
    public static String daysAnd = "general_label_days_and";

    /**
     * voting_label_total_votes
     * */
    public static String totalVotes = "voting_label_total_votes";
    /**
     * voting_label_poll_open
     * */
    public static String pollOpen = "voting_label_poll_open";
    /**
     * voting_label_vote_now
     * */
    public static String voteNow = "voting_label_vote_now";
    /**
     * general_alert_message_something_wrong
     * */
    public static String somethingWrong = "general_alert_message_something_wrong";
    /**
     * voting_label_vote_again
     * */
    public static String voteAgain = "voting_label_vote_again";
    /**
     * voting_label_poll_open_already_voted
     * */
    public static String pollOpenAlreadyVoted = "voting_label_poll_open_already_voted";
    /**
     * voting_label_view_results
     * */
    public static String viewResults = "voting_label_view_results";
    /**
     * actvityfeed_label_live_voting
     * */
    public static String liveVoting = "actvityfeed_label_live_voting";
    /**
     * voting_action_vote
     * */
    public static String voteAction = "voting_action_vote";
    /**
     * general_label_day_and
     * */
    public static String dayAnd = "general_label_day_and";
    /**
     * general_action_next
     * */

    public static String actionNext = "general_action_next";
    /**
     * voting_label_of
     * */
    public static String ofLabel = "voting_label_of";
    /**
     * voting_label_poll_closed_already_voted
     * */
    public static String pollClosedAlreadyVoted = "voting_label_poll_closed_already_voted";
    /**
     * voting_label_poll_closed
     * */
    public static String pollClosed = "voting_label_poll_closed";

    /**
     * voting_label_poll_open_in
     * */
    public static String pollOpenIn = "voting_label_poll_open_in";
    /**
     * voting_label_people_took_the_poll
     * */
    public static String peopleTookPoll = "voting_label_people_took_the_poll";
    /**
     * voting_label_results_prev
     * */
    public static String resultsPrev = "voting_label_results_prev";
    /**
     * voting_label_autorefresh
     * */
    public static String autoRefresh = "voting_label_autorefresh";
    /**general_alert_button_ok
     **/
    public static String alertButtonOk = "general_alert_button_ok";

}
