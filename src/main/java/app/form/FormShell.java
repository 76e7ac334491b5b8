/*
 * Declares FormShell, a final class with no members.
 */
package app.form;

public final class FormShell {}
