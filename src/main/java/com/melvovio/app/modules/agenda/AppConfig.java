package com.melvovio.app.modules.agenda;

/**
 * Agenda sync switches of the current event.
 */
public class AppConfig {

    private static final AppConfig instance = new AppConfig();

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * The my-agenda sync from the server is skipped when the agenda is kept on the device only.
     */
    public boolean shouldSkipSync() {
        return AgendaSettings.getCurrentSettings().isStoreLocally();
    }
}
