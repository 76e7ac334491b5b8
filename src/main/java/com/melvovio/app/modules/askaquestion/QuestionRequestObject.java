/*
 * Parcelable carrier of a question request: either a query string, or a list of name/value
 * parameters with an auth flag, plus a list of DataRow questions that can be set afterwards. It is
 * rebuilt from a parcel through CREATOR and the protected Parcel constructor.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.ArrayList;
import java.util.List;

public class QuestionRequestObject implements Parcelable {
    private String query;
    private List<ParcelableNameValuePair> params;
    private boolean needsAuth;
    private List<DataRow> extra;

    /**
     * A query-only request starts with an empty parameter list and needsAuth false.
     */
    public QuestionRequestObject(String query) {
        this.query = query;
        this.params = new ArrayList<>();
    }

    /**
     * Here query stays null.
     */
    public QuestionRequestObject(List<ParcelableNameValuePair> params, boolean needsAuth) {
        this.params = params;
        this.needsAuth = needsAuth;
    }

    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    public boolean needsAuth() {
        return needsAuth;
    }

    public String getQuery() {
        return query;
    }

    public void setQuestions(List<DataRow> questions) {
        this.extra = questions;
    }

    /**
     * Returns the list given to setQuestions, typed as Object, or null if none was set.
     */
    public Object getExtra() {
        return extra;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is query, params, needsAuth; the Parcel constructor below reads them in
        // exactly this order.
        dest.writeString(this.query);
        dest.writeTypedList(this.params);
        dest.writeByte(needsAuth ? (byte) 1 : (byte) 0);
    }

    protected QuestionRequestObject(Parcel in) {
        this.query = in.readString();
        this.params = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        this.needsAuth = in.readByte() != 0;
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel source) {
            return new QuestionRequestObject(source);
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
