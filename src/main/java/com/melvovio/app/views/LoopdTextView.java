/*
 * Builds a text view whose colors, visibility, text and background shape come from custom XML
 * attributes, mostly resolved as AppPrefs keys. The two attribute constructors pass a TypedArray
 * to applyAttributes, which stores a normal and a selected look in fields before the array is
 * recycled. setSelected later switches between those stored looks. The one-argument constructor
 * reads no attributes, so every field keeps its default.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;

import appsettings.AppPrefs;

import styleables.AttrIds;

import com.melvovio.app.utils.StringUtil;

public class LoopdTextView extends AppCompatTextView {

  /*
  Custom properties:
  1. Localization
  2. Styling
   */

  private int normalTextColor  = DEF_VALUE;
  /**
   * Only applyAttributes sets this to true; while it is false, deselecting leaves the text color
   * alone.
   */
  private boolean hasNormalTextColor = false;
  private Drawable normalBackground;
  private int shapeColor       = DEF_VALUE;
  private int strokeWidth      = 0;

  private int strokeColor         = DEF_VALUE;
  private int selectedShapeColor  = DEF_VALUE;
  private int selectedStrokeColor = DEF_VALUE;
  private int selectedTextColor   = DEF_VALUE;
  private Drawable selectedBackground;
  /**
   * Literal color string that setSelected parses when no preference-backed selected text color was
   * resolved.
   */
  private String selectedTextColorValue = "#ffffff";

  public LoopdTextView(Context context) {
    super(context);
  }

  public LoopdTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.LOOPD_TEXT_VIEW);
    applyAttributes(a);
    a.recycle();
  }

  public LoopdTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.LOOPD_TEXT_VIEW);
    applyAttributes(a);
    a.recycle();
  }

  // Attribute indices refer to AttrIds.LOOPD_TEXT_VIEW.
  private void applyAttributes(TypedArray a) {
    // Starts from the color the base view already resolved, so without attributes 43 or 7
    // deselecting restores that same color.
    normalTextColor = getTextColors().getDefaultColor();
    hasNormalTextColor = true;
    if (a.hasValue(43) || a.hasValue(7)) {

      String fallbackValue = a.getString(7);
      int defValue = -1;
      if (!StringUtil.isBlankOrNull(fallbackValue)) {
        defValue = Color.parseColor(fallbackValue);
      }
      normalTextColor = AppPrefs.getIntOrDefault(a.getString(43), defValue);
      if (a.hasValue(32) && a.hasValue(33)) {
        // If the color resolved so far equals the color string at 33, the preference named at 32
        // replaces it.
        if (Color.parseColor(a.getString(33)) == normalTextColor) {
          normalTextColor = AppPrefs.getInt(a.getString(32));
        }
      }
      if (a.hasValue(44)) {
        // The opacity-adjusted color only goes to the text; normalTextColor keeps the plain value
        // that deselecting restores.
        int alpha = a.getInteger(44, 100);
        setTextColor(DialogFactory.colorWithOpacity(normalTextColor, alpha));
      } else {
        setTextColor(normalTextColor);
      }
    }
    if (a.hasValue(10)) {
      setBackgroundColor(AppPrefs.getInt(a.getString(10)));
    }
    if (a.hasValue(42)) {
      // hide the view when requested and the key has no stored value of its own
      boolean hideView = a.getBoolean(41, false);
      String value = AppPrefs.getRawString(a.getString(42));
      if (hideView && value.equals(a.getString(42))) {
        setVisibility(View.GONE);
      } else {
        setVisibility(View.VISIBLE);
        setText(value);
      }
    }
    if (a.hasValue(28)) {
      AppPrefs.getInt(a.getString(28));
    }

    // A background shape is built only when there is a shape name and a color source, either a
    // preference key at 16 or a color at 1.
    if (a.hasValue(19) && (a.hasValue(16) || a.hasValue(1))) {
      final String shape = a.getString(19);
      int shapeType;
      switch (shape) {
        case SHAPE_RECTANGLE:
          shapeType = GradientDrawable.RECTANGLE;
          break;
        case SHAPE_OVAL:
          shapeType = GradientDrawable.OVAL;
          break;
        case SHAPE_LINE:
          shapeType = GradientDrawable.LINE;
          break;
        case SHAPE_RING:
          shapeType = GradientDrawable.RING;
          break;
        default:
          // An unrecognized shape name returns from applyAttributes, so the selected text color
          // attributes further down are not read either.
          return;
      }

      if (a.hasValue(16)) {
        shapeColor = AppPrefs.getInt(a.getString(16));
      } else {
        // A color resource reference is preferred; otherwise the attribute is read as a literal
        // color.
        int colorResId = a.getResourceId(1, -1);
        if (-1 != colorResId) {
          shapeColor = getResources().getColor(colorResId);
        } else {
          shapeColor = a.getColor(1, shapeColor);
        }
      }

      if (a.hasValue(17)) {
        int alpha = a.getInt(17, 0);
        if (alpha > 0) {
          shapeColor = DialogFactory.colorWithOpacity(shapeColor, alpha);
        }
      }
      int cornerRadius = 0;
      if (a.hasValue(18)) {
        cornerRadius = a.getInt(18, 0);
      }

      // The stroke needs both a width and a color; otherwise width 0 and color -1 are passed on.
      if (a.hasValue(14) && a.hasValue(15)) {
        strokeWidth = a.getInt(14, 0);
        strokeColor = AppPrefs.getInt(a.getString(15));
      }
      normalBackground = DialogFactory.createDrawable(shapeType, shapeColor, cornerRadius, strokeWidth, strokeColor);
      if (null != normalBackground) {
        setBackground(normalBackground);
      }

      if (a.hasValue(36)) {
        selectedShapeColor = AppPrefs.getInt(a.getString(36));
        if (a.hasValue(35)) {
          selectedStrokeColor = AppPrefs.getInt(a.getString(35));
        }
        // Reuses the shape, corner radius and stroke width of the normal background; without
        // attribute 35 the selected stroke color stays -1.
        selectedBackground = DialogFactory.createDrawable(shapeType, selectedShapeColor, cornerRadius, strokeWidth, selectedStrokeColor);
      }
    }

    if (a.hasValue(39)) {
      // A preference key for the selected text color takes priority over the literal string at 9.
      selectedTextColor = AppPrefs.getInt(a.getString(39));
    } else if (a.hasValue(9)) {
      selectedTextColorValue = a.getString(9);
    }

  }

  //region private fields

  private static final int DEF_VALUE = -1;

  private static final String SHAPE_RECTANGLE = "RECTANGLE";
  private static final String SHAPE_OVAL      = "OVAL";
  private static final String SHAPE_LINE      = "LINE";
  private static final String SHAPE_RING      = "RING";

  //endregion


  public void setLocalizationText(@StringRes int resId) {
    // Resolves the resource string first, then passes it as a key to AppPrefs.getRawString, the
    // same lookup used for attribute 42.
    setText(AppPrefs.getRawString(getResources().getString(resId)));
  }

  /**
   * Selecting applies the preference color, or else the parsed literal string, plus any selected
   * background; deselecting restores the normal color and background, each only if it was stored.
   */
  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    if (selected) {
      if (-1 != selectedTextColor) {
        setTextColor(selectedTextColor);
      } else if (!StringUtil.isBlankOrNull(selectedTextColorValue)) {
        setTextColor(Color.parseColor(selectedTextColorValue));
      }
      if (null != selectedBackground) {
        setBackground(selectedBackground);
      }
    } else {
      if (hasNormalTextColor) {
        setTextColor(normalTextColor);
      }
      if (null != normalBackground) {
        setBackground(normalBackground);
      }
    }
  }
}
