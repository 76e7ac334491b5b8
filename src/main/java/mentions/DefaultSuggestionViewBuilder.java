/*
 * Builds the list row for one suggestion. A recycled view is reused when one is passed in;
 * otherwise the platform's one-line list layout is inflated. The text is set from the suggestible
 * and fixed colours are applied.
 */
package mentions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

import app.suggest.view.SuggestionViewFactory;

public class DefaultSuggestionViewBuilder implements SuggestionViewFactory {
  @Override
  public View createView(Suggestible suggestible, View view, ViewGroup group, Context context,
      LayoutInflater inflater, Resources resources) {
    if (view == null) {
      // Passing false keeps the inflated view detached, so the list can add it to group itself.
      view = inflater.inflate(android.R.layout.simple_list_item_1, group, false);
    }
    // The check lets a recycled view of another type pass through unchanged.
    if (view instanceof TextView) {
      TextView textView = (TextView) view;
      textView.setText(suggestible.getSuggestiblePrimaryText());
      textView.setTextColor(Color.BLACK);
      textView.setBackgroundColor(Color.WHITE);
    }
    return view;
  }
}
