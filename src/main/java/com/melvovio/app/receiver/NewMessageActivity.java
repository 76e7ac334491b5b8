/*
 * Shows a dialog for a newly arrived message, looked up by the "id" extra in the messages table.
 * The dialog title and button texts come from AppPrefs and its body is the message description. OK
 * opens the message detail screen inside BaseActivity, Cancel just closes; either way this
 * activity finishes.
 */
package com.melvovio.app.receiver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.NavigationUtils;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.views.DialogFactory;
import com.melvovio.app.views.InfoDialog;

import app.database.AppDatabase;

import appsettings.AppPrefs;

public class NewMessageActivity extends TCActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		// The row is read once here and captured by the positive listener below.
		DataRow c = AppDatabase.getRowWhere("messages", "id", id);
		
		InfoDialog.PositiveListener positiveListener = new InfoDialog.PositiveListener() {
			 
			@Override 
			public void onPositiveClick(View v, InfoDialog dialog) { 
				dialog.dismiss(); 
				
				Intent i = new Intent(NewMessageActivity.this, BaseActivity.class);
				i.putExtra("clazz", NavigationUtils.messageDetailClass);
				// Passes the id taken from the database row, not the raw intent extra.
				i.putExtra("id", c.getValue("id"));
				i.putExtra("title", AppPrefs.getRawString("inbox_title_detail"));
				startActivityForResult(i, 0);
				
				// Finishing right after the launch removes this dialog-only activity, so it does
				// not linger behind the detail screen.
				NewMessageActivity.this.finish();
			}
		};
		
		InfoDialog.NegativeListener negativeListener = new InfoDialog.NegativeListener() {
			@Override
			public void onNegativeClick(View v, InfoDialog dialog) {
				dialog.dismiss();
				// Cancel leaves the message untouched and only closes this activity.
				NewMessageActivity.this.finish();
			}
		};
		
		DialogFactory.showDialog(this, 
				false, 
				AppPrefs.getRawString("inbox_title_new_chat"),
				c.getValue("description"),
				AppPrefs.getRawString("general_alert_button_ok"), 
				AppPrefs.getRawString("general_alert_button_cancel"),
				positiveListener, 
				negativeListener);
	}

}
