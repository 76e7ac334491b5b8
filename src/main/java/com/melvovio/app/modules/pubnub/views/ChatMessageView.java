/*
 * Fills a chat message row. Callers either set the sender, text, time and image, or bind a shared
 * link, which shows a title, subtitle, thumbnail or initial view, and a module icon, and opens the
 * linked screen when tapped. Most setters look up their child views by id and skip work when a
 * view is absent, so one class serves several row layouts. setTime reads the body text's
 * visibility, so it should run after setText for the time to be added to the message's spoken
 * description.
 */
package com.melvovio.app.modules.pubnub.views;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DeepLinkRouter;
import image.ImageUtil;
import com.melvovio.app.utils.LauncherModules;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app.views.TextLinkifier;

import appsettings.AppPrefs;

import app.chat.ChatManager;

import uk.co.chrisjenx.calligraphy.R;

public class ChatMessageView extends android.widget.RelativeLayout {
	public ChatMessageView(android.content.Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(String link, boolean chatImage){
		ImageView iv = (ImageView) findViewById(R.id.image);
		if(iv != null){
			// Chat images are sized to the screen's pixel width, and other images to a fixed 600.
			// A null or empty link hides the view instead of loading anything.
			if(link != null && !link.equals("")){
				int width = 600;
				if(chatImage) {
					WindowManager wm = (WindowManager) getContext().getSystemService(android.content.Context.WINDOW_SERVICE);
					android.view.Display display = wm.getDefaultDisplay();
					android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
					display.getMetrics(metrics);
					width = metrics.widthPixels;
				}

				ImageUtil.showImageRounded(iv, link, width, 600, 8, 0);
				iv.setVisibility(View.VISIBLE);
				iv.setContentDescription(AppPrefs.getRawString("general_label_image"));
			}else{
				iv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resolves the link into ShareLinkData and shows its title, subtitle, image and module icon. A
	 * null link or null activity leaves the row untouched. missingData marks a link whose data
	 * cannot be shown: the title then reads the no-permission message, the subtitle is hidden and
	 * taps do nothing.
	 */
	public void bindMessage(FragmentActivity activity, String moduleTypeId, final String link, boolean useNavbarColor){

		if(link == null) return;

		// Only the path: prefix is removed, and the remainder is what DeepLinkRouter resolves on
		// tap.
		final String path = link.replace("path:", "");

		if(activity != null) {
			final ChatManager.ShareLinkData data = new ChatManager.ShareLinkData(activity, moduleTypeId, link);
			final boolean missingData = data.dataMissing;
			TextView tv = (TextView) findViewById(com.melvovio.sisglobalforum20197935.R.id.text_bold);

			// With a null module type id, only the no-permission text is shown, and no click
			// listener is set.
			if(data.moduleTypeId == null) {
				if(tv != null)
					tv.setText(AppPrefs.getRawString("inbox_error_no_permission"));
				return;
			}

			// SET UP BOLD TEXT
			if (tv != null) {
				if(StringUtil.isBlankOrNull(data.title))
				{
					if(missingData) {
						tv.setText(AppPrefs.getRawString("inbox_error_no_permission"));
						tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
				} else {
					tv.setText(data.title);
					if(useNavbarColor)
						tv.setTextColor(AppPrefs.getInt("navigationColor"));
					tv.setVisibility(View.VISIBLE);
				}

			}

			// SET UP 'DESCRIPTION' TEXT
			tv = (TextView) findViewById(R.id.text);
			if(tv != null) {
				// Full alpha is restored on hide so that a view bound earlier does not keep the
				// dimmed subtitle alpha.
				if(StringUtil.isBlankOrNull(data.subtitle) || missingData) {
					tv.setVisibility(View.GONE);
					tv.setTextColor(tv.getTextColors().withAlpha(255));
				} else {
					tv.setText(data.subtitle);
					if(useNavbarColor)
						tv.setTextColor(AppPrefs.getInt("navigationColor"));
					tv.setVisibility(View.VISIBLE);
					// An alpha of 180 out of 255 renders the subtitle at about 70 percent opacity.
					tv.setTextColor(tv.getTextColors().withAlpha(180));
				}
			}

			// SET UP TOP IMAGE
			ImageView iv = (ImageView) findViewById(R.id.image);
			if(iv != null) {
				if(data.imageUrl == null || data.imageUrl.equals("")){
					iv.setVisibility(GONE);

					if(data.moduleTypeId == null) return;

					// Sessions and module types 102 and 70 hide the initial view. Other types show
					// the title in it when there is no image.
					if(data.moduleTypeId.equals(LauncherModules.putSessionsTypeId(LauncherModules.moduleTypeIds).get("sessions")) || data.moduleTypeId.equals("102") || data.moduleTypeId.equals("70"))
					{
						View v = findViewById(com.melvovio.sisglobalforum20197935.R.id.initial);
						v.setVisibility(GONE);
					} else {
						StringUtil.setTextAndShow(this, com.melvovio.sisglobalforum20197935.R.id.initial, data.title);
					}
				} else {
					// A loaded thumbnail hides the initial view, so the two never show together.
					ImageUtil.showImageScaled(iv, data.imageUrl, 100, 100);
					iv.setVisibility(View.VISIBLE);
					iv.setContentDescription(AppPrefs.getRawString("general_label_image"));
					findViewById(com.melvovio.sisglobalforum20197935.R.id.initial).setVisibility(View.GONE);
				}
			}

			// SET UP ICON
			ImageView icon = (ImageView) findViewById(R.id.icon);
			if(icon != null) {
				// The tint follows the same rule as the text: navigationColor when useNavbarColor
				// is set, otherwise navbarColor.
				if(useNavbarColor)
					icon.setBackgroundDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, data.iconResId, AppPrefs.getInt("navigationColor")));
				else
					icon.setBackgroundDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, data.iconResId, AppPrefs.getInt("navbarColor")));
			}

			//forward icon
			if(data.moduleTypeId.equals("102")){
				iv = (ImageView) findViewById(com.melvovio.sisglobalforum20197935.R.id.icon_forward);
				if(iv != null) {
					iv.setVisibility(View.VISIBLE);
					iv.setImageDrawable(ViewUtils.loadMultiplyTintedDrawable(activity, com.melvovio.sisglobalforum20197935.R.drawable.icon_menu_forward, Color.BLACK));
				}
			}

			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps do nothing when data is missing or when the path resolves to no
					// navigation request.
					if (activity != null && !missingData)
					{
						NavigationUtils.NavigationRequest navigationRequest = DeepLinkRouter.resolveLink(activity, path);
						if (navigationRequest != null) {
							NavigationUtils.openActivity(activity, navigationRequest.intent, navigationRequest.fragmentName, navigationRequest.title);
						}
                    }
				}
			});
		}
	}

	public void setLinkTextColor(int color){
		TextView t = (TextView) findViewById(R.id.text);
		t.setLinkTextColor(color);
	}

	/**
	 * A null or empty sender leaves the sender view as it was rather than clearing it.
	 */
	public void setSender(String sender){
		if(sender != null && !sender.equals("")){
			TextView t = (TextView) findViewById(com.melvovio.sisglobalforum20197935.R.id.sender);
			if(t != null){
				t.setText(sender);
				t.setTextColor(AppPrefs.getInt("navbarColor"));
			}
		}
	}

	public void setText(String message){
		// An empty message hides the body, which also stops setTime from adding the time to its
		// content description.
		if(message != null && !message.equals("")){
			findViewById(R.id.text).setVisibility(VISIBLE);
			TextView tv = (TextView) findViewById(R.id.text);
			tv.setText(message);
			tv.setTypeface(Typeface.DEFAULT);
			// Web URLs and email addresses become blue, clickable links, and the link colour is
			// set again after TextLinkifier runs.
			tv.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
			tv.setLinkTextColor(Color.BLUE);
			TextLinkifier.linkifyTextView(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			tv.setLinkTextColor(Color.BLUE);
		}else{
			findViewById(R.id.text).setVisibility(GONE);
		}
	}

	public void setTime(String timestamp){
		if(timestamp == null) timestamp = "";
		// The timestamp is epoch seconds as a decimal string. For example, 1500000000.5 becomes
		// 1500000000500 ms before being formatted as relative time. If parsing fails, the raw
		// string is shown unchanged.
		try{ double ts = Double.valueOf(timestamp) * 1000; timestamp = DateFormatter.formatTimeAgo(new Double(ts).longValue()); } catch (Exception e) { e.printStackTrace(); }
		TextView txt = (TextView) findViewById(com.melvovio.sisglobalforum20197935.R.id.timestamp);
		if(txt != null)
			txt.setText(timestamp);

		TextView body = (TextView) findViewById(R.id.text);
		// When the body is visible, the time is appended to its content description and the
		// separate timestamp view is excluded from accessibility, so screen readers announce the
		// time once.
		if(body.getVisibility() == VISIBLE){
			body.setContentDescription(body.getText().toString().trim()+" "+timestamp);
			if(txt != null)
				txt.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}
	}
}
