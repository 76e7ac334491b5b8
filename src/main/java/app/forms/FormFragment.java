package app.forms;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.NetworkState;
import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.MiscUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;
import com.melvovio.app.views.InfoDialog.NegativeListener;
import com.melvovio.app.views.InfoDialog.PositiveListener;
import com.melvovio.sisglobalforum20197935.R;

import appsettings.AppPrefs;
import app.database.AppDatabase;
import app.form2.FormField;
import inbox.LoginManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the form or poll.
 */
public class FormFragment extends BaseFragment
{
  /**
   * Id of the launcher connected to this form.
   */
  private String launcherId;
  /**
   * Id of the form in the database.
   */
  private String formId;
  /**
   * Standard layout inflater for this fragment.
   */
  private LayoutInflater layoutInflater;
  /**
   * Row that represents the form.
   */
  private DataRow form;
  /**
   * Is there a screen flow in at least one of the form fields?
   */
  private boolean hasScreenFlow;
  /**
   * Container layout for multiple screens.
   */
  private LinearLayout screenContainer;
  /**
   * Barcode that is to be used as identification for this form submission.
   */
  private String barcode;
  /**
   * Menu item id used for the skip option.
   */
  private int skipMenuId = 64;
  /**
   * Flag to determine if a data capture has been completed.
   */
  private boolean dataCaptureDone;

  /**
   * Load the form.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    // Nothing to do when the view is reused.
    super.onActivityCreated(savedInstanceState);
    if(viewReused) return;

    // Initialize...
    launcherId = getArguments().getString("launcherid");
    formId = getArguments().getString("formid");
    barcode = getArguments().getString("barcode");
    if(barcode != null) setHasOptionsMenu(true);
    layoutInflater = LayoutInflater.from(getActivity());

    // Retrieve row data for this form.
    if(launcherId != null) form = AppDatabase.getFirstRow("forms", "launcherid", launcherId);
    else form = AppDatabase.getFirstRow("forms", "id", formId);
    hasScreenFlow = AppDatabase.query("SELECT * FROM forms"
                                    + " INNER JOIN formscreens ON forms.id == formscreens.formid"
                                    + " INNER JOIN formfields ON formscreens.id == formfields.formscreenid"
                                    + " INNER JOIN formfieldoptions ON formfields.id == formfieldoptions.formfieldid"
                                    + " WHERE formscreens.order_value == '0'"
                                    + " AND formfieldoptions.formflow_nextscreenid != '0'"
                                    + " AND forms.id == '" + form.getValue("id") + "'"
                                    ).size() > 0;
    DataRow formScreen = AppDatabase.getFirstRow("formscreens", "formscreens.formid", form.getValue("id"));

    // If voting is closed, load this view.
    if(formScreen.getValueOrDefault("visible", "").equals("0"))
    {
      View votingClosed = LayoutInflater.from(getActivity()).inflate(R.layout.layout_voting_closed,
                                                           screenContainer,
                                                           false);
      ViewTextHelper.setTextById(votingClosed, R.id.voting_closed, "form_alert_message_voting_closed");
      screenContainer.addView(votingClosed);
    }
    else
    // Voting is open, load the first screen.
    {
      showScreen(formScreen);
    }
  }
  
  /**
   * Add the skip menu item.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    
    if(barcode != null)
      menu.add(Menu.NONE, skipMenuId, Menu.NONE, AppPrefs.getLocalizedString("leadtracking_action_skip"))
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
  }

  /**
   * Create a new view.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    launcherId = getArguments().getString("launcherid");
    Analytics.trackScreen(this, "/" + (launcherId != null ? launcherId : ""));

    // Initilize and configure fragment view.
    if(rootView == null)
    {
      rootView = new FrameLayout(getActivity());
      screenContainer = new LinearLayout(getActivity());
      screenContainer.setOrientation(LinearLayout.VERTICAL);
      int padding = MiscUtils.dpToPx(10.0F, getActivity());
      screenContainer.setPadding(padding, padding, padding, padding);
      ((ViewGroup) rootView).addView(screenContainer);
    }
    // View is being reused, remove it from parent ViewGroup.
    else
    {
      if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
      viewReused = true;
    }

    return rootView;
  }

  /**
   * Handle menu options.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if(item.getItemId() == skipMenuId)
    {
      if(!StringUtil.isBlankOrNull(barcode))
        AnalyticsTracker.instance.logActionWithCode("skippedleadform", "form", formId, barcode);
      else AnalyticsTracker.instance.logAction("skippedleadform", "form", formId);
      getActivity().finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Track the page view.
   */
  @Override
  public void onResume()
  {
    super.onResume();

    String launcher = getArguments() != null ? getArguments().getString("launcherid", null) : null;
    if(launcher == null) AnalyticsTracker.instance.logView("form", formId);
    else AnalyticsTracker.instance.logView("launcher", getArguments().getString("launcherid", null));
  }
  
  /**
   * Store the launcher id.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    
    savedInstanceState.putString("launcherid", launcherId);
  }

  /**
   * Go back to the previous screen if there is one.
   * 
   * @return True if a previous screen is shown, false otherwise.
   */
  @Override
  public boolean canGoBack()
  {
    // If there is more than one screen, go back to the previous screen.
    if(screenContainer.getChildCount() > 1)
    {
      screenContainer.removeViewAt(0);
      return true;
    }
    // only one view left, let the base class handle it.
    else return false;
  }

  /**
   * Show a screen or form on the display.
   * 
   * @param formScreen
   *          Row data representing a screen.
   */
  private void showScreen(DataRow formScreen)
  {
    if(formScreen == null) return;

    // Populate form with fields.
    View screenLayout = layoutInflater.inflate(R.layout.form_screen, screenContainer, false);
    ViewGroup screen = (ViewGroup) screenLayout.findViewById(uk.co.chrisjenx.calligraphy.R.id.screen);
    for(DataRow field : AppDatabase.getRowsOrdered("formfields",
                                        "formscreenid",
                                        formScreen.getValue("id"),
                                        "order_value +0 DESC"))
    {
      FormField f = FormField.create(this, field, getArguments());
      if(f != null) screen.addView(f, 0);
    }

    // Populate the view.
    screenContainer.addView(screenLayout, 0);

    // Configure submit button.
    TextView submitButton = (TextView) screenLayout.findViewById(R.id.submit);
    submitButton.setBackgroundColor(AppPrefs.getColor("buttonBackgroundColor"));
    submitButton.setTextColor(AppPrefs.getColor("textcolorButtons"));
    if(!hasNextScreen())
    {
      submitButton.setText(form.getValueOrDefault("submissionbuttonlabel", AppPrefs.getLocalizedString("form_action_submit")));
    }
    else
    {
      submitButton.setText(AppPrefs.getLocalizedString("form_action_next"));
    }
    submitButton.setOnClickListener(submitClickListener);
  }
  
  /**
   * Get a list of all the form fields in the first screen.
   * 
   * @return List of form fields.
   */
  private ArrayList<FormField> getFirstScreenFields()
  {
    ArrayList<FormField> fields = new ArrayList<FormField>();
    ViewGroup firstScreen = (ViewGroup) screenContainer.getChildAt(0);
    ViewGroup firstScreenFields = (ViewGroup) firstScreen.getChildAt(0);
    
    for(int i = 0; i < firstScreenFields.getChildCount(); i++)
    {
      View child = firstScreenFields.getChildAt(i);
      if(child instanceof FormField)
        fields.add((FormField) child);
    }
    
    return fields;
  }
  
  /**
   * Get a list of all the form fields.
   * 
   * @return List of form fields.
   */
  private ArrayList<FormField> getAllFields()
  {
    ArrayList<FormField> fields = new ArrayList<FormField>();
    for(int i = 0; i < screenContainer.getChildCount(); i++)
    {
      ViewGroup screen = (ViewGroup) screenContainer.getChildAt(i);
      ViewGroup screenFields = (ViewGroup) screen.getChildAt(0);
      for(int j = 0; j < screenFields.getChildCount(); j++)
      {
        View child = screenFields.getChildAt(j);
        if(child instanceof FormField)
          fields.add((FormField) child);
      }
    }
    return fields;
  }
  
  /**
   * Get the next screen based on the screen flow and form fields value. If
   * there are no more screens, this returns null.
   * 
   * @return The next screen to be shown, or null if there are no further
   *         screens.
   */
  private DataRow getNextScreen()
  {
    if(hasScreenFlow)
    {
      ViewGroup firstScreen = (ViewGroup) screenContainer.getChildAt(0).findViewById(uk.co.chrisjenx.calligraphy.R.id.screen);
      for(int i = 0; i < firstScreen.getChildCount(); i++)
      {
        View child = firstScreen.getChildAt(i);
        if(child instanceof FormField)
        {
          FormField field = (FormField) child;
          String selectedId = field.getNextPageId();
          if(!selectedId.equals("0"))
          {
            return AppDatabase.getFirstRow("formscreens", "id", selectedId);
          }
        }
      }
    }
    else
    {
      List<?> screens = AppDatabase.getRows("formscreens", "formid", form.getValue("id"));
      return (DataRow) screens.get(screenContainer.getChildCount());
    }
    return null;
  }
  
  /**
   * Determine if there is another screen.
   * 
   * @return True if there is another screen, false if submit should be shown.
   */
  private boolean hasNextScreen()
  {
    if(hasScreenFlow)
    {
      boolean nextScreen = false;
      
      ViewGroup firstScreen = (ViewGroup) screenContainer.getChildAt(0).findViewById(uk.co.chrisjenx.calligraphy.R.id.screen);
      for(int i = 0; i < firstScreen.getChildCount(); i++)
      {
        View child = firstScreen.getChildAt(i);
        if(child instanceof FormField)
        {
          FormField field = (FormField) child;
          if(field.hasNextScreen())
          {
            nextScreen = true;
            break;
          }
        }
      }
      
      return nextScreen;
    }
    else
    {
      List<?> screens = AppDatabase.query("SELECT * FROM formscreens"
                                                  + " WHERE formscreens.formid == '" + form.getValue("id") + "'");
      return !(screenContainer.getChildCount() >= screens.size());
    }
  }
  
  /**
   * Validate all the form fields.
   * 
   * @return Are all the fields valid?
   */
  private boolean validateFields()
  {
    // First show all the error fields if there are any, then let the user know.
    boolean validated = true;
    ArrayList<FormField> fields = getFirstScreenFields();
    for(FormField f : fields)
    {
      if(!f.isValid()) validated = false;
      f.validate();
    }
    return validated;
  }

  /**
   * Submit the form.
   */
  private void submitForm()
  {
    // Put all field values in json array.
    JSONArray json = new JSONArray();
    ArrayList<FormField> fields = getAllFields();
    for(FormField f : fields)
    {
      if(!f.isValid())
      {
        DialogFactory.showAlert(getActivity(),
                          false,
                          "",
                          AppPrefs.getLocalizedString("form_alert_message_complete_form"));
        return;
      }
      try
      {
        String jsonString = f.getJSONString();
        if(jsonString != null) json.put(new JSONObject(jsonString));
      }
      catch(JSONException e)
      {
        e.printStackTrace();
      }
    }
    
    // Everything is validated, let each field know the form is submitted.
    for(FormField f : fields)
    {
      f.onSubmit();
    }
    
    // Put form submission in DB.
    String id;
    if(AppDatabase.count("formsubmission") == 0) id = "1";
    else id = String.valueOf(Integer.valueOf(AppDatabase.getFirstRowOrdered("formsubmission",
                                                                                    "id +0 DESC").getValue("id")) + 1);
    ContentValues cv = new ContentValues();
    cv.put("id", id);
    cv.put("formid", form.getValue("id"));
    cv.put("json", json.toString());
    cv.put("leadcode", getArguments().getString("barcode", ""));
    AppDatabase.insert("formsubmission", cv);

    // Start the background thread that submits the form.
    if(NetworkState.isNetworkConnected())
    {
      new SyncThread(getActivity()).start();
    }
    
    // Log new activity.
    DataRow launcher = AppDatabase.getFirstRow("launchers", "id", launcherId);
    String launcherType = launcher.getValueOrDefault("moduletypeid", "");
    AnalyticsTracker logform = AnalyticsTracker.instance;
    logform.logAction("submittedform", "form", form.getValue("id"));
    if(launcherType.equals("60"))
    {
      logform.logAction("sessionrated", "form", form.getValue("id"));
    } 
    else if(launcherType.equals("61"))
    {
      logform.logAction("askedquestion", "form", form.getValue("id"));
    }
    else if(launcherType.equals("62"))
    {
      logform.logAction("voted", "form", form.getValue("id"));
    }
    else if(launcherType.equals("91"))
    {
      logform.logAction("submittedleadform", "form", form.getValue("id"));
    }
    
    // If a data capture form was just completed, set the done flag.
    final String eventId = form.getValue("eventid");
    dataCaptureDone = false;
    if(AppDatabase.countWhere("launchers", "moduletypeid = \"99\" AND eventid", eventId) > 0)
    {
      String formDatacaptureId = AppDatabase.getFirstRow("launchers", "moduletypeid = \"99\" AND eventid", eventId).getValue("id");
      DataRow dataCaptureForm = AppDatabase.getFirstRow("forms", "launcherid", formDatacaptureId);
      if(form.getValue("id").equals(dataCaptureForm.getValueOrDefault("id", "")))
      {
        SharedPreferences prefs = LoginManager.getEventPreferences(getContext(), eventId);
        if(prefs != null)
        {
          SharedPreferences.Editor e = prefs.edit();
          e.putString("datacapturemodulecompleted", "1");
          e.commit();
        }
        dataCaptureDone = true;
      }
    }
    
    // Custom confirmation text?
    String confirmationText = form.getValueOrDefault("submissionconfirmationtext", "");
    if(confirmationText.equals(""))
    {
      if(dataCaptureDone) AppInfo.openEvent(this, eventId, true);
      getActivity().finish();
    }
    else
    {
      PositiveListener okListener = new PositiveListener()
      {
        @Override
        public void onPositiveClick(View v, InfoDialog dialog)
        {
          dialog.dismiss();
          if(dataCaptureDone) AppInfo.openEvent(FormFragment.this, eventId, true);
          getActivity().finish();
        }
      };
      NegativeListener cancelListener = new NegativeListener()
      {
        @Override
        public void onNegativeClick(View v, InfoDialog dialog)
        {
          dialog.dismiss();
          if(dataCaptureDone) AppInfo.openEvent(FormFragment.this, eventId, true);
          getActivity().finish();
        }
      };
      DialogFactory.showDialog(getActivity(),
                                        false,
                                        "",
                                        confirmationText,
                                        AppPrefs.getLocalizedString("general_alert_button_ok"),
                                        AppPrefs.getLocalizedString("general_alert_button_cancel"),
                                        okListener,
                                        cancelListener);
    }
  }
  
  /**
   * OnClickListener for the submit buttons.
   */
  private View.OnClickListener submitClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      if(validateFields())
      {
        if(hasNextScreen())
          showScreen(getNextScreen());
        else submitForm();
      }
      else
      {
        DialogFactory.showAlert(getActivity(),
                          false,
                          "",
                          AppPrefs.getLocalizedString("form_alert_message_complete_form"));
      }
    }
  };
}
