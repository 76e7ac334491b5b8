/*
 * Shows a small numbered badge at a point on the floor plan. It uses an inflated layout in place
 * of the base image marker and centers the badge on the point rather than placing a tip on it.
 */
package app.floorplan;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.sisglobalforum20197935.R;

public class SubfloorMarker extends Marker {
    private int label;

    public SubfloorMarker(BaseFragment host, float x, float y, float scale, int label) {
        super(host, x, y, scale);
        this.label = label;
    }

    @Override
    public void addTo(ViewGroup viewGroup, Bitmap image, Matrix mat) {
        LayoutInflater inflater = LayoutInflater.from(host.getActivity());
        // Inflating with attach set to false works even when viewGroup is null; in that case the
        // view is positioned but never added.
        View layout = inflater.inflate(R.layout.marker_subfloorplan, viewGroup, false);
        view = layout;
        view.setTag(this);

        ((TextView) view.findViewById(R.id.name)).setText("" + label);

        updateLayout(mat);
        if (viewGroup != null) {
            try {
                viewGroup.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateLayout(Matrix mat) {
        float scale = getMatrixValue(mat, Matrix.MSCALE_X);
        float leftDelta = getMatrixValue(mat, Matrix.MTRANS_X);
        float topDelta = getMatrixValue(mat, Matrix.MTRANS_Y);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int w = MiscUtils.dpToPx(35, host.getActivity());
        // Both margins subtract half the 35dp side, which centers the badge on the point. If 35dp
        // is 35 px, integer division gives 17, so a point at (100, 100) yields margins 83 and 83.
        lp.setMargins((int) (leftDelta + relX * scale - w / 2), (int) (topDelta + relY * scale - w / 2), 0, 0);
        view.setLayoutParams(lp);
    }
}
