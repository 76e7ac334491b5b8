/*
 * Shows an empty-state panel by inflating a fixed layout into itself and filling an image, a title
 * and an optional subtitle from XML attributes. Both constructors call readAttributes, which hands
 * the values to populate; the title and subtitle are looked up through AppPrefs.getRawString
 * before they are shown.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import appsettings.AppPrefs;

import styleables.AttrIds;

import com.melvovio.sisglobalforum20197935.R;

public class NoContentView extends ConstraintLayout {
  public NoContentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  public NoContentView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }

  private void populate(Context context, @DrawableRes int placeholderResId, String title, String subtitle) {
    // Passing this as the root attaches the inflated children, so the findViewById calls below
    // find them.
    LayoutInflater.from(getContext()).inflate(R.layout.layout_no_content, this);
    ((ImageView) findViewById(R.id.placeholder)).setImageResource(placeholderResId);
    ((TextView) findViewById(uk.co.chrisjenx.calligraphy.R.id.title)).setText(AppPrefs.getRawString(title));
    // A missing subtitle attribute hides the subtitle view instead of looking it up.
    if (null == subtitle) {
      findViewById(R.id.subtitle).setVisibility(GONE);
    } else {
      ((TextView) findViewById(R.id.subtitle)).setText(AppPrefs.getRawString(subtitle));
    }
  }

  // Attribute indices refer to AttrIds.NO_CONTENT_VIEW: 2 = drawable, 1 = title, 0 = subtitle.
  private void readAttributes(Context context, AttributeSet attrs) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.NO_CONTENT_VIEW);
    // Falls back to the placeholder drawable when no image attribute is set.
    populate(context, typedArray.getResourceId(2, R.drawable.placeholder_image)
           , typedArray.getString(1)
           , typedArray.getString(0)
    );
    typedArray.recycle();
  }

  /**
   * Sets the text as given, without the AppPrefs lookup the constructor applies.
   */
  public void setTitle(String title) {
    ((TextView) findViewById(uk.co.chrisjenx.calligraphy.R.id.title)).setText(title);
  }
}
