/*
 * Places an exhibitor's pin on the floor plan and opens that exhibitor's detail screen when the
 * pin is tapped. The constructor keeps the row's id and name. addTo inflates the pin, colours its
 * label and icon from the app preferences, positions it through updateLayout and attaches it to
 * the plan's layout. updateLayout dereferences view, so it can only run once addTo has assigned
 * it. After that it can be called again with a new plan matrix to move the pin to match.
 */
package app.floorplan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import appsettings.AppPrefs;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.sisglobalforum20197935.R;

public class ExhibitorMarker extends Marker implements View.OnClickListener
{
    private String exhibitorId;
    private String name;

    public ExhibitorMarker(BaseFragment activity, DataRow row, String columnForRelX, String columnForRelY, float scale)
    {
        super(activity, row, columnForRelX, columnForRelY, "name", scale);

        exhibitorId = row.getString("id");
        name = row.getString("name");
    }

    /**
     * Callback target for the asynchronous icon load. A null bitmap falls back to the same tinted
     * default pin used when no custom marker image is configured.
     */
    private static void applyBitmap(final ImageView iv, final Bitmap b)
    {
        if (b == null)
        {
            Drawable defaul = TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite);
            iv.setImageDrawable(ViewUtils.tintDrawable(defaul, AppPrefs.getInt("actionbarBackgroundColor")));
        }
        else
        {
            iv.setImageBitmap(b);
        }
    }

    @Override
    public void addTo(ViewGroup layout, Bitmap src, Matrix matrix)
    {
        // Without a host fragment or an attached activity there is no context to inflate with, so
        // the pin is not added and view stays unset.
        if (host == null)
            return;

        FragmentActivity activity = host.getActivity();
        if (activity == null)
            return;


        view = LayoutInflater.from(activity).inflate(R.layout.marker_exhibitor, layout, false);

        // The tag lets code that holds only the view get back to its marker object.
        view.setTag(this);

        TextView tvname = view.findViewById(R.id.name);
        tvname.setText(name);

        //change color
        tvname.setTextColor(AppPrefs.getInt("actionbarContentColor"));
        Drawable bgdrawable = tvname.getBackground();
        if (bgdrawable != null) {
            // The label background is cast to GradientDrawable so its fill can take the action bar
            // background colour behind text drawn in the action bar content colour.
            GradientDrawable gradientDrawable = (GradientDrawable) bgdrawable;
            gradientDrawable.setColor(AppPrefs.getInt("actionbarBackgroundColor"));
        }

        ImageView image = view.findViewById(R.id.image);
        String navigationMarker = AppPrefs.getString("navigationMarker");
        // A blank navigationMarker preference means the default pin tinted with the action bar
        // colour. Otherwise the configured image is loaded asynchronously and applied by
        // applyBitmap when it arrives.
        if (StringUtil.isBlankOrNull(navigationMarker))
        {
            Drawable defaul = TCApplication.getInstance().getResources().getDrawable(R.drawable.floorplanmarkerwhite);
            image.setImageDrawable(ViewUtils.tintDrawable(defaul, AppPrefs.getInt("actionbarBackgroundColor")));
        }
        else
            ImageUtil.loadBitmapAsync(navigationMarker, b -> applyBitmap(image, b));


        // Layout params are set before the view is attached, so its first layout already happens
        // at the marker position.
        updateLayout(matrix);

        layout.addView(view);

        // Only the container itself is marked unimportant for accessibility; each pin still
        // announces the exhibitor name set as its content description below.
        layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        view.setContentDescription(name);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        //Open exhibitor detail here
        Intent intent = new Intent();
        intent.putExtra("id", exhibitorId);
        // The id extra selects the exhibitor, and the screen title comes from the
        // exhibitor_title_detail preference. Analytics is recorded after navigation is requested.
        NavigationUtils.openActivity(host.getActivity(), intent, NavigationUtils.fragmentNameExhibitorDetail, AppPrefs.getRawString("exhibitor_title_detail"));

        AnalyticsTracker.instance.trackAction("exhibitorfromfloorplan", "exhibitor", exhibitorId);
    }

    @Override
    public void updateLayout(Matrix matrix)
    {
        // Only the X scale is read and it is applied to both axes, so the plan is treated as
        // uniformly scaled. The translation entries give the plan's on-screen offset.
        float scale = getMatrixValue(matrix, Matrix.MSCALE_X);
        float angleX = getMatrixValue(matrix, Matrix.MTRANS_X);
        float angleY = getMatrixValue(matrix, Matrix.MTRANS_Y);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int markerHeight = MiscUtils.dpToPx(70, host.getActivity());
        int markerWidth = MiscUtils.dpToPx(100, host.getActivity());

        // The margins put the pin's bottom centre on the marker point: left = transX + relX*scale
        // - width/2 and top = transY + relY*scale - height. Example: transX 10, relX 200, scale
        // 0.5 and a 100 dp width at density 2 (200 px) give 10 + 100 - 100 = 10. The fixed 100 x
        // 70 dp box is used, not the measured size.
        lp.setMargins((int) (angleX + relX * scale - markerWidth / 2), (int) (angleY + relY * scale - markerHeight), 0, 0);


        view.setLayoutParams(lp);
    }
}
