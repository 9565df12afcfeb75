/*
 * Declares how callers start, stop and query the embedded server, name the intent filter
 * signalling startup, and run first-launch tasks.
 */
package org.mortbay.ijetty;

import android.app.Activity;
import android.content.Context;

public interface IJettyFacade {
	
	void startServer(Context context, Activity callingActivity, String port);
	
	void stopServer(Context context, Activity callingActivity);
	
	boolean isServerRunning(Context context);
	
	String getIJettyIsStartedIntentFilter();

	void onInitialInstallFinished(Context context);
}
