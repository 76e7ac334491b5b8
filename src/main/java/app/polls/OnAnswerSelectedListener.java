package app.polls;

public interface OnAnswerSelectedListener {

    void onStringResult(String s);
}
