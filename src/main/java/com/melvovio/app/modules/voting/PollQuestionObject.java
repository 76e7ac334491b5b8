/*
 * Holds one poll question and its options as Gson-mapped fields, with string flags kept as text.
 * writeToParcel and the protected Parcel constructor must agree on a fixed order of seven entries:
 * questionId, isAnswered, isDeleted, questionName, options, sortOrder, votingPollId.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PollQuestionObject implements Parcelable {
    @SerializedName("id")
    private String questionId;
    @SerializedName("isanswered")
    private String isAnswered;
    @SerializedName("isdeleted")
    private String isDeleted;
    @SerializedName("name")
    private String questionName;
    /**
     * Options are written through writeList, so each Option must be a type a Parcel can write with
     * writeValue.
     */
    @SerializedName("options")
    private List<Option> options;
    @SerializedName("sortorder")
    private String sortOrder;
    @SerializedName("votingpollid")
    private String votingPollId;

    public PollQuestionObject() {
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getIsAnswered() {
        return isAnswered;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setQuestionName(String questionName) {
        this.questionName = questionName;
    }

    public List<Option> getOptions() {
        return options;
    }

    public String getVotingPollId() {
        return votingPollId;
    }

    public void setVotingPollId(String votingPollId) {
        this.votingPollId = votingPollId;
    }

    public void setIsAnswered(String isAnswered) {
        this.isAnswered = isAnswered;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionName() {
        return questionName;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString stores nulls as null, so each string field round-trips unchanged, null
        // included.
        dest.writeString(this.questionId);
        dest.writeString(this.isAnswered);
        dest.writeString(this.isDeleted);
        dest.writeString(this.questionName);
        // options sits fifth, between the name and sortOrder; the constructor must read it at the
        // same position.
        dest.writeList(this.options);
        dest.writeString(this.sortOrder);
        dest.writeString(this.votingPollId);
    }

    protected PollQuestionObject(Parcel in) {
        this.questionId = in.readString();
        this.isAnswered = in.readString();
        this.isDeleted = in.readString();
        this.questionName = in.readString();
        // A new list is made first because readList only appends to an existing list. A null
        // options list, written as size -1, therefore comes back as an empty list, not null.
        this.options = new ArrayList<Option>();
        in.readList(this.options, Option.class.getClassLoader());
        this.sortOrder = in.readString();
        this.votingPollId = in.readString();
    }

    public static final Parcelable.Creator<PollQuestionObject> CREATOR = new Parcelable.Creator<PollQuestionObject>() {
        @Override
        public PollQuestionObject createFromParcel(Parcel source) {
            // Delegates to the protected constructor, which also serves PollObjectWithQuestion's
            // createTypedArrayList.
            return new PollQuestionObject(source);
        }

        @Override
        public PollQuestionObject[] newArray(int size) {
            return new PollQuestionObject[size];
        }
    };
}
