/*
 * Receives the repository's answer to a follow toggle and, when it reports success, flips the
 * row's stored Following flag and refreshes the label.
 */
package app.follow;

import com.melvovio.app.modules.activityFeed1.ActivityFeedRepository;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.DataRow;

class FollowToggleCallback implements ActivityFeedRepository.ResultCallback {
    final FollowDialogRunnable runnable;

    FollowToggleCallback(FollowDialogRunnable followdialogrunnable) {
        this.runnable = followdialogrunnable;
    }

    @Override // com.melvovio.app.modules.activityFeed1.ActivityFeedRepository.ResultCallback
    public void onResult(Object obj, Object result) {
        boolean follow = true;

        // With a missing row or result, nothing changes.
        if (obj == null || result == null) {
            return;
        }
        DataRow row = null;

        if (obj instanceof DataRow) {
            row = (DataRow)obj;
        }

        // Only a Boolean true counts as success; any other result type is treated as false.
        if (result instanceof Boolean) {
            follow = ((Boolean)result).booleanValue();
        } else {
            follow = false;
        }

        if (follow) {
            String existingFollow = row.values.get("Following");
            // Only the exact string "1" counts as following, so a missing, blank, "0" or any other
            // value becomes "1" after the flip.
            boolean isFollowing = !StringUtil.isBlankOrNull(existingFollow) && "1".equals(existingFollow);
            // Toggle the stored follow state
            boolean nowFollowing = !isFollowing;

            if (nowFollowing) {
                row.values.put("Following", "1");
            } else {
                row.values.put("Following", "0");
            }

            // Redraws the clicked label from the updated row.
            FollowFragment.updateFollowView(this.runnable.clickListener.fragment, this.runnable.clickListener.followView, row);
        }
    }
}
