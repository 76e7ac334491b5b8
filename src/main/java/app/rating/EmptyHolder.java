/*
 * Declares a final class with no members, state or behavior.
 */
package app.rating;

public final class EmptyHolder {
}
