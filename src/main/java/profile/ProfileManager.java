/*
 * Sends profile edits, metadata and push-notification settings to the server. A profile edit is
 * written to the local registrant table, then posted as a multipart request on a background
 * thread, and the result goes to a ProfileCallback on the activity's UI thread. Metavalues are
 * posted on a separate thread that reports no result. Push enable and disable run on the calling
 * thread and block on their request. Each one looks up the stored push token for the current
 * event, posts it, and on status "200" records the event's push state in PushUtil; disabling also
 * unregisters the device from PubNub push channels.
 */
package profile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.enums.PNPushType;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.push.PNPushRemoveAllChannelsResult;
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult;
import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConstants;
import com.melvovio.app.utils.AppConstants.Logger;
import com.melvovio.app.utils.AppSettingsUtils;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.ServerApi;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.ServerUrls;
import app.database.AppDatabase;
import inbox.LoginManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager {
	/**
	 * Result of updateProfile: one of the two methods runs on the activity's UI thread for each
	 * update, never on the worker thread.
	 */
	public static interface ProfileCallback {
		void onSuccess();
		void onFailure();
	}

	public static void updateProfile(ProfileCallback callback, Activity activity, String registrantId, String reserved, String firstName, String name, String company, String function,
				  String email, String phoneNumber, String description, String country, String imageUrl, File profilePicture) {
		// Returns at once; the local write, the upload and the callback all happen on the new
		// ProfileUpdateTask thread.
		new ProfileUpdateTask(callback, activity, registrantId, reserved, firstName, name, company, function, email, phoneNumber, description, country,  imageUrl, profilePicture).start();
	}
	
	public static void updateMetavalues(Context context, JSONArray metavalues) {
		// Sends the array as JSON text, together with the logged-in user id, on a new thread.
		new MetavaluesUpdater(context, metavalues).start();
	}

	public static boolean disablePush(Activity activity) {
		// The token row is found by the current event id; without an "id" value there is nothing
		// to name on the server, so the method stops before any request.
		DataRow pushToken = AppDatabase.getRowWhere("pushtoken", "eventid", EventManager.getInstance().getEventId());
        if(!pushToken.hasValue("id")) {
            Logger.logWithTag("Profile", "Disable push failed : Push Token not found");
            return false;
        }

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", pushToken.getHtml("id") ));
		nameValuePairs.add(new BasicNameValuePair("appid", AppConstants.appId));
		nameValuePairs.add(new BasicNameValuePair( "eventid", EventManager.getInstance().getEventId()) );
		nameValuePairs.add(new BasicNameValuePair("deviceid", AppSettingsUtils.getDeviceId(activity)));
		nameValuePairs.add(new BasicNameValuePair("os", "android"));
        // Blocks until the server answers; the activity supplies the context for the device id and
        // the authenticated post.
        String res = ServerApi.postAuthenticated("push/disable", nameValuePairs, activity);
        Logger.logWithTag("Profile", "Disable push response : " + res);
		// A blank or null response, an unparsable body and any status other than "200" all return
		// false and leave the stored push state unchanged.
		if (StringUtil.isBlankOrNull(res))
			return false;

		try {
            JSONObject json = new JSONObject(res);
            if (!json.optString("status").equals("200"))
				return false;

			// The local state is switched off only after the server confirms, which keeps PushUtil
			// in line with the server.
			PushUtil.setEventEnabled(EventManager.getInstance().getEventId(), false);
			Logger.logWithTag("Profile", "Disable push Success");
		} catch (JSONException e) {
			Logger.logWithTag("Profile", "Error while performing disable push : " + e.getMessage());
			return false;
		}

		if (EventManager.getInstance().getEventId() == null)
			return true;

        // PubNub unregistration happens only for TCActivity callers; other activities still get
        // true once the server call has succeeded.
        if (activity instanceof TCActivity) {
            PubNub pubNub = TCApplication.getPubNub();

            if (pubNub != null) {
                // The channels are captured before the removals so that their push registrations
                // for this device can be dropped explicitly below.
                List<String> subscribedChannels = pubNub.getSubscribedChannels();

                String registrationId = PushUtil.getStoredRegistrationId(activity);
                // Both removals are asynchronous and use the GCM push type with the stored
                // registration id; their responses are not examined, so the method returns true
                // without waiting for them.
                pubNub.removeAllPushNotificationsFromDeviceWithPushToken().deviceId(registrationId).pushType(PNPushType.GCM).async(new PNCallback<PNPushRemoveAllChannelsResult>() {
                    @Override
                    public void onResponse(PNPushRemoveAllChannelsResult result, PNStatus status) {

                    }
                });

                pubNub.removePushNotificationsFromChannels().deviceId(registrationId).channels(subscribedChannels).pushType(PNPushType.GCM).async(new PNCallback<PNPushRemoveChannelResult>() {
                    @Override
                    public void onResponse(PNPushRemoveChannelResult result, PNStatus status) {

                    }
                });
            }
        } else {
            Logger.logWithTag("FRD_LOGOUT", "Logout called, activity not TCActivity so no unsub for PubNub");
        }


		return true;
	}

	public static boolean enablePush() {
        // Same token lookup and payload as disablePush, but it takes its context from the
        // application, so it needs no activity and never touches PubNub.
        DataRow pushToken = AppDatabase.getRowWhere("pushtoken", "eventid", EventManager.getInstance().getEventId());
        if(!pushToken.hasValue("id")) {
            Logger.logWithTag("Profile", "Enable push failed : Push Token not found");
            return false;
        }

        List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("id", pushToken.getHtml("id") ));
		nameValuePairs.add(new BasicNameValuePair("appid", AppConstants.appId));
		nameValuePairs.add(new BasicNameValuePair( "deviceid", AppSettingsUtils.getDeviceId(TCApplication.getInstance().getApplicationContext())));
		nameValuePairs.add(new BasicNameValuePair("eventid", EventManager.getInstance().getEventId()) );
		nameValuePairs.add(new BasicNameValuePair("os", "android"));
        String res = ServerApi.postAuthenticated("push/enable", nameValuePairs, TCApplication.getInstance().getApplicationContext());
        Logger.logWithTag("Profile", "Enable push response : " + res);
		if (StringUtil.isBlankOrNull(res))
			return false;
		
		try {
            JSONObject json = new JSONObject(res);
            // Only status "200" enables the event locally and returns true; any other status or a
            // JSON error falls through to false.
            if (json.optString("status").equals("200")) {
				PushUtil.setEventEnabled(EventManager.getInstance().getEventId(), true);
				Logger.logWithTag("Profile", "Enable push Success");
				return true;
			}
		} catch (JSONException e) {
			Logger.logWithTag("Profile", "Error while performing enable push : " + e.getMessage());
		}

		return false;
	}
	
	
	/**
	 * Worker thread that holds every value to send. The activity is both the context for
	 * LoginManager and the target for posting the callback back to the UI thread.
	 */
	private static class ProfileUpdateTask extends Thread {
		
		private ProfileCallback callback;
		private Activity activity;
		private String registrantId;
		private String firstName;
		private String name;
		private String company;
		private String function;
		private String email;
		private String phoneNumber;
		private String description;
		private String country;
		private File profilePicture;
        private String imageUrl;

		// the second string argument (reserved) is not used
		public ProfileUpdateTask(ProfileCallback callback, Activity activity, String registrantId , String reserved, String firstName, String name, String company, String function,
										String email, String phoneNumber, String description, String country, String imageUrl,
										File profilePicture) {
			
			this.callback = callback;
			this.activity = activity;
			this.registrantId = registrantId;
			this.firstName = firstName;
			this.name = name;
			this.company = company;
			this.function = function;
			this.email = email;
			this.phoneNumber = phoneNumber;
			this.description = description;
			this.country = country;
			this.profilePicture = profilePicture;
            this.imageUrl = imageUrl;
		}
		
		@Override
		public void run() {
			super.run();

			try{
				// The local write comes first and is not undone, so the registrant row keeps the
				// new values even if the upload later fails.
				ContentValues cv = new ContentValues();
				cv.put("firstname",firstName);
				cv.put("name", name );
				cv.put("company", company);
				cv.put("function", function);
				cv.put("email", email);
				cv.put("phonenr", phoneNumber);
				cv.put("description", description);
				cv.put("country", country);
				cv.put("imageurl", imageUrl);

				// escape quotes so the id cannot break out of the where clause
				AppDatabase.updateWhere("registrant", cv, "id = '" + String.valueOf(registrantId).replace("'", "''") + "'") ;

				Charset utf8 = Charset.forName("UTF-8");
				// The text parts are encoded as UTF-8, so names and descriptions with non-ASCII
				// characters are sent as they were typed.
				MultipartEntity me = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
				me.addPart("registrantid", new StringBody(registrantId, utf8));
				me.addPart("eventid", new StringBody( EventManager.getInstance().getEventId(), utf8));
				me.addPart("firstname", new StringBody(firstName, utf8));
				me.addPart("name", new StringBody(name, utf8));
				me.addPart("company", new StringBody(company, utf8));
				me.addPart("function", new StringBody(function, utf8));
				me.addPart("email", new StringBody(email, utf8));
				me.addPart("phonenr", new StringBody(phoneNumber, utf8));
				me.addPart("description", new StringBody(description, utf8));
				me.addPart("country", new StringBody(country, utf8));
				me.addPart("imageurl", new StringBody(imageUrl, utf8));
				// user id
				String userId = LoginManager.getUserId(activity);
				// The userid part is added only when a user id is stored; otherwise the request
				// goes without it.
				if (userId != null)
					me.addPart("userid", new StringBody(String.valueOf(userId), utf8) );
				
				// Each session parameter becomes its own text part, since this request uses
				// postMultipart rather than postAuthenticated.
				List<BasicNameValuePair> sessionParams = LoginManager.buildSessionParams(activity);
				for (BasicNameValuePair nameValuePair : sessionParams) {
					me.addPart( nameValuePair.getName(), new StringBody(nameValuePair.getValue(), utf8) );
				}
				// The picture is optional; a null or missing file sends the update without it.
				if (profilePicture != null && profilePicture.exists()) {
					me.addPart("profilepicture", new FileBody(profilePicture));
				}
				
				Map<String, String> headers = new HashMap<String, String>(1);
				// Asks the server for a plain-text reply, which is then parsed as JSON below.
				headers.put("Accept", "text/plain");
				String result = ServerApi.postMultipart(ServerUrls.getApiUrl("profile/update"), me, headers);
				// A blank or null reply counts as failure before any JSON parsing.
				if (StringUtil.isBlankOrNull(result)) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onFailure();
						}
					});
				}
				else {
					
					JSONObject jsonObject = new JSONObject(result);
                    
					// Success needs both status "200" and data "ok"; status "200" with data
					// "error", for example, still reports failure.
					if ( "200".equals(jsonObject.optString("status", "")) && "ok".equals(jsonObject.optString("data", "")) ) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess();
							}
						});
					}
					else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onFailure();
							}
						});
					}
					
				}
			}
			catch(Exception e) {
				// Any exception from the database update, building the parts, the request or JSON
				// parsing ends in onFailure on the UI thread.
				e.printStackTrace();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onFailure();
					}
				});
			}
		}
		
	}
	
	/**
	 * Worker thread for metavalues; its server response is discarded, so callers learn nothing
	 * about success.
	 */
	private static class MetavaluesUpdater extends Thread {
		
		private Context context;
		private JSONArray metavalues;

		public MetavaluesUpdater(Context context, JSONArray metavalues) {
			this.context = context;
			this.metavalues = metavalues;
		}
		
		@Override
		public void run() {
			super.run();
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair( "userid", LoginManager.getUserId(context) ));
			nameValuePairs.add(new BasicNameValuePair( "metavalues", metavalues.toString()));
			
			ServerApi.postAuthenticated("updateMetavalues", nameValuePairs, context);
		}
		
	}
	
}
