/*
 * Stores device-wide and per-event settings in SharedPreferences, keeps the email that serves as
 * session identity, and picks the language shown for an event. resolveLanguage combines the app
 * and event database rows, the device locale, an earlier stored choice and the event's or app's
 * language list. It then writes its result and the device language back as event preferences,
 * which later calls read. Email entry runs through two dialogs that reopen each other on cancel.
 * Settings live in one global file plus one file per app and event id.
 */
package com.melvovio.app.utils;

import app.database.AppDatabase;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melvovio.app.TCApplication;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.sisglobalforum20197935.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.notes.NoteSync;
import appsettings.AppPrefs;
import inbox.LoginManager;

public class AppSettingsUtils {
    /**
     * Holds whichever preferences file the last accessor opened; every method reassigns it before
     * use, so no value carries from one call to the next.
     */
    private static SharedPreferences prefs;

    public static void promptEmail(final Fragment fragment, final String module) {
        // Prefills the dialog with the email stored under "email" in the global file, or an empty
        // string when none is stored.
        SharedPreferences sp = fragment.getActivity().getSharedPreferences(getGlobalPrefsName(), Context.MODE_PRIVATE);
        String email = sp.getString("email", "");
        showEnterEmailDialog(fragment.getActivity(), email);
    }

    static void showEmailDialog(final Context context, String email) {
        showEnterEmailDialog(context, email);
    }

    static void saveEmail(Context context, String email) {
        trySaveEmail(context, email);
    }

    private static void trySaveEmail(Context context, String email) {
        // Only a non-empty string matching the platform email pattern is stored; anything else
        // shows a toast and nothing is saved or synced.
        if (HashUtils.isValidEmail(email)) {
            LoginManager.saveEmail(context, email);
            // Resets the synced flag on every personal row before the programme sync and note push
            // start, so that step must stay first.
            AppDatabase.rawQueryRows("UPDATE personal SET synced = 0");
            ServerApi.syncPersonalProgramme(context, null);
            NoteSync.pushNotes(context);
        } else {
            Toast.makeText(context, AppPrefs.getRawString("form_error_invalid_email"), Toast.LENGTH_LONG).show();
        }
    }

    private static String getGlobalPrefsName() {
        return "melvovio_global_setting";
    }

    private static String eventPrefsName(String eid) {
        // Example: app id A and event id 12 give the file name ending "A_12"; a null eid yields a
        // name ending "_null", one file shared by all such calls.
        return "melvovio" + AppConstants.appId + "_" + eid;
    }

    public static void setDistanceUnit(Context context, String distanceUnit) {
        prefs = context.getSharedPreferences(getGlobalPrefsName(), Context.MODE_PRIVATE);
        // commit writes synchronously, so a read straight after this call sees the new unit.
        prefs.edit().putString("distanceunit", distanceUnit).commit();
    }

    @Deprecated
    public static String getLanguage(Context c, String eventId) {
        return resolveLanguage(eventId);
    }

    public static String resolveLanguage(String eventId) {
        TCApplication application = TCApplication.getInstance();
        Context context = application.getApplicationContext();

        // With a single event, that event is used
        int events = AppDatabase.countAll("events");
        // With exactly one event, any id passed in is replaced, so all per-event preferences below
        // go to that event's file.
        if(events == 1){
            DataRow event = AppDatabase.getFirstRow("events");
            eventId = event.getString("id");
        }

        DataRow appRow = AppDatabase.getRowWhere("app", "id", AppConstants.appId);
        DataRow eventRow = AppDatabase.getRowWhere("events", "id", eventId);

        // The event's own default overrides the app's, which falls back to "en" when the app row
        // has none.
        String defaultlanguage = appRow.getStringOrDefault("defaultlanguage", "en");

        if (eventRow.hasKey("defaultlanguage")) {
            defaultlanguage = eventRow.getString("defaultlanguage");
        }

        // Without a context or resources, the default is returned before the locale, the stored
        // choice or the language list is consulted.
        if (context == null) {
            return defaultlanguage;
        }
        if (context.getResources() == null) {
            return defaultlanguage;
        }

        Locale currentLocale = context.getResources().getConfiguration().locale;
        String lang = context.getResources().getConfiguration().locale.getLanguage();

        if (!lang.contains("zh")) {
            lang = lang.split("_")[0];
        }

        // A bare "zh" is treated as simplified Chinese until the list check below.
        if (lang.equals("zh")) {
            lang = "zh_CN";
        }
        // Locales whose region part is kept
        String[] localeArray = {"en-US", "fr-CA"};

        // Example: locale en_US becomes "en-US" and replaces "en"; en_GB is not listed, so lang
        // stays "en".
        if (Arrays.asList(localeArray).contains(currentLocale.toString().replace("_", "-"))) {
            lang = currentLocale.toString().replace("_", "-");
        }

        String prefsLanguage = getEventPref(context, eventId, "language");

        // A value stored by an earlier call (written further down) overrides the device locale.
        if (prefsLanguage != null) {
            lang = prefsLanguage;
        }

        // Languages of the event, else those of the app
        List<DataRow> appLanguages = AppDatabase.queryWhere("eventlanguages", "eventid", eventId);

        // If the event lists no languages, the app-wide list is used instead.
        if (appLanguages.size() == 0) {
            appLanguages.addAll(AppDatabase.queryWhere("languages", "appid", AppConstants.appId));
        }

        List<String> languages = new ArrayList<>();

        for (DataRow l : appLanguages) {
            if (!l.hasKey("language")) {
                continue;
            }
            String _l = l.getString("language");
            // Script tags are mapped to the underscore region forms so they compare equal with
            // lang, which uses "zh_CN"/"zh_TW".
            _l = _l.equals("zh-Hans") ? "zh_CN" : _l.equals("zh-Hant") ? "zh_TW" : _l;
            languages.add(_l);
        }


        if (lang.contains("zh")) {
            // Example: lang "zh_CN" with both variants listed gives zh_CN; lang "zh_TW" skips the
            // first branch and gives zh_TW if listed, otherwise it stays zh_TW.
            if (languages.contains("zh_CN") && !lang.equals("zh_TW") && !lang.equals("zh-Hant")) {
                lang = "zh_CN";
            } else if (languages.contains("zh_TW")) {
                lang = "zh_TW";
            }
        }


        String l = "";

        // A hyphenated match is tried first, e.g. lang "fr-CA" when the list holds "fr-CA".
        if (languages.contains(lang.replace("_", "-"))) {
            l = lang.replace("_", "-");
        }

        if (l.equals("")) {
            // Otherwise the order is: a lang known to languageCodes and listed; then the event
            // default; then the device language only if it appears in the app's resource array.
            if (languageCodes.containsKey(lang) && languages.contains(lang)) {
                l = lang;
            } else if (eventId != null && eventRow.hasKey("defaultlanguage")) {
                l = eventRow.getString("defaultlanguage");
            } else {
                Resources res = context.getResources();
                if (res != null) {
                    String[] appLanguagesArray = res.getStringArray(R.array.app_languages);

                    for (String appLanguage : appLanguagesArray) {
                        if (lang.equals(appLanguage)) {
                            l = lang;
                        }
                    }
                }
            }

            if (l.equals("")) {
                // Last resort is the app default or "en", so l is empty here only if that stored
                // default is itself empty.
                l = appRow.getStringOrDefault("defaultlanguage", "en");
            }
        }

        // The choice is persisted only when the event or app defines languages, which is what the
        // lookup at the top of the stored-choice step reads next time.
        if (languages.size() > 0) {
            setEventPref(context, eventId, "language", l);
        }

        // Unless lang is "en-US" or "fr-CA", the saved device language is the bare language of the
        // JVM default locale, not the resolved value.
        if (!Arrays.asList(localeArray).contains(lang)) {
            lang = Locale.getDefault().getLanguage().split("_")[0];
        }

        setEventPref(context, eventId, "devicelanguage", lang);
        return l;
    }

    public static String getSessionToken(Context context) {
        // The session token is the stored email itself; setSessionToken writes the same value.
        return LoginManager.getEmail(context);
    }

    public static void setSessionToken(Context c, String token) {
        LoginManager.saveEmail(c, token);
    }

    public static String getEventPref(Context context, String eid, String key) {
        prefs = context.getSharedPreferences(eventPrefsName(eid), Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    public static String getDeviceId(Context context) {
        // Appending the app id to ANDROID_ID gives different ids for different apps on one device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + AppConstants.appId;
    }

    public static void showNeedEmailDialog(final Context context) {
        InfoDialog.NegativeListener negativeListener = new InfoDialog.NegativeListener() {
            @Override
            public void onNegativeClick(View v, InfoDialog infoDialog) {
                infoDialog.dismiss();
                // Choosing the negative button reopens the entry dialog empty; the positive button
                // has no listener and only closes.
                showEmailDialog(context, "");
            }
        };

        DialogFactory.showDialog(context,
                false, "",
                AppPrefs.getRawString("general_alert_label_need_email_oblevio"),
                AppPrefs.getRawString("general_alert_button_yes"),
                AppPrefs.getRawString("general_alert_button_no"),
                null, negativeListener);
    }

    public static void setEventPref(Context context, String eid, String key, String value) {
        prefs = context.getSharedPreferences(eventPrefsName(eid), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns the stored unit, or derives one from the default locale and persists it on first
     * read.
     */
    public static DistanceUnit getDistanceUnit(Context context) {
        prefs = context.getSharedPreferences(getGlobalPrefsName(), Context.MODE_PRIVATE);
        String s = prefs.getString("distanceunit", null);

        DistanceUnit unit;
        if (s == null) {
            unit = DistanceUnit.fromLocale(Locale.getDefault());
            setDistanceUnit(context, unit.toString());
        } else {
            unit = new DistanceUnit(s);
        }
        return unit;
    }

    private static void showEnterEmailDialog(final Context context, String existingEmail) {
        InfoDialog.PositiveListener okPositiveListener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog infoDialog) {
                // ok
                String email = infoDialog.getInputText();
                // The dialog is dismissed whether or not the email was accepted; the toast from
                // trySaveEmail is the only feedback.
                saveEmail(v.getContext(), email);
                infoDialog.dismiss();
            }
        };

        InfoDialog.NegativeListener cancelNegativeListener = new InfoDialog.NegativeListener() {
            @Override
            public void onNegativeClick(View v, InfoDialog infoDialog) {
                // cancel
                infoDialog.dismiss();
                // Cancelling leads to the need-email prompt, whose negative button returns here,
                // so the two dialogs alternate until one is dismissed otherwise.
                showNeedEmailDialog(infoDialog.getContext());
            }
        };

        DialogFactory.showFullDialog(context, false,
                AppPrefs.getRawString("general_dialog_title_enter_email"),
                "",
                existingEmail,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                AppPrefs.getRawString("general_label_email"),
                AppPrefs.getRawString("general_alert_button_ok"),
                AppPrefs.getRawString("general_alert_button_cancel"),
                okPositiveListener,
                cancelNegativeListener);
    }

    /**
     * Maps language tags to numeric ids; several spellings share one id, e.g. "zh-Hans", "zh_CN"
     * and "zh-CN" all map to the same value.
     */
    public static HashMap<String, String> languageCodes = new HashMap<String, String>() {{
        put("en", "4");
        put("it", "5");
        put("es", "6");
        put("nl", "7");
        put("fr", "8");
        put("de", "9");
        put("pt", "30");
        put("tr", "31");
        put("en-US", "32");
        put("ar", "33");

        put("zh-Hans", "34");
        put("zh-Hant", "35");
        put("zh_CN", "34");
        put("zh-CN", "34");
        put("zh_TW", "35");
        put("zh-TW", "35");

        put("ko", "36");
        put("th", "37");
        put("ja", "38");
        put("id", "39");
        put("ru", "40");
        put("uk", "41");
        put("cs", "42");
        put("sk", "43");
        put("bg", "44");
        put("ca", "45");
        put("da", "46");
        put("fa", "47");
        put("fi", "48");
        put("el", "49");
        put("he", "50");
        put("kk", "51");
        put("lv", "52");
        put("lt", "53");
        put("ms", "54");
        put("nb", "55");
        put("pl", "56");
        put("fr-CA", "57");
        put("ro", "58");
        put("sl", "59");
        put("sv", "60");
        put("vi", "61");
        put("hr", "62");
        put("hu", "63");
        put("et", "64");
        put("hy", "65");
        put("hi", "66");
        put("spa", "67");
    }};

    public static String getLanguageCode(Context context, String eventId) {
        // The language is resolved three times, each rewriting the event preferences; a tag absent
        // from the map is logged and get returns null.
        if (!languageCodes.containsKey(getLanguage(context, eventId))) {
            AppConstants.Logger.log("FRD_LNG", "Missing in langcodes: " + getLanguage(context, eventId));
        }
        return languageCodes.get(getLanguage(context, eventId));
    }
}
