/*
 * One listener for many result events: most methods hand over a single untyped Object, startLogin
 * takes nothing, and onRangeChanged takes two ints named start and end.
 */
package app.askquestion;

public interface ResultCallback {
    void onResultReady(Object result);

    void onSessionAdded(Object value);

    void onMessageReceived(Object value);

    void onItemDeleted(Object value);

    void onSessionRemoved(Object value);

    void onItemSelected(Object value);

    void onFavoriteToggled(Object value);

    void onRoomChanged(Object value);

    void onLikeChanged(Object value);

    void onRefresh(Object value);

    void onVoteChanged(Object value);

    void startLogin();

    void onQuestionAsked(Object value);

    void onPollClosed(Object value);

    void onRangeChanged(int start, int end);
}
