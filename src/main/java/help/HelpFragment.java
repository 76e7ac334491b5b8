/*
 * Builds a scrolling help page whose cells depend on the "screen" argument. onCreateView picks a
 * module id for analytics and a list of title/description/icon entries for that screen; the like
 * and dislike entries appear only when the matching boolean arguments are set. addHelpCells then
 * inflates one alternating-style cell per entry into the content container and hides the divider
 * on the last cell. The screen name, container and inflater are kept in fields between these
 * calls. onDestroyView clears them, so the next onCreateView inflates a fresh root.
 */
package help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.Constants;
import com.melvovio.sisglobalforum20197935.R;
import appsettings.AppPrefs;

import java.util.ArrayList;

public class HelpFragment extends BaseFragment {
    private LinearLayout cellContainer;
    private LayoutInflater inflater;

    /**
     * Set in onCreateView and read in onActivityCreated, which the fragment lifecycle calls after
     * it; an unrecognised screen leaves it null.
     */
    String moduleId;
    String screen;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.trackScreen(this, Analytics.buildScreenName(moduleId, "help", null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<HelpFragment.HelpCell> helpCells = new ArrayList<>();

        Bundle arguments = getArguments();

        String screen = arguments.getString("screen");
        boolean enableLike = arguments.getBoolean("showlike", false);
        boolean enableDislike = arguments.getBoolean("dislike", false);

        this.screen = screen;

        // A root view still held from an earlier call is reused, but it is first detached from its
        // old parent so it can be returned and attached again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_scrollview, container, false);
        } else {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        cellContainer = rootView.findViewById(R.id.content);
        // Stored so addHelpCells can inflate the cell layouts.
        this.inflater = onGetLayoutInflater(savedInstanceState);

        // "lead" and "checkin" get the same five entries and differ only in module id. The three
        // question screens share "102" and optional like/dislike entries; moderator adds approve,
        // deny, send-to-speaker, send-to-monitor and mark-as-answered, while speaker adds only
        // mark-as-answered.
        if (screen.equals("lead")) {
            moduleId = "91";
            helpCells.add(new HelpCell("checkin_label_explain_wifi_title", "checkin_label_explain_wifi_text", R.drawable.help_wifi));
            helpCells.add(new HelpCell("leadtracking_label_explain_darklocation_title", "leadtracking_label_explain_darklocation_text", R.drawable.help_dark_location));
            helpCells.add(new HelpCell("leadtracking_label_explain_reflection_title", "leadtracking_label_explain_reflection_text", R.drawable.help_reflection));
            helpCells.add(new HelpCell("leadtracking_label_explain_print_quality_title", "leadtracking_label_explain_print_quality_text", R.drawable.help_print));
            helpCells.add(new HelpCell("leadtracking_label_explain_manual_input_title", "leadtracking_label_explain_manual_input_text", R.drawable.help_manual_input));
        } else if (screen.equals("checkin")) {
            moduleId = "93";
            helpCells.add(new HelpCell("checkin_label_explain_wifi_title", "checkin_label_explain_wifi_text", R.drawable.help_wifi));
            helpCells.add(new HelpCell("leadtracking_label_explain_darklocation_title", "leadtracking_label_explain_darklocation_text", R.drawable.help_dark_location));
            helpCells.add(new HelpCell("leadtracking_label_explain_reflection_title", "leadtracking_label_explain_reflection_text", R.drawable.help_reflection));
            helpCells.add(new HelpCell("leadtracking_label_explain_print_quality_title", "leadtracking_label_explain_print_quality_text", R.drawable.help_print));
            helpCells.add(new HelpCell("leadtracking_label_explain_manual_input_title", "leadtracking_label_explain_manual_input_text", R.drawable.help_manual_input));
        } else if (screen.equals("attendee")) {
            moduleId = "102";

            if (enableLike) {
                helpCells.add(new HelpCell(Constants.infoLikeQuestion, Constants.infoLikeQuestionDetail, R.drawable.help_icon_like));
            }

            if (enableDislike) {
                helpCells.add(new HelpCell(Constants.infoDislikeQuestion, Constants.infoDislikeQuestionDetail, R.drawable.help_icon_dislike));
            }
        } else if (screen.equals("moderator")) {
            moduleId = "102";

            if (enableLike) {
                helpCells.add(new HelpCell(Constants.infoLikeQuestion, Constants.infoLikeQuestionDetail, R.drawable.help_icon_like));
            }

            if (enableDislike) {
                helpCells.add(new HelpCell(Constants.infoDislikeQuestion, Constants.infoDislikeQuestionDetail, R.drawable.help_icon_dislike));
            }

            helpCells.add(new HelpCell(Constants.infoApproveQuestion, Constants.infoApproveQuestionDetail, R.drawable.help_icon_approve_question));
            helpCells.add(new HelpCell(Constants.infoDenyQuestion, Constants.infoDenyQuestionDetail, R.drawable.help_icon_deny_question));
            helpCells.add(new HelpCell(Constants.infoSendToSpeaker, Constants.infoSendToSpeakerDetail, R.drawable.help_icon_send_to_speaker));
            helpCells.add(new HelpCell(Constants.infoSendToMonitor, Constants.infoSendToMonitorDetail, R.drawable.help_icon_sent_to_screen));

            helpCells.add(new HelpCell(Constants.infoMarkAsAnswered, Constants.infoMarkAsAnsweredDetail, R.drawable.help_icon_mark_as_answered));
        } else if (screen.equals("speaker")) {
            moduleId = "102";

            if (enableLike) {
                helpCells.add(new HelpCell(Constants.infoLikeQuestion, Constants.infoLikeQuestionDetail, R.drawable.help_icon_like));
            }

            if (enableDislike) {
                helpCells.add(new HelpCell(Constants.infoDislikeQuestion, Constants.infoDislikeQuestionDetail, R.drawable.help_icon_dislike));
            }

            helpCells.add(new HelpCell(Constants.infoMarkAsAnswered, Constants.infoMarkAsAnsweredDetail, R.drawable.help_icon_mark_as_answered));
        }

        addHelpCells(helpCells);

        return rootView;
    }

    private void addHelpCells(ArrayList<HelpFragment.HelpCell> helpCells) {
        // Returns without adding cells when the fragment is not attached to a context.
        if (getContext() == null)
            return;

        for (int i = 0; i < helpCells.size(); i++) {
            HelpCell helpCell = helpCells.get(i);

            // Alternate cell layouts; the Q&A screens start with the inverted style
            int layout = R.layout.cell_help_inverted;

            // Example: on a question screen, index 0 stays inverted, 1 uses cell_help and 2 is
            // inverted again. On lead or checkin, index 0 uses cell_help and 1 is inverted.
            if (screen.equalsIgnoreCase("attendee") || screen.equalsIgnoreCase("moderator") || screen.equalsIgnoreCase("speaker")) {
                if (i % 2 != 0)
                    layout = R.layout.cell_help;
            } else {
                if (i % 2 == 0)
                    layout = R.layout.cell_help;
            }

            // Inflated with no parent and then added to the container explicitly below.
            LinearLayout view = (LinearLayout) inflater.inflate(layout, null);

            TextView title = view.findViewById(R.id.title);
            // Title and description hold preference keys, which are resolved to display text here
            // rather than when the cells are built.
            title.setText(AppPrefs.getRawString(helpCell.title));

            TextView description = view.findViewById(R.id.description);
            description.setText(AppPrefs.getRawString(helpCell.description));

            ImageView image = view.findViewById(R.id.image);
            image.setImageResource(helpCell.imageRes);

            // Hides the divider under the last cell so the list does not end with a line.
            if (i == helpCells.size() - 1) {
                View headerLine = view.findViewById(R.id.line);
                headerLine.setVisibility(View.GONE);
            }

            cellContainer.addView(view);
        }
    }


    /**
     * Holds one entry's title key, description key and drawable resource until addHelpCells
     * renders it.
     */
    private class HelpCell {
        public String title;
        public String description;
        public int imageRes;

        public HelpCell(String title, String description, int imageRes) {
            this.title = title;
            this.description = description;
            this.imageRes = imageRes;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Releasing these along with rootView makes the next onCreateView inflate a new layout
        // rather than reuse the old one.
        inflater = null;
        cellContainer = null;
        rootView = null;
    }
}
