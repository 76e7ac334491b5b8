/*
 * Holds three fixed integer ids for the phone, phone-type and email entries.
 */
package app.settings2;

public final class ContactViewIds {

  public static final int phoneViewId = 2131493243;
  public static final int phoneTypeViewId = 2131493244;
  public static final int emailViewId = 2131493245;

}
