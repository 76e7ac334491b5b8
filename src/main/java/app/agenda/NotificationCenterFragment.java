package app.agenda;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.EventManager;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import app.model.Message2;
import appsettings.AppPrefs;

/**
 * The notification centre: the event's notifications, that is the messages of its notification
 * conversation (messagingsettings.conversationid), newest first, each once (an event resync stores
 * the user's rows again). A tap marks one read and opens
 * what it links to (NotificationAdapter); the list is read again when the screen shows again.
 */
public class NotificationCenterFragment extends BaseFragment {

    private NotificationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification_center, container, false);
        RecyclerView list = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new NotificationAdapter(getActivity());
        list.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        String eventId = EventManager.getInstance().getEventId();
        String conversationId = AppDatabase.getRowWhere("messagingsettings", "eventid", eventId).getString("conversationid");
        List<Message2> messages = new ArrayList<>();
        if (conversationId != null) {
            Cursor c = AppDatabase.rawQuery("SELECT * FROM conversationmessage WHERE conversationid = ? AND isdeleted = '0' GROUP BY id ORDER BY timestamp + 0 DESC",
                    new String[]{conversationId});
            try {
                while (c.moveToNext())
                    messages.add(new Message2(c));
            } finally {
                c.close();
            }
        }
        adapter.setItems(messages);
        adapter.notifyDataSetChanged();
        TextView empty = (TextView) rootView.findViewById(R.id.no_content_text);
        empty.setText(AppPrefs.getRawString("messaging_label_empty_inbox_text"));
        empty.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
