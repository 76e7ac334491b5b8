package app.floorplan;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;

import app.database.AppDatabase;

import java.util.ArrayList;

/*
NOTES:
MapLinkMarker => Markers that link to a child map
ExhibitorMarker => Markers on Bravano
 */
public class MapMarkerLoader extends Thread
{
    public interface OnMarkersLoadedListener
    {
        void onMarkersLoaded(ArrayList<Marker> markers);
    }


    private BaseFragment activity;
    private OnMarkersLoadedListener listener;
    private String mapId;
    private float scale;

    private ArrayList<Marker> markers = new ArrayList<>();

    public MapMarkerLoader(BaseFragment activity, OnMarkersLoadedListener listener, String mapId, String mapRealHeight, float scale)
    {
        this.activity = activity;
        this.listener = listener;
        this.mapId = mapId;//The main map we're drawing.
        this.scale = scale;
    }

    @Override
    public void run()
    {
        super.run();

        //First add the markers of the child maps
        for (DataRow row : AppDatabase.queryWhere("map", "parentId", mapId))
        {
            markers.add(new MapLinkMarker(activity, row, "x", "y", scale));
        }

        //Next add the exhibitor markers
        for (DataRow row : AppDatabase.queryWhere("bravano", "mapid", mapId))
        {
            //Skip bravano without a position on the map
            final Marker marker = new ExhibitorMarker(activity, row, "x1", "y1", scale);
            if (marker.relX == 0 || marker.relY == 0)
                continue;
            markers.add(marker);
        }

        //Session markers, one per location
        for (DataRow row : AppDatabase.rawQueryRows(String.format("SELECT * FROM sessions WHERE mapid == '%1$s' GROUP BY location",
                mapId == null ? null : mapId.replace("'", "''"))))
        {
            final Marker marker = new SessionMarker(activity, row, "xpos", "ypos", scale);
            if (marker.relX == 0 || marker.relY == 0)
                continue;
            markers.add(marker);
        }


        if(listener != null)
        {
            listener.onMarkersLoaded(markers);
        }
    }
}
