/*
 * Base for the app's fragments that ties Fragment callbacks to app-wide state. On resume it closes
 * the host activity when there is no current event, unless the fragment is one of four allowed
 * types. Otherwise it registers the optional network receivers and replays the current connection
 * state to one of them, and onPause unregisters them. onViewCreated builds a loading dialog and
 * sets the action bar from the arguments unless lockTitle was called first. Login runs through
 * startLogin, onActivityResult and forwardResult, and permission grants are matched against
 * pendingPermissions by request code.
 */
package com.melvovio.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.receiver.NetworkChangeReceiver;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.FeatureFlags;
import com.melvovio.app.utils.AppInfo;
import com.melvovio.app.utils.IntentHelper;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import androidx.core.content.ContextCompat;
import app.ads.HubFragment;
import appsettings.AppPrefs;
import app.forms.SpecialFragment;
import app.settings.PushNotificationFragment;
import app.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseFragment extends Fragment {
	
	/**
	 * Created anew in every onViewCreated and set to null in onDestroy, so it is null before the
	 * view exists and after destruction.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Set by lockTitle; when true, onViewCreated leaves the action bar alone, which only works if
	 * it is set before the view is created.
	 */
	private boolean titleLocked;

    /**
     * Null unless set; onResume registers each receiver only when it is non-null, and onPause
     * unregisters it.
     */
    protected BroadcastReceiver disconnectedReceiver;
    protected BroadcastReceiver connectedReceiver;

    /**
     * Each entry pairs a request code with the string to act on once that permission is granted;
     * onRequestPermissionsResult removes the entries it matches.
     */
    public ArrayList<PermissionRequest> pendingPermissions = new ArrayList<>();
    /**
     * Argument keys read in onViewCreated for the action bar title and the up arrow, which
     * defaults to true when absent.
     */
    public static String titleKey = "title";
    public static String showHomeAsUpKey = "showHomeAsUp";
    /**
     * Kept across view recreations by subclasses such as TabsFragment, which set viewReused when
     * they hand back the cached view.
     */
    protected View rootView;
    protected boolean viewReused;


    /**
     * Only a successful result carrying both the login and passhash extras is passed on to the
     * host, and it closes this fragment; any other result is ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode && data != null && data.hasExtra("login") && data.hasExtra("passhash")) {
            forwardResult(Activity.RESULT_OK, data);
            NavigationUtils.goBack(this);
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		progressDialog = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item == null) return false;

		// The home button acts as back, and the super result is still returned whether or not it
		// was handled.
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        super.onPause();
        Context context = getContext();
        if(context != null) {
            // Unregistering a receiver that was never registered throws, so each call is wrapped
            // on its own and one failure does not skip the other.
            try {
                if (connectedReceiver != null) {
                    context.unregisterReceiver(connectedReceiver);
                }
            } catch (Exception e){
            }

            try {
                if (disconnectedReceiver != null) {
                    context.unregisterReceiver(disconnectedReceiver);
                }
            } catch (Exception e){
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, so a request for several permissions goes ahead
        // when the first one is granted.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String number = "";
            Iterator<PermissionRequest> it = pendingPermissions.iterator();

            // Every entry with the matching code is removed, and if several match, the last one's
            // string wins; two entries with code 81 leave the second number.
            while (it.hasNext()) {
                PermissionRequest request = it.next();
                if(request.getRequestCode() == requestCode){
                    number = request.getNumber();
                    it.remove();
                }
            }

            // Code 80 opens the stored string as a web page, and code 81 starts a direct call with
            // it parsed as a URI after checking CALL_PHONE again; other codes do nothing.
            if(!StringUtil.isBlankOrNull(number)){
                if(requestCode == 80){
                    IntentHelper.openWebPage(getActivity(), number);
                } else if(requestCode == 81){
                    if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                        getActivity().startActivity(callIntent);
                    }
                }
            }
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();

        boolean connected;

        Context context = getContext();

        if(context != null && FeatureFlags.hasEventSelection()){
            connected = !StringUtil.isBlankOrNull(EventManager.getInstance().getEventId());
        } else {
            connected = true;
        }

            // Without a current event only these fragments may stay open
            if (StringUtil.isBlankOrNull(EventManager.getInstance().getEventId())
                    && !(this instanceof HubFragment)
                    && !(this instanceof SpecialFragment)
                    && !(this instanceof PushNotificationFragment)
                    && !(this instanceof SettingsFragment)) {
                // Finishing the host closes everything in that activity, not only this fragment,
                // and the receiver registration below is skipped.
                if(getActivity() != null) {
                    AppConstants.Logger.log("Lumora", "Fragment closed, permission revoke");
                    getActivity().finish();
                }
            } else if (context != null) {
                // Filter actions are prefixed with the package name, as "<package>.<action>", so
                // they match only broadcasts sent with that same prefix.
                String packageName = context.getPackageName();
                if (connectedReceiver != null) {
                    context.registerReceiver(connectedReceiver, new IntentFilter(packageName + "." + NetworkChangeReceiver.connectedAction));
                }
                if (disconnectedReceiver != null) {
                    context.registerReceiver(disconnectedReceiver, new IntentFilter(packageName + "." + NetworkChangeReceiver.disconnectedAction));
                }

                // The receiver that matches the current state is called directly with a null
                // intent so the screen reflects connectivity at once; receivers must therefore
                // accept a null intent.
                if (NetworkChangeReceiver.isConnected(context)) {
                    if (connectedReceiver != null) {
                        connectedReceiver.onReceive(context, null);
                    }
                } else {
                    if (disconnectedReceiver != null) {
                        disconnectedReceiver.onReceive(context, null);
                    }
                }
            }
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();

		// The dialog cannot be cancelled by the user and shows the localized loading text.
		progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(AppPrefs.getRawString("general_alert_message_loading"));
		progressDialog.setCancelable(false);

		if(!titleLocked && args != null) {
			// Expects the host to be a TCActivity; the cast fails otherwise.
			ViewUtils.configureActionBar((TCActivity) getActivity(), args.getString(titleKey), args.getBoolean(showHomeAsUpKey, true));
		}

		if (view != null && view instanceof ViewGroup)
			ViewUtils.applyFontsRecursively((ViewGroup) getView());
	}

    /**
     * When login is allowed, the login screen starts and its outcome arrives in onActivityResult;
     * otherwise the host gets result code 246 with an empty intent and this fragment goes back.
     */
    protected void ensureLoggedIn() {
        if (AppInfo.isLoginAllowed()) {
            startLogin();
        }
        else {
            forwardResult(246, new Intent());
            NavigationUtils.goBack(this);
        }
    }

	/**
	 * Reads the same "title" key as titleKey and throws if the fragment has no arguments.
	 */
	public String getTitle() {
		return getArguments().getString("title");
	}
	
	/**
	 * TabsFragment calls this on each tab page so the pages do not set the action bar title
	 * themselves.
	 */
	public void lockTitle() {
		titleLocked = true;
	}

    /**
     * Results are delivered only when the host is a BaseActivity; with any other host, or none,
     * they are dropped.
     */
    public void forwardResult(int resultCode, Intent data) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity)activity;
            baseActivity.onFragmentResult(resultCode, data);
        }
    }

    /**
     * Uses request code 0; onActivityResult does not check the code, only the result and the login
     * extras.
     */
    public void startLogin() {
        Intent intent = Login.createIntent(getActivity());
        intent.putExtra("homebutton", FeatureFlags.showHomeButton());
        intent.putExtra("loginFromModule", true);
        intent.putExtra("restart", false);
        startActivityForResult(intent, 0);
    }

    /**
     * The default answer is false.
     */
    public boolean canGoBack() {
        return false;
    }

    /**
     * Immutable pair of a permission request code and the string to use once that permission is
     * granted.
     */
    public static class PermissionRequest{

        private int requestCode = -1;
        private String number = "";

        public PermissionRequest(int requestCode, String number){
            this.number = number;
            this.requestCode = requestCode;
        }

        public String getNumber() {
            return number;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

}
