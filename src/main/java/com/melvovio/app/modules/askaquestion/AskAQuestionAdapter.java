/*
 * Shows a list of event questions in a RecyclerView and turns taps on each row into changes to
 * that question. The constructor copies the user's role, the moderation mode and the like/dislike
 * settings into fields; each QuestionViewHolder reads them once to pick the attendee, speaker or
 * moderator controls. onBindViewHolder fills a row and stores each action's on/off state in the
 * icon's alpha, then puts a shared QuestionTag on the action views. onClick reads the tag and the
 * alpha back, edits the question's DataRow in place, refreshes the row and reports the change to
 * ResultCallback. Paging goes through onRangeChanged when the last row is bound, and new data
 * comes back through onListLoaded.
 */
package com.melvovio.app.modules.askaquestion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.Constants;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.AnalyticsTracker;
import image.ImageUtil;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.sisglobalforum20197935.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.askquestion.ListLoadCallback;
import app.askquestion.ResultCallback;
import appsettings.AppPrefs;
import app.database.AppDatabase;
import inbox.LoginManager;

/**
 * Question list adapter:
 * 1-Showing the question items and their data
 * 2-OnClickListener for all icons in the list
 * 3-Different information for each user role (attendee-speaker-moderator)
 * 4-Based on moderation type the layout of each item changes.
 * 5-In each role, check whether the actions (like-dislike) are allowed
 */
public class AskAQuestionAdapter extends RecyclerView.Adapter<AskAQuestionAdapter.QuestionViewHolder> implements View.OnClickListener, ListLoadCallback {

    /**
     * Roles that decide which option block a row shows. The holder constructor matches the enum
     * names against registrantRole, ignoring case, and treats any unmatched role as attendee.
     */
    private enum UserRole {
        attendee,
        moderator,
        speaker
    }

    /**
     * Set in onAttachedToRecyclerView. It anchors every offline Snackbar and is the list scrolled
     * in onListLoaded, so it is null until the adapter is attached.
     */
    private RecyclerView recyclerView;
    /**
     * Backing rows. onListLoaded swaps in the caller's list by reference; confirmDelete and the
     * trimming loop in onBindViewHolder remove entries from it in place. The constructor keeps
     * this empty list when given null.
     */
    private List<DataRow> items = new ArrayList<DataRow>();
    /**
     * Alpha of an active action. It also acts as state: bind raises an icon to this value when its
     * action is on, and onClick compares the icon's alpha with it to choose which way a toggle
     * goes.
     */
    private Float fullAlpha = 1.0f;
    /**
     * Alpha of an inactive action or count; icons and counts start at this value and bind raises
     * only the active ones.
     */
    private Float dimAlpha = 0.5f;
    /**
     * Receives every change made in onClick after the row has been updated locally, plus the login
     * request and the next-page request from onRangeChanged.
     */
    private ResultCallback resultCallback;
    private Context context;
    /**
     * Static, so every adapter instance shares it and each constructor overwrites it. The holder
     * constructor and onBindViewHolder both read it to pick role-specific layout and state.
     */
    private static String registrantRole = Constants.roleAttendee;
    /**
     * Static moderation mode taken from the settings "moderation" value. The holder constructor
     * checks for null before comparing it with the mode constants.
     */
    private static String moderationMode = "";
    /**
     * Settings row kept for onClick, which checks allowlike and allowdislike again on every tap,
     * apart from the cached booleans below.
     */
    private DataRow settings;
    /**
     * Number of rows bound up to and including the last one, sent to onRangeChanged as the start
     * of the next page.
     */
    private int loadedCount = 0;
    /**
     * Page size used for paging and for trimming in onBindViewHolder; the constructor replaces the
     * default of 10.
     */
    private int pageSize = 10;
    /**
     * Starts at -1. onBindViewHolder writes it when the last row is bound, and the runnable posted
     * by onListLoaded reads it to scroll to the first row of the new page.
     */
    private volatile int scrollPosition = -1;
    /**
     * Cached from settings in the constructor and read only when a holder is created, where it
     * hides the like controls of all three roles.
     */
    private boolean allowLike = true;
    private boolean allowDislike = true;
    /**
     * While true, delete icons are shown, and row taps and all actions except delete are ignored.
     */
    private boolean deleteMode;
    /**
     * Same object as context. It is used to open the detail screen and to tint the action icon
     * drawables.
     */
    private FragmentActivity activity;

    /**
     * Opens the question detail screen with the event id, the question id (as "questionid") and
     * the current role, titled with the questions label. It returns at once in delete mode, so
     * taps on a row don't navigate while the user is picking rows to delete.
     */
    private void openQuestionDetail(DataRow question) {
        if (deleteMode) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("eventid", question.getString("eventid"));
        intent.putExtra("questionid", question.getString("id"));
        intent.putExtra("registrant_role", registrantRole);

        // Both branches open the same detail screen with the same extras and title. The first
        // branch is taken when question_answer is present and not empty.
        if (question.containsKey("question_answer") && question.getString("question_answer").length() > 0) {
            NavigationUtils.openActivity(
                    activity,
                    intent,
                    NavigationUtils.QUESTION_DETAIL,
                    AppPrefs.getRawString(Constants.labelQuestions)
            );
        } else {
            NavigationUtils.openActivity(
                    activity,
                    intent,
                    NavigationUtils.QUESTION_DETAIL,
                    AppPrefs.getRawString(Constants.labelQuestions)
            );
        }


    }

    /**
     * Hands login to the callback. onClick calls this before it reads any tag, so a logged-out
     * user can't change a question.
     */
    private void requireLogin() {
        resultCallback.startLogin();
    }

    /**
     * Asks for confirmation with localized texts. On "yes" it dismisses the dialog, removes the
     * row, leaves delete mode, refreshes the list and passes the removed row to onFavoriteToggled.
     * The "no" button has no listener here.
     */
    private void confirmDelete(final int position, final DataRow question) {
        InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
            @Override
            public void onPositiveClick(View v, InfoDialog dialog) {
                dialog.dismiss();
                // The position is the one stored in the QuestionTag when the row was bound;
                // removing it shifts every later row down by one index.
                items.remove(position);
                // setDeleteMode already calls notifyDataSetChanged, so the list is refreshed twice
                // here; the second refresh also covers the removal.
                setDeleteMode(false);
                notifyDataSetChanged();
                resultCallback.onFavoriteToggled(question);
            }
        };
        DialogFactory.showDialog(
                context,
                false,
                AppPrefs.getRawString(Constants.deleteQuestion),
                AppPrefs.getRawString(Constants.areYouSure),
                AppPrefs.getRawString(Constants.actionYes),
                AppPrefs.getRawString(Constants.actionNo),
                positiveListener,
                null
        );
    }


    /**
     * Takes the loaded list by reference, without copying it. The refresh is posted to a Handler
     * on the current thread's looper, so it runs after the current call returns. This matters
     * because onBindViewHolder itself calls this method while trimming, and the notify then runs
     * outside that bind pass.
     */
    @Override
    public void onListLoaded(List<DataRow> items, final boolean scrollToEnd) {
        this.items = items;
        // refresh the list in a posted runnable
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                // On scrollToEnd it scrolls to scrollPosition, the index just past the last row
                // bound before loading. For example, after a first page of 10 rows, scrollPosition
                // is 10, so the list lands on the first row of the next page.
                if (scrollToEnd) {
                    recyclerView.scrollToPosition(scrollPosition);
                }
            }
        });
    }

    //Holds the views of one question item
    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Tag for the debug line logged when a row is clicked.
         */
        private String logTag = "QuestionViewHolder";
        /**
         * Shadows the adapter's dimAlpha with the same 0.5 value; the holder constructor uses this
         * copy.
         */
        private Float dimAlpha = 0.5f;

        private RoundedImageView avatarView;
        private TextView nameText;
        private TextView companyText;
        private TextView statusText;
        private TextView questionText;

        private TextView likeCountAttendee;
        private TextView dislikeCountAttendee;
        private ImageView likeAttendeeIcon;
        private ImageView dislikeAttendeeIcon;
        private ImageView deleteIcon;

        private TextView profileInitial;
        private TextView anonymousName;
        private ImageView anonymousIcon;

        private View mainLine;
        private View lineBeforeApprove;
        private View lineBeforeDeny;
        private View lineAfterSpeaker;

        private TextView likeCountSpeaker;
        private TextView dislikeCountSpeaker;
        private ImageView likeIconSpeaker;
        private ImageView dislikeIconSpeaker;
        private ImageView answeredIconSpeaker;

        private RelativeLayout likeModeratorLayout;
        private RelativeLayout dislikeModeratorLayout;
        private TextView likeCountModerator;
        private TextView dislikeCountModerator;
        private ImageView likeIconModerator;
        private ImageView dislikeIconModerator;

        private RelativeLayout approveLayout;
        private ImageView approveIcon;
        private RelativeLayout denyLayout;
        private ImageView denyIcon;
        private RelativeLayout sendToSpeakerLayout;
        private ImageView sendToSpeakerIcon;

        private RelativeLayout sendToScreenLayout;
        private ImageView sendToScreenIcon;
        private RelativeLayout markAnsweredLayout;
        private ImageView markAnsweredIcon;
        private LinearLayout attendeeOptions;
        private LinearLayout speakerOptions;
        private RelativeLayout moderatorOptions;
        private RelativeLayout likeAttendeeLayout;
        private RelativeLayout dislikeAttendeeLayout;
        private RelativeLayout likeSpeakerLayout;
        private RelativeLayout dislikeSpeakerLayout;
        private TextView timeText;
        private CardView cardView;

        /**
         * Does all layout work that depends only on settings and role, once per holder: it finds
         * views, hides like/dislike controls that are not allowed, dims every action, sets
         * accessibility labels, fonts and colors, and shows the option block for the role. Because
         * it reads the static role and mode and the cached like flags, later changes to them don't
         * reach holders that already exist. onBindViewHolder only applies per-question state on
         * top.
         */
        public QuestionViewHolder(View itemView) {
            super(itemView);

            // The row's question is looked up by the adapter position at click time, not the
            // position stored at bind time, and then the detail screen opens (unless in delete
            // mode).
            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppConstants.Logger.debug(logTag, "Question at position " + getAdapterPosition() + " clicked.");
                            DataRow question = items.get(getAdapterPosition());
                            openQuestionDetail(question);
                        }
                    }
            );

            //all fields that should initialed to use.
            avatarView = (RoundedImageView) itemView.findViewById(R.id.rounded_image_attendee_item);
            nameText = (TextView) itemView.findViewById(R.id.tv_questioner_name);
            companyText = (TextView) itemView.findViewById(R.id.tv_questioner_company_name);
            statusText = (TextView) itemView.findViewById(R.id.tv_question_status);
            questionText = (TextView) itemView.findViewById(R.id.tv_question);
            likeCountAttendee = (TextView) itemView.findViewById(R.id.tv_likeCount_question_attendee);
            dislikeCountAttendee = (TextView) itemView.findViewById(R.id.tv_DislikeCount_question_attendee);
            likeAttendeeIcon = (ImageView) itemView.findViewById(R.id.iv_like_question_attendee);
            dislikeAttendeeIcon = (ImageView) itemView.findViewById(R.id.iv_dislike_question_attendee);
            deleteIcon = (ImageView) itemView.findViewById(R.id.iv_delete_question);
            profileInitial = (TextView) itemView.findViewById(R.id.tv_profile_initial);
            anonymousName = (TextView) itemView.findViewById(R.id.tv_questioner_name_anonymous);

            RelativeLayout topLayout = (RelativeLayout) itemView.findViewById(R.id.relative_layout_question_top);

            anonymousIcon = (ImageView) itemView.findViewById(R.id.image_view_anonymous);

            mainLine = itemView.findViewById(R.id.ln_line);
            lineBeforeApprove = itemView.findViewById(R.id.line_before_approve);
            lineBeforeDeny = itemView.findViewById(R.id.line_before_deny);
            lineAfterSpeaker = itemView.findViewById(R.id.line_after_sent_to_speaker);

            likeCountSpeaker = (TextView) itemView.findViewById(R.id.tv_likeCount_question_speaker);
            dislikeCountSpeaker = (TextView) itemView.findViewById(R.id.tv_dislikeCount_question_speaker);

            likeIconSpeaker = (ImageView) itemView.findViewById(R.id.iv_like_question_speaker);
            dislikeIconSpeaker = (ImageView) itemView.findViewById(R.id.iv_dislike_question_speaker);
            answeredIconSpeaker = (ImageView) itemView.findViewById(R.id.iv_question_mark_as_answered_speaker);

            likeModeratorLayout = (RelativeLayout) itemView.findViewById(R.id.rel_like_question_moderator);
            dislikeModeratorLayout = (RelativeLayout) itemView.findViewById(R.id.rel_dislike_question_moderator);
            likeCountModerator = (TextView) itemView.findViewById(R.id.tv_likeCount_question_moderator);
            dislikeCountModerator = (TextView) itemView.findViewById(R.id.tv_dislikeCount_question_moderator);

            likeIconModerator = (ImageView) itemView.findViewById(R.id.iv_like_question_moderator);
            dislikeIconModerator = (ImageView) itemView.findViewById(R.id.iv_dislike_question_moderator);

            approveLayout = (RelativeLayout) itemView.findViewById(R.id.rel_approve_question_moderator);
            approveIcon = (ImageView) itemView.findViewById(R.id.iv_approve_question_moderator);

            denyLayout = (RelativeLayout) itemView.findViewById(R.id.rel_deny_question_moderator);
            denyIcon = (ImageView) itemView.findViewById(R.id.iv_deny_question_moderator);

            sendToSpeakerLayout = (RelativeLayout) itemView.findViewById(R.id.rel_send_to_speaker_question_moderator);
            sendToSpeakerIcon = (ImageView) itemView.findViewById(R.id.iv_send_to_speaker_question_moderator);

            sendToScreenLayout = (RelativeLayout) itemView.findViewById(R.id.rel_send_to_screen_question_moderator);
            sendToScreenIcon = (ImageView) itemView.findViewById(R.id.iv_send_to_screen_question_moderator);

            markAnsweredLayout = (RelativeLayout) itemView.findViewById(R.id.rel_mark_as_question_moderator);
            markAnsweredIcon = (ImageView) itemView.findViewById(R.id.iv_mark_as_answered_question_moderator);

            attendeeOptions = (LinearLayout) itemView.findViewById(R.id.linear_layout_attendee_options);
            speakerOptions = (LinearLayout) itemView.findViewById(R.id.linear_layout_speaker_options);
            moderatorOptions = (RelativeLayout) itemView.findViewById(R.id.relative_layout_moderator_options);

            likeAttendeeLayout = (RelativeLayout) itemView.findViewById(R.id.rel_like_attendee);
            dislikeAttendeeLayout = (RelativeLayout) itemView.findViewById(R.id.rel_dislike_attendee);

            likeSpeakerLayout = (RelativeLayout) itemView.findViewById(R.id.rel_like_speaker);
            dislikeSpeakerLayout = (RelativeLayout) itemView.findViewById(R.id.rel_dislike_speaker);

            timeText = (TextView) itemView.findViewById(R.id.mTextViewTime);
            cardView = (CardView) itemView.findViewById(R.id.card_view);

            // A disallowed like hides the like layout in the moderator, attendee and speaker
            // blocks alike, since all three exist in every inflated row. The same is done for
            // dislike below.
            if (!allowLike) {
                likeModeratorLayout.setVisibility(View.GONE);
                likeAttendeeLayout.setVisibility(View.GONE);
                likeSpeakerLayout.setVisibility(View.GONE);
            }

            if (!allowDislike) {
                dislikeModeratorLayout.setVisibility(View.GONE);
                dislikeAttendeeLayout.setVisibility(View.GONE);
                dislikeSpeakerLayout.setVisibility(View.GONE);
            }

            // Only for attendees: the divider line goes away when both voting controls are hidden,
            // because nothing would then sit on the attendee action bar.
            if (registrantRole.equalsIgnoreCase(Constants.roleAttendee)) {
                // for attendee hide the line when neither like nor dislike is allowed
                if (!allowDislike && !allowLike) {
                    mainLine.setVisibility(View.GONE);
                }
            }

            // Every action icon starts dim. onBindViewHolder raises to full alpha only the ones
            // whose action is active for that question.
            likeAttendeeIcon.setAlpha(dimAlpha);
            dislikeAttendeeIcon.setAlpha(dimAlpha);
            likeIconSpeaker.setAlpha(dimAlpha);
            dislikeIconSpeaker.setAlpha(dimAlpha);
            answeredIconSpeaker.setAlpha(dimAlpha);
            dislikeIconModerator.setAlpha(dimAlpha);
            markAnsweredIcon.setAlpha(dimAlpha);
            likeIconModerator.setAlpha(dimAlpha);
            approveIcon.setAlpha(dimAlpha);
            denyIcon.setAlpha(dimAlpha);
            sendToSpeakerIcon.setAlpha(dimAlpha);
            sendToScreenIcon.setAlpha(dimAlpha);


            // Localized labels read from AppPrefs and used as content descriptions, so screen
            // readers name each icon. The same label serves the attendee, speaker and moderator
            // variants of an action.
            String likeLabel = AppPrefs.getRawString("general_action_like");
            String dislikeLabel = AppPrefs.getRawString("general_action_dislike");
            String answeredLabel = AppPrefs.getRawString("ask_a_question_info_label_mark_as_answered");

            String approveLabel = AppPrefs.getRawString("ask_a_question_info_label_approve_question");
            String denyLabel = AppPrefs.getRawString("ask_a_question_info_label_deny_question");
            String sentToSpeakerLabel = AppPrefs.getRawString("ask_a_question_label_status_senttospeaker");
            String sendToScreenLabel = AppPrefs.getRawString("ask_a_question_info_label_send_to_monitor");

            likeAttendeeIcon.setContentDescription(likeLabel);
            dislikeAttendeeIcon.setContentDescription(dislikeLabel);
            likeIconSpeaker.setContentDescription(likeLabel);
            dislikeIconSpeaker.setContentDescription(dislikeLabel);
            answeredIconSpeaker.setContentDescription(answeredLabel);
            dislikeIconModerator.setContentDescription(dislikeLabel);
            markAnsweredIcon.setContentDescription(answeredLabel);
            likeIconModerator.setContentDescription(likeLabel);
            approveIcon.setContentDescription(approveLabel);
            denyIcon.setContentDescription(denyLabel);
            sendToSpeakerIcon.setContentDescription(sentToSpeakerLabel);
            sendToScreenIcon.setContentDescription(sendToScreenLabel);

            //set color of icons
            int color = AppPrefs.getInt("actionImageOverlayColor");
            int color2 = AppPrefs.getInt("actionImageOverlayColor");
            if(color2 == Color.WHITE) {
                color = color2;
            }
            // Loads a tinted version of each of the seven action icon drawables with the overlay
            // color chosen above.
            ViewUtils.loadMultiplyTintedDrawable(activity,R.drawable.question_action_icon_like,color);
            ViewUtils.loadMultiplyTintedDrawable(activity,R.drawable.question_action_icon_dislike,color);
            ViewUtils.loadMultiplyTintedDrawable(activity,R.drawable.question_action_icon_approve,color);
            ViewUtils.loadMultiplyTintedDrawable(activity,R.drawable.question_action_icon_deny,color);
            ViewUtils.loadMultiplyTintedDrawable(activity,R.drawable.question_action_icon_send_to_speaker,color);
            ViewUtils.loadMultiplyTintedDrawable(activity,R.drawable.question_action_icon_send_to_screen,color);
            ViewUtils.loadMultiplyTintedDrawable(activity,R.drawable.question_action_icon_mark_as_answered,color);

            // all fields that should apply correct font
            ViewUtils.applyFont(nameText);
            ViewUtils.applyFont(statusText);
            ViewUtils.applyFont(questionText);
            ViewUtils.applyFont(likeCountAttendee);
            ViewUtils.applyFont(dislikeCountAttendee);
            ViewUtils.applyFont(likeCountSpeaker);
            ViewUtils.applyFont(dislikeCountSpeaker);
            ViewUtils.applyFont(likeCountModerator);
            ViewUtils.applyFont(dislikeCountModerator);
            ViewUtils.applyFont(anonymousName);
            ViewUtils.applyFont(timeText);


            // Status and all count texts start dim to match the icons; bind raises the counts that
            // belong to the user's current vote.
            statusText.setAlpha(dimAlpha);
            likeCountAttendee.setAlpha(dimAlpha);
            dislikeCountAttendee.setAlpha(dimAlpha);
            likeCountModerator.setAlpha(dimAlpha);
            dislikeCountModerator.setAlpha(dimAlpha);
            likeCountSpeaker.setAlpha(dimAlpha);
            dislikeCountSpeaker.setAlpha(dimAlpha);


            // All text colors
            ViewUtils.setTextColorById(R.id.tv_questioner_name, AppPrefs.getInt("textcolor"), itemView);
            // Name, company, status, question text, time and anonymous name take the "textcolor"
            // preference, while all six count texts take "actionImageOverlayColor".
            ViewUtils.setTextColorById(R.id.tv_questioner_company_name, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_question_status, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_question, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_likeCount_question_attendee, AppPrefs.getInt("actionImageOverlayColor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_DislikeCount_question_attendee, AppPrefs.getInt("actionImageOverlayColor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_likeCount_question_speaker, AppPrefs.getInt("actionImageOverlayColor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_dislikeCount_question_speaker, AppPrefs.getInt("actionImageOverlayColor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_likeCount_question_moderator, AppPrefs.getInt("actionImageOverlayColor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_dislikeCount_question_moderator, AppPrefs.getInt("actionImageOverlayColor"), itemView);
            ViewUtils.setTextColorById(R.id.mTextViewTime, AppPrefs.getInt("textcolor"), itemView);
            ViewUtils.setTextColorById(R.id.tv_questioner_name_anonymous, AppPrefs.getInt("textcolor"), itemView);

            // Clears the row background so only the card's own appearance shows.
            itemView.setBackgroundColor(Color.TRANSPARENT);

            //check user role to show some options
            UserRole role = UserRole.attendee;
            // Role resolution: the default is attendee, and any enum name equal to registrantRole
            // (ignoring case) replaces it. For example, "Speaker" gives speaker, while a role such
            // as "guest" stays attendee.
            for (UserRole r : UserRole.values())
                if (r.name().equalsIgnoreCase(registrantRole)) role = r;
            // Exactly one of the three option blocks stays visible for the resolved role.
            switch (role) {
                case attendee:
                    attendeeOptions.setVisibility(View.VISIBLE);
                    speakerOptions.setVisibility(View.GONE);
                    moderatorOptions.setVisibility(View.GONE);

                    break;
                case moderator:
                    attendeeOptions.setVisibility(View.GONE);
                    speakerOptions.setVisibility(View.GONE);
                    moderatorOptions.setVisibility(View.VISIBLE);

                    // Moderators never show the divider line above the options.
                    mainLine.setVisibility(View.GONE);
                    // With no moderation mode, approve, deny and send-to-speaker are removed
                    // together with their dividers.
                    if (moderationMode == null) {
                        approveLayout.setVisibility(View.GONE);
                        denyLayout.setVisibility(View.GONE);
                        sendToSpeakerLayout.setVisibility(View.GONE);
                        lineBeforeApprove.setVisibility(View.GONE);
                        lineBeforeDeny.setVisibility(View.GONE);
                        lineAfterSpeaker.setVisibility(View.GONE);
                    } else if (moderationMode.equalsIgnoreCase(Constants.stepOne)) {
                        attendeeOptions.setVisibility(View.VISIBLE);
                        speakerOptions.setVisibility(View.GONE);
                        moderatorOptions.setVisibility(View.GONE);
                    } else if (moderationMode.equalsIgnoreCase(Constants.roleNone)) {
                        approveLayout.setVisibility(View.GONE);
                        denyLayout.setVisibility(View.GONE);
                        lineBeforeApprove.setVisibility(View.GONE);
                        lineBeforeDeny.setVisibility(View.GONE);
                        sendToSpeakerLayout.setVisibility(View.VISIBLE);
                    } else if (moderationMode.equalsIgnoreCase(Constants.stepTwo)) {
                        // post moderation keeps the default moderator layout
                    }


                    break;
                // Speakers get their own block and never see the status text.
                case speaker:
                    attendeeOptions.setVisibility(View.GONE);
                    moderatorOptions.setVisibility(View.GONE);
                    speakerOptions.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);
                    break;
            }


        }
    }

    /**
     * A null list keeps the empty list from the field initializer. The role is written to the
     * static field shared by all instances, so holders created afterwards use it. The date parser
     * is built here because the final field below has no initializer.
     */
    public AskAQuestionAdapter(List<DataRow> items,
                               FragmentActivity activity,
                               ResultCallback resultCallback,
                               String role, DataRow settings,
                               int pageSize) {

        if (items != null) {
            this.items = items;
        }
        this.resultCallback = resultCallback;
        context = activity;
        registrantRole = role;
        this.settings = settings;
        this.activity = activity;

        // Server timestamps are parsed as "yyyy-MM-dd HH:mm:ss" in GMT. Locale.ENGLISH keeps
        // parsing independent of the device's locale.
        sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.ENGLISH);
        sourceDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        this.pageSize = pageSize;

        // extract settings values
        moderationMode = "";
        // The mode is cleared before settings are read, so a mode left in the static field by an
        // earlier adapter doesn't carry over when these settings lack the key.
        if (settings != null) {
            if (settings.containsKey("moderation")) {
                moderationMode = settings.getString("moderation");

            }
            if (settings.containsKey("allowlike")) {
                // Only a value equal to "1" (ignoring case) enables liking; "0" or any other text
                // disables it, and a missing key keeps the default true. Dislike follows the same
                // rule.
                allowLike = settings.getString("allowlike").equalsIgnoreCase("1");
            }
            if (settings.containsKey("allowdislike")) {
                allowDislike = settings.getString("allowdislike").equalsIgnoreCase("1");
            }
        }
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every role and viewType is not consulted; the holder constructor
        // decides which option block is visible.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.question_list_attendee_item, parent, false);
        QuestionViewHolder myViewHolder = new QuestionViewHolder(view);
        return myViewHolder;
    }

    /**
     * Shared listener for every action view wired in onBindViewHolder. The order matters: first
     * the login check, then the tag, then delete (which still works in delete mode), then the
     * delete-mode guard, then dispatch by view id. Each action updates the DataRow in place,
     * rebinds, and then reports to the callback.
     */
    @Override
    public void onClick(View view) {

        //when user not loggedin
        if (!LoginManager.isLoggedInNow()) {
            requireLogin();
            return;
        }

        // The tag was set on this view in onBindViewHolder. Its position is the bind-time index,
        // used for notifyItemChanged and for deletion.
        QuestionTag tag = (QuestionTag) view.getTag();
        DataRow question = tag.getData();
        int position = tag.getPosition();
        // Answered state as stored on the question. Most actions check it and treat "0" as
        // unanswered.
        String isAnswered = question.getString("question_isanswered");

        // Delete is checked before the deleteMode guard because the delete icon is visible only in
        // delete mode. Offline, a Snackbar is shown instead of the dialog.
        if (view.getId() == R.id.iv_delete_question) {
            if (NetworkState.isOnline(context)) {
                confirmDelete(position, question);
            } else {
                Snackbar.make(recyclerView, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
            }
            return;
        }

        // Every other action is ignored while rows are being picked for deletion.
        if (deleteMode) {
            return;
        }

        switch (view.getId()) {

            //aprrove-deny-sendToScreen-sendToSpeaker for moderator
            case R.id.rel_approve_question_moderator:
            case R.id.iv_approve_question_moderator:
                if (NetworkState.isOnline(context)) {
                    // Moderator taps arrive on the layout, because bind registers the listener on
                    // the layout rather than the icon. Its child 0 is then used as the icon whose
                    // alpha holds the action's state.
                    if (view instanceof RelativeLayout) {
                        view = ((RelativeLayout) view).getChildAt(0);
                    }
                    // For an answered question this opens the detail screen instead of changing
                    // the status.
                    if (isAnswered.equalsIgnoreCase("0")) {
                        // Approval happens only while the icon is dim. Bind sets it to full alpha
                        // for approved and sent-to-speaker questions, so a second tap on an
                        // approved question does nothing.
                        if (view.getAlpha() != fullAlpha) {
                            // The status is changed on the shared row, only this row is rebound,
                            // and then onSessionAdded receives the updated question.
                            question.values.put("question_questionstatus", "approved");
                            notifyItemChanged(position);
                            resultCallback.onSessionAdded(question);
                        }
                    } else {
                        openQuestionDetail(question);
                    }
                } else {
                    Snackbar.make(recyclerView, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                }

                break;

            case R.id.rel_deny_question_moderator:
            case R.id.iv_deny_question_moderator:
                if (NetworkState.isOnline(context)) {

                    if (view instanceof RelativeLayout) {
                        view = ((RelativeLayout) view).getChildAt(0);
                    }
                    if (isAnswered.equalsIgnoreCase("0")) {
                        // Deny works the same way: it acts only while the deny icon is dim, sets
                        // the status to "denied", rebinds the row and reports through
                        // onLikeChanged.
                        if (view.getAlpha() != fullAlpha) {
                            question.values.put("question_questionstatus", "denied");
                            notifyItemChanged(position);
                            resultCallback.onLikeChanged(question);
                        }
                    } else {
                        openQuestionDetail(question);
                    }
                } else {
                    Snackbar.make(recyclerView, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                }

                break;

            case R.id.rel_send_to_speaker_question_moderator:
            case R.id.iv_send_to_speaker_question_moderator:
                if (NetworkState.isOnline(context)) {
                    if (view instanceof RelativeLayout) {
                        view = ((RelativeLayout) view).getChildAt(0);
                    }
                    if (isAnswered.equalsIgnoreCase("0")) {
                        // Send-to-speaker toggles. With the icon at full alpha the question goes
                        // back to pending through onRefresh; otherwise it becomes "senttospeaker"
                        // through onResultReady. For example, on an approved question the first
                        // tap sends it to the speaker and a second tap returns it to pending.
                        if (view.getAlpha() == fullAlpha) {
                            question.values.put("question_questionstatus", Constants.statusPending);
                            notifyItemChanged(position);
                            resultCallback.onRefresh(question);
                        } else {
                            question.values.put("question_questionstatus", "senttospeaker");
                            notifyItemChanged(position);
                            resultCallback.onResultReady(question);
                        }
                    } else {
                        openQuestionDetail(question);
                    }
                } else {
                    Snackbar.make(recyclerView, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                }

                break;

            case R.id.rel_send_to_screen_question_moderator:
            case R.id.iv_send_to_screen_question_moderator:
                if (NetworkState.isOnline(context)) {
                    if (view instanceof RelativeLayout){
                        view = ((RelativeLayout)view).getChildAt(0);
                    }
                    // Send-to-screen toggles the external-screen flag between "1" and "0", whether
                    // or not the question is answered. The answered value is written back
                    // unchanged, and the whole list is rebound. Turning it off reports through
                    // onItemSelected, turning it on through onVoteChanged.
                    if (view.getAlpha() == fullAlpha) {
                        question.values.put("question_showonexternalscreen","0");
                        question.values.put("question_isanswered",isAnswered);
                        notifyDataSetChanged();
                        resultCallback.onItemSelected(question);
                    } else {
                        question.values.put("question_showonexternalscreen","1");
                        question.values.put("question_isanswered",isAnswered);
                        notifyDataSetChanged();
                        resultCallback.onVoteChanged(question);
                    }
                } else {
                    Snackbar.make(recyclerView, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.rel_mark_as_question_moderator:
            case R.id.iv_mark_as_answered_question_moderator:
            case R.id.iv_question_mark_as_answered_speaker:
                if (NetworkState.isOnline(context)) {
                    // Marking answered is reached from the moderator layout, its icon and the
                    // speaker's icon. "0" becomes "1" and is reported through onSessionRemoved;
                    // any other value becomes "0" and is reported through onItemDeleted.
                    if (isAnswered.equalsIgnoreCase("0")) {
                        if (isAnswered.equalsIgnoreCase("0")) {
                            question.values.put("question_isanswered", "1");
                            notifyItemChanged(position);
                            resultCallback.onSessionRemoved(question);
                        }
                    } else {
                        question.values.put("question_isanswered","0");
                        notifyItemChanged(position);
                        resultCallback.onItemDeleted(question);
                    }
                } else {
                    Snackbar.make(recyclerView, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                }
                break;

            //LIKE-DISLIKE
            case R.id.iv_dislike_question_attendee:
            case R.id.iv_dislike_question_moderator:
            case R.id.iv_dislike_question_speaker:
            case R.id.rel_dislike_question_moderator:

                if (NetworkState.isOnline(context)) {
                    // Without settings or an allowdislike key the tap is dropped silently. This
                    // check uses the settings row, not the allowDislike field cached in the
                    // constructor.
                    if (settings == null || !settings.containsKey("allowdislike")) {
                        return;
                    }

                    if (isAnswered.equalsIgnoreCase("0")) {
                        if (settings.getString("allowdislike").equalsIgnoreCase("1")) {

                            // Vote state of the current user: Java null or the literal text "null"
                            // means no vote, and "like" or "dislike" is the current vote. The
                            // count fields must hold integer text for Integer.parseInt.
                            String likeDislike = question.getString("like_dislike");
                            if (likeDislike == null) {
                                int dislikeCount = Integer.parseInt(question.getString("dislike_count"));
                                question.values.put("like_dislike", "dislike");
                                question.values.put("dislike_count", "" + (dislikeCount + 1));
                                notifyItemChanged(position);
                                resultCallback.onRoomChanged(question);

                                // log action
                                AnalyticsTracker.instance.trackAction("adddislikequestion", "question", question.getString("id"));

                            } else if (likeDislike.equalsIgnoreCase("like")) {
                                // Switching from like to dislike raises the dislike count and
                                // lowers the like count, which never goes below 0. For example,
                                // like 3 / dislike 1 becomes like 2 / dislike 2, reported through
                                // onRoomChanged.
                                int dislikeCount = Integer.parseInt(question.getString("dislike_count"));
                                question.values.put("like_dislike", "dislike");
                                question.values.put("dislike_count", "" + (dislikeCount + 1));

                                //Decrease the like_count
                                if (likeDislike.equalsIgnoreCase("like")) {
                                    int likeCount = Integer.parseInt(question.getString("like_count")) - 1;
                                    if (likeCount < 0) {
                                        likeCount = 0;
                                    }
                                    question.values.put("like_count", "" + likeCount);
                                }

                                notifyItemChanged(position);
                                resultCallback.onRoomChanged(question);

                                // log action
                                AnalyticsTracker.instance.trackAction("adddislikequestion", "question", question.getString("id"));


                            } else if (likeDislike.equalsIgnoreCase("dislike")) {
                                // Tapping dislike again removes the vote: the count drops by one
                                // (never below 0), the state returns to null, and onPollClosed
                                // plus a "removedislikequestion" analytics event follow.
                                int dislikeCount = Integer.parseInt(question.getString("dislike_count")) - 1;
                                if (dislikeCount < 0) {
                                    dislikeCount = 0;
                                }
                                question.values.put("like_dislike", null);
                                question.values.put("dislike_count", "" + dislikeCount);
                                notifyItemChanged(position);
                                resultCallback.onPollClosed(question);

                                // log action
                                AnalyticsTracker.instance.trackAction("removedislikequestion", "question", question.getString("id"));

                            } else if (likeDislike.equalsIgnoreCase("null")) {
                                // The literal text "null" is handled like a missing vote, so it
                                // adds a dislike just as the first branch does.
                                int dislikeCount = Integer.parseInt(question.getString("dislike_count"));
                                question.values.put("like_dislike", "dislike");
                                question.values.put("dislike_count", "" + (dislikeCount + 1));
                                notifyItemChanged(position);
                                resultCallback.onRoomChanged(question);

                                // log action
                                AnalyticsTracker.instance.trackAction("adddislikequestion", "question", question.getString("id"));

                            }
                        }
                    } else {
                        // An answered question can't be voted on; the tap opens its detail screen
                        // instead.
                        openQuestionDetail(question);
                    }
                } else {
                    Snackbar.make(recyclerView, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                }
                break;

            case R.id.iv_like_question_attendee:
            case R.id.iv_like_question_moderator:
            case R.id.iv_like_question_speaker:
            case R.id.rel_like_question_moderator:

                if (NetworkState.isOnline(context)) {
                    // Like mirrors dislike. It is dropped without settings or an allowlike key,
                    // allowed only when the value is "1", and only for unanswered questions.
                    if (settings == null || !settings.containsKey("allowlike")) {
                        return;
                    }
                    if (isAnswered.equalsIgnoreCase("0")) {
                        if (settings.getString("allowlike").equalsIgnoreCase("1")) {

                            String likeDislike = question.getString("like_dislike");
                            if (likeDislike == null) {
                                int likeCount = Integer.parseInt(question.getString("like_count"));
                                question.values.put("like_dislike", "like");
                                question.values.put("like_count", "" + (likeCount + 1));
                                notifyItemChanged(position);
                                resultCallback.onMessageReceived(question);

                                // log action
                                AnalyticsTracker.instance.trackAction("addlikequestion", "question", question.getString("id"));

                            } else if (likeDislike.equalsIgnoreCase("dislike")) {
                                // Switching from dislike to like, for example dislike 2 / like 0
                                // becomes like 1 / dislike 1, with the dislike count never going
                                // below 0. It is reported through onMessageReceived, like a new
                                // like.
                                int likeCount = Integer.parseInt(question.getString("like_count"));
                                question.values.put("like_dislike", "like");
                                question.values.put("like_count", "" + (likeCount + 1));

                                //Decrease the dislike_count
                                if (likeDislike.equalsIgnoreCase("dislike")) {
                                    int dislikeCount = Integer.parseInt(question.getString("dislike_count")) - 1;
                                    if (dislikeCount < 0) {
                                        dislikeCount = 0;
                                    }
                                    question.values.put("dislike_count", "" + dislikeCount);
                                }

                                notifyItemChanged(position);
                                resultCallback.onMessageReceived(question);

                                // log action
                                AnalyticsTracker.instance.trackAction("addlikequestion", "question", question.getString("id"));

                            } else if (likeDislike.equalsIgnoreCase("like")) {
                                // Tapping like again removes the vote: the count drops by one
                                // (never below 0), the state returns to null, and onQuestionAsked
                                // plus a "removelikequestion" event follow.
                                int likeCount = Integer.parseInt(question.getString("like_count")) - 1;
                                if (likeCount < 0) {
                                    likeCount = 0;
                                }
                                question.values.put("like_dislike", null);
                                question.values.put("like_count", "" + likeCount);
                                notifyItemChanged(position);
                                resultCallback.onQuestionAsked(question);

                                // log action
                                AnalyticsTracker.instance.trackAction("removelikequestion", "question", question.getString("id"));

                            } else if (likeDislike.equalsIgnoreCase("null")) {
                                // The literal "null" state adds a like, the same as a missing
                                // vote.
                                int likeCount = Integer.parseInt(question.getString("like_count"));
                                question.values.put("like_dislike", "like");
                                question.values.put("like_count", "" + (likeCount + 1));
                                notifyItemChanged(position);
                                resultCallback.onMessageReceived(question);

                                // log action
                                AnalyticsTracker.instance.trackAction("addlikequestion", "question", question.getString("id"));

                            }
                        }
                    } else {
                        openQuestionDetail(question);
                    }
                } else {
                    Snackbar.make(recyclerView, AppPrefs.getRawString(Constants.checkinLabelNoInternet), Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.relative_layout_question_top:
                // Reads the same row from the tag again and opens its detail screen.
                question = ((QuestionTag) view.getTag()).getData();
                openQuestionDetail(question);
                break;
        }
    }

    /**
     * Rebinds every row so that onBindViewHolder shows or hides all delete icons together.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keeps the list for Snackbar anchoring and scrolling; before attachment this field is
        // still null.
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * One parser for every bind, created in the constructor with the GMT zone and English locale.
     */
    private final SimpleDateFormat sourceDateFormat;

    /**
     * Fills one row: it wires tags and listeners, sets the relative time, the asker identity, the
     * status label, the answered look, the send-to-screen and speaker controls, the question text,
     * the counts and the vote alphas, and then handles trimming and paging. Holders are recycled,
     * so every state the row can show is set explicitly in each branch.
     */
    @Override
    public void onBindViewHolder(final QuestionViewHolder holder, final int position) {
        final DataRow question = items.get(position);
        // One tag per bind, shared by every action view of the row, so onClick gets the same row
        // and position from whichever view was tapped.
        QuestionTag tag = new QuestionTag(question, holder, position);


        holder.likeAttendeeIcon.setTag(tag);
        holder.dislikeAttendeeIcon.setTag(tag);
        holder.likeIconSpeaker.setTag(tag);
        holder.dislikeIconSpeaker.setTag(tag);
        holder.answeredIconSpeaker.setTag(tag);

        holder.likeIconModerator.setTag(tag);
        holder.dislikeIconModerator.setTag(tag);
        holder.likeModeratorLayout.setTag(tag);
        holder.dislikeModeratorLayout.setTag(tag);

        holder.approveLayout.setTag(tag);
        holder.approveIcon.setTag(tag);
        holder.denyLayout.setTag(tag);
        holder.denyIcon.setTag(tag);
        holder.sendToSpeakerLayout.setTag(tag);
        holder.sendToSpeakerIcon.setTag(tag);
        holder.sendToScreenLayout.setTag(tag);
        holder.sendToScreenIcon.setTag(tag);
        holder.markAnsweredLayout.setTag(tag);
        holder.markAnsweredIcon.setTag(tag);
        holder.deleteIcon.setTag(tag);

        // Attendee and speaker actions listen on their icons, while moderator actions listen on
        // their enclosing layouts. This is why onClick turns a RelativeLayout into its first child
        // before reading alpha.
        holder.likeAttendeeIcon.setOnClickListener(this);
        holder.dislikeAttendeeIcon.setOnClickListener(this);
        holder.likeIconSpeaker.setOnClickListener(this);
        holder.dislikeIconSpeaker.setOnClickListener(this);
        holder.answeredIconSpeaker.setOnClickListener(this);

        holder.likeModeratorLayout.setOnClickListener(this);
        holder.dislikeModeratorLayout.setOnClickListener(this);

        holder.approveLayout.setOnClickListener(this);
        holder.denyLayout.setOnClickListener(this);
        holder.sendToSpeakerLayout.setOnClickListener(this);
        holder.sendToScreenLayout.setOnClickListener(this);
        holder.markAnsweredLayout.setOnClickListener(this);
        holder.deleteIcon.setOnClickListener(this);

        holder.deleteIcon.setContentDescription(AppPrefs.getRawString("general_action_delete"));

        //Apply time for question
        if (question.containsKey("question_timestampcreated")) {
            String date = question.getString("question_timestampcreated");
            try {
                Date oldDate = sourceDateFormat.parse(date);
                Date currentTime = oldDate;
                String currentString = DateFormatter.formatTimeAgo(currentTime.getTime());
                holder.timeText.setText(currentString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        //get asker info to set name, image,...
        DataRow registrant = AppDatabase.getRowWhere(
                "registrant",
                "id",
                question.getString("question_registrantid")
        );

        // The asker is looked up in the local registrant table by question_registrantid. Three
        // cases follow: the question is marked anonymous, the asker has no registrant row, or the
        // asker is a known registrant.
        boolean anonymous = question.getString("question_anonymous").equalsIgnoreCase("1");
        String askedByName = question.getString("question_askedbyname");
        String askedByCompany = question.getString("question_askedbycompany");

        // An anonymous question hides the avatar, initials, name and company, even when the
        // registrant is known, and shows the anonymous icon and label.
        if (anonymous) {
            holder.avatarView.setVisibility(View.GONE);
            holder.anonymousIcon.setVisibility(View.VISIBLE);
            holder.profileInitial.setVisibility(View.GONE);
            holder.nameText.setVisibility(View.GONE);
            holder.companyText.setVisibility(View.GONE);
            holder.anonymousName.setVisibility(View.VISIBLE);
            holder.anonymousName.setText(AppPrefs.getRawString(Constants.labelAnonymous));
        } else if (registrant.values.size() == 0) {
            //asker is not in the registrant table

            holder.avatarView.setVisibility(View.GONE);
            // With no registrant row, the generic icon is shown and the name and company saved on
            // the question itself are used.
            holder.anonymousIcon.setVisibility(View.VISIBLE);
            holder.profileInitial.setVisibility(View.GONE);

            // Without a saved name the row falls back to the anonymous label; the company is shown
            // only when the name exists.
            if (askedByName != null) {
                holder.nameText.setText(askedByName);
                if (askedByCompany != null) {
                    holder.companyText.setText(askedByCompany);
                }

                holder.nameText.setVisibility(View.VISIBLE);
                holder.companyText.setVisibility(View.VISIBLE);
                holder.anonymousName.setVisibility(View.GONE);

            } else {
                holder.nameText.setVisibility(View.GONE);
                holder.companyText.setVisibility(View.GONE);
                holder.anonymousName.setVisibility(View.VISIBLE);
                holder.anonymousName.setText(AppPrefs.getRawString(Constants.labelAnonymous));

            }
        } else {
            //User is in Registrant list of database

            //set image
            if (registrant.containsKey("imageurl")) {
                // With an image URL the avatar is shown first. If the image fails to load, the
                // callback switches to initials built from firstname and name.
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.profileInitial.setVisibility(View.GONE);

                ImageUtil.ImageCallback imageCallback = new ImageUtil.ImageCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        holder.avatarView.setVisibility(View.GONE);
                        holder.profileInitial.setVisibility(View.VISIBLE);
                        holder.profileInitial.setText(MiscUtils.getInitials(registrant.getString("firstname")) + MiscUtils.getInitials(registrant.getString("name")));

                    }
                };
                ImageUtil.showImageWithCallback(holder.avatarView, registrant.getString("imageurl"), imageCallback);

            } else {
                // Without an image URL the initials of firstname and name are shown directly.
                holder.avatarView.setVisibility(View.GONE);
                holder.profileInitial.setVisibility(View.VISIBLE);
                holder.profileInitial.setText(MiscUtils.getInitials(registrant.getString("firstname")) + MiscUtils.getInitials(registrant.getString("name")));

            }
            //set name
            String name = registrant.getStringOrDefault("firstname", "") + " " + registrant.getStringOrDefault("name", "");
            // Both parts default to "", so the name is never null. When both are missing it is a
            // single space, which trims to empty and leads to the anonymous label and icon below.
            if (name != null) {
                if (name.trim().length() > 0) {
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.companyText.setVisibility(View.VISIBLE);

                    holder.nameText.setText(name);
                    holder.anonymousName.setVisibility(View.GONE);
                    //set company
                    if (registrant.containsKey("company")) {
                        // With a company, the name and company appear in their own views.
                        holder.companyText.setText(registrant.getString("company"));

                    } else {
                        // Without a company, the full name is shown alone in the anonymous-name
                        // view, and the name and company views are hidden.
                        holder.nameText.setVisibility(View.GONE);
                        holder.companyText.setVisibility(View.GONE);
                        holder.anonymousName.setVisibility(View.VISIBLE);
                        holder.anonymousName.setText(name);
                    }
                } else {
                    holder.nameText.setVisibility(View.GONE);
                    holder.companyText.setVisibility(View.GONE);
                    holder.anonymousName.setVisibility(View.VISIBLE);
                    holder.anonymousName.setText(AppPrefs.getRawString(Constants.labelAnonymous));
                    holder.avatarView.setVisibility(View.GONE);
                    holder.anonymousIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        //set the status text
        holder.statusText.setText(question.getString("question_questionstatus"));

        //based on status of questions change status text to Approve-Pending-...
        String questionStatus = question.getString("question_questionstatus");
        // The raw status text is shown first and then replaced with a localized label for the four
        // known statuses; any other value stays as received. These alphas are what onClick reads:
        // pending dims all three, approved lights approve, sent-to-speaker lights approve and
        // send-to-speaker, and denied lights deny.
        if (questionStatus != null) {
            if (questionStatus.equalsIgnoreCase(Constants.statusPending)) {
                holder.statusText.setText(AppPrefs.getRawString(Constants.labelStatusPending));
                holder.approveIcon.setAlpha(dimAlpha);
                holder.sendToSpeakerIcon.setAlpha(dimAlpha);
                holder.denyIcon.setAlpha(dimAlpha);
            } else if (questionStatus.equalsIgnoreCase(Constants.statusApproved)) {
                holder.statusText.setText(AppPrefs.getRawString(Constants.labelStatusApproved));
                holder.approveIcon.setAlpha(fullAlpha);
                holder.sendToSpeakerIcon.setAlpha(dimAlpha);
                holder.denyIcon.setAlpha(dimAlpha);
            } else if (questionStatus.equalsIgnoreCase(Constants.statusSentToSpeaker)) {
                holder.statusText.setText(AppPrefs.getRawString(Constants.labelStatusSentToSpeaker));
                holder.sendToSpeakerIcon.setAlpha(fullAlpha);
                holder.approveIcon.setAlpha(fullAlpha);
                holder.denyIcon.setAlpha(dimAlpha);
            } else if (questionStatus.equalsIgnoreCase(Constants.statusDenied)) {
                holder.statusText.setText(AppPrefs.getRawString(Constants.labelStatusDenied));
                holder.sendToSpeakerIcon.setAlpha(dimAlpha);
                holder.approveIcon.setAlpha(dimAlpha);
                holder.denyIcon.setAlpha(fullAlpha);
            }

            // For moderators the same alpha mapping is applied again for sent-to-speaker, approved
            // and denied.
            if (registrantRole.equalsIgnoreCase(Constants.roleModerator)) {
                if (questionStatus.equalsIgnoreCase(Constants.statusSentToSpeaker)) {
                    holder.approveIcon.setAlpha(fullAlpha);
                    holder.denyIcon.setAlpha(dimAlpha);
                    holder.sendToSpeakerIcon.setAlpha(fullAlpha);
                } else if (questionStatus.equalsIgnoreCase(Constants.statusApproved)) {
                    holder.approveIcon.setAlpha(fullAlpha);
                    holder.sendToSpeakerIcon.setAlpha(dimAlpha);
                    holder.denyIcon.setAlpha(dimAlpha);
                } else if (questionStatus.equalsIgnoreCase(Constants.statusDenied)) {
                    holder.denyIcon.setAlpha(fullAlpha);
                    holder.sendToSpeakerIcon.setAlpha(dimAlpha);
                    holder.approveIcon.setAlpha(dimAlpha);
                }
            }

            // For attendees and unanswered questions, the status is hidden under "none" or
            // step-one moderation and shown under any other mode.
            if (registrantRole.equalsIgnoreCase(Constants.roleAttendee)) {
                if ((question.getString("question_isanswered").equalsIgnoreCase("0"))) {
                    if (moderationMode != null) {
                        if (moderationMode.equalsIgnoreCase(Constants.roleNone) || moderationMode.equalsIgnoreCase(Constants.stepOne)) {
                            holder.statusText.setVisibility(View.GONE);
                        } else {
                            holder.statusText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        // Answered questions fade the whole card to 0.4, replace the status with the answered
        // label, and light the moderator's mark-answered icon. Unanswered ones restore full card
        // alpha and dim that icon.
        if (question.getString("question_isanswered").equalsIgnoreCase("1")) {
            holder.cardView.setAlpha(0.4F);
            holder.statusText.setText(AppPrefs.getRawString(Constants.labelStatusAnswered));
            holder.markAnsweredIcon.setAlpha(fullAlpha);
        } else {
            holder.cardView.setAlpha(1F);
            holder.markAnsweredIcon.setAlpha(dimAlpha);
        }

        //show the status of active and disactive send to screen icon
        String status = question.getString("question_showonexternalscreen");
        // Only for moderators: the send-to-screen icon is lit when the external-screen flag is
        // "1", which onClick reads to decide the toggle direction.
        if (registrantRole.equalsIgnoreCase(Constants.roleModerator)) {
            if (status.equalsIgnoreCase("1")) {
                holder.sendToScreenIcon.setAlpha(fullAlpha);
            } else {
                holder.sendToScreenIcon.setAlpha(dimAlpha);
            }
        }

        //for send to speaker icon
        String speakerId = question.getString("question_speakerid");
        // Send-to-speaker is shown only for rows that have a speaker id, whatever the holder
        // constructor set for the moderation mode. For example, in "none" mode a row without a
        // speaker id still hides it.
        if (speakerId == null) {
            holder.sendToSpeakerLayout.setVisibility(View.GONE);
        } else {
            holder.sendToSpeakerLayout.setVisibility(View.VISIBLE);
        }

        //set question itself
        String questionString = question.getStringOrFlag("question_description", false);
        // Unicode escapes in the description are decoded, and the result is rendered as HTML so
        // markup in the text shows as formatting.
        questionString = StringUtil.unescapeUnicode(questionString);
        holder.questionText.setText(Html.fromHtml(questionString));

        //Set like count and dislike count
        String likeCount = question.getString("like_count");
        // All three role variants get the counts, since every inflated row holds all three blocks
        // and only one is visible.
        holder.likeCountAttendee.setText(likeCount);
        holder.likeCountSpeaker.setText(likeCount);
        holder.likeCountModerator.setText(likeCount);

        // The localized template is formatted with the count to give a spoken description of the
        // like total; the dislike count below does the same with its own template.
        String likeCountText = String.format(AppPrefs.getRawString("activityfeed_message_users_liked"), likeCount);
        holder.likeCountAttendee.setContentDescription(likeCountText);
        holder.likeCountSpeaker.setContentDescription(likeCountText);
        holder.likeCountModerator.setContentDescription(likeCountText);


        String dislikeCount = question.getString("dislike_count");
        holder.dislikeCountAttendee.setText(dislikeCount);
        holder.dislikeCountSpeaker.setText(dislikeCount);
        holder.dislikeCountModerator.setText(dislikeCount);

        String dislikeCountText = String.format(AppPrefs.getRawString("askaquestion_users_disliked"), dislikeCount);
        holder.dislikeCountAttendee.setContentDescription(dislikeCountText);
        holder.dislikeCountSpeaker.setContentDescription(dislikeCountText);
        holder.dislikeCountModerator.setContentDescription(dislikeCountText);

        //Set state of like and dislike

        String likeDislike = question.getString("like_dislike");


        // Vote state sets the alpha of all six voting icons and all six counts: a like lights the
        // like side, a dislike lights the dislike side, and null or "null" dims everything. Each
        // case sets every view because a recycled holder may still show the previous row's vote.
        if (likeDislike != null) {
            if (likeDislike.equalsIgnoreCase("like")) {

                holder.likeAttendeeIcon.setAlpha(fullAlpha);
                holder.likeIconSpeaker.setAlpha(fullAlpha);
                holder.likeIconModerator.setAlpha(fullAlpha);

                holder.dislikeAttendeeIcon.setAlpha(dimAlpha);
                holder.dislikeIconSpeaker.setAlpha(dimAlpha);
                holder.dislikeIconModerator.setAlpha(dimAlpha);
                holder.likeCountModerator.setAlpha(fullAlpha);
                holder.likeCountAttendee.setAlpha(fullAlpha);
                holder.likeCountSpeaker.setAlpha(fullAlpha);
                holder.dislikeCountAttendee.setAlpha(dimAlpha);
                holder.dislikeCountModerator.setAlpha(dimAlpha);
                holder.dislikeCountSpeaker.setAlpha(dimAlpha);
            } else if (likeDislike.equalsIgnoreCase("dislike")) {

                holder.dislikeAttendeeIcon.setAlpha(fullAlpha);
                holder.dislikeIconSpeaker.setAlpha(fullAlpha);
                holder.dislikeIconModerator.setAlpha(fullAlpha);

                holder.likeAttendeeIcon.setAlpha(dimAlpha);
                holder.likeIconSpeaker.setAlpha(dimAlpha);
                holder.likeIconModerator.setAlpha(dimAlpha);
                holder.likeCountModerator.setAlpha(dimAlpha);
                holder.likeCountAttendee.setAlpha(dimAlpha);
                holder.likeCountSpeaker.setAlpha(dimAlpha);
                holder.dislikeCountAttendee.setAlpha(fullAlpha);
                holder.dislikeCountModerator.setAlpha(fullAlpha);
                holder.dislikeCountSpeaker.setAlpha(fullAlpha);
            } else if (likeDislike.equalsIgnoreCase("null")) {
                holder.likeAttendeeIcon.setAlpha(dimAlpha);
                holder.likeIconSpeaker.setAlpha(dimAlpha);
                holder.likeIconModerator.setAlpha(dimAlpha);

                holder.dislikeAttendeeIcon.setAlpha(dimAlpha);
                holder.dislikeIconSpeaker.setAlpha(dimAlpha);
                holder.dislikeIconModerator.setAlpha(dimAlpha);
                holder.likeCountModerator.setAlpha(dimAlpha);
                holder.likeCountAttendee.setAlpha(dimAlpha);
                holder.likeCountSpeaker.setAlpha(dimAlpha);
                holder.dislikeCountAttendee.setAlpha(dimAlpha);
                holder.dislikeCountModerator.setAlpha(dimAlpha);
                holder.dislikeCountSpeaker.setAlpha(dimAlpha);
            }
        } else {
            holder.likeAttendeeIcon.setAlpha(dimAlpha);
            holder.likeIconSpeaker.setAlpha(dimAlpha);
            holder.likeIconModerator.setAlpha(dimAlpha);

            holder.dislikeAttendeeIcon.setAlpha(dimAlpha);
            holder.dislikeIconSpeaker.setAlpha(dimAlpha);
            holder.dislikeIconModerator.setAlpha(dimAlpha);
            holder.likeCountModerator.setAlpha(dimAlpha);
            holder.likeCountAttendee.setAlpha(dimAlpha);
            holder.likeCountSpeaker.setAlpha(dimAlpha);
            holder.dislikeCountAttendee.setAlpha(dimAlpha);
            holder.dislikeCountModerator.setAlpha(dimAlpha);
            holder.dislikeCountSpeaker.setAlpha(dimAlpha);
        }


        // The delete icon follows deleteMode on every bind, so setDeleteMode's full refresh shows
        // or hides it on all rows.
        if (deleteMode) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
        }


        // Removes rows beyond index position + pageSize, and each removal calls onListLoaded,
        // which posts a refresh. For example, with 25 rows, pageSize 10 and position 5, i runs
        // from 24 down to 16 and removes 9 rows, leaving indices 0 to 15. With 16 rows or fewer
        // the loop doesn't run.
        for (int i = items.size() - 1; i >= position + pageSize + 1; i--) {
            if (items.size() > position + pageSize + 1) {
                items.remove(i);
            }
            onListLoaded(items, false);

        }

        // Binding the last row asks for the next page, but only when at least pageSize rows are
        // present. For example, 10 rows with pageSize 10 bind position 9, set loadedCount and
        // scrollPosition to 10, and call onRangeChanged(10, 10). With 7 rows nothing is requested.
        if (position == items.size() - 1) {
            if (items.size() > pageSize - 1) {
                loadedCount = position + 1;
                scrollPosition = loadedCount;

                resultCallback.onRangeChanged(loadedCount, pageSize);
            }
        }

    }

    /**
     * Tag carried by the action views: the question row and the position it was bound at, which
     * onClick uses for refreshes and deletion.
     */
    class QuestionTag {
        private DataRow data;
        private int position;

        /**
         * Stores the row and position; the holder argument is not kept.
         */
        public QuestionTag(DataRow data, QuestionViewHolder holder, int position) {
            this.data = data;
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        public DataRow getData() {
            return data;
        }
    }


}
