/*
 * Adds an event id read from the eventid column; with no no-arg constructor, every subclass must
 * be built from a Cursor row.
 */
package app.model;

import android.database.Cursor;

public abstract class EventRecord extends BaseRecord
{
    protected int eventId;


    public EventRecord(Cursor cursor)
    {
        super(cursor);

        try
        {
            this.eventId = readInt(cursor, "eventid");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public int getEventId()
    {
        return this.eventId;
    }
}
