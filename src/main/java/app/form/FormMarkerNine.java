/*
 * Declares an empty final class in app.form with no members.
 */
package app.form;

public final class FormMarkerNine
{
}
