/*
 * An AppCompatEditText subclass with no behaviour of its own; each of its three constructors hands
 * its arguments straight to the superclass, so the field can be built in code or inflated from
 * layout XML.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The search field of the networking screens.
 */
public class LoopdEditText extends AppCompatEditText {

    public LoopdEditText(Context context) {
        super(context);
    }

    public LoopdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoopdEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
