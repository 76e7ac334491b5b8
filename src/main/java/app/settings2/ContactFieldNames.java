/*
 * Lists key strings for three phone numbers, their types and three emails; the arrays align by
 * index, 0 primary to 2 tertiary.
 */
package app.settings2;

public final class ContactFieldNames {

  public static final String[] phoneKeys = new String[]{
      "phone",
      "secondary_phone",
      "tertiary_phone"
  };
  public static final String[] phoneTypeKeys = new String[]{
      "phone_type",
      "secondary_phone_type",
      "tertiary_phone_type"
  };
  public static final String[] emailKeys = new String[]{
      "email",
      "secondary_email",
      "tertiary_email"
  };

}
