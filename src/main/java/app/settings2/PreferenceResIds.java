/*
 * Holds the id that BarcodeFormatPreferenceFragment passes to addPreferencesFromResource to build
 * its screen.
 */
package app.settings2;

public final class PreferenceResIds {

  public static final int barcodePreferencesXml = 2132017160;

}
