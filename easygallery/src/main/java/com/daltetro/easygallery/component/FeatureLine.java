/*
 * Shows one paid feature's description and whether it is unlocked, as a row of child views. The
 * constructor inflates the children and applies the description and enabled flag from XML
 * attributes. Once inflation of the enclosing layout finishes, onFinishInflate replaces that flag
 * with the stored state FeatureManager reports for the Feature named by the view's tag, so the
 * saved state is what the user finally sees.
 */
package com.daltetro.easygallery.component;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltetro.easygallery.R;
import com.daltetro.easygallery.feature.Feature;
import com.daltetro.easygallery.feature.FeatureManager;

public class FeatureLine extends LinearLayout {

    private static final String TAG = "FeatureLine";

    private final Context context;

    public FeatureLine(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The tag must be set and must exactly match a Feature constant name, such as HIDE: a
        // missing tag fails on toString, and an unknown name makes valueOf throw
        // IllegalArgumentException.
        final Feature f = Enum.valueOf(Feature.class, getTag().toString());
        final boolean enabled = FeatureManager.isFeatureEnabled(context, f);
        Log.i(TAG, "The feature " + getTag().toString() + " is " + (enabled ? "enabled" : "disabled"));

        setFeatureEnabled(enabled);
    }

    /**
     * Casts the context to Activity to use its layout inflater, so the row can only be built
     * inside an Activity; attaching to this makes the inflated views children of the row, which
     * the findViewById calls below rely on.
     */
    private void inflate(final Context context, final AttributeSet attrs) {
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.feature_line, this, true);

        // The enabled default is false.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FeatureLine);
        setFeatureTitle(a.getString(R.styleable.FeatureLine_feature_description));
        setFeatureEnabled(a.getBoolean(R.styleable.FeatureLine_feature_enabled, false));
        a.recycle();
    }

    private void setFeatureTitle(final String text) {
        ((TextView)findViewById(R.id.feature_description)).setText(text);
    }

    private void setFeatureEnabled(boolean enabled) {
        final int color;
        if (enabled) {
            color = getResources().getColor(R.color.button_green_background_start);
        } else {
            color = getResources().getColor(R.color.button_red_background_start);
        }
        final String s = enabled ? getResources().getString(R.string.feature_enabled) : getResources().getString(R.string.feature_disabled);

        final TextView enabledTextView = (TextView) findViewById(R.id.feature_enabled);
        enabledTextView.setTextColor(color);
        enabledTextView.setText(s);
    }
}
