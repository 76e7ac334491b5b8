/*
 * Declares a final class with no members, so it holds no state or behavior.
 */
package app.ui.home;

public final class ConstantsHolder {
}
