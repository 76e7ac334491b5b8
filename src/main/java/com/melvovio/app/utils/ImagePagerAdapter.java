/*
 * Supplies ViewPager pages for a list of image sources, one page per entry, and listens to its own
 * pager to mark the selected page in an indicator row. Each page is inflated in instantiateItem:
 * local file paths are decoded downsampled by decodeSampledBitmap and turned upright from their
 * EXIF orientation, while other entries go to ImageUtil.showImage. Tapping an image opens Gallery
 * with the whole list and the tapped index. The context must be an Activity, since it is cast for
 * the layout inflater and the display.
 */
package com.melvovio.app.utils;

import image.ImageUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.melvovio.app.modules.Gallery;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter implements OnPageChangeListener {
    /**
     * Stored by reference, so getCount and each new page read the caller's list as it is at that
     * moment.
     */
    List<String> urls = new ArrayList<String>();
    /**
     * True when entries are file paths decoded here rather than handed to ImageUtil.
     */
    boolean local = false;
    Context context;
    /**
     * Both constructors hide it; onPageSelected still restyles its children.
     */
    LinearLayout indicatorLayout;
    ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    /**
     * Only read in this class; while true, each image opens the gallery on tap.
     */
    boolean clickToGallery = true;

    public ImagePagerAdapter(Context context, List<String> urls, LinearLayout indicatorLayout, ScaleType scaleType) {
        this.context = context;
        this.urls = urls;
        this.indicatorLayout = indicatorLayout;
        this.scaleType = scaleType;

        if(this.indicatorLayout != null){
            this.indicatorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This constructor keeps the default CENTER_CROP scale type; the other keeps local false.
     */
    public ImagePagerAdapter(Context context, List<String> urls, LinearLayout indicatorLayout, boolean local) {
        this.context = context;
        this.urls = urls;
        this.indicatorLayout = indicatorLayout;
        this.local = local;

        if(this.indicatorLayout != null){
            this.indicatorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroyItem(View pager, int position, Object view) {
        ((ViewPager) pager).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison
        // suffices.
        return view == ((View) object);
    }

    @Override
    public void finishUpdate(View view) {
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if(indicatorLayout == null) return;

        // Every child is cast to ImageView; the child at the selected index gets the active marker
        // and all others the inactive one.
        int chidrenCount = indicatorLayout.getChildCount();
        for(int i = 0; i < chidrenCount; i++){
            ImageView img = (ImageView) indicatorLayout.getChildAt(i);
            img.setBackgroundDrawable(context.getResources().getDrawable((i == position) ? R.drawable.viewpager_marker_active : R.drawable.viewpager_marker_inactive));
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved, and restoreState ignores its input.
        return null;
    }

    @Override
    public void startUpdate(View view) {
    }

    @Override
    public Object instantiateItem(View pager, final int position) {
        ViewPager vp = (ViewPager) pager;
        // Set on each page creation; setOnPageChangeListener holds a single listener, so this
        // replaces any set before.
        vp.setOnPageChangeListener(this);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Inflated without a parent, so the pager receives it through addView below.
        View view = inflater.inflate(R.layout.detailviewpager_cell, null);
        View spinner = view.findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        ImageView image = (ImageView) view.findViewById(uk.co.chrisjenx.calligraphy.R.id.icon);
        TextView count = (TextView) view.findViewById(R.id.count);

        image.setScaleType(scaleType);

        if (local) {
            float d = 120;// image height
            // Target height is 120dp in pixels, for example 240 px at density 2.0; the target
            // width is the display width.
            int h = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, context.getResources().getDisplayMetrics()));
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();

            Bitmap bm = decodeSampledBitmap(urls.get(position), display.getWidth(), h);
            Bitmap bitmap = bm;
            try{
                ExifInterface exif = new ExifInterface(urls.get(position));
                // EXIF values 3, 6 and 8 mean rotated by 180, 90 and 270 degrees; any other value,
                // such as a mirrored one, leaves the bitmap as decoded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                Matrix matrix = new Matrix();
                if (orientation == 3) {
                    matrix.postRotate(180);
                    bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true); // rotating bitmap
                }
                else if (orientation == 6) {
                    matrix.postRotate(90);
                    bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true); // rotating bitmap
                }
                else if (orientation == 8) {
                    matrix.postRotate(270);
                    bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true); // rotating bitmap
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

            spinner.setVisibility(View.GONE);
            image.setImageBitmap(bitmap);
            // Local images are always center-cropped, overriding the scale type set above.
            image.setScaleType(ScaleType.CENTER_CROP);
        }else{
            ImageUtil.showImage(image, urls.get(position));
            // The spinner is hidden as soon as showImage returns.
            spinner.setVisibility(View.GONE);
        }

        if(clickToGallery){
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Joins every entry with a trailing comma, e.g. ["a","b"] becomes "a,b,"; the
                    // same string goes to analytics.
                    String urlsString = "";

                    for(String str : urls){
                        urlsString += str + ",";
                    }

                    Intent intent = new Intent(context, Gallery.class);
                    intent.putExtra("local", local);
                    intent.putExtra("urls", urlsString);
                    intent.putExtra("index", position);
                    context.startActivity(intent);

                    AnalyticsTracker.INSTANCE.trackAction("photos", "image", urlsString);
                }
            });
        }

        // A single image hides the counter, though its text is still set; otherwise page 0 of 3
        // reads "1/3".
        if (urls.size()==1)
            count.setVisibility(View.GONE);
        count.setText((position+1)+"/"+urls.size());

        // The pager gets the view here, and destroyItem removes the same object later.
        vp.addView(view);
        return view;
    }

    /**
     * Two-pass decode: the first pass only reads dimensions, the second decodes with a sample size
     * chosen from them.
     */
    public static Bitmap decodeSampledBitmap(String pathName,
                                             int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize

        int height = options.outHeight;
        int width = options.outWidth;
        // RGB_565 uses two bytes per pixel instead of four for ARGB_8888 and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int inSampleSize = 1;

        // The height ratio is rounded to the nearest integer and replaced by the width ratio if
        // the width still exceeds the target. Example: width 3000, height 400 against 1080x240
        // gives 400/240 = 1.67, rounded 2; 3000/2 = 1500 > 1080, so 3000/1080 = 2.78, rounded 3.
        if (height > reqHeight) {
            inSampleSize = Math.round((float)height / (float)reqHeight);
        }
        int expectedWidth = width / inSampleSize;
        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float)width / (float)reqWidth);
        }
        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(pathName, options);
    }


}
