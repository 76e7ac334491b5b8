/*
 * Builds a full-screen black dialog holding a ViewPager. Its pages are ImageViews that the inner
 * adapter creates on demand from the builder's list. The Builder collects the context, items,
 * loader callback and options, and its show constructs the gallery and opens it at once. Each page
 * gets its own GestureDetector, fed from that view's touch events. The detector reads the
 * builder's zoom and close flags when a tap happens.
 */
package gallery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Full-screen picture viewer: the images are paged side by side on black, each one drawn by the
 * caller's loader; a double tap zooms a picture in and out when zooming is allowed, and a single
 * tap closes the viewer when closeOnTap is set.
 */
public class ImageGallery<T> {

    private final Builder<T> builder;
    /**
     * Null until show runs, so dismiss does nothing before then.
     */
    private Dialog dialog;

    private ImageGallery(Builder<T> builder) {
        this.builder = builder;
    }

    public void show() {
        ViewPager pager = new ViewPager(builder.context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setPageMargin(builder.spacing);
        pager.setAdapter(new ImagePagerAdapter());
        // Called after setAdapter so the pager knows the page count; false jumps straight to the
        // page without a scroll animation.
        pager.setCurrentItem(builder.startPosition, false);

        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(pager);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return builder.images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity comparison
            // is enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The caller's loader draws the item into the fresh view; the adapter never reads the
            // result.
            builder.imageLoader.invoke(imageView, builder.images.get(position));
            final GestureDetector detector = new GestureDetector(container.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Its true is what the touch listener returns for ACTION_DOWN, so the view
                    // keeps getting the rest of the gesture; without it taps and double taps would
                    // go undetected.
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Fires only after a double tap has been ruled out, so a double tap zooms
                    // without also closing the viewer.
                    if (builder.closeOnTap) {
                        dismiss();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (builder.zoomable) {
                        // Toggles between 1 and 2: at scale 1 the picture goes to 2, and at 2 it
                        // goes back to 1.
                        float scale = imageView.getScaleX() > 1f ? 1f : 2f;
                        imageView.setScaleX(scale);
                        imageView.setScaleY(scale);
                    }
                    return true;
                }
            });
            imageView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object is the ImageView returned by instantiateItem.
            container.removeView((View) object);
        }
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final Function2<ImageView, T, Unit> imageLoader;
        /**
         * Page margin passed straight to setPageMargin, which takes pixels; 0 unless set.
         */
        private int spacing;
        private int startPosition;
        private boolean zoomable;
        private boolean closeOnTap;

        public Builder(Context context, List<T> images, Function2<ImageView, T, Unit> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        public Builder<T> setSpacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Builder<T> setStartPosition(int startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public Builder<T> setZoomable(boolean zoomable) {
            this.zoomable = zoomable;
            return this;
        }

        public Builder<T> setCloseOnTap(boolean closeOnTap) {
            this.closeOnTap = closeOnTap;
            return this;
        }

        /**
         * Returns the shown gallery so the caller can dismiss it later.
         */
        public ImageGallery<T> show() {
            ImageGallery<T> gallery = new ImageGallery<>(this);
            gallery.show();
            return gallery;
        }
    }
}
