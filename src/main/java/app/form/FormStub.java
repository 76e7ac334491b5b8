/*
 * Declares FormStub, a final class with no members.
 */
package app.form;

public final class FormStub {
}
