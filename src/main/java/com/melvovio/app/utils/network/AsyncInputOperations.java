/*
 * Parcelable holder for a priority number, a payload object and an optional label, which can be
 * written to a Parcel and rebuilt from it through CREATOR. The label is set only through its
 * setter. writeToParcel and the Parcel constructor must keep the same field order: priority, then
 * payload, then label.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

public class AsyncInputOperations implements Parcelable {

    public AsyncInputOperations(int priority, Object payload) {
        this.priority = priority;
        this.payload = payload;
    }

    private int priority;

    public int getPriority() {
        return priority;
    }

    private volatile Object payload;

    public Object getPayload() {
        return payload;
    }

    private String label;

    public String getLabel() {
        return label;
    }

    public static String withSuffix(String url) {
        return url + "Bt|*5~d04]";
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.priority);
        // The payload must be Parcelable or null; any other object fails this cast with
        // ClassCastException.
        dest.writeParcelable((Parcelable) this.payload, flags);
        dest.writeString(this.label);
    }

    protected AsyncInputOperations(Parcel in) {
        this.priority = in.readInt();
        // The payload is rebuilt with this class's class loader, so its type must be loadable by
        // that loader.
        this.payload = in.readParcelable(AsyncInputOperations.class.getClassLoader());
        this.label = in.readString();
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel source) {
            return new AsyncInputOperations(source);
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
