/*
 * Simulates the iJetty server without running one: startServer sets a shared running flag after a
 * two-second delay and broadcasts the started action, stopServer clears the flag at once, and
 * isServerRunning reads it. Callers that listen for the action returned by
 * getIJettyIsStartedIntentFilter learn of the start through that broadcast.
 */
package com.daltetro.easygallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.mortbay.ijetty.IJettyFacade;

class FakeIJettyFacade implements IJettyFacade {
  private boolean isServerRunning = false;

  @Override
  public void startServer(final Context context, Activity callingActivity, String ignored) {
    // After 2 seconds, marks the server as running and broadcasts the started action on the
    // scheduler thread, which ends once that has run.
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    scheduler.schedule(new Runnable() {
      @Override
      public void run() {
        isServerRunning = true;
        context.sendBroadcast(new Intent(getIJettyIsStartedIntentFilter()));
      }
    }, 2, TimeUnit.SECONDS);
    scheduler.shutdown();
  }

  @Override
  public void stopServer(Context context, Activity callingActivity) {
    // A stop within two seconds of a start does not cancel the pending task, so the flag becomes
    // true again when it runs.
    isServerRunning = false;
  }

  @Override
  public boolean isServerRunning(Context context) {
    return isServerRunning;
  }

  @Override
  public String getIJettyIsStartedIntentFilter() {
    return "org.mortbay.ijetty.iJettyIsStarted";
  }

  @Override
  public void onInitialInstallFinished(Context context) {
    // Does nothing
  }
}
