/*
 * Shows a screen of barcode format checkboxes and stops the user from unchecking the last checked
 * one. onCreate loads the screen, registers this fragment for shared-preference changes, collects
 * six format checkboxes in a fixed order and applies the rule once. Every later preference change
 * reruns the rule, which disables a lone checked box.
 */
package app.settings2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Collection;

public final class BarcodeFormatPreferenceFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private CheckBoxPreference[] formatPreferences;

  // When at most one format is checked, that one is disabled so it cannot be unchecked.
  private void updateDependentPreferences() {
    Collection<CheckBoxPreference> checked = new ArrayList<>(formatPreferences.length);
    for (CheckBoxPreference formatPreference : formatPreferences) {
      if (formatPreference.isChecked()) {
        checked.add(formatPreference);
      }
    }
    boolean disable = checked.size() <= 1;
    for (CheckBoxPreference formatPreference : formatPreferences) {
      // Example: with only QR checked the count is 1, so QR is disabled and the other five stay
      // enabled; with none checked, every box stays enabled because contains is false for all.
      formatPreference.setEnabled(!disable || !checked.contains(formatPreference));
    }
  }

  /**
   * Returns the checkboxes in the same order as keys, casting each preference found.
   */
  private static CheckBoxPreference[] findPreferences(PreferenceScreen preferenceScreen,
                                                      String... keys) {
    CheckBoxPreference[] prefs = new CheckBoxPreference[keys.length];
    for (int i = 0; i < keys.length; i++) {
      prefs[i] = (CheckBoxPreference) preferenceScreen.findPreference(keys[i]);
    }
    return prefs;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(PreferenceResIds.barcodePreferencesXml);
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    formatPreferences = findPreferences(preferenceScreen,
        "zxing_preferences_decode_1D_product",
        "zxing_preferences_decode_1D_industrial",
        "zxing_preferences_decode_QR",
        "zxing_preferences_decode_Data_Matrix",
        "zxing_preferences_decode_Aztec",
        "zxing_preferences_decode_PDF417");
    updateDependentPreferences();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Runs for any changed key, not only the format keys.
    updateDependentPreferences();
  }

}
