/*
 * Pairs one poll's details with its list of questions, as found under the JSON keys "polldetails"
 * and "questiondata", and moves both through a Parcel in a fixed order: poll first, then
 * questions.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PollObjectWithQuestion implements Parcelable {
    @SerializedName("polldetails")
    private PollObject pollObject;
    @SerializedName("questiondata")
    private List<PollQuestionObject> questions;

    public PollObjectWithQuestion() {
    }

    public PollObject getPollObject() {
        return pollObject;
    }

    public List<PollQuestionObject> getQuestions() {
        return questions;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null poll is written as a null marker and comes back as null; a null question list is
        // written as size -1.
        dest.writeParcelable(this.pollObject, flags);
        dest.writeTypedList(this.questions);
    }

    protected PollObjectWithQuestion(Parcel in) {
        this.pollObject = in.readParcelable(PollObject.class.getClassLoader());
        // createTypedArrayList returns null for a list written as null, so questions keeps null
        // across a round trip.
        this.questions = in.createTypedArrayList(PollQuestionObject.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PollObjectWithQuestion> CREATOR = new Parcelable.Creator<PollObjectWithQuestion>() {
        @Override
        public PollObjectWithQuestion createFromParcel(Parcel source) {
            return new PollObjectWithQuestion(source);
        }

        @Override
        public PollObjectWithQuestion[] newArray(int size) {
            return new PollObjectWithQuestion[size];
        }
    };
}
