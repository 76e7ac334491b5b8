/*
 * Adds an integer app id to BaseRecord, read from the appid column after id, or parsed from a
 * string by setAppId.
 */
package app.model;

import android.database.Cursor;

public abstract class AppRecord extends BaseRecord
{
    protected int appId;

    public void setAppId(String appId)
    {
        this.appId = Integer.parseInt(appId);
    }

    public AppRecord()
    {
    }

    public AppRecord(Cursor cursor)
    {
        super(cursor);

        try
        {
            this.appId = readInt(cursor, "appid");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }
}
