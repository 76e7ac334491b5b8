/*
 * Configures an image view from styled attributes and keeps it in step with its selected state.
 * applyAttributes runs once per constructor. It loads the normal and selected images and resolves
 * a tint from preference keys. It can set a shape drawable as the background, and it records an
 * outline for clipping. If no image is present once the image attributes are read, the view is
 * hidden and every later attribute is skipped. onDraw clips the canvas to the recorded outline.
 * setImageResource applies the tint to each later resource. setSelected swaps between the stored
 * normal and selected drawables.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import appsettings.AppPrefs;
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import resources.Styleables;

public class LoopdImageView extends AppCompatImageView {

    /**
     * Used as the clip radius for ROUNDEDCORNERS when attribute index 25 is absent, and as its
     * fallback when that attribute's value cannot be read.
     */
    private static final Integer DEFAULT_CORNER_RADIUS = 20;

    /**
     * setSelected prefers the stored drawables and falls back to the resource ids only when a
     * drawable is null.
     */
    private Drawable selectedDrawable = null;
    private Drawable normalDrawable = null;
    private int normalResId = -1;
    private int selectedResId = -1;

    /**
     * A value of -1 means no tint. Opaque white is also -1 as an ARGB int, so a resolved white
     * tint is handled as no tint.
     */
    private int tintColor = -1;

    private int strokeColor = -1;
    private int strokeWidth = 0;
    private int shadowColor = -1;

    /**
     * Read only by onDraw. RECTANGLE draws without clipping.
     */
    private String shape = "RECTANGLE";
    private int cornerRadius = DEFAULT_CORNER_RADIUS;

    public LoopdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Loopd);
        applyAttributes(ta);
        ta.recycle();
    }

    public LoopdImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Loopd);
        applyAttributes(ta);
        ta.recycle();
    }

    private void applyAttributes(final TypedArray ta) {
        if (ta.hasValue(13)) {
            final int res = ta.getResourceId(13, -1);

            if (-1 != res) {
                normalResId = res;
                // tintColor is still -1 at this point, so this sets the raw image. The tint is
                // applied further down, once it has been resolved.
                setImageResource(res);
            }
        }

        if (ta.hasValue(38)) {
            final int res = ta.getResourceId(38, -1);

            if (-1 != res) {
                selectedResId = res;
                selectedDrawable = getResources().getDrawable(res);
            }
        }

        // The attribute holds a preference key, and the image is shown only when that preference
        // is not blank.
        if (ta.hasValue(23)) {
            if (!StringUtil.isBlankOrNull(AppPrefs.getString(ta.getString(23))))
                ImageUtil.showImage(this, AppPrefs.getString(ta.getString(23)));
        }

        if (ta.hasValue(22)) {
            tintColor = AppPrefs.getInt(ta.getString(22));

            if (ta.hasValue(30)
                    && ta.hasValue(31)) {

                String coloredList = ta.getString(30);
                String baseColor = ta.getString(31);

                // When the resolved tint equals the base colour parsed from index 31, the tint is
                // replaced by the preference named in index 30. For example, a tint equal to the
                // base colour picks up the alternate colour instead.
                if (Color.parseColor(baseColor) == tintColor) {
                    tintColor = AppPrefs.getInt(coloredList);
                }
            }
        }

        // Returning here also skips the selected tint, the background shape and the clip settings,
        // so shape and cornerRadius keep their defaults.
        if (null == getDrawable()) {
            setVisibility(View.GONE);
            return;
        }

        if (-1 != tintColor) {
            setImageDrawable(ViewUtils.createTintedDrawable(getContext(), getDrawable(), tintColor));
        }

        // Captured after tinting, so setSelected(false) restores the tinted image.
        normalDrawable = getDrawable();

        if (ta.hasValue(37)) {
            final int color = AppPrefs.getInt(ta.getString(37));
            Drawable drawable = getDrawable();
            // A selected resource is tinted with this colour. Without one, the current normal
            // drawable, already tinted, is tinted again to build the selected image.
            if (-1 != selectedResId) {
                drawable = getResources().getDrawable(selectedResId);
            }

            selectedDrawable = ViewUtils.createTintedDrawable(getContext(), drawable, color);
        }

        // A background shape is built only when a shape name and at least one stroke colour source
        // are present. The sources are checked in order: preference key 16, then colour resource
        // 1, then hex string 8.
        if (ta.hasValue(19) && (ta.hasValue(16) || ta.hasValue(1) || ta.hasValue(8))) {
            final String shape = ta.getString(19);
            int shapeType;

            switch (shape) {
                case "RECTANGLE":
                    shapeType = GradientDrawable.RECTANGLE;
                    break;
                case "LINE":
                    shapeType = GradientDrawable.LINE;
                    break;
                case "OVAL":
                    shapeType = GradientDrawable.OVAL;
                    break;
                case "RING":
                    shapeType = GradientDrawable.RING;
                    break;
                default:
                    shapeType = -1;
                    break;
            }

            // An unknown shape name returns early, which also skips reading the clip shape and
            // clip radius below.
            if (-1 == shapeType) return;

            if (ta.hasValue(16)) {
                strokeColor = AppPrefs.getInt(ta.getString(16));
            } else if (ta.hasValue(1)) {
                int res = ta.getResourceId(1, -1);

                if (-1 != res) {
                    strokeColor = getResources().getColor(res);
                }
            } else if (ta.hasValue(8)) {
                strokeColor = Color.parseColor(ta.getString(8));
            }

            // This local radius is for the background shape only. The cornerRadius field used for
            // clipping is set separately from index 25.
            int cornerRadius = 0;

            if (ta.hasValue(18)) {
                cornerRadius = ta.getInt(18, 0);
            }

            // The width and the second colour are read only when both attributes are present.
            // Otherwise they keep their field values, 0 and -1.
            if (ta.hasValue(14) && ta.hasValue(15)) {
                strokeWidth = ta.getInt(14, 0);
                shadowColor = AppPrefs.getInt(ta.getString(15));
            }

            final Drawable shapeDrawable = DialogFactory.createDrawable(shapeType, strokeColor, cornerRadius, strokeWidth, shadowColor);
            if (null != shapeDrawable) {
                setBackground(shapeDrawable);
            }
        }

        if (ta.hasValue(24)) {
            shape = ta.getString(24);
        }

        if (ta.hasValue(25)) {
            cornerRadius = ta.getInt(25, DEFAULT_CORNER_RADIUS);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // RECTANGLE, and any unrecognised name, fall through to an unclipped draw. Only CIRCLE and
        // ROUNDEDCORNERS clip.
        if ("RECTANGLE".equals(shape)) {
            super.onDraw(canvas);
            return;
        }

        // Clip the image to the configured outline before drawing it
        if ("CIRCLE".equals(shape)) {
            final Path path = new Path();
            final int width = getWidth();
            final int height = getHeight();
            // The radius is half the width, so on a 100x60 view the circle is centred at (50,30)
            // with radius 50, and the view bounds cut it off at the top and bottom.
            path.addCircle(width / 2, height / 2, width / 2, Path.Direction.CW);
            canvas.clipPath(path);
        } else if ("ROUNDEDCORNERS".equals(shape)) {
            final Path path = new Path();
            path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CCW);
            canvas.clipPath(path);
        }

        super.onDraw(canvas);
    }

    @Override
    public void setImageResource(int resId) {
        if (-1 == tintColor) {
            super.setImageResource(resId);
            return;
        }

        // Each resource set through this method gets the current tint, including the resource ids
        // restored by setSelected.
        super.setImageDrawable(ViewUtils.createTintedDrawable(getContext(), getResources().getDrawable(resId), tintColor));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Switching images here does not change the background shape set in applyAttributes.
        if (selected) {
            if (null != selectedDrawable) {
                setImageDrawable(selectedDrawable);
            } else {
                if (-1 != selectedResId) {
                    setImageResource(selectedResId);
                }
            }
        } else {
            if (null != normalDrawable) {
                setImageDrawable(normalDrawable);
            } else {
                if (-1 != normalResId) {
                    setImageResource(normalResId);
                }
            }
        }
    }
}
