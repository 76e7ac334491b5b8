/*
 * Data holder for one poll answer option, filled by Gson from the server keys named in
 * @SerializedName and passed between screens as a Parcelable. Numeric values such as sort order,
 * percentage and vote count are kept as strings. Several getters read the same field: getType and
 * getOptionType, then getText, getLabel and getName, then getPercent and getPercentage.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One answer option of a poll question (a row of votingpollquestionoptions).
 */
public class Option implements Parcelable {
    @SerializedName("id")
    private String id;
    @SerializedName("votingpollquestionid")
    private String votingPollQuestionId;
    @SerializedName("optiontype")
    private String optionType;
    @SerializedName("name")
    private String name;
    @SerializedName("imageurl")
    private String imageUrl;
    @SerializedName("color")
    private String color;
    @SerializedName("sortorder")
    private String sortOrder;
    @SerializedName("percentage")
    private String percentage;
    @SerializedName("answervotecount")
    private String answerVoteCount;

    /**
     * transient keeps Gson from reading or writing the selection, and writeToParcel leaves it out
     * too, so a parsed or unparcelled option starts unselected.
     */
    private transient boolean selected;

    /**
     * No-argument constructor for Gson, which then sets the fields from the JSON.
     */
    public Option() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVotingPollQuestionId() {
        return votingPollQuestionId;
    }

    public void setVotingPollQuestionId(String votingPollQuestionId) {
        this.votingPollQuestionId = votingPollQuestionId;
    }

    public String getOptionType() {
        return optionType;
    }

    public void setOptionType(String optionType) {
        this.optionType = optionType;
    }

    /** "text" for a text option, else an image option. */
    public String getType() {
        return optionType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return name;
    }

    public String getLabel() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    /**
     * Same value as getPercentage, still the string the server sent.
     */
    public String getPercent() {
        return percentage;
    }

    public String getAnswerVoteCount() {
        return answerVoteCount;
    }

    public void setAnswerVoteCount(String answerVoteCount) {
        this.answerVoteCount = answerVoteCount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nine strings in fixed order; the Parcel constructor must read them back in the same
        // order, since a Parcel carries no field names.
        dest.writeString(id);
        dest.writeString(votingPollQuestionId);
        dest.writeString(optionType);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(color);
        dest.writeString(sortOrder);
        dest.writeString(percentage);
        dest.writeString(answerVoteCount);
    }

    /**
     * Mirrors writeToParcel field by field; a new field has to be added at the same position in
     * both methods.
     */
    protected Option(Parcel in) {
        id = in.readString();
        votingPollQuestionId = in.readString();
        optionType = in.readString();
        name = in.readString();
        imageUrl = in.readString();
        color = in.readString();
        sortOrder = in.readString();
        percentage = in.readString();
        answerVoteCount = in.readString();
    }

    /**
     * CREATOR lets Android rebuild options, and arrays of them, from a Parcel.
     */
    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel source) {
            return new Option(source);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
