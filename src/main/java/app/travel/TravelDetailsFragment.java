/*
 * Shows the logged-in registrant's travel details for the current event. When the view is created
 * it starts a background fetch from traveldetail/get and at once renders the traveldetails rows
 * already stored locally. When the fetch finishes, the response data is parsed into the
 * traveldetails table, any error message is shown as a toast, and the list is rendered again from
 * the database. Each render clears the container and inflates a hotel, flight or information cell
 * for each row.
 */
package app.travel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.database.AppDatabase;
import appsettings.AppPrefs;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.JsonSyncParser2;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TravelDetailsFragment extends BaseFragment {

	/**
	 * The screen view is tracked once per fragment creation, not each time the view is rebuilt.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.trackScreen(this, Analytics.buildScreenName("90", "detail", null));
	}

	/**
	 * rootView is the inherited field that renderTravelDetails later searches, so it must be
	 * assigned here before onViewCreated runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_travel_details, container, false);
		return rootView;
	}

	/**
	 * The render right after starting the task shows cached rows at once; onPostExecute renders
	 * again after the fetch, so stale rows are replaced by fresh ones.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		new FetchDetailsTask().execute();

		renderTravelDetails();
	}

	/**
	 * Returns null on success or when the fragment is detached, and an error text otherwise.
	 */
	private class FetchDetailsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			String errorMessage = null;

			// getContext is null once the fragment is detached; the request is then skipped and
			// null is returned, so no toast follows.
			Context context = getContext();
			if (context != null) {
				DataRow registrant = LoginManager.getRegistrant(context);

				List<BasicNameValuePair> postParams = new ArrayList<>();
				postParams.add(new BasicNameValuePair("registrantid", registrant.getValue("id")));
				postParams.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()));

				// The response is parsed without a blank check; a null or non-JSON result throws
				// and ends in the catch with the generic message.
				String result = ServerApi.postAuthenticated("traveldetail/get", postParams, context);

				try {
					JSONObject jsonObject = new JSONObject(result);

					String resultConstant = jsonObject.getString("status");
					if (resultConstant.equals("200")) {

						JSONArray jsonArray = jsonObject.getJSONArray("data");
						// The parsed records are stored in traveldetails, the table
						// renderTravelDetails reads back.
						JsonSyncParser2.parseRecordArray("traveldetails", jsonArray);

					} else {
						// getString throws if a non-200 reply has no "error" field, which also
						// ends in the generic message.
						errorMessage = jsonObject.getString("error");
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorMessage = "Something went wrong";
				}
			}

			return errorMessage;
		}

		/**
		 * Rendering runs even after an error, so rows stored by an earlier fetch stay visible.
		 */
		@Override
		protected void onPostExecute(String errorMessage) {

			super.onPostExecute(errorMessage);

			Context context = getContext();
			if (errorMessage != null && context != null) {
				Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
			}

			renderTravelDetails();
		}
	}

	/**
	 * Rebuilds the list from the local table; it returns silently if the fragment is detached or
	 * travel_detail_container is missing or is not a LinearLayout.
	 */
	private void renderTravelDetails() {
		final Context context = getContext();
		View travelDetailContainer = rootView.findViewById(R.id.travel_detail_container);
		if (context == null
			|| travelDetailContainer == null
			|| !(travelDetailContainer instanceof LinearLayout)) {

			return;
		}

		final LinearLayout travelDetailsLayout = (LinearLayout) travelDetailContainer;
		// Clearing first keeps the second render from appending duplicates of the first.
		travelDetailsLayout.removeAllViews();

		DataRow loggedInRegistrant = LoginManager.getRegistrant(context);

		// The column argument carries an extra isdeleted = '0' condition ahead of registrantid, so
		// deleted rows are left out; rows sort by numeric sortorder descending, then by name.
		List<DataRow> travelDetailList = AppDatabase.queryList("traveldetails", "isdeleted = '0' AND registrantid", loggedInRegistrant.getValue("id"), "sortorder +0 DESC, name ASC");
		// With no rows, the placeholder with the no-travel-details label replaces the list view.
		if (travelDetailList.size() == 0) {
			rootView.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.view).setVisibility(View.GONE);
			ViewTextHelper.setTextById(rootView, R.id.no_items, "traveldetails_label_no_traveldetails");
		} else {
			rootView.findViewById(R.id.no_content).setVisibility(View.GONE);
			rootView.findViewById(R.id.view).setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < travelDetailList.size(); i++) {

			final DataRow traveldetail = travelDetailList.get(i);

			View childView = null;
			// Only the first cell gets 40 px of top padding, while every cell gets 40 px at the
			// bottom; e.g. three rows get top paddings of 40, 0 and 0.
			int paddingTop = (i == 0) ? 40 : 0;

			if (traveldetail.getValue("traveltype").equals("hotel")) {
				childView = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_hotel, null);

				ImageView hotelIcon = (ImageView) childView.findViewById(R.id.hotel_icon);
				hotelIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(context, R.drawable.icon_travel_hotel, AppPrefs.getInt("buttonBackgroundColor")));

				ViewUtils.setTextViewText(R.id.title, traveldetail.getValueOrDefault("name", "-"), childView);
				ViewUtils.setTextViewText(R.id.cell_1_title, AppPrefs.getRawString("traveldetails_label_checkindate"), childView);
				ViewUtils.setTextViewText(R.id.cell_2_title, AppPrefs.getRawString("traveldetails_label_checkoutdate"), childView);

				String checkInDate = DateFormatter.formatDateTimeValue(context, traveldetail.getValue("checkinfromdatetime"));
				ViewUtils.setTextViewText(R.id.cell_1_text, checkInDate, childView);
				String checkOutDate = DateFormatter.formatDateTimeValue(context, traveldetail.getValue("checkouttodatetime"));
				ViewUtils.setTextViewText(R.id.cell_2_text, checkOutDate, childView);
				childView.setPadding(0, paddingTop, 0, 40);

				travelDetailsLayout.addView(childView);

			} else if (traveldetail.getValue("traveltype").equals("flight")) {
				childView = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_plane, null);

				// icon
				if (traveldetail.getValue("flighttype").equals("inbound")) {
					ImageView flightIcon = (ImageView) childView.findViewById(R.id.flight_icon);
					flightIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(context, R.drawable.icon_travel_arrive, AppPrefs.getInt("buttonBackgroundColor")));
				} else {
					ImageView flightIcon = (ImageView) childView.findViewById(R.id.flight_icon);
					flightIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(context, R.drawable.icon_travel_leave, AppPrefs.getInt("buttonBackgroundColor")));
				}

				// title
				ViewUtils.setTextViewText(R.id.title, traveldetail.getValueOrDefault("flightorigin", "-") + " " + AppPrefs.getRawString("traveldetails_label_to") + " " + traveldetail.getValueOrDefault("flightdestination", "-"), childView);

				// subtitle
				String subTitleText = "";
				if (traveldetail.getValue("flighttype").equals("inbound")) {
					subTitleText = DateFormatter.formatDateTimeValue(context, traveldetail.getValue("arrivaldatetime"));
				} else {
					subTitleText = DateFormatter.formatDateTimeValue(context, traveldetail.getValue("departuredatetime"));
				}
				ViewUtils.setTextViewText(R.id.subtitle, subTitleText, childView);

				ViewUtils.setTextViewText(R.id.cell_1_title, AppPrefs.getRawString("traveldetails_label_time"), childView);
				ViewUtils.setTextViewText(R.id.cell_2_title, AppPrefs.getRawString("traveldetails_label_airline"), childView);
				ViewUtils.setTextViewText(R.id.cell_3_title, AppPrefs.getRawString("traveldetails_label_flightnumber"), childView);

				// The time cell formats the same value as the subtitle, but with formatStoredDate,
				// and shows "-" when that returns an empty string.
				String time = "";
				if (traveldetail.getValue("flighttype").equals("inbound")) {
					time = DateFormatter.formatStoredDate(context, traveldetail.getValue("arrivaldatetime"));
				} else {
					time = DateFormatter.formatStoredDate(context, traveldetail.getValue("departuredatetime"));
				}
				if (time.equals("")) {
					time = "-";
				}
				ViewUtils.setTextViewText(R.id.cell_1_text, time, childView);
				ViewUtils.setTextViewText(R.id.cell_2_text, traveldetail.getValueOrDefault("airline", "-"), childView);
				ViewUtils.setTextViewText(R.id.cell_3_text, traveldetail.getValueOrDefault("flightnumber", "-"), childView);
				childView.setPadding(0, paddingTop, 0, 40);

				travelDetailsLayout.addView(childView);

			} else {

				// Any traveltype other than hotel or flight falls through to a plain information
				// cell showing its description.
				childView = LayoutInflater.from(context).inflate(R.layout.cell_travel_details_information, null);

				ViewUtils.setTextViewText(R.id.information_text, traveldetail.getValue("description"), childView);
				ImageView flightIcon = (ImageView) childView.findViewById(R.id.information_icon);
				flightIcon.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(context, R.drawable.icon_travel_info, AppPrefs.getInt("buttonBackgroundColor")));
				childView.setPadding(0, paddingTop, 0, 40);

				travelDetailsLayout.addView(childView);
			}
		}
	}

}
