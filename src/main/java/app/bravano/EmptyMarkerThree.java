/*
 * Declares an empty final class that has no members or behavior.
 */
package app.bravano;

public final class EmptyMarkerThree {
}
