/*
 * Turns a click on a follow label into a background toggle request for the row this listener was
 * built with.
 */
package app.follow;

import android.view.View;
import android.widget.TextView;

import com.melvovio.app.utils.DataRow;

class FollowClickListener implements View.OnClickListener {
    final TextView followView;
    final FollowFragment fragment;
    final DataRow row;

    FollowClickListener(FollowFragment followFragment, DataRow dataRow, TextView textView) {
        this.fragment = followFragment;
        this.row = dataRow;
        this.followView = textView;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Each click starts its own thread, so rapid clicks start several toggle calls.
        new Thread(new FollowDialogRunnable(this)).start();
    }
}
