/*
 * Shows contact requests from a ContactRequestViewModel in a RecyclerView and lets each be
 * accepted or denied. The view model is created in onCreate, bound and observed in onViewCreated,
 * and detached in onDestroyView, so those calls keep that order; its contact list drives
 * showContacts. Answering a row removes it locally at once, updates the empty state and forwards a
 * refresh result, while errors and status messages come back through the StatusCallback methods as
 * label keys.
 */
package app.contactdetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.networking.view.viewmodel.ContactRequestViewModel;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

import app.contacts.network.StatusCallback;
import appsettings.AppPrefs;

/**
 * The pending contact requests of the event (networking module): each row can be accepted or
 * declined. Opened from the request badge of ContactsHomeFragment.
 */
public class ContactRequestFragment extends BaseFragment implements StatusCallback {

    private ContactRequestViewModel viewModel;
    private ContactRequestAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same view model survives the view being destroyed and
        // rebuilt.
        viewModel = ViewModelProviders.of(this).get(ContactRequestViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_requests, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.applyFontsRecursively((ViewGroup) view);

        adapter = new ContactRequestAdapter();
        RecyclerView list = view.findViewById(R.id.contactRequestList);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setAdapter(adapter);

        // Bound to the view lifecycle rather than the fragment's, so observers stop with the view
        // and a recreated view does not get a second set.
        viewModel.bind(getViewLifecycleOwner(), this);
        viewModel.getContactList().observe(getViewLifecycleOwner(), contacts -> showContacts(contacts));
        // Asks the view model through clearRequests; anything it posts to the contact list reaches
        // showContacts through the observer above.
        loadContacts();
    }

    public void loadContacts() {
        viewModel.clearRequests();
    }

    private void showContacts(List<DataRow> contacts) {
        View view = getView();
        // Updates can arrive after the view is gone; they are then dropped.
        if (view == null) {
            return;
        }
        adapter.setContacts(contacts);
        view.findViewById(R.id.contactRequestEmpty).setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    private void onAnswered(DataRow contact) {
        adapter.remove(contact);
        // A copy is passed because setContacts clears the adapter's own list before adding the
        // rows: handing it that same list would leave it empty.
        showContacts(new ArrayList<>(adapter.contacts));

        Intent result = new Intent();
        result.putExtra("KEY_RESULT", "RESULT_REFRESH");
        forwardResult(Activity.RESULT_OK, result);
    }

    @Override
    public void onError(String message) {
        if (getView() == null) {
            return;
        }
        // message is a label key, shown translated through AppPrefs.
        Toast.makeText(getContext(), AppPrefs.getRawString(message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStatusChanged(String status, boolean active) {
        View view = getView();
        if (view == null) {
            return;
        }
        // The status key becomes the dialog text; DismissDialogListener receives the active flag
        // and this fragment.
        DialogFactory.showDialogWithConfirm(view.getContext(), false, "", AppPrefs.getRawString(status),
                AppPrefs.getRawString("general_alert_button_ok"), new DismissDialogListener(active, this));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with bind in onViewCreated.
        viewModel.detachPresenter();
    }

    public class ContactRequestAdapter extends RecyclerView.Adapter<ContactRequestAdapter.RequestHolder> {

        /**
         * The adapter's own copy of the rows; setContacts and remove change it and redraw the
         * whole list.
         */
        private final List<DataRow> contacts = new ArrayList<>();

        class RequestHolder extends RecyclerView.ViewHolder {
            RequestHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * null is taken as an empty list.
         */
        void setContacts(List<DataRow> rows) {
            contacts.clear();
            if (rows != null) {
                contacts.addAll(rows);
            }
            notifyDataSetChanged();
        }

        void remove(DataRow contact) {
            // Removes the first element equal to contact, so it depends on DataRow equality; a row
            // not in the list leaves it unchanged.
            contacts.remove(contact);
            notifyDataSetChanged();
        }

        /**
         * Both sizes are in pixels and come from the fragment's resources, which this inner class
         * reaches through its enclosing instance.
         */
        public int getScreenWidth() {
            return getDisplayMetrics().widthPixels;
        }

        public int getScreenHeight() {
            return getDisplayMetrics().heightPixels;
        }

        private DisplayMetrics getDisplayMetrics() {
            return getResources().getDisplayMetrics();
        }

        @NonNull
        @Override
        public RequestHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_contact_request, parent, false);
            ViewUtils.applyFontsRecursively((ViewGroup) itemView);
            return new RequestHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RequestHolder holder, int position) {
            final DataRow contact = contacts.get(position);
            View itemView = holder.itemView;

            ((TextView) itemView.findViewById(R.id.contactRequestName)).setText(
                    StringUtil.joinWithSpace(contact.get("firstname"), contact.get("name")));
            ((TextView) itemView.findViewById(R.id.contactRequestInfo)).setText(
                    StringUtil.joinWithSeparator(" at ", contact.get("function"), contact.get("company")));

            // The avatar is loaded by a task posted to the item view, so it runs after binding
            // returns instead of inside it.
            itemView.post(new AvatarLoader(itemView, this, contact));

            TextView accept = itemView.findViewById(R.id.contactRequestAccept);
            accept.setText(AppPrefs.getRawString("networking_label_accept_request"));
            // The row leaves the list as soon as the request is sent, without waiting for any
            // reply.
            accept.setOnClickListener(v -> {
                viewModel.acceptRequest(contact);
                onAnswered(contact);
            });

            TextView deny = itemView.findViewById(R.id.contactRequestDeny);
            deny.setText(AppPrefs.getRawString("networking_label_deny_request"));
            // Deny follows the same path as accept.
            deny.setOnClickListener(v -> {
                viewModel.rejectRequest(contact);
                onAnswered(contact);
            });
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }
    }
}
