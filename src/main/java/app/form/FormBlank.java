/*
 * Declares FormBlank, a final class with no members.
 */
package app.form;

public final class FormBlank {}
