/*
 * Holds five fixed integer style ids; their field order does not follow numeric order.
 */
package app.settings2;

public final class ContactStyleIds {

  public static final int primaryStyleId = 2131099909;
  public static final int secondaryStyleId = 2131099911;
  public static final int dialogStyleId = 2131099917;
  public static final int labelStyleId = 2131099916;
  public static final int tertiaryStyleId = 2131099913;

}
