/*
 * Shows a labeled box on the floor plan that links to another map. The box shows that map's title.
 * When clicked, it opens the floor-plan screen for that map and passes the event id and the
 * route's start and end ids. It replaces the base marker's image view with an inflated layout and
 * uses its own placement.
 */
package app.floorplan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.database.AppDatabase;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.sisglobalforum20197935.R;

public class NextFloorMarker extends Marker implements View.OnClickListener {

    private String mapId;
    private String eventId;
    private String startId;
    private String endId;


    public NextFloorMarker(BaseFragment host, float x, float y, float scale, String mapId, String eventId, String startId, String endId) {
        super(host, x, y, scale);
        this.mapId = mapId;
        this.eventId = eventId;
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    public void addTo(final ViewGroup viewGroup, Bitmap image, Matrix mat) {
        LayoutInflater inflater = LayoutInflater.from(host.getActivity());
        // Inflating with attach set to false takes layout params from viewGroup but leaves the
        // actual adding to the explicit addView call below.
        View layout = inflater.inflate(R.layout.marker_nextfloorplan, viewGroup, false);
        view = layout;
        view.setTag(this);

        // The label is the title of the target map's row, looked up by mapId.
        DataRow event = AppDatabase.getRowWhere("map", "id", mapId);

        ((TextView) view.findViewById(R.id.name)).setText(event.getString("title"));

        updateLayout(mat);
        viewGroup.addView(view);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The four extras carry the event, the target map and the route endpoints to the opened
        // screen.
        Intent intent = new Intent();
        intent.putExtra("eventid", eventId);
        intent.putExtra("mapid", mapId);
        intent.putExtra("startId", startId);
        intent.putExtra("endId", endId);
        // The map row is read again on each click to supply the title of the opened screen.
        DataRow map = AppDatabase.getRowWhere("map", "id", mapId);
        NavigationUtils.openActivity(this.host.getActivity(), intent, NavigationUtils.floorplanFragmentName, map.getString("title"));

    }

    @Override
    public void updateLayout(Matrix mat) {
        float scale = getMatrixValue(mat, Matrix.MSCALE_X);
        float leftDelta = getMatrixValue(mat, Matrix.MTRANS_X);
        float topDelta = getMatrixValue(mat, Matrix.MTRANS_Y);


        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int h = MiscUtils.dpToPx(40, host.getActivity());
        int w = MiscUtils.dpToPx(100, host.getActivity());

        // The 100dp by 40dp box is centered horizontally over the point and sits above it. For
        // example, with 100dp equal to 200 px and 40dp equal to 80 px, a point at screen (500,
        // 300) gives margins 400 and 220.
        lp.setMargins((int) (leftDelta + relX * scale - w/2), (int) (topDelta + relY * scale - h), 0, 0); //tip van de marker in het midden.
        view.setLayoutParams(lp);
    }

}
