/*
 * Declares an empty final class with no members, which cannot be subclassed.
 */
package app.util;

public final class Holder {
}
