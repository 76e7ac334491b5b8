/*
 * Holds fourteen fixed integer text ids for contact fields, rows, labels, buttons and icons.
 */
package app.settings2;

public final class ContactTextIds {

  public static final int phoneTextId = 2131820762;
  /**
   * Values do not rise with the primary, secondary, tertiary order; for example, the tertiary
   * phone id is lower than the secondary one, so never derive one id from another.
   */
  public static final int secondaryPhoneTextId = 2131820781;
  public static final int tertiaryPhoneTextId = 2131820775;
  public static final int phoneTypeTextId = 2131820764;
  public static final int emailTextId = 2131820768;
  public static final int secondaryEmailTextId = 2131820782;
  public static final int tertiaryEmailTextId = 2131820770;
  public static final int secondaryPhoneTypeTextId = 2131820767;
  public static final int iconTextId = 2131820769;
  public static final int phoneRowTextId = 2131820778;
  public static final int labelTextId = 2131820772;
  public static final int buttonTextId = 2131820766;
  public static final int emailTypeTextId = 2131820765;
  public static final int textId = 2131820771;

}
