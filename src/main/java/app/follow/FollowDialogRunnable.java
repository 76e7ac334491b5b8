/*
 * Runs on the click's new thread and asks a new repository to toggle the follow for the listener's
 * row, passing the fragment context and a callback.
 */
package app.follow;

import com.melvovio.app.modules.activityFeed1.ActivityFeedRepository;

class FollowDialogRunnable implements Runnable {
    final FollowClickListener clickListener;

    FollowDialogRunnable(FollowClickListener followclicklistener) {
        this.clickListener = followclicklistener;
    }

    @Override // java.lang.Runnable
    public void run() {
        new ActivityFeedRepository().toggleSpeakerFollow(this.clickListener.fragment.getContext(), this.clickListener.row, new FollowToggleCallback(this));
    }
}
