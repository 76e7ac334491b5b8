/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package askquestion;

public final class BuildFlags {
}
