package com.daltetro.easygallery;

import android.content.Context;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

/**
 * Lets you chain several listeners.
 */
class ChainedOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
  private static final String TAG = ChainedOnCheckedChangeListener.class.getSimpleName();

  private final Context context;
  private final CompoundButton.OnCheckedChangeListener[] listeners;

  /**
   * @param context The context we're running in. We only use this to show {@link Toast}s.
   * @param listeners The listeners to be chained, called in order.
   */
  ChainedOnCheckedChangeListener(Context context, CompoundButton.OnCheckedChangeListener... listeners) {
    this.context = context;
    // With no listeners, a toggle only logs.
    this.listeners = listeners;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
    Log.v(TAG, "Got notified of a toggle state change to " + isChecked +
        ". Let's tell the animation listeners");
    try {
      // Listeners run in array order. The first one that throws stops the chain: the ones before
      // it have already acted and the ones after it are never called.
      for (CompoundButton.OnCheckedChangeListener next : listeners) {
        next.onCheckedChanged(buttonView, isChecked);
      }
    } catch (CantChangeStateException e) {
      Log.w(TAG, "Can't change the state of the toggle button to " + !buttonView.isChecked() + ": " +
          e.getMessage());
      Toast.makeText(context, "Deprecated... I guess: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * An exception that a listener will throw if it understood the request (the checked state change
   * of the toggle button) but can't accept it.
   */
  static class CantChangeStateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CantChangeStateException(String detailMessage) {
      super(detailMessage);
    }
  }
}
