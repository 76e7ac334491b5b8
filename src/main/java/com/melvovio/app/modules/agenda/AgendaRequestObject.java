/*
 * Carries one agenda request across a Parcel: either a query string, or server parameters with a
 * gzip flag, plus an optional session id set afterwards. writeToParcel and the Parcel constructor
 * handle the same four fields in the same order, and CREATOR rebuilds the object from that stream.
 */
package com.melvovio.app.modules.agenda;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.List;

/**
 * Payload of an agenda loader request: a local query, or the parameters of a server call.
 */
public class AgendaRequestObject implements Parcelable {

    private String query;
    private List<ParcelableNameValuePair> params;
    private boolean gzip;
    private String sessionIdToAdd;

    /**
     * The query form leaves params null and gzip false.
     */
    public AgendaRequestObject(String query) {
        this.query = query;
    }

    public AgendaRequestObject(List<ParcelableNameValuePair> params, boolean gzip) {
        this.params = params;
        this.gzip = gzip;
    }

    public String getQuery() {
        return query;
    }

    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    public boolean isGzip() {
        return gzip;
    }

    public String getSessionIdToAdd() {
        return sessionIdToAdd;
    }

    public void setSessionIdToAdd(String sessionIdToAdd) {
        this.sessionIdToAdd = sessionIdToAdd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor, which reads query, params, gzip, then
        // sessionIdToAdd; changing one side alone shifts every later field.
        dest.writeString(query);
        dest.writeTypedList(params);
        // The flag is written as a byte, 1 for true, and read back as true for any nonzero byte.
        dest.writeByte((byte) (gzip ? 1 : 0));
        dest.writeString(sessionIdToAdd);
    }

    protected AgendaRequestObject(Parcel in) {
        query = in.readString();
        params = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        gzip = in.readByte() != 0;
        sessionIdToAdd = in.readString();
    }

    public static final Creator<AgendaRequestObject> CREATOR = new Creator<AgendaRequestObject>() {
        @Override
        public AgendaRequestObject createFromParcel(Parcel source) {
            return new AgendaRequestObject(source);
        }

        @Override
        public AgendaRequestObject[] newArray(int size) {
            return new AgendaRequestObject[size];
        }
    };
}
