/*
 * Shows one registrant's record on a check-in screen and lets the operator check them in or out.
 * onCreate reads the registrant id, parent type and id, and any earlier result and error from the
 * arguments. onViewCreated then builds the view: an optional swipeable seating pager, and either
 * an invalid-registrant banner or the registrant's name, photo, job line, contact cells and
 * history link, ending with showCheckInState when a result was passed in. A button click writes an
 * "operation" key into the registrant row and queues a task; doTask dispatches on that same key to
 * checkIn or checkOut. onTaskComplete maps the returned result string to showCheckInState or
 * showError and stores it in resultMessage, which returnResult forwards on back navigation.
 */
package app.checkin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import appsettings.AppPrefs;
import app.checkin2.CheckinManager;
import app.database.AppDatabase;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import image.ImageUtil;
import com.melvovio.app.utils.IntentHelper;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import java.util.List;

public class CheckInRegistrantDetail extends CheckInHandler implements View.OnClickListener {
    
    /**
     * Taken from the "id" argument; used for the analytics screen name, the seating query, the
     * registrant lookup, the question answers, and as the displayed name when the registrant is
     * invalid.
     */
    private String registrantId;
    /**
     * With parentId, passed unchanged to checkIn and checkOut in doTask.
     */
    private String parentType;
    private String parentId;
    /**
     * Result string from the arguments; when non-blank it enables the tmp_registrant fallback
     * lookup and is applied through showCheckInState after rendering.
     */
    private String result;
    /**
     * Last result applied by onTaskComplete; returnResult forwards it only when it is non-blank,
     * so a screen with no completed operation returns nothing.
     */
    private String resultMessage;
    /**
     * Compared against two literals in onViewCreated to detect the invalid-registrant case;
     * showError and onTaskComplete use their own local variables of the same name, not this field.
     */
    private String errorMessage;

    private ViewPager seatingPager;
    private ScrollView scrollView;
    private TextView checkInStatusView;
    private LinearLayout seatIndicator;
    /**
     * Created only when there is more than one seat row; highlightSeatDot swaps between these two
     * shared drawables.
     */
    private Drawable activeDot,inactiveDot;
    private TextView categoryView;
    private TextView nameView;
    private TextView companyView;
    private ImageView pictureView;
    private ImageView checkOutButton;
    private ImageView checkInButton;
    /**
     * Status banner whose background colour encodes the state: green for checked in, orange for
     * already checked in, red for checked out or invalid.
     */
    private View checkInMessage;
    /**
     * Overlay shown by showError and hidden again by the bt_close_error click.
     */
    private View errorView;


    /**
     * Called from the "Close" menu item (id 55).
     */
    private void closeDetail() {
        NavigationUtils.goBack(this);
    }

    /**
     * Applies one of three result strings; any other status leaves every view unchanged. Each
     * branch dims (alpha 0.2) and disables the button just used and enables the opposite one, then
     * lists the registrant's categories. The id must be the registrant id, because it is the key
     * for the registrantcategory query.
     */
    private void showCheckInState(String id, String status){

        switch(status){
            case "RESULT_CHECK_IN_SUCCESS":
                checkInButton.setEnabled(false);
                checkInButton.setAlpha(0.2f);
                checkInButton.setImageResource(R.drawable.ic_fill_checkin);
                checkInMessage.setVisibility(View.VISIBLE);
                checkInMessage.setBackgroundColor(Color.parseColor("#7ED321"));
                checkInStatusView.setVisibility(View.VISIBLE);
                // Text is built from nameView's current contents, so nameView must already be
                // filled before this runs; onViewCreated calls this method last for that reason.
                checkInStatusView.setText((nameView.getText() + " " + AppPrefs.getRawString("checkin_label_checked_in")).toUpperCase());

                // Names are joined with ", " added only once the string is non-empty. For example,
                // rows "Speaker" and "Guest" give "Speaker, Guest", shown as "SPEAKER, GUEST".
                List<DataRow> dataRows = AppDatabase.queryWhere("registrantcategory","registrantid",id);
                String categories = "";
                for(int i =0;i<dataRows.size();i++){
                    categories += (categories.equals("")?"":", ") + dataRows.get(i).getString("name");
                }

                // With no category rows the category view is left as it was.
                if(!StringUtil.isBlankOrNull(categories)){
                    categoryView.setVisibility(View.VISIBLE);
                    categoryView.setText(categories.toUpperCase());
                }

                checkOutButton.setEnabled(true);
                checkOutButton.setAlpha(1f);
                checkOutButton.setImageResource(R.drawable.ic_checkout);
                break;
            // Check-in stays disabled but gets its own icon; check-out remains available so the
            // registrant can still leave.
            case "RESULT_ALREADY_CHECK_IN":
                checkOutButton.setEnabled(true);
                checkOutButton.setAlpha(1f);
                checkOutButton.setImageResource(R.drawable.ic_checkout);
                checkInButton.setEnabled(false);
                checkInButton.setAlpha(0.2f);
                checkInButton.setImageResource(R.drawable.ic_fill_already_checkin);
                checkInMessage.setVisibility(View.VISIBLE);
                checkInMessage.setBackgroundColor(Color.parseColor("#F5A623"));
                checkInStatusView.setVisibility(View.VISIBLE);
                checkInStatusView.setText((nameView.getText() + " " + AppPrefs.getRawString("checkin_label_alreadychecked_in")).toUpperCase());

                dataRows = AppDatabase.queryWhere("registrantcategory","registrantid",id);
                categories = "";
                for(int i =0;i<dataRows.size();i++){
                    categories += (categories.equals("")?"":", ") + dataRows.get(i).getString("name");
                }

                if(!StringUtil.isBlankOrNull(categories)){
                    categoryView.setVisibility(View.VISIBLE);
                    categoryView.setText(categories.toUpperCase());
                }
                break;

            // Mirror of the success branch: check-out is disabled and check-in is enabled again,
            // so the same registrant can re-enter.
            case "RESULT_CHECK_OUT_SUCCESS":
                checkOutButton.setEnabled(false);
                checkOutButton.setAlpha(0.2f);
                checkOutButton.setImageResource(R.drawable.ic_fill_checkout);
                checkInMessage.setVisibility(View.VISIBLE);
                checkInMessage.setBackgroundColor(Color.parseColor("#EC1C19"));
                checkInStatusView.setVisibility(View.VISIBLE);
                checkInStatusView.setText((nameView.getText() + " " + AppPrefs.getRawString("checkin_label_checked_out")).toUpperCase());

                dataRows = AppDatabase.queryWhere("registrantcategory","registrantid",id);
                categories = "";
                for(int i =0;i<dataRows.size();i++){
                    categories += (categories.equals("")?"":", ") + dataRows.get(i).getString("name");
                }

                if(!StringUtil.isBlankOrNull(categories)){
                    categoryView.setVisibility(View.VISIBLE);
                    categoryView.setText(categories.toUpperCase());
                }

                checkInButton.setEnabled(true);
                checkInButton.setAlpha(1f);
                checkInButton.setImageResource(R.drawable.ic_checkin);
                break;

        }
    }

    /**
     * The parameter shadows the errorMessage field, so the field keeps its value from the
     * arguments.
     */
    private void showError(String errorMessage) {
        errorView.setVisibility(View.VISIBLE);
        TextView errorTxt = (TextView) errorView.findViewById(R.id.error_msg);

        errorTxt.setText(errorMessage);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // A missing bundle or blank id sends the screen back and logs the problem. The other
        // fields then stay null and no options menu is requested.
        if(bundle == null || StringUtil.isBlankOrNull(bundle.getString("id"))) {
            // We assume the id parameter should be provided
            NavigationUtils.goBack(this);
            AppConstants.Logger.logError("CheckIn Registrant Detail", "Id not found");
        } else {
            registrantId = bundle.getString("id");
            // Read from the same bundle as bundle above, via a second getArguments call.
            parentType = getArguments().getString("parenttype");
            parentId = getArguments().getString("parentid");
            result = bundle.getString("result");
            errorMessage = bundle.getString("error");
            // The Close menu item exists only on this valid-argument path.
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // Id 55 is the value onOptionsItemSelected matches to close the screen.
        MenuItem save = menu.add(0, 55, 0, "Close");
        save.setIcon(R.drawable.ad_close_x);
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Screen name combines the fixed "93" and "detail" with the registrant id, so each
        // registrant is tracked separately.
        String customId = Analytics.buildScreenName("93","detail", registrantId);
        Analytics.trackScreen(this,customId);

        View view = inflater.inflate(R.layout.layout_check_in_registrant_detail, container, false);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Closing happens before super still receives the item.
        if (item.getItemId() == 55)
        {
            closeDetail();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles only DataRows that carry a "scancode" key and an operation of check-in or check-out,
     * returning the same row after the call. Everything else returns null, which onTaskComplete
     * reports as a generic "something wrong" toast. A non-DataRow input fails the cast.
     */
    @Override
    public Object doTask(String type, Object input) {
        DataRow dataRow = (DataRow)input;
        if(dataRow.containsKey("scancode")) {
            String operation = dataRow.getString("operation");

            switch (operation) {
                case "OPERATION_CHECK_IN":
                    checkIn(parentType, parentId, dataRow);
                    return dataRow;
                case "OPERATION_CHECK_OUT":
                    checkOut(parentType, parentId, dataRow);
                    return dataRow;

            }
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        view.setBackgroundColor(Color.parseColor("#f4f6f8"));
        // viewDetailParams and picParams are adjusted later: one sets the height of the picture
        // header, the other sets the top margin that positions the details over it.
        RelativeLayout.LayoutParams viewDetailParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.view_detail).getLayoutParams();
        RelativeLayout.LayoutParams picParams;
        final View ll_pic = view.findViewById(R.id.ll_pic);
        picParams = (RelativeLayout.LayoutParams) ll_pic.getLayoutParams();
        view.findViewById(R.id.container).setMinimumHeight(ViewUtils.dpToPx(80));
        checkInStatusView = (TextView) view.findViewById(R.id.tv_check_in_status);
        categoryView = (TextView) view.findViewById(R.id.tv_category);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        companyView = (TextView) view.findViewById(R.id.tv_company);
        pictureView = (ImageView) view.findViewById(R.id.iv_picture);
        checkInButton = (ImageView) view.findViewById(R.id.iv_check_in);
        checkOutButton = (ImageView) view.findViewById(R.id.iv_check_out);
        checkInMessage = view.findViewById(R.id.ll_check_in_msg);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        // Per-event settings row; its "eseating" and "disablecheckout" flags are both read with a
        // default of "0".
        DataRow settings = AppDatabase.getRowWhere("checkinsettings", "eventid", EventManager.getInstance().getEventId());

        View llSeating = view.findViewById(R.id.ll_seating);
        String seatingPlan = settings.getStringOrDefault("eseating", "0");
        // Seating is shown only when eseating is exactly "1" and there is at least one non-deleted
        // seating row for this event and registrant; otherwise the seating block is hidden.
        if(seatingPlan.equals("1")){
            List<DataRow> dataRows = AppDatabase.queryFilter("registranteseatingdata", "eventid =? AND registrantid =? AND isdeleted = '0'",
                    new String[]{EventManager.getInstance().getEventId(), registrantId});

            int size = dataRows.size();
            if(size > 0){
                llSeating.setVisibility(View.VISIBLE);
                int backgroundColor = AppPrefs.getInt("navbarColor");
                int textColor = AppPrefs.getInt("navigationColor");

                llSeating.setVisibility(View.VISIBLE);
                llSeating.setBackgroundColor(backgroundColor);

                seatingPager = (ViewPager) llSeating.findViewById(R.id.view_pager_seating);
                seatingPager.setAdapter(new SeatingPagerAdapter(getActivity(),dataRows,backgroundColor,textColor));

                // Decides whether the surrounding scroll view or the pager owns a drag.
                // ACTION_DOWN records the start in raw screen pixels. On ACTION_MOVE, a move of
                // dx=10, dy=45 exceeds the 30-pixel threshold vertically, so scrollView's parent
                // is told not to intercept. A move of dx=40, dy=20 instead tells the pager's
                // parent not to intercept, keeping the swipe on the pager. Moves within 30 pixels
                // change nothing, and ACTION_UP releases both.
                seatingPager.setOnTouchListener(new View.OnTouchListener(){
                    int startX;
                    int startY;
                    int threshold = 30;

                    @Override
                    public boolean onTouch(View v, MotionEvent me) {
                        switch (me.getAction()) {
                            case MotionEvent.ACTION_DOWN :
                                startX = (int) me.getRawX();
                                startY = (int) me.getRawY();
                                break;
                            case MotionEvent.ACTION_UP:
                                scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                                seatingPager.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int moveXVal = Math.abs((int) me.getRawX() - startX);
                                int moveYVal = Math.abs((int) me.getRawY() - startY);
                                if(moveYVal > moveXVal && moveYVal > threshold){
                                    seatingPager.getParent().requestDisallowInterceptTouchEvent(false);
                                    scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                                else if (moveXVal > moveYVal && moveXVal > threshold){
                                    seatingPager.getParent().requestDisallowInterceptTouchEvent(true);
                                    scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                                break;
                        }
                        // Returning false lets the pager still process each event for its own
                        // paging.
                        return false;
                    }
                });

                seatIndicator  = (LinearLayout) view.findViewById(R.id.ll_seat_indicator);
                // A single seat needs no indicator. For more seats, one dot is added per row, with
                // dot 0 active to match the pager's first page.
                if(1 >= size)seatIndicator.setVisibility(View.GONE);
                else {
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Layout params margins are in pixels, not dp.
                    params.leftMargin = 16;
                    params.rightMargin = 16;

                    // The active dot uses the navigation text colour and the inactive dot uses
                    // gray; both are reused for every dot.
                    activeDot = DialogFactory.createRoundedDrawable(1,textColor,0,0,0,24,24);
                    inactiveDot = DialogFactory.createRoundedDrawable(1,Color.GRAY,0,0,0,24,24);

                    for(int i = 0;i<size;i++) {
                        ImageView tempDot = new ImageView(getContext());
                        if (i == 0) tempDot.setImageDrawable(activeDot);
                        else tempDot.setImageDrawable(inactiveDot);

                        seatIndicator.addView(tempDot, params);
                    }

                    // When a new page is shown, mark it's corresponding dot image highlighted and others as normal
                    seatingPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            highlightSeatDot(position);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                }
            }
            else llSeating.setVisibility(View.GONE);

        }
        else llSeating.setVisibility(View.GONE);

        errorView = view.findViewById(R.id.view_error);
        // Clicks go to this fragment's onClick, which hides errorView.
        view.findViewById(R.id.bt_close_error).setOnClickListener(this);

        nameView.setTextColor(AppPrefs.getInt("textcolor"));
        companyView.setTextColor(AppPrefs.getInt("textcolor"));

        // Not found registrant
        if(
                !StringUtil.isBlankOrNull(result)
                && !StringUtil.isBlankOrNull(errorMessage)
                && "RESULT_INVALID_REGISTRANT".equals(result)
                && ("Invalid registrant".equals(errorMessage) || "RESULT_INVALID_REGISTRANT".equals(errorMessage))){
            // No registrant data exists here, so the scanned id itself is shown as the name.
            nameView.setText(registrantId);

            // Same compact header as a registrant without a photo: 120dp tall, with details
            // starting 80dp down on the navbar colour. view_check_in is never made visible on this
            // path, so neither button appears.
            picParams.height = ViewUtils.dpToPx(120);
            viewDetailParams.setMargins(0, ViewUtils.dpToPx(80), 0, 0);
            ll_pic.setBackgroundColor(AppPrefs.getInt("navbarColor"));
            pictureView.setVisibility(View.GONE);

            checkInMessage.setVisibility(View.VISIBLE);
            checkInMessage.setBackgroundColor(Color.parseColor("#EC1C19"));
            checkInStatusView.setVisibility(View.VISIBLE);
            checkInStatusView.setText(AppPrefs.getRawString("checkin_label_invalid_registrant").toUpperCase());
        }
        else{
            // Found registrant
            DataRow registrant = null;

            // When a result was passed in, a row without an "id" key from findRegistrant is
            // replaced by the tmp_registrant row with that id.
            if(StringUtil.isBlankOrNull(result)) {
                registrant = CheckinManager.findRegistrant(registrantId);
            }
            else{
                registrant = CheckinManager.findRegistrant(registrantId);
                if(!registrant.containsKey("id")){
                    registrant = AppDatabase.getRowWhere("tmp_registrant","id", registrantId);
                }
            }

            // Render both buttons; showCheckInState disables one depending on state
            checkInButton.setTag(registrant);
            checkInButton.setOnClickListener(this);
            checkInButton.setContentDescription(AppPrefs.getRawString("checkin_action_check_in"));

            // Any value other than "0" hides the check-out button, which is then never tagged or
            // given a listener.
            String disableCheckOut = settings.getStringOrDefault("disablecheckout","0");
            if(disableCheckOut.equals("0")) {
                checkOutButton.setVisibility(View.VISIBLE);
                checkOutButton.setTag(registrant);
                checkOutButton.setOnClickListener(this);
                checkOutButton.setContentDescription(AppPrefs.getRawString("checkin_action_check_out"));
            }else{
                checkOutButton.setVisibility(View.GONE);
            }

            view.findViewById(R.id.view_check_in).setVisibility(View.VISIBLE);

            // Rendering
            String firstName = registrant.getString("firstname");
            String lastName = registrant.getString("name");

            // First name plus a space, then last name. "Ann" and "Lee" give "Ann Lee"; only "Lee"
            // gives "Lee"; only "Ann" leaves a trailing space.
            StringBuilder fullName = new StringBuilder();
            if(!StringUtil.isBlankOrNull(firstName)) {
                fullName.append(firstName).append(" ");
            }
            if(!StringUtil.isBlankOrNull(lastName)) {
                fullName.append(lastName);
            }

            nameView.setText(fullName);

            String imageUrl = registrant.getString("imageurl");
            // Without a photo the header is a 120dp coloured block. With a photo it becomes a
            // square the width of the screen, and the details start 80dp above its bottom. For
            // example, a width of 1080px with 80dp equal to 240px gives a top margin of 840.
            if(StringUtil.isBlankOrNull(imageUrl)) {
                picParams.height = ViewUtils.dpToPx(120);
                viewDetailParams.setMargins(0, ViewUtils.dpToPx(80), 0, 0);
                view.findViewById(R.id.ll_pic).setBackgroundColor(AppPrefs.getInt("navbarColor"));
                pictureView.setVisibility(View.GONE);
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

                picParams.height = dm.widthPixels;
                viewDetailParams.setMargins(0, dm.widthPixels-ViewUtils.dpToPx(80), 0, 0);

                pictureView.setVisibility(View.VISIBLE);
                ImageUtil.showImageWithPlaceholder(pictureView, imageUrl, R.drawable.icon_bravano);
                // Half transparency lets the photo show through the status banner.
                checkInMessage.setAlpha(0.5f);
                pictureView.setContentDescription(AppPrefs.getRawString("general_label_image"));
            }

                String company = registrant.getString("company");
                String function = registrant.getString("function");

                // Job line reads "function at company". Function "F" and company "C" give "F at
                // C"; either one alone is shown by itself, and the view stays hidden when both are
                // blank.
                StringBuilder companyBuilder = new StringBuilder();
                if (!StringUtil.isBlankOrNull(function)) {
                    companyBuilder.append(function);
                }

                if (!StringUtil.isBlankOrNull(companyBuilder.toString()) && !StringUtil.isBlankOrNull(company)) {
                    companyBuilder.append(" at ");
                }

                if (!StringUtil.isBlankOrNull(company)) {
                    companyBuilder.append(company);
                }

                if (!StringUtil.isBlankOrNull(companyBuilder.toString())) {
                    companyView.setVisibility(View.VISIBLE);
                    companyView.setText(companyBuilder.toString());
                }

                // Description is treated as HTML and rendered as a styled text cell.
                if (registrant.containsKey("description")) {
                    Spanned description = Html.fromHtml(registrant.getString("description"));
                    LinearLayout descriptionLayout = ViewUtils.addSpannedTextCell(view, description);
                    descriptionLayout.setBackgroundDrawable(ViewUtils.getDefaultBackground());
                    descriptionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                }

                // Final copy so the anonymous click listeners below can read the registrant row.
                final DataRow registrantDupPointer = registrant;
                // Added without a containsKey check, unlike the phone, country and address cells
                // below.
                View emailAction = ViewUtils.addClickableCellToContainer(view, registrant.getString("email"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.sendEmail(getActivity(), registrantDupPointer.getString("email"));
                    }
                }, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_email, AppPrefs.getInt("actionImageOverlayColor")));
                emailAction.setBackgroundDrawable(ViewUtils.getDefaultBackground());

                if (registrant.containsKey("phonenr")) {
                    View phoneAction = ViewUtils.addClickableCellToContainer(view, registrant.getString("phonenr"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes this fragment to the helper along with the number, so the
                            // call can ask for confirmation first.
                            IntentHelper.callPhoneWithConfirm(getActivity(), registrantDupPointer.getString("phonenr"), CheckInRegistrantDetail.this);
                        }
                    }, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_tel, AppPrefs.getInt("actionImageOverlayColor")));
                    phoneAction.setBackgroundDrawable(ViewUtils.getDefaultBackground());
                }
                if (registrant.containsKey("country")) {
                    // Null listener: the country cell is display-only.
                    ViewUtils.addClickableCellToContainer(view, registrant.getString("country"), null, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_flag, AppPrefs.getInt("actionImageOverlayColor")));
                }

                if (registrant.containsKey("address")) {
                    View addressAction = ViewUtils.addClickableCellToContainer(view, registrant.getString("address"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentHelper.openMapNavigation(getActivity(), registrantDupPointer.getString("address"));
                        }
                    }, ViewUtils.loadMultiplyTintedDrawable(getActivity(),R.drawable.icon_navigate_white, AppPrefs.getInt("actionImageOverlayColor")));
                    addressAction.setBackgroundDrawable(ViewUtils.getDefaultBackground());
                }

                // the registrant's check-ins and check-outs, one by one (swipe to delete)
                ViewUtils.addClickableCellToContainer(view, AppPrefs.getRawString("checkin_label_history"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // The history screen receives the registrant's own "id" value as
                        // "attendeeid", not the argument id.
                        intent.putExtra("attendeeid", registrantDupPointer.getString("id"));
                        NavigationUtils.startBaseActivityForClass(getActivity(), intent, CheckinAttendeeFragment.class, AppPrefs.getRawString("checkin_label_history"));
                    }
                }, ViewUtils.loadMultiplyTintedDrawable(getActivity(), R.drawable.icon_checkin, AppPrefs.getInt("actionImageOverlayColor")));

                ViewUtils.addQuestionAnswers(this, registrantId, view);

            // Applied last, after the name and both buttons are set up, because showCheckInState
            // reads nameView and toggles the buttons.
            if(!StringUtil.isBlankOrNull(result)) {
                showCheckInState(registrant.getString("id"),result);
            }
        }
    }

    /**
     * Marks only the dot at position as active; with three dots and position 2, the third dot
     * becomes active and the first two inactive.
     */
    private void highlightSeatDot(int position) {
        int count = seatIndicator.getChildCount();
        for(int i = 0;i<count;i++) {
            ImageView tempDot = (ImageView) seatIndicator.getChildAt(i);
            if (position == i) tempDot.setImageDrawable(activeDot);
            else tempDot.setImageDrawable(inactiveDot);
        }
    }

    /**
     * The tag row is changed in place, so a second click overwrites the previous "operation" value
     * on the same row.
     */
    @Override
    public void onClick(View v) {
        DataRow registrant = null;
        switch(v.getId()){
            case R.id.iv_check_in:
                registrant = (DataRow) v.getTag();
                registrant.values.put("operation","OPERATION_CHECK_IN");
                queueCheckInTask(registrant);
                break;

            case R.id.iv_check_out:
                registrant = (DataRow) v.getTag();
                registrant.values.put("operation","OPERATION_CHECK_OUT");
                queueCheckOutTask(registrant);
                break;

            case R.id.bt_close_error:
                errorView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean canGoBack() {
        // The result is forwarded before super decides about navigation, so a completed operation
        // is reported even when the screen closes.
        returnResult();
        return super.canGoBack();
    }

    /**
     * A row without a "result" key falls into RESULT_FAILED and shows the row's own "error" text.
     * Only the three state-changing results update the buttons and resultMessage. Queued and
     * already-checked-out results change nothing visible, and unknown strings show a toast.
     */
    @Override
    public void onTaskComplete(String type, Object input) {
        if(input == null) {
            Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
        } else {
            DataRow dataRow = (DataRow)input;

            String errorMessage;

            switch (dataRow.getStringOrDefault("result","RESULT_FAILED")){
                case "RESULT_CHECK_IN_SUCCESS":
                case "RESULT_CHECK_OUT_SUCCESS":
                case "RESULT_ALREADY_CHECK_IN":
                    showCheckInState(dataRow.getString("id"), dataRow.getString("result"));
                    resultMessage = dataRow.getString("result");
                    break;

                case "RESULT_ADDED_TO_QUEUE":
                case "RESULT_ALREADY_CHECK_OUT":
                    break;

                case "RESULT_INVALID_REGISTRANT":
                    errorMessage = AppPrefs.getRawString("checkin_label_invalid_code");
                    showError(errorMessage);
                    break;

                case "RESULT_ACCESS_DENIED":
                case "RESULT_LAST_CHECKIN_PERCENTAGE_PASSED":
                    errorMessage = AppPrefs.getRawString("checkin_label_access_denied");
                    showError(errorMessage);
                    break;

                case "RESULT_FAILED":
                    errorMessage = dataRow.getString("error");
                    showError(errorMessage);
                    break;

                default:
                    Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

    /**
     * Forwards RESULT_OK with the last applied result under the "result" extra; nothing is sent if
     * no operation changed state.
     */
    private void returnResult() {
        // If some operation was done, return result
        if (!StringUtil.isBlankOrNull(resultMessage)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result", resultMessage);
            forwardResult(Activity.RESULT_OK, resultIntent);
        }
    }

    /**
     * One page per seating row, all using the same background and text colours as the seating
     * strip.
     */
    public class SeatingPagerAdapter extends PagerAdapter {

        private String tableLabel;
        private String seatLabel;
        private String seatingPlanLabel;

        private List<DataRow> seats;

        private int backgroundColor;
        private int textColor;

        private LayoutInflater inflater;

        public SeatingPagerAdapter(Context context, List<DataRow> seats, int backgroundColor, int textColor) {
            this.backgroundColor=backgroundColor;
            this.seats=seats;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.seatingPlanLabel=AppPrefs.getRawString("checkin_label_seating_plan");
            this.tableLabel=AppPrefs.getRawString("checkin_label_table");
            this.seatLabel=AppPrefs.getRawString("checkin_label_seat");

            this.textColor=textColor;
        }

        @Override
        public int getCount() {
            return seats.size();
        }

        /**
         * Pages are identified by the view itself, because instantiateItem returns the view it
         * inflated.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Each heading and value is filled only when its key exists in the row; otherwise the
         * layout's own text stays. For example, a row with only "seatnumber" fills just the seat
         * fields.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.layout_seating_check_in, container, false);

            view.setBackgroundColor(backgroundColor);

            TextView textViewSeatingAreaHeading = (TextView)view.findViewById(R.id.text_view_seating_area_heading);
            TextView textViewSeatingArea = (TextView)view.findViewById(R.id.text_view_seating_area);
            TextView textViewTableNameHeading = (TextView)view.findViewById(R.id.text_view_table_name_heading);
            TextView textViewTableName = (TextView)view.findViewById(R.id.text_view_table_name);
            TextView textViewSeatNameHeading = (TextView)view.findViewById(R.id.text_view_seat_name_heading);
            TextView textViewSeatName = (TextView)view.findViewById(R.id.text_view_seat_name);

            textViewSeatingAreaHeading.setTextColor(textColor);
            textViewSeatingArea.setTextColor(textColor);
            textViewTableNameHeading.setTextColor(textColor);
            textViewTableName.setTextColor(textColor);
            textViewSeatNameHeading.setTextColor(textColor);
            textViewSeatName.setTextColor(textColor);

            if(seats.get(position).containsKey("planname")){
                textViewSeatingAreaHeading.setText(seatingPlanLabel);
                textViewSeatingArea.setText(seats.get(position).getString("planname").toUpperCase());
            }

            if(seats.get(position).containsKey("tablename")){
                // Table heading is the localised label followed by " / #".
                textViewTableNameHeading.setText(tableLabel + " / #");
                textViewTableName.setText(seats.get(position).getString("tablename").toUpperCase());
            }

            if(seats.get(position).containsKey("seatnumber")){
                textViewSeatNameHeading.setText(seatLabel + " #");
                textViewSeatName.setText(seats.get(position).getString("seatnumber").toUpperCase());
            }

            // The adapter adds the page to the container itself before returning it, and
            // destroyItem removes it again.
            container.addView(view);
            return view;
        }
    }
}
