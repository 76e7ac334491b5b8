/*
 * Shows the events that share the stored access code, with those running today as horizontal cards
 * and the rest as a list grouped under month headings. onCreate reads the event id from
 * EventManager, loads the matching events and splits them by today's date. The list holds a mix of
 * month-label Strings and event rows; the adapter draws each kind differently, and the search box
 * narrows it to matching events by rebuilding the adapter. Tapping an event stores its id in
 * EventManager and opens the splash screen. A banner offers a store link when an app update is
 * reported.
 */
package com.melvovio.app.loopdcontainer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.utils.Attendee;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventLauncher;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.UpdateChecker;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import app.ui.home.EventCardAdapter;
import pager.OverflowPagerBinder;

import cz.intik.overflowindicator.OverflowPagerIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LoopdEventTimelineActivity extends BaseActivity {
   private ListView listView;

   /**
    * Today's date as a yyyyMMdd integer, so plain integer comparison orders dates the same way the
    * calendar does.
    */
   private int today;
   private MenuItem searchItem;
   private EventListAdapter adapter;
   /**
    * Full list in display order: a String month label followed by the DataRow events placed under
    * it.
    */
   private List items = new ArrayList();
   private String accessCode = null;
   private LinearLayout updateBox;
   private TextView updateTextView;
   private Button updateButton;
   /**
    * Events that matched the last non-empty search; the click handler treats a non-empty list here
    * as the one being shown.
    */
   private List filteredItems = new ArrayList();

   /**
    * Day label such as a short weekday name plus day of month, built from a dashed or undashed
    * date string.
    */
   private String formatDayLabel(String start) {
      Date date = parseDate(start);
      return DateFormatter.formatWithPattern(date, "EEE d");
   }
   /**
    * Strips dashes and reads the first 8 digits as year (0-3), month (4-5) and day (6-7); shorter
    * or non-numeric input throws. The deprecated Date constructor takes years since 1900 and a
    * zero-based month, hence the two offsets.
    */
   private Date parseDate(String datestring) {
      String date1 = datestring.replace("-", "");
      int year = Integer.parseInt(date1.substring(0, 4));
      int month = Integer.parseInt(date1.substring(4, 6));
      int day = Integer.parseInt(date1.substring(6, 8));
      return new Date(year - 1900, month - 1, day);
   }
   private String formatMonthLabel(String start) {
      Date date = parseDate(start);
      return DateFormatter.formatWithPattern(date, "MMMM yyyy");
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // The event id is read and then cleared from EventManager before the base onCreate runs, so
      // this screen works from the value captured here.
      this.accessCode = EventManager.getInstance().getEventId();
      this.dateLocale = true;
      EventManager.getInstance().clearEventId();
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.loopd_events);
      ViewUtils.configureDefaultActionBar(this);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      //Now get today date
      Calendar cal = Calendar.getInstance();
      // English locale keeps the digits ASCII so the result can be parsed as an integer below.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
      String todate = dateFormat.format(cal.getTime());
      this.today = Integer.parseInt(todate);

      List<DataRow> events = EventLauncher.queryEventsWithSameAccessCode(this.accessCode, true);
      List<DataRow> runningEvents = new ArrayList<>();

      // Each event gets its venue name copied in as "address", which the list cell and search both
      // read.
      for(DataRow event : events) {
         DataRow venue = AppDatabase.getRowWhere("venues", "eventid", event.getString("id", ""));
         event.values.put("address", venue.getString("name", (String)null));
         // Dashes are removed so "datefrom"/"dateto" compare as yyyyMMdd integers against today; a
         // missing date becomes 0, so such an event is never counted as running.
         int startDate = Integer.parseInt(event.getString("datefrom", "0").replace("-", ""));
         int endDate = Integer.parseInt(event.getString("dateto", "0").replace("-", ""));
         // Running means today falls inside the inclusive start-to-end range; those events go only
         // to the cards, never to the list.
         if (startDate <= this.today && this.today <= endDate) {
            runningEvents.add(event);
         } else {
            String monthLabel = this.formatMonthLabel(event.getString("datefrom"));
            // A month label is added before the first non-running event of that month; later
            // events whose label is already in the list are appended without a new heading.
            if (!this.items.contains(monthLabel)) {
               this.items.add(monthLabel);
            }

            this.items.add(event);
         }
      }

      listView = findViewById(R.id.listView);
      adapter = new EventListAdapter(this, this.items);
      listView.setAdapter(adapter);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> arg0, View view, int position,
                                 long arg3) {
            Object obj = null;
            // The position maps into filteredItems when a search has matches, otherwise into the
            // full list; month labels are not DataRow, so tapping them does nothing.
            if(filteredItems.size() > 0){
               obj = filteredItems.get(position);
            }
            else {
               obj = items.get(position);
            }
            if (obj instanceof DataRow) {
                DataRow row = (DataRow) obj;
               Intent intent = new Intent(LoopdEventTimelineActivity.this, LoopdSplashActivity.class);
               intent.putExtra(LoopdSplashActivity.EXTRA_FROM_EVENT_LIST, true);
               intent.putExtra("eventid", row.getString("id"));
               // The chosen id is stored in EventManager as well as passed in the intent.
               EventManager.getInstance().setEventId(LoopdEventTimelineActivity.this, row.getString("id"));
               LoopdEventTimelineActivity.this.startActivity(intent);
            }
         }
      });

      RecyclerView rvEvents =  findViewById(R.id.recyclerView);
      rvEvents.setHasFixedSize(true);
      LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
      rvEvents.setLayoutManager(layoutManager);
      EventCardAdapter mAdapter = new EventCardAdapter(this, runningEvents);
      rvEvents.setAdapter(mAdapter);

      OverflowPagerIndicator viewPagerIndicator = findViewById(R.id.view_pager_indicator);
      // The page indicator is only wired up when there are at least two running cards to page
      // between; otherwise it is hidden.
      if (runningEvents.size() > 1) {
         viewPagerIndicator.attachToRecyclerView(rvEvents);
         OverflowPagerBinder binder = new OverflowPagerBinder(viewPagerIndicator);
         binder.attach(rvEvents);
      }else {
         viewPagerIndicator.setVisibility(View.GONE);
      }

      updateTextView = findViewById(R.id.text_view_update_text);
      ViewUtils.applyFont(updateTextView);

      updateTextView.setTextColor(AppPrefs.getInt("textcolor"));
      updateTextView.setText(AppPrefs.getRawString("update_app_label_update_available_android"));

      updateButton = findViewById(R.id.button_update_text);
      updateButton.setText(AppPrefs.getRawString("update_app_action_update"));
      updateButton.setTextColor(AppPrefs.getInt("textcolorButtons"));
      updateButton.setBackgroundColor(AppPrefs.getInt("buttonBackgroundColor"));

      updateBox = findViewById(R.id.linear_update_box);

      // The update banner is shown only when UpdateChecker reports a newer version.
      if(UpdateChecker.isUpdateAvailable(this)){
         updateBox.setVisibility(View.VISIBLE);
      }else{
         updateBox.setVisibility(View.GONE);
      }

      updateButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            final String appPackageName = v.getContext().getPackageName();
            try {
               // Tries the store app's market: scheme first; if no activity handles it,
               // ActivityNotFoundException sends the user to the store web page instead.
               startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
               startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
         }
      });
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu_search, menu);
      searchItem = menu.findItem(R.id.search);
      searchItem.setIcon(ViewUtils.tintDrawable(searchItem.getIcon(), AppPrefs.getInt("navigationColor")));
      // COLLAPSE_ACTION_VIEW makes the search field expand from the icon, which triggers the
      // expand/collapse listener below.
      searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

      final SearchView searchView = (SearchView) searchItem.getActionView();
      searchItem.setVisible(true);

      searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
         @Override
         public boolean onMenuItemActionCollapse(MenuItem item) {
            // The top_part view is hidden while searching and shown again when search closes.
            findViewById(R.id.top_part).setVisibility(View.VISIBLE);
            return true; // Return true to collapse action view
         }

         @Override
         public boolean onMenuItemActionExpand(MenuItem item) {
            findViewById(R.id.top_part).setVisibility(View.GONE);
            return true; // Return true to expand action view
         }
      });

      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override
         public boolean onQueryTextSubmit(String query) {
            // Filtering runs on both submit and every keystroke.
            if (adapter != null) {
               adapter.filter(query);
            }
            return true;
         }

         @Override
         public boolean onQueryTextChange(String newText) {
            if (adapter != null) {
               adapter.filter(newText);
            }
            return true;
         }
      });

      return super.onCreateOptionsMenu(menu);
   }

   /**
    * List adapter for the mixed list: DataRow entries get the event cell, anything else (the month
    * labels) is drawn by the base FilterableAdapter.
    */
   private class EventListAdapter extends Attendee.FilterableAdapter {
      private List items;
      private LayoutInflater inflater;

      public EventListAdapter(Context context, List items) {
         super(context, items);
         this.items = items;
         this.inflater = LoopdEventTimelineActivity.this.getLayoutInflater();
      }

      /**
       * Replaces the ListView's adapter with a new one over the given list rather than changing
       * this adapter's data.
       */
      public void updateList(List items) {
         listView.setAdapter(null);
         listView.setAdapter(new EventListAdapter(this.getContext(), items));
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // A fresh cell is inflated for each event row; convertView is not reused.
         Object object = this.items.get(position);
         if (object.getClass() == DataRow.class) {
             DataRow row = (DataRow) object;
            convertView = this.inflater.inflate(R.layout.cell_loopd_event_cell, parent, false);
            TextView text = convertView.findViewById(uk.co.chrisjenx.calligraphy.R.id.text);
            TextView location = convertView.findViewById(R.id.location);
            TextView startDate = convertView.findViewById(R.id.event_start_date);
            TextView endDate = convertView.findViewById(R.id.event_end_date);
            ImageView icon = convertView.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon);
            TextView initial = convertView.findViewById(R.id.initial);
            text.setText(row.getString("name"));

            // The location row is hidden when the event has no "address" key.
            if (row.hasKey("address")) {
               location.setText(row.getString("address"));
            } else {
               convertView.findViewById(R.id.location_wrapper).setVisibility(View.GONE);
            }

            String start = row.getString("datefrom", "");
            String end = row.getString("dateto", "");
            startDate.setText(LoopdEventTimelineActivity.this.formatDayLabel(start));
            // Single-day events show only the start label; otherwise the end label appears under a
            // dash on its own line.
            if (start.equals(end)) {
               endDate.setVisibility(View.GONE);
            } else {
               endDate.setText("-\n" + LoopdEventTimelineActivity.this.formatDayLabel(end));
            }

            // A logo image replaces the initials box; without a logo, initials are shown only when
            // getInitials yields a non-blank result.
            if (row.hasKey("eventlogo")) {
               initial.setVisibility(View.GONE);
               icon.setVisibility(View.VISIBLE);
               ImageUtil.showImage(icon, row.getString("eventlogo"));
            } else {
               icon.setVisibility(View.GONE);
               String init = MiscUtils.getInitials(row.getString("name")).toUpperCase();
               if (!StringUtil.isBlankOrNull(init)) {
                  initial.setVisibility(View.VISIBLE);
                  initial.setText(init);
                  initial.setBackgroundResource(R.drawable.initial_bg_rounded_rectangle);
               }
            }

            return convertView;
         } else {
            return super.getView(position, convertView, parent);
         }
      }

      /**
       * Rebuilds filteredItems from the full list each time: an empty query restores the full
       * list, otherwise events match when name or address contains the query, ignoring case. Month
       * labels never appear in the filtered result.
       */
      public void filter(String query) {
         filteredItems.clear();
         if (query.isEmpty()) {
            updateList(LoopdEventTimelineActivity.this.items);
         } else {
            String lowerQuery = query.toLowerCase();
            for (Object item : LoopdEventTimelineActivity.this.items) {
               if (item instanceof DataRow) {
                   DataRow row = (DataRow) item;
                  if ((row.getString("name") != null && row.getString("name").toLowerCase().contains(lowerQuery)) ||
                          (row.getString("address") != null && row.getString("address").toLowerCase().contains(lowerQuery))) {
                     // contains guards against adding the same row twice.
                     if (!filteredItems.contains(row)) {
                        filteredItems.add(row);
                     }
                  }

               }
               updateList(filteredItems);
            }
         }
      }
   }
}
