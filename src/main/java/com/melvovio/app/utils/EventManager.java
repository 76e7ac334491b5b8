/*
 * Keeps the current event id in one lazily created shared instance, cached in memory and saved
 * under the "EVENT_ID" preference. Reads fill the cache from that preference when it is empty.
 * Setting a different id updates the cache, calls TCApplication.ensurePubNub, starts a background
 * sync and then saves the id. The event name comes from the event's database row, or the app name.
 */
package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.TCApplication;
import com.melvovio.sisglobalforum20197935.R;
import app.database.AppDatabase;
import appsettings.SharedPrefs;

/**
 * Singleton to hold eventId.
 */
public class EventManager
{
    private static EventManager instance;

    private EventManager()
    {/*Empty Default Constructor*/}

    public static EventManager getInstance()
    {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    private String eventId;

    public void clearEventId()
    {
        // Clearing both the cache and the preference makes the next getEventId return null.
        this.eventId = null;
        SharedPrefs.remove("EVENT_ID");
    }

    public String getEventId()
    {
        // The id is loaded from the preference only when the cache is null.
        if (eventId == null)
            eventId = SharedPrefs.getString("EVENT_ID", null);
        return eventId;
    }

    public void setEventId(final Context context, String eventId)
    {
        // An id equal ignoring case, such as "ABC" after "abc", changes nothing and starts no
        // sync.
        if (getEventId() == null) {
            this.eventId = eventId;
            TCApplication.ensurePubNub(eventId);
            syncEventAsync(context, eventId);
            SharedPrefs.putString("EVENT_ID", eventId);
        } else if (!getEventId().equalsIgnoreCase(eventId)) {
            this.eventId = eventId;
            TCApplication.ensurePubNub(eventId);
            syncEventAsync(context, eventId);
            SharedPrefs.putString("EVENT_ID", eventId);
        }
    }

    private void syncEventAsync(final Context context, final String eventId)
    {
        // On this thread, push registration runs before the meeting sync starts.
        Thread syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PushUtil.registerEventIfNeeded(context, AppConstants.appId, eventId);
                com.melvovio.app.modules.agenda.AgendaManager agendaManager = new com.melvovio.app.modules.agenda.AgendaManager(context);
                agendaManager.startMeetingSync(context);
            }
        });
        syncThread.start();
    }

    public String getEventName(Context context)
    {
        String name;
        // A blank id, not only a null one, skips the lookup.
        if (!StringUtil.isBlankOrNull(getEventId())) {
            name = AppDatabase.getRowWhere("events", "eventid", EventManager.getInstance().getEventId()).getString("name", context.getString(R.string.app_name));
        } else {
            name = context.getString(R.string.app_name);
        }

        return name;
    }
}
