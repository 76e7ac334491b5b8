/*
 * Holds fixed integer ids for a phone icon and an email icon.
 */
package app.settings2;

public final class ContactIconIds {

  public static final int phoneIconId = 2131558401;
  public static final int emailIconId = 2131558402;

}
