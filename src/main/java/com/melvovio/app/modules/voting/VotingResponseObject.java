/*
 * Carries one voting reply (the originating request, a payload, a label and a details string) and
 * lets Android Parcel pass it between components. writeToParcel and the Parcel constructor must
 * keep the same field order: payload, request, label, then details.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

public class VotingResponseObject implements Parcelable {
    private VotingRequestObject request;
    private Object payload;
    private String details;
    private String label;

    public VotingResponseObject()
    {
        super();
    }

    public String getDetails() {
        return details;
    }

    public Object getPayload() {
        return payload;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setRequest(VotingRequestObject request) {
        this.request = request;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getLabel() {
        return label;
    }

    protected VotingResponseObject(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; reordering either side
        // would read strings into the wrong fields or break the parcelable reads.
        this.payload = in.readParcelable(VotingResponseObject.class.getClassLoader());
        this.request = in.readParcelable(VotingRequestObject.class.getClassLoader());
        this.label = in.readString();
        this.details = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The payload must be Parcelable or null here, otherwise the cast throws
        // ClassCastException.
        dest.writeParcelable((Parcelable) this.payload,flags);
        dest.writeParcelable(this.request,flags);
        dest.writeString(this.label);
        dest.writeString(this.details);
    }

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<VotingResponseObject> CREATOR =
            new Parcelable.Creator<VotingResponseObject>() {
                public VotingResponseObject createFromParcel(Parcel in) {
                    return new VotingResponseObject(in);
                }
                public VotingResponseObject[] newArray(int size) {
                    return new VotingResponseObject[size];
                }
            };
}
