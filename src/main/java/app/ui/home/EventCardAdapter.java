/*
 * Shows a list of event rows as tappable cards in a RecyclerView. Each bind reads name, date
 * range, cover photo and app id from the event row, looks up its venue in the local venues table,
 * and wires the card to open the event's splash screen. Views are looked up once per inflated cell
 * in EventCardViewHolder and refilled on every bind.
 */
package app.ui.home;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import appsettings.ControlAppearance;
import app.database.AppDatabase;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EventCardAdapter extends RecyclerView.Adapter<EventCardAdapter.EventCardViewHolder> {

    /**
     * Context, by using this we just know where to get needed resources.
     */
    private Context context;
    /**
     * All events are listed here
     */
    List<DataRow> events;

    /**
     * Constructor of class
     *
     * @param context  Context
     * @param eventRows List of event rows
     */
    public EventCardAdapter(Context context, List<DataRow> eventRows) {
        // Keeps the caller's list itself, so later changes to it appear only after the adapter is
        // notified; it must not be null, since getItemCount reads its size.
        this.events = eventRows;
        this.context = context;
        Calendar cal = Calendar.getInstance();
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(cal.getTime()));
    }

    @Override
    public EventCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_loopd_event_card_timeline, viewGroup, false);
        return new EventCardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final EventCardViewHolder holder, int i) {
        final DataRow event = events.get(i);
        // One database lookup per bind; the location row is shown only when the venue matched by
        // event id has a name.
        DataRow venue = AppDatabase.getRowWhere("venues", "eventid", event.getString("id"));

        // The id is stored on the holder and the listener is replaced on each bind, so a recycled
        // card opens the event it currently shows.
        holder.eventId = event.getString("id");
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null context or event id makes the tap do nothing.
                if (context != null && holder.eventId != null) {
                    Intent intent = new Intent(context, LoopdSplashActivity.class);
                    intent.putExtra(LoopdSplashActivity.EXTRA_FROM_EVENT_LIST, true);
                    intent.putExtra("eventid", holder.eventId);
                    context.startActivity(intent);
                }
            }
        });
        holder.name.setText(event.getString("name"));
        holder.date.setText(StringUtil.formatDateRange(context, event.getString("datefrom"), event.getString("dateto")));
        if (venue != null && venue.hasValue("name")) {
            holder.locationWrapper.setVisibility(View.VISIBLE);
            holder.location.setText(venue.getString("name"));
        } else {
            holder.locationWrapper.setVisibility(View.GONE);
        }
        // Without a cover photo the background falls back to the buttonBackgroundColor setting for
        // this event's app and event id.
        if (event.hasValue("eventcoverphoto")) {
            ImageUtil.showImage(holder.iconBackground, event.getString("eventcoverphoto"));
        } else {
            holder.iconBackground.setBackgroundColor(ControlAppearance.getControlInt("buttonBackgroundColor", event.getString("appid"), event.getString("id")));
        }
        // Every card gets the alpha animation and the live label text; this method does not change
        // their visibility.
        holder.liveIndicator.setAnimation(AnimationUtils.loadAnimation(this.context, R.anim.alpha));
        holder.liveLabel.setText(AppPrefs.getRawString("homescreen_label_live"));

    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Caches the cell's views, found once per inflated layout, plus the id of the event bound to
     * it for the click handler.
     */
    public static class EventCardViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView date;
        TextView location;
        TextView name;
        String eventId;
        ImageView iconBackground;
        ImageView liveIndicator;
        TextView liveLabel;
        LinearLayout locationWrapper;

        public EventCardViewHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.card_view);
            date = (TextView) itemView.findViewById(R.id.event_date);
            name = (TextView) itemView.findViewById(R.id.event_name);
            location = (TextView) itemView.findViewById(R.id.event_location);
            iconBackground = (ImageView) itemView.findViewById(R.id.event_icon_background);
            liveIndicator = (ImageView) itemView.findViewById(R.id.event_live_indicator);
            locationWrapper = (LinearLayout) itemView.findViewById(R.id.event_location_wrapper);
            liveLabel = (TextView)itemView.findViewById(R.id.event_live_label);
        }
    }

}
