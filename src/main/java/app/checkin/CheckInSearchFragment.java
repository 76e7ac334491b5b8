/*
 * Shows a searchable list of event registrants with per-row check-in and check-out buttons, above
 * a bar of counters for checked-in, currently-in and checked-out attendees. onCreate reads the
 * parent scope and check-in mode from the arguments. onCreateView builds the counters and list,
 * and onViewCreated registers a broadcast receiver that refreshes the counters until onDestroyView
 * unregisters it. Submitting a search either filters the local registrant table or runs a server
 * search and then reloads the local table into a new RegistrantAdapter. A button tap wraps the row
 * in a CheckInTag for the inherited queue methods; doTask performs the operation, and
 * onTaskComplete reads the row's result key to redraw it, sync and report errors.
 */
package app.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.checkin2.CheckinManager;
import app.checkin2.SyncTask;
import app.database.AppDatabase;
import callbacks.ActionCallback;
import tasks.RegistrantSearchTask;
import appsettings.AppPrefs;

import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.PrefsHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Relies on CheckInHandler for checkIn, checkOut, queueCheckInTask, queueCheckOutTask and
 * progressDialog, and fills in its doTask, onTaskComplete and onTaskCancelled hooks with
 * CheckInTag objects as the task parameter and result.
 */
public class CheckInSearchFragment extends CheckInHandler {

    /**
     * Root inflated in onCreateView; onQueryTextSubmit uses its window token to hide the soft
     * keyboard.
     */
    protected View rootView16;
    protected RecyclerView resultsList;
    private View errorView;
    private TextView checkinsTotalView;
    private TextView checkinsInView;
    private TextView checkinsOutView;
    /**
     * Also decides whether the counter bar is visible in setupViews, so it must be read in
     * onCreate before onCreateView runs.
     */
    private boolean openSearchOnStart;// use to detect if search should be opened on creation
    /**
     * Replaced in onCreate by the "checkInType" argument whenever arguments exist. Only the value
     * "scanwithdetailpages" changes behaviour here: it opens the detail screen after a check-in
     * and passes the result along.
     */
    private String checkInType = "fastscan";
    /**
     * Set in setupViews from the event's check-in settings and read by RegistrantAdapter while
     * binding, so rows bound before setupViews would see the default false.
     */
    private boolean checkoutDisabled = false;
    /**
     * When false, onCreateOptionsMenu adds no sync item (id 777).
     */
    protected boolean refreshEnabled = true;
    /**
     * While true, filterRegistrants shows an empty list for a cleared query; when false, it shows
     * every loaded registrant.
     */
    protected boolean showAllRegistrants = true;
    private View emptyView;
    private TextView emptyTitle;
    private TextView emptyDescription;
    protected SearchView searchView;
    protected MenuItem searchMenuItem;
    protected String parentType;
    protected String parentId;
    /**
     * Replaced by a new instance on each loadRegistrants; filterRegistrants swaps its
     * visibleRegistrants list in place.
     */
    protected RegistrantAdapter adapter;
    /**
     * Refreshes the counter bar whenever the package's checkin_count_updated broadcast arrives
     * while the view exists.
     */
    private BroadcastReceiver countReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCounts();
        }
    };

    /**
     * Counterpart of showEmpty; the two keep exactly one of the empty message and the list
     * visible.
     */
    private void showResults() {
        emptyView.setVisibility(View.GONE);
        resultsList.setVisibility(View.VISIBLE);
    }

    /**
     * Binds and styles the counter bar, list and empty message, and reads the checkout setting. It
     * needs openSearchOnStart, parentType and parentId from onCreate, and it must run before any
     * rows are bound because the adapter reads checkoutDisabled.
     */
    private void setupViews(View view) {
        resultsList = view.findViewById(R.id.recycle_view_search_registrant);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        resultsList.setLayoutManager(linearLayoutManager);

        // Row divider is a 2x2 rectangle in the "cellSeparator" colour, stretched by the
        // decoration across the list width.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(resultsList.getContext(), linearLayoutManager.getOrientation());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(2, 2);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(AppPrefs.getInt("cellSeparator"));
        itemDecoration.setDrawable(drawable);
        resultsList.addItemDecoration(itemDecoration);

        // Starts as a prompt to search for attendees; showEmpty later replaces the texts and image
        // with the nothing-found message.
        emptyView = view.findViewById(R.id.ll_msg_view);
        emptyView.findViewById(R.id.iv_message).setContentDescription(AppPrefs.getRawString("general_label_image"));
        emptyTitle = emptyView.findViewById(R.id.tv_msg_title);
        emptyDescription = emptyView.findViewById(R.id.tv_msg_desc);
        emptyTitle.setText(AppPrefs.getRawString("checkin_action_search"));
        emptyDescription.setText(AppPrefs.getRawString("checkin_label_search_for_attendees"));

        checkinsTotalView = view.findViewById(R.id.checkins_total);
        checkinsInView = view.findViewById(R.id.checkins_in);
        checkinsOutView = view.findViewById(R.id.checkins_out);

        errorView = view.findViewById(R.id.view_error);

        // The counter bar is shown only when the screen opens straight into search mode.
        if (openSearchOnStart) {
            View v = view.findViewById(R.id.checkins_counter_wrapper);
            v.setVisibility(View.VISIBLE);
        } else {
            View v = view.findViewById(R.id.checkins_counter_wrapper);
            v.setVisibility(View.GONE);
        }

        // Counter bar, separator circles and labels take the action bar colours so the bar appears
        // as part of the toolbar.
        view.findViewById(R.id.checkins_counter_wrapper).setBackgroundColor(AppPrefs.getInt("actionbarBackgroundColor"));
        view.findViewById(R.id.checkins_counter_border_1).setBackgroundColor(AppPrefs.getInt("actionbarContentColor"));
        view.findViewById(R.id.checkins_counter_border_2).setBackgroundColor(AppPrefs.getInt("actionbarContentColor"));

        ((TextView) view.findViewById(R.id.checkins_in_lbl)).setTextColor(AppPrefs.getInt("actionbarContentColor"));
        ((TextView)view.findViewById(R.id.checkins_total_lbl)).setTextColor(AppPrefs.getInt("actionbarContentColor"));
        ((TextView)view.findViewById(R.id.checkins_out_lbl)).setTextColor(AppPrefs.getInt("actionbarContentColor"));
        checkinsInView.setTextColor(AppPrefs.getInt("actionbarContentColor"));
        checkinsTotalView.setTextColor(AppPrefs.getInt("actionbarContentColor"));
        checkinsOutView.setTextColor(AppPrefs.getInt("actionbarContentColor"));

        ((TextView) view.findViewById(R.id.checkins_total_lbl)).setText(AppPrefs.getRawString("checkin_label_checked_in"));
        ((TextView) view.findViewById(R.id.checkins_in_lbl)).setText(AppPrefs.getRawString("checkin_label_currently_in"));
        ((TextView) view.findViewById(R.id.checkins_out_lbl)).setText(AppPrefs.getRawString("checkin_label_checked_out"));


        // Each counter opens CheckinListFragment in a mode matching its label: 0 for checked in
        // (total), 1 for currently in, 2 for checked out, all scoped to the same parent.
        view.findViewById(R.id.checkins_total_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = AppPrefs.getRawString("checkin_label_checked_in");
                Intent intent = CheckinListFragment.newIntent(0, parentType, parentId);
                NavigationUtils.startBaseActivityForClass(getActivity(), intent, CheckinListFragment.class, title);
            }
        });

        // Check-in settings row for the current event; "disablecheckout" decides whether any
        // checkout UI appears on this screen.
        DataRow settings = AppDatabase.getRowWhere("checkinsettings", "eventid", EventManager.getInstance().getEventId());

        View lyOutForCheckout = view.findViewById(R.id.checkins_out_ll);
        View lyCircleForCheckout = view.findViewById(R.id.checkins_counter_border_2);
        View lyInForCheckout = view.findViewById(R.id.checkins_in_ll);
        View lyCircleInForCheckout = view.findViewById(R.id.checkins_counter_border_1);

        // Only the exact string "1" disables checkout; a missing key defaults to "0", so checkout
        // stays enabled.
        checkoutDisabled = settings.getString("disablecheckout", "0").equals("1");
        // Without checkout, both the checked-out and currently-in counters (and their separator
        // circles) are hidden, leaving only the total. Their click listeners are attached only in
        // the enabled branch.
        if (checkoutDisabled) {
            lyOutForCheckout.setVisibility(View.GONE);
            lyCircleForCheckout.setVisibility(View.GONE);

            lyInForCheckout.setVisibility(View.GONE);
            lyCircleInForCheckout.setVisibility(View.GONE);
        } else {
            lyOutForCheckout.setVisibility(View.VISIBLE);
            lyCircleForCheckout.setVisibility(View.VISIBLE);
            lyOutForCheckout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = AppPrefs.getRawString("checkin_label_checked_out");
                    Intent intent = CheckinListFragment.newIntent(2, parentType, parentId);
                    NavigationUtils.startBaseActivityForClass(getActivity(), intent, CheckinListFragment.class, title);
                }
            });
            lyInForCheckout.setVisibility(View.VISIBLE);
            lyCircleInForCheckout.setVisibility(View.VISIBLE);
            lyInForCheckout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = AppPrefs.getRawString("checkin_label_currently_in");
                    Intent intent = CheckinListFragment.newIntent(1, parentType, parentId);
                    NavigationUtils.startBaseActivityForClass(getActivity(), intent, CheckinListFragment.class, title);
                }
            });
        }
    }

    /**
     * Amber "already checked in" feedback. The button is disabled at once, and after 1500 ms its
     * icon is restored and the status hidden. The button itself is re-enabled only when
     * onBindViewHolder binds the row again.
     */
    private void showAlreadyCheckedIn(final RegistrantAdapter.RegistrantViewHolder registrantViewHolder) {
        registrantViewHolder.getStatusText().setVisibility(View.VISIBLE);
        registrantViewHolder.getStatusText().setTextColor(Color.parseColor("#F5A623"));
        registrantViewHolder.getStatusText().setText(AppPrefs.getRawString("checkin_label_already_checked_in").toUpperCase());
        registrantViewHolder.getCheckInButton().setImageResource(R.drawable.ic_fill_already_checkin);
        registrantViewHolder.getCheckInButton().setEnabled(false);

        // Handler created on the calling (main) thread, so the delayed reset touches the views on
        // the UI thread. If the holder is recycled within 1.5 s, the reset lands on whatever row
        // it then shows.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                registrantViewHolder.getCheckInButton().setImageResource(R.drawable.ic_checkin);
                registrantViewHolder.getStatusText().setVisibility(View.GONE);
            }
        }, 1500L);
    }

    /**
     * Unlike the other status helpers, this sets only the text and colour: no button change and no
     * timed reset, so the text stays until the row is rebound with another result.
     */
    private void showAlreadyCheckedOut(final RegistrantAdapter.RegistrantViewHolder registrantViewHolder) {
        registrantViewHolder.getStatusText().setVisibility(View.VISIBLE);
        registrantViewHolder.getStatusText().setTextColor(Color.parseColor("#F5A623"));
        registrantViewHolder.getStatusText().setText(AppPrefs.getRawString("ALREADY_CHECKED_OUT"));
    }

    /**
     * Green success feedback for a check-in, using the same disable-then-reset-after-1500-ms
     * pattern as showAlreadyCheckedIn.
     */
    private void showCheckedIn(final RegistrantAdapter.RegistrantViewHolder registrantViewHolder) {
        registrantViewHolder.getStatusText().setVisibility(View.VISIBLE);
        registrantViewHolder.getStatusText().setTextColor(Color.parseColor("#7ED321"));
        registrantViewHolder.getStatusText().setText(AppPrefs.getRawString("checkin_label_checked_in").toUpperCase());
        registrantViewHolder.getCheckInButton().setImageResource(R.drawable.ic_fill_checkin);
        registrantViewHolder.getCheckInButton().setEnabled(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                registrantViewHolder.getCheckInButton().setImageResource(R.drawable.ic_checkin);
                registrantViewHolder.getStatusText().setVisibility(View.GONE);
            }
        }, 1500L);
    }

    /**
     * Called after each resolved check-in or check-out in onTaskComplete. In the detail-page mode
     * the detail opens with openPlugin false, so the operation's result travels with it.
     */
    private void handleCheckInType(DataRow registrant, int position) {
        // Only the scan-with-detail-pages mode opens the registrant detail after a check-in
        if ("scanwithdetailpages".equals(checkInType)) {
            openDetail(registrant, position, false);
        } else {
            AppConstants.Logger.debug("CheckIn Search", "Skipping checkIn Type as its not with detail");
        }
    }

    /**
     * Red feedback on the checkout button after a successful checkout; the status line uses the
     * same 1500 ms reset as the check-in helpers.
     */
    private void showCheckedOut(final RegistrantAdapter.RegistrantViewHolder registrantViewHolder) {
        registrantViewHolder.getStatusText().setVisibility(View.VISIBLE);
        registrantViewHolder.getStatusText().setTextColor(Color.parseColor("#EC1C19"));
        registrantViewHolder.getStatusText().setText(AppPrefs.getRawString("checkin_label_checked_out").toUpperCase());
        registrantViewHolder.getCheckOutButton().setImageResource(R.drawable.ic_fill_checkout);
        registrantViewHolder.getCheckOutButton().setEnabled(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                registrantViewHolder.getCheckOutButton().setImageResource(R.drawable.ic_checkout);
                registrantViewHolder.getStatusText().setVisibility(View.GONE);
            }
        }, 1500L);
    }

    /**
     * Maps a failure message to one of three localized texts, accepting either the server's
     * English text or the already-localized label. For example "Invalid registrant" shows the
     * invalid-code label, any-case "permission denied! session is restricted…" shows access
     * denied, and anything else shows the generic error.
     */
    private void showErrorFor(String error) {
            String errorText = AppPrefs.getRawString("general_alert_message_something_wrong");
            String accessDenied = AppPrefs.getRawString("checkin_label_access_denied");
            String invalidRegistrant = AppPrefs.getRawString("checkin_label_invalid_code");


            // error must be non-null here; onTaskComplete passes "" when the row has no error key,
            // which falls through to the generic message.
            if ("Invalid registrant".equals(error) || error.equals(invalidRegistrant)) {
                errorText = invalidRegistrant;
            } else if (error.equalsIgnoreCase("Permission denied! Session is restricted for this registrant.") || error.equals(accessDenied)) {
                errorText = accessDenied;
            }

            showError(errorText);
    }

    /**
     * Starts a new SyncTask on each call, from the refresh menu item and after each resolved
     * check-in or check-out.
     */
    private void startSync() {
        SyncTask task = new SyncTask(getContext());
        task.execute();
    }

    /**
     * Counts come from CheckinManager scoped to parentType and parentId, so the numbers cover the
     * same parent as this list. Each is written as a decimal string, e.g. 12 becomes "12".
     */
    private void updateCounts() {
        CheckinManager manager = new CheckinManager(getActivity(), parentType, parentId);
        int total = manager.countCheckins();
        int in = manager.countCheckedIn();
        int out = manager.countCheckouts();
        checkinsTotalView.setText("" + (total));
        checkinsInView.setText("" + in);
        checkinsOutView.setText("" + out);
    }

    /**
     * Shows the shared error panel with the given text and gives it focus.
     */
    private void showError(String msg) {
        errorView.setVisibility(View.VISIBLE);
        ((TextView) errorView.findViewById(R.id.error_msg)).setText(msg);
        errorView.requestFocus();
        errorView.setClickable(true);
    }

    /**
     * Switches the placeholder from the initial search prompt to the nothing-found message and
     * icon, and hides the list.
     */
    private void showEmpty() {
        emptyView.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
        emptyTitle.setText(AppPrefs.getRawString("empty_label_oops"));
        emptyDescription.setText(AppPrefs.getRawString("empty_label_nothing_found"));
        ((ImageView)emptyView.findViewById(R.id.iv_message)).setImageResource(R.drawable.ic_search_no_result);
    }


    /**
     * Carries a registrant row and its adapter position from a row tap through the inherited task
     * queue into doTask and onTaskComplete. onClick sets the operation just before queueing.
     */
    private static class CheckInTag {
        private String operation;
        private DataRow registrant;
        private int position;

        /**
         * The view holder argument is accepted but not stored; only the row and position travel
         * with the tag.
         */
        public CheckInTag(DataRow registrant, RegistrantAdapter.RegistrantViewHolder viewHolder, int position) {
            this.registrant = registrant;
            this.position = position;
        }

        public String getOperation() {
            return operation;
        }

        public int getPosition() {
            return position;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public DataRow getRegistrant() {
            return registrant;
        }
    }

    /**
     * Binds registrant rows and handles taps on their check-in, check-out and detail areas. Each
     * row's displayed status comes from the "result" key on its DataRow, so rebinding a row after
     * an operation shows that operation's outcome.
     */
    public static class RegistrantAdapter extends RecyclerView.Adapter<RegistrantAdapter.RegistrantViewHolder> implements View.OnClickListener {

        /**
         * Full loaded list, used as the source for filtering; visibleRegistrants is what the list
         * shows. Both start as the same list object.
         */
        private List<DataRow> allRegistrants;
        private List<DataRow> visibleRegistrants;

        /**
         * Held weakly so the adapter does not keep the fragment alive. onBindViewHolder and
         * onClick return early once it has been collected.
         */
        private WeakReference<CheckInSearchFragment> fragmentRef;

        /**
         * Accessibility labels are read once per adapter and combined with each name in
         * onBindViewHolder.
         */
        private String checkInLabel = AppPrefs.getRawString("checkin_action_check_in");
        private String checkOutLabel = AppPrefs.getRawString("checkin_action_check_out");
        private String imageLabel = AppPrefs.getRawString("general_label_image");

        public RegistrantAdapter(List<DataRow> data, CheckInSearchFragment fragment) {
            this.allRegistrants = data;
            visibleRegistrants = data;
            fragmentRef = new WeakReference<CheckInSearchFragment>(fragment);
        }

        @Override
        public RegistrantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_checkin_registrant_search_item, parent, false);
            return new RegistrantViewHolder(itemView);
        }

        /**
         * Resets every view in the recycled holder, since a holder may still show another row's
         * icons, enabled state or status. It then applies the feedback for the row's stored
         * result.
         */
        @Override
        public void onBindViewHolder(final RegistrantViewHolder holder, int position) {
            if (fragmentRef.get() == null) return;

            DataRow registrant = visibleRegistrants.get(position);

            // One tag serves the check-in button, the check-out button and the detail area, so all
            // three report the same row and position.
            CheckInTag tag = new CheckInTag(registrant, holder, position);

            String name = registrant.getString("name");
            // The first two space-separated words drive the initials. For "Ann Lee" firstName is
            // "Ann" and lastName "Lee". For " Cher" (empty first name) the split gives "" and
            // "Cher". A single word with no space keeps the whole name as lastName.
            String[] nameSplit = name.split(" ");
            String firstName = "";
            String lastName = name;
            if (nameSplit != null && 2 <= nameSplit.length) {
                firstName = nameSplit[0];
                lastName = nameSplit[1];
            }

            String imageUrl = registrant.getString("imageurl");
            // Without an image URL the photo is hidden and the initials circle shown instead;
            // otherwise the image loads with a placeholder.
            if (StringUtil.isBlankOrNull(imageUrl)) {
                holder.photo.setVisibility(View.GONE);
                holder.initialText.setVisibility(View.VISIBLE);
                holder.initialText.setText(StringUtil.initials(firstName, lastName));
            } else {
                holder.photo.setVisibility(View.VISIBLE);
                holder.initialText.setVisibility(View.GONE);
                ImageUtil.showImageWithPlaceholder(holder.photo, imageUrl, R.drawable.icon_bravano);
                holder.photo.setContentDescription(imageLabel);
            }

            holder.nameText.setText(name);
            // Company line is hidden when the row has no "company" key at all.
            if (!visibleRegistrants.get(position).hasKey("company")) {
                holder.companyText.setVisibility(View.GONE);
            } else {
                holder.companyText.setVisibility(View.VISIBLE);
                holder.companyText.setText(visibleRegistrants.get(position).getString("company"));
            }

            // The check-in button is re-enabled on every bind, undoing the disable done by the
            // status helpers.
            holder.checkInButton.setImageResource(R.drawable.ic_checkin);
            holder.checkInButton.setTag(tag);
            holder.checkInButton.setOnClickListener(this);
            holder.checkInButton.setEnabled(true);
            holder.checkInButton.setContentDescription(checkInLabel + " " + name);

            // Read from the fragment at bind time, so checkoutDisabled must already be set by
            // setupViews.
            if (fragmentRef.get().checkoutDisabled) {
                holder.checkOutButton.setVisibility(View.GONE);
            } else {
                holder.checkOutButton.setVisibility(View.VISIBLE);
                holder.checkOutButton.setEnabled(true);
                holder.checkOutButton.setImageResource(R.drawable.ic_checkout);
                holder.checkOutButton.setTag(tag);
                holder.checkOutButton.setOnClickListener(this);
                holder.checkOutButton.setContentDescription(checkOutLabel + " " + name);
            }
            holder.itemView.findViewById(R.id.ll_detail).setTag(tag);
            holder.itemView.findViewById(R.id.ll_detail).setOnClickListener(this);

            holder.forwardButton.setVisibility(View.VISIBLE);

            // A row with no result yet defaults to RESULT_FAILED, which reaches the default branch
            // and just hides the status line.
            String result = registrant.getString("result", "RESULT_FAILED");
            switch (result) {
                case "RESULT_CHECK_IN_SUCCESS":
                    // Because the result key stays on the row, each later rebind of this position
                    // replays the same feedback and its 1500 ms reset.
                    fragmentRef.get().showCheckedIn(holder);
                    break;

                case "RESULT_ALREADY_CHECK_IN":
                    fragmentRef.get().showAlreadyCheckedIn(holder);
                    break;

                case "RESULT_CHECK_OUT_SUCCESS":
                    fragmentRef.get().showCheckedOut(holder);
                    break;

                case "RESULT_ALREADY_CHECK_OUT":
                    fragmentRef.get().showAlreadyCheckedOut(holder);
                    break;

                default:
                    holder.statusText.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (fragmentRef.get() == null) return;

            // All three clickable areas carry the CheckInTag set in onBindViewHolder.
            CheckInTag tag = (CheckInTag) v.getTag();
            switch (v.getId()) {
                case R.id.iv_check_in:
                    // The operation string is what doTask switches on to pick checkIn or checkOut.
                    tag.setOperation("OPERATION_CHECK_IN");
                    fragmentRef.get().queueCheckInTask(tag);
                    break;

                case R.id.iv_check_out:
                    tag.setOperation("OPERATION_CHECK_OUT");
                    fragmentRef.get().queueCheckOutTask(tag);
                    break;

                case R.id.ll_detail:
                    // Tapping the detail area passes openPlugin true, so openDetail never attaches
                    // the result for this path.
                    fragmentRef.get().openDetail(tag.getRegistrant(), tag.getPosition(), true);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return visibleRegistrants.size();
        }

        /**
         * Caches the row's views once per inflated item; the getters expose the three views that
         * the fragment's status helpers change.
         */
        class RegistrantViewHolder extends RecyclerView.ViewHolder {
            private TextView initialText;
            private ImageView photo;
            private TextView nameText;
            private TextView companyText;
            private TextView statusText;
            private ImageView checkInButton;
            private ImageView checkOutButton;
            private ImageView forwardButton;

            public RegistrantViewHolder(View itemView) {
                super(itemView);
                initialText = itemView.findViewById(R.id.tv_profile_initial);
                photo = itemView.findViewById(R.id.rounded_image_registrant_item);
                nameText = itemView.findViewById(R.id.tv_registrant_name);
                companyText = itemView.findViewById(R.id.tv_registrant_company_name);
                statusText = itemView.findViewById(R.id.tv_registrant_checkin_status);
                checkInButton = itemView.findViewById(R.id.iv_check_in);
                checkOutButton = itemView.findViewById(R.id.iv_check_out);
                forwardButton = itemView.findViewById(R.id.iv_forward);

                ViewUtils.applyFont(nameText);
                ViewUtils.applyFont(companyText);
            }

            public ImageView getCheckOutButton() {
                return checkOutButton;
            }

            public ImageView getCheckInButton() {
                return checkInButton;
            }

            public TextView getStatusText() {
                return statusText;
            }

        }
    }

    /**
     * Opens the registrant detail screen with the row's id, error and this list's parent scope.
     * The result extra is added only in detail-page mode when reached after a check-in (openPlugin
     * false).
     */
    private void openDetail(DataRow registrant, int position, boolean openPlugin) {
        Intent intent = new Intent();
        if ("scanwithdetailpages".equals(checkInType) && !openPlugin) {
            intent.putExtra("result", registrant.getString("result"));
        }
        intent.putExtra("id", registrant.getString("id"));
        intent.putExtra("parenttype", parentType);
        intent.putExtra("parentid", parentId);
        intent.putExtra("error", registrant.getString("error"));
        NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.fragmentNameT, AppPrefs.getRawString("checkin_title_detail"));
    }

    /**
     * With offline usage, the full local "registrant" table is searched; otherwise
     * "tmp_registrant" is used, which the online search path reloads after the server search
     * completes. Deleted rows (isdeleted 0 or NULL kept) are excluded.
     */
    protected String getRegistrantQuery() {
        String databaseTable = "tmp_registrant";
        if (PrefsHelper.OfflineCheckinSync.isOfflineUsage(getContext(), EventManager.getInstance().getEventId())) {
            databaseTable = "registrant";
        }

        // name is built as first name, a space, then last name, with NULLs as "". So firstname
        // NULL and name "Lee" gives " Lee", which onBindViewHolder splits into "" and "Lee". The
        // event id fills %1$s.
        return String.format("SELECT id, IFNULL(firstname, '') || ' ' || IFNULL(name, '') AS name," +
                "company, imageurl, scancode" +
                " FROM " + databaseTable + " WHERE eventid == '%1$s' AND (isdeleted = 0 OR isdeleted IS NULL) ORDER BY firstname, name;", EventManager.getInstance().getEventId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reports the screen view once the hosting activity exists.
        Analytics.trackScreen(this, Analytics.buildScreenName("93", "list", null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which installs the search view and sync
        // item.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            parentType = getArguments().getString("parenttype");
            parentId = getArguments().getString("parentid");
            checkInType = getArguments().getString("checkInType");
            openSearchOnStart = getArguments().getBoolean("intent_extra_open_search", false);
        }
    }

    /**
     * Rebuilds visibleRegistrants from allRegistrants and toggles between the list and the empty
     * view. It does nothing when no adapter or list is loaded yet.
     */
    protected synchronized void filterRegistrants(String filter) {
        // Matching ignores case and spaces: "Ann Lee" becomes "annlee".
        filter = filter.toLowerCase().replace(" ", "");
        List<DataRow> filteredList = new ArrayList<>();

        if (adapter != null && adapter.allRegistrants != null) {
            // A cleared query does not filter; showAllRegistrants alone picks between an empty
            // list and the whole loaded list.
            if (filter.equals("")) {
                if (showAllRegistrants) {
                    adapter.visibleRegistrants = filteredList;
                } else {
                    adapter.visibleRegistrants = adapter.allRegistrants;
                }
                if (adapter.visibleRegistrants.size() == 0) {
                    showEmpty();
                } else {
                    showResults();
                }
            } else {
                // A row matches if the query is inside its company, first+last, or last+first, all
                // lower-cased without spaces. With firstname "Ann" and name "Lee", the queries
                // "annlee", "leeann" and "nle" all match.
                for (Object obj : adapter.allRegistrants) {
                    if (obj instanceof DataRow) {
                        DataRow registrant = (DataRow) obj;
                        String firstName = registrant.getString("firstname", "").toLowerCase().replace(" ", "");
                        String lastName = registrant.getString("name", "").toLowerCase().replace(" ", "");
                        String fullName = firstName + lastName;
                        String reverseFullName = lastName + firstName;
                        String company = registrant.getString("company", "").toLowerCase().replace(" ", "");
                        if (company.contains(filter) ||
                                fullName.contains(filter) ||
                                reverseFullName.contains(filter)) {
                            filteredList.add(registrant);
                        }
                    }
                }
                adapter.visibleRegistrants = filteredList;
                if (filteredList.size() == 0) {
                    showEmpty();
                } else {
                    showResults();
                }
            }
            // Full refresh because the visible list may have been replaced wholesale.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-reads the registrant query and installs a fresh adapter, discarding any previous filter.
     * The empty view is shown for a null or empty result.
     */
    protected void loadRegistrants() {
        List<DataRow> registrants = AppDatabase.rawQueryRows(getRegistrantQuery());
        resultsList.setAdapter(null);
        adapter = new RegistrantAdapter(registrants, this);
        resultsList.setAdapter(adapter);
        if (registrants == null || registrants.isEmpty()) {
            showEmpty();
        } else {
            showResults();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        searchMenuItem = menu.findItem(R.id.search);
        searchMenuItem.setTitle(AppPrefs.getRawString("general_label_search"));
        searchMenuItem.setIcon(ViewUtils.tintDrawable(searchMenuItem.getIcon(), AppPrefs.getInt("navigationColor")));
        // Always shown in the toolbar, and it collapses into an expandable search field.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) searchMenuItem.getActionView();
        searchMenuItem.setVisible(true);
        MenuItem search = menu.findItem(R.id.search);
        // In search-on-start mode the search field is expanded immediately.
        if (openSearchOnStart) {
            search.expandActionView();
        }

        // Adds the refresh item (id 777, handled in onOptionsItemSelected). Its icon shows whether
        // any row in "checkins" still has synced = "0". The menu is built once, so the icon
        // reflects the state at that time.
        if (refreshEnabled) {
            // the sync icon shows whether there are check-ins that are not synced yet
            if (AppDatabase.countWhere("checkins", "synced", "0") > 0) {
                MenuItem menuItem = menu.add(Menu.NONE, 777, Menu.NONE, AppPrefs.getRawString("general_action_refresh_data"));
                menuItem.setIcon(R.drawable.navbar_sync_unsynceditems);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItem menuItem = menu.add(Menu.NONE, 777, Menu.NONE, AppPrefs.getRawString("general_action_refresh_data"));
                menuItem.setIcon(R.drawable.navbar_sync);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does not filter; only clearing the field resets the list, and real
                // searches run on submit.
                if (StringUtil.isBlankOrNull(newText)) {
                    filterRegistrants("");
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Hides the keyboard so the results are not covered.
                final InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(rootView16.getWindowToken(), 0);

                // Offline usage searches locally: reload every row, then filter by the query.
                if (PrefsHelper.OfflineCheckinSync.isOfflineUsage(getContext(), EventManager.getInstance().getEventId())) {
                    loadRegistrants();
                    filterRegistrants(query);
                } else {
                    // Extra registrant fields requested from the server as indexed fields[n]
                    // parameters.
                    List<BasicNameValuePair> uriParams = new ArrayList<>();
                    uriParams.add(new BasicNameValuePair("fields[" + 0 + "]", "registrantmetavalue"));
                    uriParams.add(new BasicNameValuePair("fields[" + 1 + "]", "registrantcategory"));
                    uriParams.add(new BasicNameValuePair("fields[" + 2 + "]", "registranteseatingdata"));

                    // Posts the query to the registrant/checkinsearch endpoint, showing the
                    // inherited progress dialog while it runs. On failure the dialog is dismissed
                    // and the list is left as it was.
                    new RegistrantSearchTask(new ActionCallback() {
                        @Override
                        public void onStarted() {
                            if (progressDialog != null && !progressDialog.isShowing())
                                progressDialog.show();
                        }

                        @Override
                        public void onFailed(String message) {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }

                        @Override
                        public void onCompleted() {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            // Reloads from the local table without a local filter, so the list
                            // shows whatever getRegistrantQuery now returns.
                            loadRegistrants();
                        }
                    }, getActivity(), "registrant/checkinsearch", uriParams).execute(query);
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView16 = inflater.inflate(R.layout.fragment_checkin_search, container, false);
        setupViews(rootView16);
        return rootView16;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Context context = getContext();
        if (context != null) {
            // Pairs with the registration in onViewCreated so the receiver does not outlive the
            // view it updates.
            context.unregisterReceiver(countReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // 777 is the sync item added in onCreateOptionsMenu; the event is still passed to super
        // afterwards.
        if (id == 777) {
            startSync();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the queued operation for one CheckInTag and returns the same tag for onTaskComplete, or
     * null when it cannot proceed.
     */
    @Override
    public Object doTask(String key, Object param) {
        CheckInTag args = (CheckInTag) param;
        // Rows lacking a scan code take it from the local "registrant" table by id. If none is
        // found the task returns null, which onTaskComplete reports as a generic error.
        if (!args.getRegistrant().hasKey("scancode")) {
            DataRow dbRegistrant = AppDatabase.getRowWhere("registrant", "id", args.getRegistrant().getString("id"));
            if (dbRegistrant.hasKey("scancode")) {
                args.getRegistrant().putValue("scancode", dbRegistrant.getString("scancode"));
            } else {
                return null;
            }
        }

        // The operation set in onClick picks checkIn or checkOut for the tag's registrant in this
        // list's parent scope; an unknown operation returns null.
        switch (args.getOperation()) {
            case "OPERATION_CHECK_IN":
                checkIn(parentType, parentId, args.getRegistrant());
                return args;
            case "OPERATION_CHECK_OUT":
                checkOut(parentType, parentId, args.getRegistrant());
                return args;
            default:
                return null;

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        if (context != null) {
            // Broadcast action is the app package name plus ".checkin_count_updated", so only that
            // app-scoped action updates the counters.
            context.registerReceiver(countReceiver, new IntentFilter(context.getPackageName() + ".checkin_count_updated"));
        }
        // Fills the counters once right away, before any broadcast arrives.
        updateCounts();
    }

    /**
     * Interprets the "result" key on the tag's registrant row after doTask; a null result means
     * doTask gave up.
     */
    @Override
    public void onTaskComplete(String key, Object result) {
        if (result == null) {
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong") , Toast.LENGTH_SHORT).show();
        } else {
            CheckInTag args = (CheckInTag) result;
            switch (args.getRegistrant().getString("result", "RESULT_FAILED")) {
                case "RESULT_ALREADY_CHECK_IN":
                case "RESULT_ALREADY_CHECK_OUT":
                case "RESULT_CHECK_IN_SUCCESS":
                case "RESULT_CHECK_OUT_SUCCESS":
                    // Rebinding the changed position lets onBindViewHolder show the stored result
                    // on that row.
                    if (adapter != null) {
                        adapter.notifyItemChanged(args.getPosition());
                    }
                    handleCheckInType(args.getRegistrant(), args.getPosition());
                    startSync();
                    // While online without offline usage, the counters are left for the count
                    // broadcast; otherwise they are recounted here after the sync starts.
                    if (NetworkState.isOnline(getContext()) && !PrefsHelper.OfflineCheckinSync.isOfflineUsage(getContext(), EventManager.getInstance().getEventId())) {

                    } else {
                        updateCounts();
                    }
                    break;

                // Queued operations give no feedback in the list.
                case "RESULT_ADDED_TO_QUEUE":
                    break;

                case "RESULT_FAILED":
                    // A missing error text becomes "", which showErrorFor maps to the generic
                    // message.
                    showErrorFor(args.getRegistrant().getString("error", ""));
                    break;

                case "RESULT_INVALID_REGISTRANT":
                    showError(AppPrefs.getRawString("checkin_label_invalid_code"));
                    break;

                case "RESULT_ACCESS_DENIED":
                // Passing the last-check-in percentage limit is reported the same way as a plain
                // access denial.
                case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
                    showError(AppPrefs.getRawString("checkin_label_access_denied"));
                    break;

                default:
                    Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancelled tasks leave the list and counters unchanged.
     */
    @Override
    public void onTaskCancelled(String key, Object param) {

    }
}
