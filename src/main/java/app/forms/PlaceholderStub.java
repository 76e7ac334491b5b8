/*
 * Declares an empty final class in the app.forms package.
 */
package app.forms;

public final class PlaceholderStub {
}
