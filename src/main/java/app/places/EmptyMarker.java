/*
 * An empty final class with no fields, methods or behaviour.
 */
package app.places;

public final class EmptyMarker {
}
