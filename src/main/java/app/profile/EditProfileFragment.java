/*
 * Lets the signed-in user view and edit their profile. bindProfile loads the stored profile into
 * the form and the photo area. The image-capture base class and showPhotoOptions let the user
 * replace or delete the photo. On save, saveProfile checks the email, sends the fields and any new
 * photo file through ProfileManager, and shows a blocking progress dialog until onSuccess or
 * onFailure closes it. onCreate must load accessControl before the menu and the binding read it.
 * When OIDC is enabled the form is read-only, empty fields are hidden, and neither the save item
 * nor the photo click is offered.
 */
package app.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.utils.AbstractImageCaptureFragment;
import com.melvovio.app.utils.Analytics;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.DataRow;
import image.ImageUtil;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewTextHelper;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.sisglobalforum20197935.R;

import profile.ProfileManager;

import auth.SessionManager;

import app.model.AppConfig;

import appsettings.AppPrefs;

import inbox.LoginManager;

import java.io.File;

public class EditProfileFragment extends AbstractImageCaptureFragment implements ProfileManager.ProfileCallback {

	private RoundedImageView photoView;
	/**
	 * Holds the image produced by capture or gallery import. It is uploaded on save and deleted
	 * when the picture is discarded or the fragment is destroyed.
	 */
	private File photoFile;

	private EditText firstNameInput;
	private EditText lastNameInput;
	private EditText functionInput;
	private EditText companyInput;
	private EditText descriptionInput;
	private EditText countryInput;
	private EditText emailInput;
	private EditText phoneInput;

	/**
	 * Filled in by bindProfile. showPhotoOptions, discardPicture and saveProfile all rely on it
	 * already being loaded.
	 */
	private DataRow profileData;

	/**
	 * A new dialog is created for each save. Both callbacks null-check it because it is not
	 * created until saveProfile runs.
	 */
	private ProgressDialog progressDialog3;

	/**
	 * Kept as a field so the dialog's click listener can turn the clicked index back into a label.
	 */
	private CharSequence[] itemLabels;
	
	private TextView initialLabel;
	
	/**
	 * Settings for the current app id. When it is null the fragment behaves as if OIDC is
	 * disabled.
	 */
	private AppConfig accessControl;

	@Override
	public int getTargetWidth() {
		return 800;
	}

	@Override
	public int getTargetHeight() {
		return 800;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A reused view already has its field references and the user's edits, so binding again
		// would overwrite unsaved input.
		if (viewReused) return;

		initialLabel = (TextView)getView().findViewById(R.id.initial);
		photoView = (RoundedImageView) getView().findViewById(uk.co.chrisjenx.calligraphy.R.id.image);

		ViewTextHelper.setTextById(getView(), R.id.edit, "inbox_action_edit");
		ViewUtils.setAccessibilityDescription(getView().findViewById(R.id.picture), AppPrefs.getRawString("profile_label_edit_profile_picture"));

		firstNameInput = (EditText) getView().findViewById(R.id.et_firstname);
		lastNameInput = (EditText) getView().findViewById(R.id.et_name);
		functionInput = (EditText) getView().findViewById(R.id.et_function);
		companyInput = (EditText) getView().findViewById(R.id.et_company);
		descriptionInput = (EditText) getView().findViewById(R.id.et_description);
		countryInput = (EditText) getView().findViewById(R.id.et_country);
		emailInput = (EditText) getView().findViewById(R.id.et_email);
		phoneInput = (EditText) getView().findViewById(R.id.et_phone);

		ViewTextHelper.setEditHint(firstNameInput, "profile_placeholder_firstname");
		ViewTextHelper.setEditHint(lastNameInput, "profile_placeholder_lastname");
		ViewTextHelper.setEditHint(functionInput, "profile_placeholder_function");
		ViewTextHelper.setEditHint(companyInput, "profile_placeholder_company");
		ViewTextHelper.setEditHint(descriptionInput, "profile_placeholder_description");
		ViewTextHelper.setEditHint(countryInput, "profile_placeholder_country");
		ViewTextHelper.setEditHint(emailInput, "profile_placeholder_email");
		ViewTextHelper.setEditHint(phoneInput, "profile_placeholder_phone");

		// Uses rootView where the lines above use getView(). Both refer to the same view, because
		// getView returns the view that onCreateView returned.
		ViewTextHelper.setTextById(rootView, R.id.lbl_firstname, "profile_label_firstname");
		ViewTextHelper.setTextById(rootView, R.id.lbl_name, "profile_label_lastname");
		ViewTextHelper.setTextById(rootView, R.id.lbl_function, "profile_lable_function");
		ViewTextHelper.setTextById(rootView, R.id.lbl_company, "profile_lable_company");
		ViewTextHelper.setTextById(rootView, R.id.lbl_country, "profile_lable_country");
		ViewTextHelper.setTextById(rootView, R.id.lbl_phone, "profile_label_phone");
		ViewTextHelper.setTextById(rootView, R.id.lbl_email, "profile_lable_email");

		Analytics.trackScreen(EditProfileFragment.this, Analytics.buildParams("90", "list", null));

		bindProfile();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accessControl = SessionManager.findSettingsByAppIdString(AppConstants.appId);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (accessControl == null || !accessControl.isOidcEnabled())
		{
			// 769 is the id of the save item, handled in d1
			menu.add(Menu.NONE, 769, Menu.NONE, AppPrefs.getRawString("profile_action_save"))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, and a reused view is detached from its
		// old parent before it is returned.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
		} else {
			viewReused = true;
			if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// If there is a temporary file left when the fragment is destroyed, delete it.
		if (photoFile != null && photoFile.exists())
			photoFile.delete();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the save item is handled here, and the superclass result is returned even in that
		// case.
		switch (item.getItemId()){
			
			case 769:
				saveProfile();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onPictureClick(View v) {
		showPhotoOptions();
	}

	private void showPhotoOptions() {
		String takeNewPicture = AppPrefs.getRawString("profile_action_take_picture");
		String openFromGallery = AppPrefs.getRawString("profile_action_open_gallery");
		String delete = AppPrefs.getRawString("profile_action_delete");
		// Delete is offered only when there is a stored image url or an existing local photo file,
		// and gallery import is offered only when the resource flag allows it. For example, with
		// no image and the flag true, the list is {take picture, open gallery}.
		if (profileData.has("imageurl") || (photoFile != null && photoFile.exists())) {
			if (getResources().getBoolean(R.bool.allow_import_from_camera_roll)) {
				itemLabels = new CharSequence[]{takeNewPicture, openFromGallery, delete};
			} else {
				itemLabels = new CharSequence[]{takeNewPicture, delete};
			}
		} else {
			if (getResources().getBoolean(R.bool.allow_import_from_camera_roll)) {
				itemLabels = new CharSequence[]{takeNewPicture, openFromGallery};
			} else {
				itemLabels = new CharSequence[]{takeNewPicture};
			}
		}
		final AlertDialog.Builder choooseDialog = new AlertDialog.Builder(getActivity())
				.setItems(itemLabels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Because the list changes from case to case, the choice is matched by
						// label text rather than by index.
						String selectedLabel = (String) itemLabels[which];
						if (selectedLabel.equals(takeNewPicture)) {
							startCameraIfPermitted();
						} else if (selectedLabel.equals(openFromGallery)) {
							startGalleryIfPermitted();
						} else if (selectedLabel.equals(delete)) {
							discardPicture();
						}
					}});
		choooseDialog.show();
	}
	
	private void discardPicture() {
		// Sets the url to an empty string rather than removing the key, so the next save sends ""
		// as the image url. Because photoFile becomes null, no file is sent either.
		profileData.values.put("imageurl", "");
		photoView.setVisibility(View.GONE);
		initialLabel.setVisibility(View.VISIBLE);
		initialLabel.setText(StringUtil.initials(profileData.get("firstname"), profileData.get("name")));
		if(photoFile != null && photoFile.exists())
			photoFile.delete();
		photoFile = null;
	}

	private void saveProfile() {

		// first perform validation
		String email = emailInput.getText() != null ? emailInput.getText().toString() : "";
		if ((email.length() > 0) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			Toast.makeText(getContext(), AppPrefs.getRawString("general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();
			return;
		}

		// Passes this fragment as the callback. It sends the id and eventid from the loaded
		// profile, every field as typed, the current image url, and the new photo file, which may
		// be null.
		ProfileManager.updateProfile(this, getActivity(), profileData.get("id"), profileData.get("eventid"),
				firstNameInput.getText().toString(), lastNameInput.getText().toString(), companyInput.getText().toString(), functionInput.getText().toString(),
				emailInput.getText().toString(), phoneInput.getText().toString(), descriptionInput.getText().toString(), countryInput.getText().toString(),
				profileData.getOrDefault("imageurl", ""), photoFile);

		progressDialog3 = new ProgressDialog(getActivity());
		progressDialog3.setMessage(AppPrefs.getRawString("general_alert_message_loading"));
		// The dialog cannot be cancelled, so the user has to wait until one of the callbacks
		// dismisses it.
		progressDialog3.setCancelable(false);
		progressDialog3.show();

		AnalyticsTracker.instance.trackAction("saveprofile", "registrant", profileData.get("id"));
	}

	@Override
	public void onImageLoaded(final File file, final Bitmap image) {
		photoFile = file;
		showPhoto(image);
	}

	private void showPhoto(Bitmap image) {
		photoView.setImageBitmap(image);
		photoView.setVisibility(View.VISIBLE);
		initialLabel.setVisibility(View.GONE);
	}

	private void bindProfile() {
		getArguments();
		profileData = LoginManager.loadProfile(getContext());

		// Show the profile photo, or the initials when there is none.
		if (profileData.has("imageurl")) {
			ImageUtil.showImage(photoView, profileData.getValue("imageurl", false));
		} else {
			photoView.setVisibility(View.GONE);
			initialLabel.setVisibility(View.VISIBLE);
			initialLabel.setText(StringUtil.initials(profileData.get("firstname"), profileData.get("name")));
		}

		firstNameInput.setText(profileData.get("firstname"));
		lastNameInput.setText(profileData.get("name"));
		functionInput.setText(profileData.get("function"));
		companyInput.setText(profileData.get("company"));
		descriptionInput.setText(profileData.get("description"));
		countryInput.setText(profileData.get("country"));
		emailInput.setText(profileData.get("email"));
		phoneInput.setText(profileData.get("phonenr"));

		// In OIDC mode the inputs are disabled and the edit label is hidden. Each field without a
		// value has its row hidden; company and email rows have no divider to hide, and
		// description hides its input directly.
		if (accessControl != null && accessControl.isOidcEnabled()) {
			getView().findViewById(R.id.edit).setVisibility(View.GONE);
			firstNameInput.setEnabled(false);
			lastNameInput.setEnabled(false);
			functionInput.setEnabled(false);
			companyInput.setEnabled(false);
			descriptionInput.setEnabled(false);
			countryInput.setEnabled(false);
			emailInput.setEnabled(false);
			phoneInput.setEnabled(false);

			if (!profileData.has("firstname")) {
				getView().findViewById(R.id.wrap_firstname).setVisibility(View.GONE);
				getView().findViewById(R.id.divider_firstname).setVisibility(View.GONE);
			}
			if (!profileData.has("name")) {
				getView().findViewById(R.id.wrap_name).setVisibility(View.GONE);
				getView().findViewById(R.id.divider_name).setVisibility(View.GONE);
			}
			if (!profileData.has("function")) {
				getView().findViewById(R.id.wrap_function).setVisibility(View.GONE);
				getView().findViewById(R.id.divider_function).setVisibility(View.GONE);
			}
			if (!profileData.has("company")) {
				getView().findViewById(R.id.wrap_company).setVisibility(View.GONE);
			}
			if (!profileData.has("description")) {
				descriptionInput.setVisibility(View.GONE);
				getView().findViewById(R.id.divider_description).setVisibility(View.GONE);
			}
			if (!profileData.has("country")) {
				getView().findViewById(R.id.wrap_country).setVisibility(View.GONE);
				getView().findViewById(R.id.divider_country).setVisibility(View.GONE);
			}
			if (!profileData.has("phonenr")) {
				getView().findViewById(R.id.wrap_phone).setVisibility(View.GONE);
				getView().findViewById(R.id.divider_phone).setVisibility(View.GONE);
			}
			if (!profileData.has("email")) {
				getView().findViewById(R.id.wrap_email).setVisibility(View.GONE);
			}
		} else {
			// Photo changes are possible only outside OIDC mode, because this is the only place
			// the click listener is attached.
			getView().findViewById(R.id.picture).setOnClickListener(this::onPictureClick);
		}
	}

	@Override
	public void onSuccess() {
		if (progressDialog3 != null && progressDialog3.isShowing()) {
			progressDialog3.dismiss();
		}
		// The activity is finished only if the fragment is still attached when the update
		// completes.
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	@Override
	public void onFailure() {
		if (progressDialog3 != null && progressDialog3.isShowing()) {
			progressDialog3.dismiss();
		}
		Toast.makeText(getActivity(), AppPrefs.getRawString("general_alert_message_something_wrong"), Toast.LENGTH_SHORT).show();
	}
}
