/*
 * Renders a mixed list in which String entries become separator headers and Attendee entries
 * become session rows with title, start and end time and speakers. getItemViewType maps each
 * item's runtime class to code 1 or 2, onCreateViewHolder inflates the matching layout for that
 * code, and onBindViewHolder casts the item back by the same code. A zone abbreviation computed
 * once in the constructor is shown under every end time. Tapping a session row opens the session
 * detail screen for that attendee's id.
 */
package app.floorplan;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;

import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.DateUtils3;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.HtmlUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import java.util.List;

public class SessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Object> items;
    private FragmentActivity activity;
    private String sessionPrefix;

    public SessionAdapter(List<Object> items, FragmentActivity activity) {
        this.items = items;
        this.activity = activity;
        // Computed once per adapter from the current event id and put on its own line under every
        // end time, so a change of event needs a new adapter.
        sessionPrefix = DateUtils3.getZoneAbbreviation(EventManager.getInstance().getEventId());
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // Compares exact runtime classes, so a subclass of Attendee does not count as a session
        // row; any other item gets the superclass default type, which neither case in
        // onCreateViewHolder inflates.
        if (item.getClass() == String.class) return 1;
        if (item.getClass() == Attendee.class) return 2;

        return super.getItemViewType(position);
    }


    public class SessionViewHolder extends RecyclerView.ViewHolder {
        private TextView title, startTime, endTime, speakers;

        public SessionViewHolder(View itemView) {
            super(itemView);


            title = itemView.findViewById(R.id.tv_session_title);
            startTime = itemView.findViewById(R.id.tv_session_start_time);
            endTime = itemView.findViewById(R.id.tv_session_end_time);
            speakers = itemView.findViewById(R.id.tv_session_speakers);

            ViewUtils.applyFont(title);
            ViewUtils.applyFont(startTime);
            ViewUtils.applyFont(endTime);
            ViewUtils.applyFont(speakers);


            // Date and location are not shown in this list
            itemView.findViewById(R.id.tv_session_date).setVisibility(View.GONE);
            itemView.findViewById(R.id.tv_session_location).setVisibility(View.GONE);
        }
    }

    class SeparatorViewHolder extends RecyclerView.ViewHolder {

        private TextView title;

        public SeparatorViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(uk.co.chrisjenx.calligraphy.R.id.text);
            ViewUtils.applyFont(title);
            // Colors the same text view that title holds; the separatorTextColor set just below
            // runs later, so it is the text color that remains.
            ViewUtils.setTextColorById(uk.co.chrisjenx.calligraphy.R.id.text, AppPrefs.getInt("navbarColor"), itemView);
            title.setBackgroundColor(AppPrefs.getInt("seperatorBackgroundColor"));
            title.setTextColor(AppPrefs.getInt("separatorTextColor"));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                // Case values must match the codes from getItemViewType: 1 for String separators,
                // 2 for Attendee sessions.
                view = inflater.inflate(com.melvovio.sisglobalforum20197935.R.layout.separator, parent, false);
                viewHolder = new SeparatorViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.session_list_ask_a_question_item, parent, false);
                viewHolder = new SessionViewHolder(view);
                break;
        }
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        String title;

        switch (holder.getItemViewType()) {
            case 1:
                // The cast holds because type 1 is only given to String items.
                title = (String) items.get(position);
                SeparatorViewHolder separatorHolder = (SeparatorViewHolder) holder;
                separatorHolder.title.setText(title);

                break;
            case 2:

                Attendee attendee = (Attendee) items.get(position);
                SessionViewHolder sessionHolder = (SessionViewHolder) holder;

                // Html.fromHtml turns the HTML title into plain text, so entities and tags do not
                // appear in the row.
                String sessionTitle = HtmlUtils.nullToEmpty(Html.fromHtml(attendee.getTitle())
                        .toString());
                sessionHolder.title.setText(sessionTitle);

                String sTime = attendee.getSubtitle();
                if (!StringUtil.isBlankOrNull(sTime)) {

                    // The subtitle must hold at least one '-', since index 1 is read; e.g. '9:00 -
                    // 10:00' gives start '9:00' and end '10:00', and the end is then joined with
                    // sessionPrefix on a new line. Parts after a second '-' are ignored.
                    String sessionTimes[] = sTime.split("-");

                    String startTime = sessionTimes[0].trim();
                    String endTime = sessionTimes[1].trim();
                    endTime = StringUtil.joinWithSeparator("\n", endTime, sessionPrefix);

                    sessionHolder.startTime.setText(startTime);
                    sessionHolder.endTime.setText(endTime);

                } else {
                    // Cleared because holders are recycled; without this a row with no times would
                    // show the times of an earlier row.
                    sessionHolder.startTime.setText("");
                    sessionHolder.endTime.setText("");
                }

                //Label speakers
                if (attendee.getSubtitle2() == null) {
                    sessionHolder.speakers.setVisibility(View.GONE);
                } else {
                    String speakersText = HtmlUtils.nullToEmpty(Html
                            .fromHtml(attendee.getSubtitle2())
                            .toString());
                    sessionHolder.speakers.setVisibility(View.VISIBLE);
                    sessionHolder.speakers.setText(speakersText);
                }

                // The listener reads the attendee back from the tag rather than from a captured
                // variable; a new listener is set on every bind.
                sessionHolder.itemView.setTag(attendee);

                sessionHolder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Object obj = v.getTag();
                        if (obj.getClass() == Attendee.class) {

                            Attendee attendee = (Attendee) obj;

                            // Both branches open the same session detail screen with the attendee
                            // id; only when launcher '107' exists is the isFromAgenda flag added.
                            if (LauncherModules.hasLauncher("107")) {
                                Intent intent = new Intent();
                                intent.putExtra("id", attendee.getId());
                                intent.putExtra("isFromAgenda", true);
                                NavigationUtils.openActivity(activity, intent, NavigationUtils.sessionDetailFragment, AppPrefs.getRawString("session_title_detail"));
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("id", attendee.getId());
                                NavigationUtils.openActivity(activity, intent, NavigationUtils.sessionDetailFragment, AppPrefs.getRawString("session_title_detail"));
                            }
                        }

                    }
                });

                break;
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


}
