/*
 * A text field from the Spyglass mentions library with no behaviour of its own. Its two
 * constructors pass the layout-inflation arguments unchanged to the parent, so it can be declared
 * in XML.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;

import com.linkedin.android.spyglass.ui.MentionsEditText;

public class MelvovioEditText extends MentionsEditText
{
    public MelvovioEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public MelvovioEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
