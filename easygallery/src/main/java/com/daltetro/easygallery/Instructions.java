/*
 * Shows the instructions screen with an action bar that offers home, share and settings actions.
 * The OK button closes the screen, and the contact button asks for confirmation before opening an
 * email chooser addressed to the help address. onCreate sets the content view before the action
 * bar and the buttons are looked up, since findViewById needs the inflated layout.
 */
package com.daltetro.easygallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.ActionBar;

public class Instructions extends Activity {

	private Button buttonOk;
	private Button buttonContact;
	
	private static final long TIME_ENABLE_BUTTONS_IN_MS = 1000;

	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content, or Android throws
		// an exception.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.instructions);
		
        configureActionBar();
        
		buttonOk = (Button) findViewById(R.id.instructions_button_ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			  
			  // Only finishes this activity, so the user goes back to whatever screen started it.
			  Instructions.this.finish();
			}
		});

		buttonContact = (Button) findViewById(R.id.instructions_button_contact);
		buttonContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Confirming sends an email, while the negative button or the back key (the dialog
				// is cancelable) just dismisses it.
				new AlertDialog.Builder(Instructions.this).setTitle(Instructions.this.getResources().getString(R.string.instructions_are_you_sure_title))
						.setMessage(Instructions.this.getResources().getString(R.string.instructions_are_you_sure_message))
						.setPositiveButton(R.string.instructions_button_contact, new DialogInterface.OnClickListener(){
     
							public void onClick(DialogInterface dialog, int which) {
								
								// The event is logged before the chooser opens, so it counts
								// confirmations even if no mail is sent.
								FlurryAgent.onEvent("Email");
								Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
								emailIntent.setType("plain/text");
								emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "help@contact.example" });
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, Instructions.this.getString(R.string.app_name));
								// Wrapping the intent in a chooser shows the app picker every time
								// instead of a remembered default.
								Instructions.this.startActivity(Intent.createChooser(emailIntent,"Send mail"));
						
							}
						}).setNegativeButton(R.string.instructions_button_contact_no, new DialogInterface.OnClickListener(){

							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).setCancelable(true).show();
				
			}
		});
	}
	
	 private void configureActionBar() {
		    ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		    ActionBar.Action shareAction = new ActionBar.IntentAction(this, createShareIntent(),
		        R.drawable.ic_title_share_default);
		    ActionBar.Action configureAction = new ActionBar.IntentAction(this,  new Intent(this, GalleryPreferenceActivity.class),
			        R.drawable.ic_title_settings_default);
		    
		    // Home starts MainActivity with a new intent rather than finishing this screen.
		    actionBar.setHomeAction(new ActionBar.IntentAction(this, new Intent(Instructions.this, MainActivity.class),
			        R.drawable.ic_title_home_default));
		    
		    actionBar.addAction( shareAction);
		    actionBar.addAction( configureAction);
		    
	  }
	  
	  private Intent createShareIntent() {
		    String shareMessage = getResources().getString(R.string.title_bar_share_app);
		    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		    sharingIntent.setType("text/plain");
		    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
		    // Returns the chooser itself, so the share action always shows the picker with the
		    // share header as its title.
		    return Intent.createChooser(sharingIntent, getResources().getString(R.string.title_bar_share_app_header));
		  }

}
