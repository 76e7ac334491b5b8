package com.melvovio.app.loopdcontainer;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import appsettings.AppPrefs;
import appsettings.ControlAppearance;
import app.database.AppDatabase;

import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventLauncher;
import image.ImageUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EventCardAdapter extends RecyclerView.Adapter<EventCardAdapter.ViewHolder> {
    private List<DataRow> events;

    // current date as yyyyMMdd
    int todayDate;
    private Context context;

    private OnDeleteListener deleteListener;

    // controls if eventcard is in deletemode
    private boolean deleteMode = false;

    public EventCardAdapter(Context context, List<DataRow> events, OnDeleteListener delete) {
        this.events = events;
        this.context = context;
        deleteListener = delete;

        // Look up the LIVE label
        AppPrefs.getRawString("homescreen_label_live");

        // Create date object
        Calendar cal = Calendar.getInstance();

        //Get the date in yyyymmdd format in english locale
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        todayDate = Integer.parseInt(sdf.format(cal.getTime()));
    }

    private int parseDate(String dateString) {
        dateString = dateString.replace("-", "");
        int date = Integer.parseInt(dateString);
        return date;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_loopd_event_card, parent, false);
        return new ViewHolder(view);
    }

    public void disableDeleteMode(){
        deleteMode = false;
        notifyDataSetChanged();
    }

    public void setEvents(List<DataRow> list){
        this.events = list;

    }

    // Redraws the cards after setEvents
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Find the current live event.
     *
     * @return index of the live event in events or 0 if none are found
     */
    public int findLiveEventIndex() {
        //First check if there are any events
        if (events.size() == 0) {
            return 0;
        }

        //Loop through the events end find if one is live
        int index = -1; //Return value if no item was found

        for (int i = 0; i < events.size(); i++) {
            //Get event
            DataRow event = events.get(i);

            //Get the start and end date from the event
            int startDate = parseDate(event.getOrDefault("datefrom", "0"));
            int endDate = parseDate(event.getOrDefault("dateto", "0"));

            //Check if the event is live
            if (startDate <= todayDate && endDate >= todayDate) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return 0;
        } else {
            return index;
        }
    }

    // Holds the views of an event card
    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        LinearLayout liveContainer;
        TextView dateText;
        TextView nameText;
        TextView liveLabel;
        ImageView iconImage;
        TextView initialText;
        ImageView liveIndicator;
        ImageView iconBackground;
        ImageView deleteButton;
        String eventId;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            dateText = (TextView) itemView.findViewById(R.id.event_date);
            nameText = (TextView) itemView.findViewById(R.id.event_name);
            liveLabel = (TextView) itemView.findViewById(R.id.event_live_label);
            iconImage = (ImageView) itemView.findViewById(R.id.event_icon);
            initialText = (TextView) itemView.findViewById(R.id.tv_initial);
            liveIndicator = (ImageView) itemView.findViewById(R.id.event_live_indicator);
            iconBackground = (ImageView) itemView.findViewById(R.id.event_icon_background);
            liveContainer = (LinearLayout) itemView.findViewById(R.id.event_live);
            deleteButton = (ImageView) itemView.findViewById(R.id.event_delete);
        }

    }

    // return the size of your dataset
    @Override
    public int getItemCount() {
        return events.size();
    }

    // Bind the event data to the card views
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final DataRow event = events.get(position);

        holder.eventId = event.get("id");
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context != null && holder.eventId != null) {
                    EventLauncher.openEvent(context, holder.eventId, false);
                }
            }
        });

        //Get the text for the name and set it on the view
        holder.nameText.setText(event.get("name"));

        //Get a formatted string for the date and set it on the view
        holder.dateText.setText(StringUtil.formatDateRange(context, event.get("datefrom"), event.get("dateto")));

        //Show if the event is live
        int startDate = parseDate(event.getOrDefault("datefrom", "0"));
        int endDate = parseDate(event.getOrDefault("dateto", "0"));

        if (startDate <= todayDate && todayDate <= endDate) {
            holder.liveLabel.setText(AppPrefs.getRawString("homescreen_label_live"));
            holder.liveContainer.setVisibility(View.VISIBLE);
        } else {
            holder.liveContainer.setVisibility(View.GONE);
        }

        if (event.has("eventcoverphoto")) {
            ImageUtil.showImage(holder.iconBackground, event.get("eventcoverphoto"));
        } else {
            // Reset image
            holder.iconBackground.setImageResource(0);
            int color = ControlAppearance.getControlInt("buttonBackgroundColor", event.get("appid"), event.get("id"));
            holder.iconBackground.setBackgroundColor(color);
        }

        if (event.has("imageurl")) {
            holder.initialText.setVisibility(View.GONE);
            holder.iconImage.setVisibility(View.VISIBLE);
            ImageUtil.showImage(holder.iconImage, event.get("imageurl"));
        } else {
            holder.iconImage.setVisibility(View.GONE);
            holder.initialText.setVisibility(View.VISIBLE);

            String init = MiscUtils.getInitials( event.get("name")).toUpperCase();
            if(!StringUtil.isBlankOrNull(init)){
                holder.initialText.setText(init);
                holder.initialText.setBackgroundResource(R.drawable.initial_bg_rounded_rectangle);
            } else {
                holder.initialText.setText("");
            }

        }

        //Make the animation for the live indicator
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha);
        holder.liveIndicator.setAnimation(anim);

        // Show delete button if the component is in delete mode.
        if (deleteMode) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setContentDescription(AppPrefs.getRawString("general_action_delete"));
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset the event's timestamp and event call flag
                    ContentValues newValue = new ContentValues();
                    newValue.put("timestamp", "0");
                    newValue.put("datafromgeteventcall", "0");
                    AppDatabase.updateRows("events", newValue, "id = ?", new String[]{holder.eventId});

                    // Delete the event launcher
                    AppDatabase.deleteByColumn("launchers", "eventid", holder.eventId);

                    if (deleteListener != null){
                        deleteListener.onDelete();
                    }
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
    }

    public void enableDeleteMode() {
        deleteMode = true;
        notifyDataSetChanged();
    }

    public interface OnDeleteListener {
        void onDelete();
    }


}
