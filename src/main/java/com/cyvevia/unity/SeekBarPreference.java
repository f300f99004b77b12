/*
 * A preference row that shows a seek bar between two text labels and stores its position as a
 * persisted int. Values set before the row is bound are kept in fields and applied in onBindView,
 * and each setter also updates the live widget once one exists. A user drag goes through
 * onProgressChanged to setValue, which persists each step when persistence is on and marks a
 * pending change. That change is only announced through notifyChanged when the touch ends, so
 * listeners see one update per drag rather than one per step.
 */
package com.cyvevia.unity;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private SeekBar mSeekBar;
    private TextView mLeftLabel, mRightLabel;

    private int mProgress;
    private int mMaxValue = 10;
    private String mLeftLabelString = "";
    private String mRightLabelString = "";
    /**
     * Set by setValue when the value actually changes; read and cleared in onStopTrackingTouch.
     */
    private boolean needsNotify = false;
    private boolean needsBlankBackground = false;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The widgets are looked up again on every bind, so the setters below only reach the views
        // of the most recent bind.
        mSeekBar = view.findViewById(R.id.seekbar);
        // Mirrors setBlankBackground for the case where it was called before the row was bound.
        if (needsBlankBackground) {
            Resources res = getContext().getResources();
            Drawable background = ResourcesCompat.getDrawable(res, R.drawable.position_bar, null);
            mSeekBar.setProgressDrawable(background);
        }
        mSeekBar.setProgress(mProgress);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setMax(mMaxValue);
        mLeftLabel = view.findViewById(R.id.left_label);
        mLeftLabel.setText(mLeftLabelString);
        mRightLabel = view.findViewById(R.id.right_label);
        mRightLabel.setText(mRightLabelString);
    }

    public void setBlankBackground() {
        needsBlankBackground = true;
        if (mSeekBar != null) {
            Resources res = getContext().getResources();
            Drawable background = ResourcesCompat.getDrawable(res, R.drawable.position_bar, null);
            mSeekBar.setProgressDrawable(background);
        }
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        if (mSeekBar != null) mSeekBar.setMax(mMaxValue);
    }

    public void setLeftLabel(String leftLabel) {
        mLeftLabelString = leftLabel;
        if (mLeftLabel != null) mLeftLabel.setText(mLeftLabelString);
    }

    public void setRightLabel(String rightLabel) {
        mRightLabelString = rightLabel;
        if (mRightLabel != null) mRightLabel.setText(mRightLabelString);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code, such as setProgress in onBindView, report fromUser false and are
        // ignored, so only user drags change the stored value.
        if (!fromUser)
            return;

        setValue(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (needsNotify) {
            needsNotify = false;
            notifyChanged();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current mProgress (0 on a fresh instance) is the fallback if nothing
        // has been persisted yet.
        setValue(restorePersistedValue ? getPersistedInt(mProgress) : (Integer) defaultValue);
    }

    public void setValue(int value) {
        if (shouldPersist()) {
            persistInt(value);
        }

        // Persisting happens first, so it runs even when the value is unchanged. Moving from 3 to
        // 3 sets no flag, while moving from 3 to 4 stores 4 and arms the notify.
        if (value != mProgress) {
            mProgress = value;
            needsNotify = true;
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An XML default that is missing or unreadable as an int becomes 0.
        return a.getInt(index, 0);
    }
}
