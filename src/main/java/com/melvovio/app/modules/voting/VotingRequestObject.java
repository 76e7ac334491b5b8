/*
 * Carries a list of name/value request parameters, an enabled flag, an optional label and an
 * optional payload through a Parcel. The public constructor sets only the parameters and the flag,
 * so label and payload stay null unless they are restored from a Parcel.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.List;

public class VotingRequestObject implements Parcelable {
    private String label;
    private List<ParcelableNameValuePair> requestParams;
    private boolean enabled;
    private Object payload;

    /**
     * Stores the caller's list reference as is; label and payload are left null.
     */
    public VotingRequestObject(List<ParcelableNameValuePair> requestParams, boolean enabled) {
        this.requestParams = requestParams;
        this.enabled = enabled;
    }

    public List<ParcelableNameValuePair> getRequestParams() {
        return requestParams;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.requestParams);
        // The flag is stored as one byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte(enabled ? (byte) 1 : (byte) 0);
        dest.writeString(label);
        // The payload is cast to Parcelable before writing, so a non-null payload of any other
        // type throws ClassCastException; a null payload is written as a null marker.
        dest.writeParcelable((Parcelable) this.payload, flags);
    }

    protected VotingRequestObject(Parcel in) {
        this.requestParams = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        this.enabled = in.readByte() != 0;
        this.label = in.readString();
        // Reads in the same order as writeToParcel: parameters, flag, label, payload. The
        // payload's class is resolved with this class's loader.
        this.payload = in.readParcelable(VotingRequestObject.class.getClassLoader());
    }

    public static final Creator<VotingRequestObject> CREATOR = new Creator<VotingRequestObject>() {
        @Override
        public VotingRequestObject createFromParcel(Parcel source) {
            return new VotingRequestObject(source);
        }

        @Override
        public VotingRequestObject[] newArray(int size) {
            return new VotingRequestObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
