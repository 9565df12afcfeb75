package com.markupartist.android.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Stand-in for the action bar widget library (no registry serves it). A horizontal bar of image
 * buttons: the home action first, then the added actions in the order they were added. Each
 * button shows its action's drawable, and a click performs the action.
 */
public class ActionBar extends LinearLayout {

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setHomeAction(Action action) {
        addView(newActionButton(action), 0);
    }

    public void addAction(Action action) {
        addView(newActionButton(action));
    }

    private View newActionButton(final Action action) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(action.getDrawable());
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                action.performAction(view);
            }
        });
        return button;
    }

    /**
     * Something to do from the bar, shown with a drawable.
     */
    public interface Action {
        int getDrawable();

        void performAction(View view);
    }

    /**
     * An action that starts an activity with its intent.
     */
    public static class IntentAction implements Action {
        private final Context context;
        private final Intent intent;
        private final int drawable;

        public IntentAction(Context context, Intent intent, int drawable) {
            this.context = context;
            this.intent = intent;
            this.drawable = drawable;
        }

        @Override
        public int getDrawable() {
            return drawable;
        }

        @Override
        public void performAction(View view) {
            // Starts the activity with no guard, so an intent that no activity answers throws
            // here; the library's IntentAction catches that exception and shows a toast.
            context.startActivity(intent);
        }
    }
}
