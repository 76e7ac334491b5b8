/*
 * Shows the app's alert, confirm, input, time-picker and list dialogs, and builds GradientDrawable
 * shapes and alpha-adjusted colours. The alert and confirm helpers all end in showDialog, which
 * shows a button only when its text is non-blank. showItemPicker maps a tapped row back to its
 * ListItem by list position. Every method is static and keeps no state between calls.
 */
package com.melvovio.app.views;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.widget.ArrayAdapter;

import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.EventManager;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.app.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import appsettings.AppPrefs;

public class DialogFactory {
	
	/**
	 * Maps a multiple of 5 from 5 to 95 to a two-digit hex alpha string; for example, 50 returns
	 * "80". Any other value, including 0 and 100, returns "FF".
	 */
	public static String alphaToHex(int alpha){
		switch (alpha) {
		case 5:
			return "0D";
		case 10:
			return "1A";
		case 15:
			return "26";
		case 20:
			return "33";
		case 25:
			return "40";	
		case 30:
			return "4D";
		case 35:
			return "59";
		case 40:
			return "66";
		case 45:
			return "73";
		case 50:
			return "80";
		case 55:
			return "8C";
		case 60:
			return "99";
		case 65:
			return "A6";
		case 70:
			return "B3";
		case 75:
			return "BF";
		case 80:
			return "CC";
		case 85:
			return "D9";
		case 90:
			return "E6";
		case 95:
			return "F2";
		}
		
		return "FF";
	}

	public static int colorWithOpacity(int color,  int opacity) {
		String hex = alphaToHex(opacity);
		// The colour's hex form has its first two digits replaced by the new alpha. Example:
		// 0xFF336699 with opacity 50 becomes "#80336699". The colour is padded to eight digits so
		// that an alpha below 0x10 does not shift the colour digits.
		return Color.parseColor("#" + hex + String.format("%08X", color).substring(2));
	}

	/**
	 * Shows an alert box with ok button
	 * @param c the context
	 * @param cancelable Whether the current alert is cancelable or not
	 * @param title The dialog title
	 * @param message The dialog message
	 */
	public static void showAlert(Context c, boolean cancelable, String title, String message) {
		showDialog(c, cancelable, title, message, AppPrefs.getRawString("general_alert_button_ok"), "", null, null);
	}
	
	/**
	 * Passes an empty title and an empty negative text, so the dialog shows only the message and
	 * the OK button.
	 */
	public static void showMessage(Context c, boolean cancelable, String message) {
		showDialog(c, cancelable, "", message, AppPrefs.getRawString("general_alert_button_ok"), "", null, null);
	}

	/**
	 * Shows a dialog with OK button
	 * @param c the context
	 * @param cancelable Whether the current alert is cancelable or not
	 * @param title The dialog title
	 * @param message The dialog message
	 * @param okText OK button text
	 * @param callback A listener to be called upon clicking on ok button
	 */
	public static void showDialogWithConfirm(Context c, boolean cancelable, String title, String message, String okText, InfoDialog.PositiveListener callback) {
		showDialog(c, cancelable, title, message, okText, "", callback, null);
	}

	/**
	 * Shows a dialog with two buttons, which can be used as normal alert/confirm dialogs.
	 * @param c the context
	 * @param cancelable Whether the current alert is cancelable or not
	 * @param title The dialog title
	 * @param message The dialog message
	 * @param positiveText Positive button text
	 * @param negativeText Negative button text
	 * @param positiveListener Positive button listener
	 * @param negativeListener Negative button listener
	 */
	public static void showDialog(Context c, boolean cancelable, String title, String message, String positiveText, String negativeText, InfoDialog.PositiveListener positiveListener, InfoDialog.NegativeListener negativeListener) {
		InfoDialog dialog = new InfoDialog(c, false);
		dialog.setCancelable(cancelable);
		// Title and message go through Html.fromHtml and then toString, which decodes entities and
		// drops markup before display.
		dialog.setTitleText(Html.fromHtml(title).toString());
		dialog.setMessageText(Html.fromHtml(message).toString());
		// A blank button text leaves that button and its listener unset, which is how the
		// one-button variants avoid a second button.
		if(!StringUtil.isBlankOrNull(positiveText)){
			dialog.setPositiveText(positiveText);
			dialog.setPositiveListener(positiveListener);
		}
		if(!StringUtil.isBlankOrNull(negativeText)){
			dialog.setNegativeText(negativeText);
			dialog.setNegativeListener(negativeListener);
		}		
		dialog.show();
	}
	
	/**
	 * Unlike showDialog, the title and message are passed as given, without HTML parsing. The
	 * dialog also carries an input field with its hint, text and type.
	 */
	public static void showFullDialog(Context c, boolean cancelable, String title, String message,String inputText, int inputType, String inputHint, String positiveText, String negativeText, InfoDialog.PositiveListener positiveListener, InfoDialog.NegativeListener negativeListener) {
		InfoDialog dialog = new InfoDialog(c, true);
		dialog.setCancelable(cancelable);
		dialog.setTitleText(title);
		dialog.setMessageText(message);
		dialog.setInputHint(inputHint);
		dialog.setInputText(inputText);
		dialog.setInputType(inputType);
		if(!StringUtil.isBlankOrNull(positiveText)){
			dialog.setPositiveText(positiveText);
			dialog.setPositiveListener(positiveListener);
		}
		if(!StringUtil.isBlankOrNull(negativeText)){
			dialog.setNegativeText(negativeText);
			dialog.setNegativeListener(negativeListener);
		}		
		
		dialog.show();
	}

	public static void showTimePicker(Context c, TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
		// Whether the picker shows a 24-hour clock follows the format set for the current event.
		boolean show24 = DateFormatter.isTwentyFourHourFormat(EventManager.getInstance().getEventId());

		TimePickerDialog picker = new TimePickerDialog(c, listener, hour, minute, show24);

		picker.show();
	}
	
	public static void showCurrentTimePicker(Context c, TimePickerDialog.OnTimeSetListener listener){
		// Starts the picker at the device's current hour (0–23) and minute.
		Calendar cal = Calendar.getInstance();
		showTimePicker(c, listener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}
	
	public interface ItemSelectListener {
		
		public void onItemSelected(int code, String label);
		
	}
	
	/**
	 * The labels keep the order of items, so the tapped row index also indexes items. The title is
	 * set only when it is non-blank.
	 */
	public static void showItemPicker(Context c,  String title, final List<ListItem> items, final ItemSelectListener listener) {
		List<String> labels = new ArrayList<String>(items.size());
		for(ListItem item : items){
			labels.add(item.getLabel());
		}
		
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(c);
		
		if(!StringUtil.isBlankOrNull(title)){
			dlgAlert.setTitle(title);
		}
		
		dlgAlert.setAdapter(new ArrayAdapter<String>(c, android.R.layout.simple_list_item_1, labels), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before the listener runs and receives the chosen item's
				// code and label.
				dialog.dismiss();
				ListItem codeLabel = items.get(which);
				listener.onItemSelected(codeLabel.getCode(), codeLabel.getLabel());
			}
		});
		dlgAlert.create().show();
	}
	
	/**
	 * Same as showItemPicker, but without a title.
	 */
	public static void showListDialog(Context c, final List<ListItem> items, final ItemSelectListener listener){
		showItemPicker(c, "", items, listener);
	}
	
	/**
	 * The same radius is used for all four corners, given as eight values (an x and y pair per
	 * corner). The size is set only when both width and height are positive, and the stroke only
	 * when its width is positive.
	 */
	public static Drawable createRoundedDrawable(int shape, int color, int radius, int strokeW, int strokeColor, int w, int h) {
		
		GradientDrawable shapeDrawable=new GradientDrawable();
		shapeDrawable.setShape(shape);
		shapeDrawable.setColor(color);
		if (w > 0 && h > 0)
			shapeDrawable.setSize(w, h);
		if (radius > 0)
			shapeDrawable.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
		if (strokeW > 0)
			shapeDrawable.setStroke(strokeW, strokeColor);

		return shapeDrawable;
	}
	
	/**
	 * Same as createRoundedDrawable, except that no intrinsic size is ever set.
	 */
	public static Drawable createDrawable(int shape, int color, int radius, int strokeW, int strokeColor) {
		
		GradientDrawable shapeDrawable=new GradientDrawable();
		shapeDrawable.setShape(shape);
		shapeDrawable.setColor(color);
		if (radius > 0)
			shapeDrawable.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
		if (strokeW > 0)
			shapeDrawable.setStroke(strokeW, strokeColor);

		return shapeDrawable;
	}
}
