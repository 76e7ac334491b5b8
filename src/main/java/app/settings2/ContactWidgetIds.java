/*
 * Gathers widget ids for the contact screen as references to R.id of this same package's R class,
 * so each value follows whatever the resource build assigns instead of being a fixed literal.
 */
package app.settings2;

import com.melvovio.sisglobalforum20197935.R;

public final class ContactWidgetIds {

  public static final int phoneWidgetId = R.id.contact_phone_widget;
  public static final int secondaryPhoneWidgetId = R.id.contact_secondary_phone_widget;
  public static final int tertiaryPhoneWidgetId = R.id.contact_tertiary_phone_widget;
  public static final int extraWidgetId = R.id.contact_extra_widget;
  /**
   * Phone type has primary, secondary and tertiary widget ids, while email has only secondary and
   * tertiary ones plus a separate email type widget, so the sets are not symmetric.
   */
  public static final int phoneTypeWidgetId = R.id.contact_phone_type_widget;
  public static final int secondaryEmailWidgetId = R.id.contact_secondary_email_widget;
  public static final int tertiaryEmailWidgetId = R.id.contact_tertiary_email_widget;
  public static final int tertiaryPhoneTypeWidgetId = R.id.contact_tertiary_phone_type_widget;
  public static final int secondaryPhoneTypeWidgetId = R.id.contact_secondary_phone_type_widget;
  public static final int iconWidgetId = R.id.contact_icon_widget;
  public static final int dialogWidgetId = R.id.contact_dialog_widget;
  public static final int phoneRowWidgetId = R.id.contact_phone_row_widget;
  public static final int emailRowWidgetId = R.id.contact_email_row_widget;
  public static final int labelWidgetId = R.id.contact_label_widget;
  public static final int buttonWidgetId = R.id.contact_button_widget;
  public static final int emailTypeWidgetId = R.id.contact_email_type_widget;
  public static final int textWidgetId = R.id.contact_text_widget;
  public static final int activityWidgetId = R.id.contact_activity_widget;

}
