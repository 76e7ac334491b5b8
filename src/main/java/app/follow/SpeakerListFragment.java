/*
 * Lists the speakers of one event in a ListView, sorted by name and then first name, ignoring
 * case, and routes a tap by the "moduletypeid" argument. The event id comes from the arguments or
 * falls back to the current event, and that one id is used for the query and for every tap. Module
 * 102 limits the query to speakers with allowQandA = 1 and opens their question list; module 106
 * hands the tap to rateSpeaker; any other value opens FollowFragment with the speaker's id.
 * SpeakerAdapter binds each row's name, company and picture or initials.
 */
package app.follow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;

import java.util.List;

import app.database.AppDatabase;
import app.rating.RatingReview;
import inbox.LoginManager;

/**
 * The speakers of the event (argument "eventid", else the current event). A tap opens the
 * speaker's detail, where the speaker can be followed; in the questions module, the questions to
 * the speaker; in the ratings module, the speaker's rating. In embedded mode the list is a part of another screen.
 */
public class SpeakerListFragment extends BaseFragment {

    /**
     * Set by enableEmbeddedMode and read only in onViewCreated, where it suppresses the empty-list
     * view, so it must be set before that runs.
     */
    private boolean embedded;

    public static SpeakerListFragment newInstance(Bundle args) {
        SpeakerListFragment fragment = new SpeakerListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void enableEmbeddedMode() {
        embedded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.listview, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String eventId = getArguments() != null ? getArguments().getString("eventid") : null;
        if (StringUtil.isBlankOrNull(eventId)) {
            eventId = EventManager.getInstance().getEventId();
        }
        // Read for the event actually shown, and used as the title of the speaker detail screen.
        final String speakersTitle = LauncherModules.getLauncherTitle("40", eventId);
        // A final copy of the resolved id, because the click listener below cannot capture the
        // reassigned eventId.
        final String speakersEventId = eventId;
        // in the questions module (102) the list is the speakers who take questions, and a tap opens their questions
        final boolean questions = getArguments() != null && "102".equals(getArguments().getString("moduletypeid"));
        // The event id is a bound parameter and only the fixed Q&A clause is concatenated, so for
        // 102 the filter reads eventid == ? AND allowQandA = 1.
        List<DataRow> speakers = AppDatabase.rawQueryList(
                "SELECT * FROM speakers WHERE eventid == ?" + (questions ? " AND allowQandA = 1" : "") + " ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE",
                new String[]{eventId});

        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setAdapter(new SpeakerAdapter(speakers));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                DataRow speaker = (DataRow) parent.getItemAtPosition(position);
                Intent intent = new Intent();
                // Question mode is checked first, so with 102 a tap never reaches the rating or
                // detail branch; the speaker name goes both into the extras and into the screen
                // title.
                if (questions) {
                    String speakerName = StringUtil.joinWithSpace(speaker.getHtmlOrDefault("firstname", ""), speaker.getHtmlOrDefault("name", "")).trim();
                    intent.putExtra("speakerid", speaker.getHtml("id"));
                    intent.putExtra("speakername", speakerName);
                    intent.putExtra("eventid", speakersEventId);
                    NavigationUtils.openActivity(getActivity(), intent, NavigationUtils.QUESTION_LIST, speakerName);
                    return;
                }
                if (getArguments() != null && "106".equals(getArguments().getString("moduletypeid"))) {
                    rateSpeaker(speaker, speakersEventId);
                    return;
                }
                intent.putExtra("id", speaker.getHtml("id"));
                // The module type is passed on to the detail screen whenever arguments exist.
                if (getArguments() != null) {
                    intent.putExtra("moduletypeid", getArguments().getString("moduletypeid"));
                }
                NavigationUtils.openActivity(getActivity(), intent, FollowFragment.class.getCanonicalName(), speakersTitle);
            }
        });
        // An empty result shows the empty container only in standalone mode; when embedded, it
        // stays hidden.
        if (speakers.isEmpty() && !embedded) {
            view.findViewById(R.id.emptycontainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * In the ratings module (106) a tap rates the speaker (type "1") as the event's rating settings
     * allow; without a login only where anonymous ratings are on, as for the module's sessions.
     */
    private void rateSpeaker(DataRow speaker, String eventId) {
        DataRow settings = AppDatabase.getRowWhere("ratingsnreviewssettings", "eventid", eventId);
        String anonymous = settings.getString("anonymous", "0");
        // With anonymous set to "0", a user who is not logged in is sent to login and no rating
        // page opens; with "1" the page opens without a login.
        if ("0".equals(anonymous) && !LoginManager.isLoggedInNow()) {
            startLogin();
            return;
        }
        boolean allowRating = "1".equals(settings.getString("allowspeakerratings", "0")), allowReview = "1".equals(settings.getString("allowspeakerreviews", "0"));
        boolean showRatings = "1".equals(settings.getString("showratings", "0")), showReviews = "1".equals(settings.getString("showreviews", "0"));
        String name = StringUtil.joinWithSpace(speaker.getHtmlOrDefault("firstname", ""), speaker.getHtmlOrDefault("name", "")).trim();
        // The anonymous-review flag is true only when reviews are allowed and anonymous is "1";
        // the flag after false is true when either ratings or reviews are shown, so showratings
        // "1" with showreviews "0" still gives true.
        new RatingReview().openRatingPage(getActivity(), LauncherModules.getLauncherTitle("106", eventId), "1", speaker.getHtml("id"),
                speaker.getHtmlOrDefault("imageurl", ""), name, speaker.getHtmlOrDefault("company", ""), speaker.getHtmlOrDefault("function", ""),
                allowRating, allowReview, allowReview && "1".equals(anonymous), false, showRatings || showReviews, showReviews, showRatings);
    }

    private class SpeakerAdapter extends ArrayAdapter<DataRow> {

        SpeakerAdapter(List<DataRow> speakers) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(getActivity(), 0, speakers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so sub1 and both visibilities are set on every bind; leaving one
            // unset would show a previous speaker's values.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_tcobject_person, parent, false);
            }
            DataRow speaker = getItem(position);
            String firstName = speaker.getHtmlOrDefault("firstname", "");
            String name = speaker.getHtmlOrDefault("name", "");
            ((TextView) convertView.findViewById(R.id.text)).setText(StringUtil.joinWithSpace(firstName, name).trim());
            ((TextView) convertView.findViewById(R.id.sub1)).setText("");
            ((TextView) convertView.findViewById(R.id.sub2)).setText(speaker.getHtmlOrDefault("company", ""));
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView initial = (TextView) convertView.findViewById(R.id.initial);
            String imageUrl = speaker.getHtml("imageurl");
            if (!StringUtil.isBlankOrNull(imageUrl)) {
                icon.setVisibility(View.VISIBLE);
                initial.setVisibility(View.GONE);
                ImageUtil.showImage(icon, imageUrl);
            } else {
                icon.setVisibility(View.GONE);
                initial.setVisibility(View.VISIBLE);
                initial.setText(StringUtil.initials(firstName, name));
            }
            return convertView;
        }
    }
}
