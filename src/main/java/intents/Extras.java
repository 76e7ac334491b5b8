package intents;

/**
 * Intent extra names shared by a screen and the picker it starts.
 */
public class Extras {
    public static final String CHECKED_ITEMS = "checkeditems";
    public static final String ITEMS = "items";
}
