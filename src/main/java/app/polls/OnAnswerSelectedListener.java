/*
 * Callback that receives the chosen answer as a string.
 */
package app.polls;

public interface OnAnswerSelectedListener {

    void onAnswerSelected(String s);
}
