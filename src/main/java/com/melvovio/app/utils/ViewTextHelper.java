/*
 * Sets hints and texts on views from AppPrefs strings looked up by key. When the lookup is blank
 * or null, the key itself is shown, so a missing string appears as its name. Null views are
 * ignored.
 */
package com.melvovio.app.utils;

import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;

import appsettings.AppPrefs;

public class ViewTextHelper {

    public static void setTextByIdAsHint(View parentView, int id, String resourceName) {
        if (parentView != null) {
            View view = parentView.findViewById(id);
            // instanceof is false both for null and for views that are not EditText, so such ids
            // are skipped silently.
            if (view instanceof EditText) {
                setEditHint((EditText) view, resourceName);
            }
        }
    }
    public static void setEditHint(EditText view, String resourceName){
        if (view == null) {
            return;
        }
        String text = AppPrefs.getRawString(resourceName);
        if (StringUtil.isBlankOrNull(text)){
            view.setHint(resourceName);
        }else {
            view.setHint(text);
        }
    }

    public static void setButtonText(LoopdContainerButton view, String resourceName){
        if(view == null){
            return;
        }
        String text = AppPrefs.getRawString(resourceName);
        if (StringUtil.isBlankOrNull(text)) {
            // The fallback shows the key name as the button text.
            view.setText(resourceName);
        } else {
            view.setText(text);
        }
    }
    public static void setTextHtml(TextView view, String resourceName) {
        if (view == null) {
            return;
        }
        String text = AppPrefs.getRawString(resourceName);
        if (StringUtil.isBlankOrNull(text)) {
            view.setText(resourceName);
        } else {
            // A found string is parsed as HTML, while the fallback key is set as plain text.
            view.setText(Html.fromHtml(text));
        }
    }

    public static void setTextById(View parentView, int id, String resourceName) {
        // parentView must not be null here, since unlike setTextByIdAsHint this method does not
        // check it. Views that are not TextView are skipped.
        View view = parentView.findViewById(id);
        if (view instanceof TextView) {
            setTextHtml((TextView) view, resourceName);
        }
    }

}
