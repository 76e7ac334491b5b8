/*
 * A marker on a map that opens another map in the map fragment. It passes the target map id, its
 * event id and the doNotRemoveSelection flag, and uses the link title as the screen title.
 */
package app.floorplan;

import android.content.Intent;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.NavigationUtils;

import java.util.ArrayList;

public class MapLinkMarker extends Marker
{

    public String mapId;
    public String eventId;
    public String title;

    public MapLinkMarker(BaseFragment activity, DataRow row, String columnForRelX, String columnForRelY, float scale)
    {
        super(activity, row, columnForRelX, columnForRelY, "title", scale);

        mapId = row.getString("id");
        eventId = row.getString("eventid");
        title = row.getString("title");
    }

    @Override
    public void onTapped() {
        // Base tap handling runs first, then navigation to the linked map.
        super.onTapped();

        Intent intent = new Intent();
        intent.putExtra("mapid", mapId);
        intent.putExtra("eventid", eventId);
        intent.putExtra("doNotRemoveSelection", true);
        NavigationUtils.openActivity(host.getActivity(), intent, NavigationUtils.fragmentNameMap, title);
    }

    public void openMap(ArrayList<String> groupIds)
    {
        Intent intent = new Intent();
        intent.putExtra("mapid", mapId);
        intent.putExtra("eventid", eventId);
        intent.putExtra("doNotRemoveSelection", true);
        // The group id list is attached only when one is given; a null list opens the map exactly
        // as onTapped does.
        if (groupIds != null)
            intent.putExtra("groupid", groupIds);
        NavigationUtils.openActivity(host.getActivity(), intent, NavigationUtils.fragmentNameMap, title);
    }
}
