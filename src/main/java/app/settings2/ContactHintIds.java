/*
 * Holds a single fixed integer id for the phone hint.
 */
package app.settings2;

public final class ContactHintIds {

  public static final int phoneHintId = 2131755008;

}
