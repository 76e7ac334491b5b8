/*
 * Places a floor-plan marker as a child view over a zoomable image and keeps it aligned with the
 * image. Each marker stores its point divided by the scale given at construction, so the point
 * stays in unscaled image space. addTo builds the view and adds it to the group. updateLayout
 * turns the stored point into screen margins using the matrix's scale and translation, so it must
 * run again with each new matrix to keep the view in place. The view is tagged with its marker, so
 * code that holds only the view can get back to the marker.
 */
package app.floorplan;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import appsettings.AppPrefs;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

public class Marker {
    public float relX;
    public float relY;
    public View view;
    public BaseFragment host;
    public String contentDescription;

    public Marker(final BaseFragment host, float x, float y, float scale) {
        this.host = host;
        // Dividing by scale converts a screen-space point into image space; for example, x 300 at
        // scale 1.5 gives relX 200.
        relX = x / scale;
        relY = y / scale;
        contentDescription = "marker";
    }

    public Marker(BaseFragment host, DataRow poi, String xs, String ys, String description, float scale) {
        this.host = host;
        // Float.parseFloat throws on a null or non-numeric value, so a row with a bad coordinate
        // fails construction.
        float x = Float.parseFloat(poi.getString(xs));
        float y = Float.parseFloat(poi.getString(ys));
        relX = x / scale;
        relY = y / scale;
        contentDescription = poi.getStringOrDefault(description, "");
    }

    /**
     * Empty in this class; a subclass can override it to react to taps.
     */
    public void onTapped() {

    }

    public void addTo(final ViewGroup viewGroup, Bitmap image, Matrix mat) {
        // Without a host or its activity no view is built and view keeps its previous value, so
        // updateLayout must not be called after such an add.
        if (host != null && host.getActivity() != null) {
            try {
                ImageView imageView = new ImageView(host.getActivity());
                // A non-blank navigationMarker preference selects a remote image; otherwise the
                // bundled marker is used, tinted with the action bar color.
                String url = AppPrefs.getString("navigationMarker");
                if (StringUtil.isBlankOrNull(url)) {
                    imageView.setImageDrawable(ViewUtils.tintDrawable(TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite), AppPrefs.getInt("actionbarBackgroundColor")));
                } else {
                    // The bitmap arrives later through the callback, so the view is positioned and
                    // added before it has any content.
                    ImageUtil.loadBitmapAsync(url, bitmap -> applyBitmap(imageView, bitmap));
                }
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                view = imageView;
                // Tagging the view with this marker lets tap handlers recover the marker from the
                // view.
                view.setTag(this);
                view.setContentDescription(contentDescription);
                updateLayout(mat);
                // Only the group itself is marked as not important for accessibility; the marker
                // keeps its own content description.
                viewGroup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                viewGroup.addView(view);
            } catch (Exception e) {
                // A failure while building the view is only logged, and the marker may be left
                // without a view in the group.
                e.printStackTrace();
            }
        }
    }

    private static void applyBitmap(final ImageView imageView, final Bitmap bitmap) {
        // A null bitmap falls back to the same tinted default drawable that is used when no URL is
        // set.
        if (bitmap == null) {
            imageView.setImageDrawable(ViewUtils.tintDrawable(TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite), AppPrefs.getInt("actionbarBackgroundColor")));
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    public void updateLayout(Matrix mat) {
        float scale = getMatrixValue(mat, Matrix.MSCALE_X);
        float leftDelta = getMatrixValue(mat, Matrix.MTRANS_X);
        float topDelta = getMatrixValue(mat, Matrix.MTRANS_Y);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int markersize = MiscUtils.dpToPx(30, host.getActivity());
        int markerbottom = MiscUtils.dpToPx(20, host.getActivity());
        // Left is shifted by half the 20dp width and top by the full 30dp height. For example,
        // with translation 50, scale 2, relX 100 and 20dp equal to 40 px, left = 50 + 200 - 20 =
        // 230.
        rlp.setMargins((int) (leftDelta + relX * scale - markerbottom / 2), (int) (topDelta + relY * scale - markersize), 0, 0); //tip van de marker staat in het midden.
        view.setLayoutParams(rlp);
    }

    public float getMatrixValue(Matrix mat, int index) {
        // With no matrix, every index reads as 1, so scale is 1 and both offsets are 1 pixel.
        if (mat == null) {
            return 1.0f;
        }
        float[] values = new float[9];
        mat.getValues(values);
        // index must be one of the Matrix value constants, which range from 0 to 8.
        return values[index];
    }

    public void removeFromParent() {
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

        }
        // After this, view is null, so addTo must run again before updateLayout is called.
        view = null;
    }

    /**
     * Plain Euclidean distance in unscaled image space, so x and y must be in that same space. For
     * example, (3, 4) against relX 0, relY 0 gives 5.
     */
    public Float distanceTo(float x, float y) {
        float x1 = x - relX;
        float y1 = y - relY;
        float distance = (float) Math.sqrt(x1 * x1 + y1 * y1);
        return distance;
    }
}
