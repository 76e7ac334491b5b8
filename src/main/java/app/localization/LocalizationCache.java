/*
 * Holds one loaded set of localized labels, as a key-to-text map, with the event id, language id
 * and language it was loaded for, and a source tag set by the loader.
 */
package app.localization;

import java.util.HashMap;

class LocalizationCache {
    public String eventId;
    public String language;
    public String languageId;

    public HashMap<String, String> localization;

    /**
     * Set after construction: "network" by HuntRepository, "database" by
     * DefaultLocalizationLoader.
     */
    public String source;

    public LocalizationCache(String eventId, String languageId, String language, HashMap<String, String> localization) {
        this.eventId = eventId;
        this.languageId = languageId;
        this.language = language;
        this.localization = localization;
    }

    @Override
    protected LocalizationCache clone() {
        // The copy shares the original's map object and does not receive source.
        return new LocalizationCache(eventId, languageId, language, localization);
    }

    public boolean hasLocalization() {
        return localization != null && !localization.isEmpty();
    }


    @Override
    public String toString() {
        return "LocalizationCache{" +
                "eventId='" + eventId + '\'' +
                ", language='" + language + '\'' +
                ", languageId='" + languageId + '\'' +
                ", localization=" + localization.size() +
                ", source='" + source + '\'' +
                '}';
    }
}
