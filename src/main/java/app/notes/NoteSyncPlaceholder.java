/*
 * Declares an empty final class in the notes package, with no members.
 */
package app.notes;

public final class NoteSyncPlaceholder {
}
