/*
 * Declares one method that turns a Spyglass Suggestible into a list row View, given a convertView
 * for reuse plus inflater and resources.
 */
package app.suggest.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

public interface SuggestionViewFactory {
    View createView(Suggestible suggestWrapper, View convertView, ViewGroup parent, Context context, LayoutInflater inflater, Resources res);
}
