/*
 * Shows one leaderboard registrant's profile and lets the user report that registrant. onCreate
 * reads the "id" argument, starts a LoadUserTask that fetches the registrant off the main thread,
 * and gets a ReportViewModel scoped to the activity. When the task finishes, bindUser stores the
 * result in loadedUser and fills the view. If the view does not exist yet, onViewCreated binds the
 * stored result later, so both orders of load completion and view creation end in a bind. The
 * fragment is retained across configuration changes, so the loaded data outlives a rebuilt view.
 */
package app.leaderboard;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import appsettings.AppPrefs;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityFeed1.ReportDialog;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;
import inbox.LoginManager;
import viewmodel.ReportViewModel;

import java.lang.ref.WeakReference;

public class UserDetailFragment extends BaseFragment {

    /**
     * Background load started in onCreate, held so a running load can be cancelled before another
     * starts.
     */
    private LoadUserTask loadTask;
    private ReportViewModel viewModel;
    private String userId;
    /**
     * Last result handed to bindUser, possibly null, kept so onViewCreated can bind it again after
     * the view is recreated.
     */
    private DataRow loadedUser;

    private void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Fills the detail view from a registrant row. A null row, or a row without "id", counts as
     * not found. When online the screen is closed, and when offline a connection dialog is shown
     * instead, since the network may be the cause.
     */
    private void bindUser(final DataRow user) {
        loadedUser = user;
        // Without a view the row is only cached here, and onViewCreated calls back once the layout
        // exists.
        if (getView() == null) {
            return;
        }
        if (user == null || !user.has("id")) {
            AppConstants.Logger.log("TC: Leaderboard", "No data found");
            if (NetworkState.isOnline(getContext())) {
                goBack();
            } else {
                showConnectionError();
            }
            return;
        }

        int textColor = AppPrefs.getColor("textcolor");

        // The loading spinner gives way to the details block only after a valid row arrives.
        getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
        getView().findViewById(R.id.view_details).setVisibility(View.VISIBLE);

        String username = user.get("firstname");
        String lastname = user.get("name");

        // With no image URL, the picture view is hidden and the initials of the first name and
        // name are shown in its place.
        if (user.has("imageurl")) {
            RoundedImageView profile = getView().findViewById(R.id.iv_profile_picture);
            ImageUtil.showImage(profile, user.values.get("imageurl"));
            profile.setContentDescription(AppPrefs.getTranslation("general_label_image"));
        } else {
            getView().findViewById(R.id.iv_profile_picture).setVisibility(View.GONE);
            TextView initial = getView().findViewById(R.id.tv_initial);
            initial.setVisibility(View.VISIBLE);
            initial.setTextColor(textColor);
            initial.setText(StringUtil.initials(username, lastname));
        }

        TextView name = getView().findViewById(R.id.tv_name);
        name.setTextColor(textColor);
        // The parts are joined with a space only after a present first name. For example, "Ann"
        // and "Lee" give "Ann Lee", name alone gives "Lee", and both blank give an empty label.
        StringBuilder nameString = new StringBuilder();
        if (!StringUtil.isBlankOrNull(username)) {
            nameString.append(username);
            nameString.append(" ");
        }
        if (!StringUtil.isBlankOrNull(lastname)) {
            nameString.append(lastname);
        }

        name.setText(nameString);

        TextView detail = getView().findViewById(R.id.tv_detail);
        detail.setTextColor(textColor);
        // Function and company are separated by ", " only when both are non-blank, and either one
        // alone is shown without a separator.
        StringBuilder detailString = new StringBuilder();
        if (!StringUtil.isBlankOrNull(user.get("function"))) {
            detailString.append(user.get("function"));
        }
        if (!StringUtil.isBlankOrNull(user.get("company"))) {
            if (detailString.length() > 0) {
                detailString.append(", ");
            }
            detailString.append(user.get("company"));
        }

        detail.setText(detailString.toString());
        if (user.has("country")) {
            ViewUtils.addClickableCellToContainer(getView(), user.get("country"), null, ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_flag, AppPrefs.getColor("actionImageOverlayColor")));
        }


        // The report action is offered only for other registrants, not when the shown id equals
        // the logged-in registrant's id.
        if (!user.get("id").equals(LoginManager.getRegistrantId(getActivity()))) {
            ViewUtils.addClickableCellToContainer(getView(), AppPrefs.getTranslation("general_label_reportuser"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is stored in the shared view model before the dialog opens, and the
                    // dialog is given the row read back from there.
                    UserDetailFragment.this.viewModel.setSelectedUser(user);
                    new ReportDialog(getActivity(), UserDetailFragment.this.viewModel.getSelectedUser(), progressDialog).show();
                }
            }, ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_acces_denied_white, AppPrefs.getColor("actionImageOverlayColor"))).setBackgroundDrawable(ViewUtils.getDefaultBackground());
        }

        // Fonts are applied last so that the cells added above are included.
        ViewUtils.applyFontsRecursively((ViewGroup)getView());
    }

    /**
     * Shows a connection alert with an empty title. Pressing OK dismisses it and leaves the
     * screen.
     */
    private void showConnectionError() {
        //show an error and go back once OK is pressed
        InfoDialog.PositiveListener listener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(final View dialog, final InfoDialog parent) {
                parent.dismiss();
                UserDetailFragment.this.goBack();
            }
        };

        DialogFactory.showDialogWithConfirm(getActivity(), false, "", AppPrefs.getTranslation("general_alert_message_please_check_your_connection"),
                AppPrefs.getTranslation("general_alert_button_ok"), listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps userId, loadTask and loadedUser across configuration
        // changes, so the load is not restarted when only the view is rebuilt.
        setRetainInstance(true);

        // A missing or blank id closes the whole activity, since there is nothing to load.
        userId = getArguments().getString("id");
        if (StringUtil.isBlankOrNull(userId)) {
            getActivity().finish();
        } else {
            if (loadTask != null) {
                //cancel previous load if still running
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new LoadUserTask(this);
            loadTask.execute(userId);
        }
        // The view model comes from the activity's provider, so it is shared with anything else in
        // that activity that requests ReportViewModel.
        ViewModelProvider factory = (ViewModelProviders.of(getActivity()));
        this.viewModel = factory.get(ReportViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The screen name carries the registrant id, so each profile view is tracked with its own
        // id.
        Analytics.trackScreen(this, Analytics.buildScreenName("104", "detail", userId));
        return inflater.inflate(R.layout.layout_user_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On a recreated view, a result that arrived earlier is bound again, because the task
        // delivers its result only once.
        if (loadedUser != null) {
            bindUser(loadedUser);
        }
    }

    /**
     * Loads a registrant row on a background thread and hands it to the fragment on the main
     * thread. It holds the fragment only weakly, so the task does not keep a destroyed fragment
     * alive.
     */
    private static class LoadUserTask extends AsyncTask<String, Void, DataRow> {

        private WeakReference<UserDetailFragment> activityRef;

        private LoadUserTask(UserDetailFragment parent) {
            activityRef = new WeakReference<>(parent);
        }


        @Override
        protected DataRow doInBackground(String... strings) {
            // Returns null, which bindUser treats as not found, if the fragment has been collected
            // or has no context.
            UserDetailFragment parent = activityRef.get();
            if (parent == null) {
                return (null);
            }
            Context context = parent.getContext();
            if (context == null) {
                return (null);
            }
            // The application context is passed so the loader gets no reference to the activity.
            return (new leaderboard.LeaderboardLoader().getRegistrant(context.getApplicationContext(), strings[0]));
        }

        @Override
        protected void onCancelled(DataRow dataRow) {
            super.onCancelled(dataRow);
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().bindUser(dataRow);
        }

        @Override
        protected void onPostExecute(DataRow dataRow) {
            super.onPostExecute(dataRow);
            // Nothing is bound if the fragment has already been garbage collected.
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().bindUser(dataRow);
        }
    }

}
