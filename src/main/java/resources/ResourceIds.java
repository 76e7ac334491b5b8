/*
 * Holds three integer resource id constants, each set once in the static initializer.
 */
package resources;

public final class ResourceIds {
    public static final int primaryId;
    public static final int secondaryId;
    public static final int tertiaryId;

    static {
        primaryId = 2131297350;
        secondaryId = 2131297396;
        tertiaryId = 2131297397;
    }
}
