/*
 * Wraps a status code, an error text and a list of polls mapped from the JSON keys "status",
 * "error" and "data", and passes them through a Parcel in that order.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PollResponse implements Parcelable {

	@SerializedName("status")
	@Expose
	private int statusCode;
	@SerializedName("error")
	@Expose
	private String errorMessage;
	@SerializedName("data")
	@Expose
	private List<PollObject> data = new ArrayList<PollObject>();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The int is boxed by writeValue, so the creator must read it back as an Integer before
		// unboxing.
		parcel.writeValue(statusCode);
		parcel.writeValue(errorMessage);
		parcel.writeList(data);
	}

	public static final Creator<PollResponse> CREATOR = new Creator<PollResponse>() {
		@Override
		public PollResponse createFromParcel(Parcel parcel) {
			PollResponse pollSuccessEntityWrapper = new PollResponse();
			// The cast to Integer is unboxed into the int field; this needs the value written
			// above to be non-null, which holds because it came from an int.
			pollSuccessEntityWrapper.statusCode = (Integer) parcel.readValue(Integer.class
							.getClassLoader());
			pollSuccessEntityWrapper.errorMessage = (String) parcel.readValue(String.class
							.getClassLoader());
			// Reads into the list created by the field initializer, so data is never null after a
			// round trip.
			parcel.readList(pollSuccessEntityWrapper.data,
					PollObject.class.getClassLoader());
			return pollSuccessEntityWrapper;
		}

		public PollResponse[] newArray(int i) {
			return new PollResponse[i];
		}
	};

}
