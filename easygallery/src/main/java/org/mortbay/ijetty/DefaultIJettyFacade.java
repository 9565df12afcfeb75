package org.mortbay.ijetty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.daltetro.commons.ChangeLog;
import com.daltetro.commons.androidutil.ApplicationVersionHelper;
import com.daltetro.easygallery.R;

/**
 * Starts and stops the server through IJettyService, and runs the first-launch, post-update and
 * paid-package checks.
 */
public class DefaultIJettyFacade implements IJettyFacade {

	public void startServer(Context context, Activity callingActivity, String port) {
		Intent intent = new Intent(callingActivity, IJettyService.class);
		// The port is passed on as the String the caller gave, with no parsing or range check
		// here.
		intent.putExtra(__PORT, port);
		intent.putExtra(__NIO, __NIO_DEFAULT);
		intent.putExtra(__SSL, __SSL_DEFAULT);
		// The settings' default password; IJettyService prefers the one stored in the settings.
		intent.putExtra(__CONSOLE_PWD, context.getString(R.string.pref_console_pwd_value));
		context.startService(intent);
	}
	
	public void stopServer(Context context, Activity callingActivity) {
		Intent intent = new Intent(callingActivity, IJettyService.class);
        // stopService matches on the service component, so this intent needs no extras.
        context.stopService(intent);
	}
	
	public boolean isServerRunning(Context context) {
		return IJettyService.isRunning(context);
	}

	/**
	 * Receivers filter on this exact action string, so any change must be made on the sending side
	 * too.
	 */
	public String getIJettyIsStartedIntentFilter() {
		return "org.mortbay.ijetty.iJettyIsStarted";
	}
	
	/**
	 * The first-run save comes before the update check, so that check always has a stored version
	 * code to compare against.
	 */
	public void onInitialInstallFinished(final Context context) {
		//store the version code if the app has not been opened at least once
		if (ApplicationVersionHelper.isUserOpeningAppForFirstTime(context)) {
			//updates the value of the version of the application. In this case, it stores the one that
			//the user had for the first time
			ApplicationVersionHelper.savesCurrentVersionCode(context);
		}
		
		//show changelog if the user is opening the new application version for the first time
		if (ApplicationVersionHelper.isUserOpeningAppAfterUpdate(context)) {
			//updates the value of the version installed of the application. In this case, it stores the
			//new one
			ApplicationVersionHelper.savesCurrentVersionCode(context);

			// The new version code is saved before the changelog opens, so the dialog is tied to
			// this update's first opening.
			ChangeLog cl = new ChangeLog(context);
			cl.getLogDialog().show();
		}
		
		//we only check if the user has the free verion installed as system if the
		//application that just installed is the pro version
		if (context.getPackageName().equals("com.daltetro.easygallerypro")) {
			// Only the paid package asks about the free one, and only when the free one is
			// installed as a system package.
			if (ApplicationVersionHelper.isSystemPackage(context, "com.daltetro.easygallery")) {
				Dialog dialog = new AlertDialog
					.Builder(context)
					.setTitle(context.getResources().getString(R.string.uninstall_free_title))
					.setMessage(context
						.getResources()
						.getString(R.string.uninstall_free_message))
					.setPositiveButton(R.string.uninstall_free_ok,
							new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	Uri packageURI = Uri.parse("package:com.daltetro.easygallery");
							// DELETE with a package URI opens the system uninstall prompt, where
							// the user must still confirm.
							Intent uninstallIntent = new Intent("android.intent.action.DELETE", packageURI);
							context.startActivity(uninstallIntent);
					    }
					}).setNegativeButton(R.string.uninstall_free_cancel, new DialogInterface.OnClickListener() {
					    // Cancel only dismisses the dialog.
					    public void onClick(DialogInterface dialog, int whichButton) {
					    }
					}).setCancelable(true)
					.setCancelable(true)
					.create();
				dialog.show();
			}
		}
	}
	
	//jetty service specific things
    static final String __PORT = "org.mortbay.ijetty.port";
    private static final String __NIO = "org.mortbay.ijetty.nio";
    private static final String __SSL = "org.mortbay.ijetty.ssl";
    static final String __CONSOLE_PWD = "org.mortbay.ijetty.console";
    
    /**
     * These defaults go out on every start: NIO on, SSL off.
     */
    private static final boolean __NIO_DEFAULT = true;
    private static final boolean __SSL_DEFAULT = false;
}
