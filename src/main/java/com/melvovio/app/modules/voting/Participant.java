/*
 * Gson-mapped, Parcelable record of a voting participant: id, name, first name, image URL and poll
 * id, all strings, with getLastName reading the name field.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Participant implements Parcelable {
    @SerializedName("participantid")
    private String participantId;
    @SerializedName("name")
    private String name;
    @SerializedName("firstname")
    private String firstName;
    @SerializedName("imageurl")
    private String imageUrl;
    @SerializedName("votingpollid")
    private String votingPollId;

    /**
     * No-argument constructor for Gson, which then fills the fields from JSON keys such as
     * participantid and firstname.
     */
    public Participant() {
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The family name; the server sends it as "name". */
    public String getLastName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVotingPollId() {
        return votingPollId;
    }

    public void setVotingPollId(String votingPollId) {
        this.votingPollId = votingPollId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Five strings in fixed order; the Parcel constructor reads them back in exactly this
        // order, as a Parcel carries no field names.
        dest.writeString(participantId);
        dest.writeString(name);
        dest.writeString(firstName);
        dest.writeString(imageUrl);
        dest.writeString(votingPollId);
    }

    /**
     * A reordering in writeToParcel has to be repeated here, or values would land in the wrong
     * fields.
     */
    protected Participant(Parcel in) {
        participantId = in.readString();
        name = in.readString();
        firstName = in.readString();
        imageUrl = in.readString();
        votingPollId = in.readString();
    }

    /**
     * CREATOR is how Android rebuilds participants, and arrays of them, from a Parcel.
     */
    public static final Creator<Participant> CREATOR = new Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel source) {
            return new Participant(source);
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
