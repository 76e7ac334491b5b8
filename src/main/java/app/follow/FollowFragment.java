/*
 * Shows the detail screen of the speakers row whose id comes in the "id" argument: full name,
 * function and company, picture or initials, a follow cell, a sessions cell when the speaker has
 * sessions, and the HTML description. The follow cell's label comes from the row's Following
 * value. Its click goes to FollowClickListener, which gets the fragment, the row and the cell's
 * text view, and updateFollowView later refreshes that label on the UI thread.
 */
package app.follow;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.Cell;
import com.melvovio.sisglobalforum20197935.R;

import app.database.AppDatabase;
import appsettings.AppPrefs;

/**
 * Speaker detail: picture or initials, name, function and company, description, and a cell to
 * follow or unfollow the speaker (argument "id").
 */
public class FollowFragment extends BaseFragment {

    private DataRow speaker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.attendee_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String speakerId = getArguments() != null ? getArguments().getString("id") : null;
        speaker = AppDatabase.getRowWhere("speakers", "id", speakerId);

        String firstName = speaker.getHtmlOrDefault("firstname", "");
        String name = speaker.getHtmlOrDefault("name", "");
        ((TextView) view.findViewById(R.id.name)).setText(StringUtil.joinWithSpace(firstName, name).trim());
        String function = speaker.getHtmlOrDefault("function", "");
        // The separator appears only when both parts are present: "CEO" and "" give "CEO", while
        // "CEO" and "Acme" give "CEO, Acme".
        String company = speaker.getHtmlOrDefault("company", "");
        ((TextView) view.findViewById(R.id.sub)).setText(
                function.isEmpty() || company.isEmpty() ? function + company : function + ", " + company);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        String imageUrl = speaker.getHtml("imageurl");
        // With a blank picture URL the image view is removed and the initials view, built from the
        // first name and name, takes its place.
        if (!StringUtil.isBlankOrNull(imageUrl)) {
            ImageUtil.showImage(image, imageUrl);
        } else {
            image.setVisibility(View.GONE);
            TextView initial = (TextView) view.findViewById(R.id.initial);
            initial.setVisibility(View.VISIBLE);
            initial.setText(StringUtil.initials(firstName, name));
        }

        // The label reflects the Following value at creation time; the listener receives the
        // cell's text view so the label can be changed afterwards.
        Cell followCell = ViewUtils.addClickableCellToContainer(view, followLabel(speaker), null, null);
        followCell.setOnClickListener(new FollowClickListener(this, speaker, followCell.text));

        // the speaker's sessions: the agenda in its speaker mode, filtered by the speaker
        if (AppDatabase.countWhere("speaker_session", "speakerid", speakerId) > 0) {
            final String sessionsTitle = AppPrefs.getRawString("agenda_title_sessions");
            ViewUtils.addClickableCellToContainer(view, sessionsTitle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The agenda opens for the current event, with a flag marking that it was
                    // reached from a speaker detail and with this speaker's id as the filter.
                    Intent intent = new Intent();
                    intent.putExtra("eventid", EventManager.getInstance().getEventId());
                    intent.putExtra("isPreviousScreenSpeakerDetail", true);
                    intent.putExtra("speakerid", speaker.getHtml("id"));
                    NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.agendaFragment2Name, sessionsTitle);
                }
            }, null);
        }

        String description = speaker.getHtml("description");
        // The description is parsed as HTML and added only when it is not blank.
        if (!StringUtil.isBlankOrNull(description)) {
            ViewUtils.addSpannedTextCell(view, Html.fromHtml(description));
        }
    }

    /**
     * Shows "follow" or "unfollow" for the speaker's current Following value.
     */
    static void updateFollowView(final FollowFragment fragment, final TextView followView, final DataRow row) {
        // Without an activity the fragment is detached and the label is left as it is; otherwise
        // it is set on the UI thread, so callers need not be on that thread.
        if (fragment.getActivity() == null) {
            return;
        }
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                followView.setText(followLabel(row));
            }
        });
    }

    private static String followLabel(DataRow row) {
        // Only the exact string "1" counts as following; a missing or any other value yields the
        // follow label.
        boolean following = "1".equals(row.values.get("Following"));
        return AppPrefs.getLabel(following ? "activityfeed_action_unfollow" : "activityfeed_action_follow");
    }
}
