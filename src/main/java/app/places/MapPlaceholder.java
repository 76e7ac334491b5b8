/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package app.places;

public final class MapPlaceholder {
}
