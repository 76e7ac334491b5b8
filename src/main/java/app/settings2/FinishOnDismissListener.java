/*
 * Finishes the given Activity whether the dialog is cancelled or any of its buttons is clicked.
 */
package app.settings2;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishOnDismissListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

  private final Activity activity;

  public FinishOnDismissListener(Activity activity) {
    this.activity = activity;
  }

  private void finishActivity() {
    activity.finish();
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    finishActivity();
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    finishActivity();
  }

}
