/*
 * Root of the record classes: holds the integer id and supplies the column readers that subclass
 * constructors use to fill fields from a Cursor row.
 */
package app.model;

import android.database.Cursor;

public abstract class BaseRecord
{
    protected int id;

    protected boolean readBoolean(Cursor cursor, String columnName, boolean defaultValue)
    {
        String value = readString(cursor, columnName);

        if(value == null)
        {
            return defaultValue;
        }

        // Only "1" is true; a null column comes back from readString as empty and so gives false.
        return value.equals("1");
    }

    protected int readInt(Cursor cursor, String columnName)
    {
        String value = readString(cursor, columnName);

        if (value == null || value.isEmpty())
        {
            return 0;
        }

        // Non-integer text such as "2.5" throws NumberFormatException; the Cursor constructors
        // catch it and leave the field at 0.
        return Integer.parseInt(value);
    }

    public void setId(String id)
    {
        this.id = Integer.parseInt(id);
    }

    protected String readString(Cursor cursor, String columnName)
    {
        int columnIndex = cursor.getColumnIndex(columnName);
        return cursor.isNull(columnIndex) ? "" : cursor.getString(columnIndex);
    }

    public BaseRecord()
    {
    }

    public BaseRecord(Cursor cursor)
    {
        try
        {
            this.id = readInt(cursor, "id");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
