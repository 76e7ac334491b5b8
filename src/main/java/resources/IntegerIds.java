/*
 * Holds one integer resource id that the static initializer sets once.
 */
package resources;

public final class IntegerIds {
    public static final int layoutId;

    static {
        layoutId = 2131492985;
    }
}
