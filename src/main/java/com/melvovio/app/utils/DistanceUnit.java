/*
 * Represents a distance unit system, imperial or metric, by its name and turns it into display
 * labels. fromLocale picks the system from a locale's ISO3 country code. The two name getters look
 * up label strings through AppPrefs.getRawString.
 */
package com.melvovio.app.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import appsettings.AppPrefs;

public class DistanceUnit {
    public static String imperialUnit = "imperial";
    public static String metricUnit = "metric";
    private String unitName;

    public DistanceUnit(String unitName) {
        this.unitName = unitName;
    }

    public static ArrayList<DistanceUnit> getAll(){
        ArrayList<DistanceUnit> result = new ArrayList<DistanceUnit>();
        result.add(new DistanceUnit(imperialUnit));
        result.add(new DistanceUnit(metricUnit));
        return result;
    }


    /**
     * Falls back to imperial when the locale is null. Otherwise only the codes usa, mmr and gbr,
     * in any case, give imperial, and every other country gives metric, including an empty code.
     */
    public static DistanceUnit fromLocale(Locale currentLocale){
        String unitSystem = imperialUnit;
        if (currentLocale != null) {
            String country = currentLocale.getISO3Country();
            if (country != null) {
                unitSystem =
                country.equalsIgnoreCase("usa") ||
                        country.equalsIgnoreCase("mmr") ||
                        country.equalsIgnoreCase("gbr") ? imperialUnit : metricUnit;
            }
        }

        return new DistanceUnit(unitSystem);

    }

    @Override
    public String toString() {
        return unitName;
    }

    public String getLongName(Context context) {
        String result = "";
        if (context == null) {
            return result;
        }

        // Any name other than imperialUnit, including an unknown one, gets the kilometre label. A
        // null context yields an empty string, though the context is not otherwise used.
        if (unitName.equals(imperialUnit)) {
            result = AppPrefs.getRawString("settings_metric_miles");
        } else {
            result = AppPrefs.getRawString("settings_metric_kilometers");
        }
        return result;
    }

    public String getShortName(Context context) {
        String result = "";
        if (context == null) {
            return result;
        }

        if (unitName.equals(imperialUnit)) {
            result = AppPrefs.getRawString("settings_metric_miles_short");
        } else {
            result = AppPrefs.getRawString("settings_metric_kilometers_short");
        }

        return result;
    }

}
