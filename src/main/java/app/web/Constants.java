/*
 * Keys for the intent extras that WebFragmentBuilder writes and WebFragment reads back from its
 * arguments, so both sides must use these same strings.
 */
package app.web;

public final class Constants {

    public static final String ARGS_BACKGROUNDCOLOR = "backgroundcolor";
    public static final String LINKS_OPEN_OVERLAY = "links_open_overlay";
    public static final String ARGS_URL = "url";
    public static final String SHOW_CLOSE_BUTTON = "show_close_button";
    public static final String SHOW_BACK_BUTTON = "show_back_button";
    public static final String OVERLAY_BACK_BUTTON = "overlay_back_button";
    public static final String REFRESH_WHEN_BACK_FROM_OVERLAY = "refresh_when_back_from_overlay";
}
