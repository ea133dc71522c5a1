/*
 * Backs a settings row with a SeekBar. The stored value runs from minValue to maxValue, while the
 * bar itself runs from 0 to maxValue minus minValue, so every move between the two adds or
 * subtracts minValue. Changes come from dragging, from keys on the row and from setProgress, and
 * every accepted change ends in setProgressInternal, which clamps, persists and notifies. While
 * the finger is down, drag updates are held back; the final position is applied on release, after
 * the change listener agrees. Info text views are tracked in a shared weak map so new info text
 * reaches every bound view of this preference.
 */
package com.miromex.cpufloat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A preference showing a SeekBar bounded by a min and a max value, with an
 * optional info text below it. Reads the max, min and info text attributes
 * from the SeekBarPreference styleable.
 */
public class SeekBarPreference extends Preference implements
        SeekBar.OnSeekBarChangeListener, View.OnKeyListener {
    /**
     * Info views bound to each preference instance.
     */
    private static final WeakHashMap<TextView, SeekBarPreference> instances = new WeakHashMap<TextView, SeekBarPreference>();
    private final String tag = SeekBarPreference.class.getSimpleName();
    /**
     * Lower bound of the stored value, and the offset between it and the bar's zero-based
     * position; it is 0 unless the min attribute sets it.
     */
    private int minValue = 0;
    /**
     * Max value for the SeekBar
     */
    int maxValue = 100;
    /**
     * Increment of the SeekBar's keypad
     */
    private int keyIncrement;
    /**
     * Value for the SeekBar
     */
    int progress;
    /**
     * Specify if the seekbar is being tracked by finger
     */
    private boolean tracking;
    /**
     * A SeekBar change listener
     */
    private SeekBar.OnSeekBarChangeListener changeListener;
    /**
     * Specify the text to be shown in the info view
     */
    private CharSequence infoText;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        // Falls back to the seekBarPreferenceStyle theme attribute, so theme-wide styling applies
        // when no style is given.
        this(context, attrs, R.attr.seekBarPreferenceStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Issue changes to subscribing views
     */
    private void updateInfoViews() {
        // The map is shared by all instances, so entries are filtered down to the views bound to
        // this preference.
        for (Map.Entry<TextView, SeekBarPreference> i : instances.entrySet()) {
            TextView view = i.getKey();
            SeekBarPreference p = i.getValue();
            if (p == this) {
                updateInfoView(view);
            }
        }
    }

    /**
     * Set the seekbar progress
     */
    private void setProgressInternal(int progress, boolean notify) {
        // normalize the value
        if (progress > maxValue) {
            progress = maxValue;
        }
        if (progress < minValue) {
            progress = minValue;
        }
        // The value is clamped first; for example, with min 10 and max 100, 150 is stored as 100
        // and 5 as 10. Nothing is persisted or notified when the clamped value equals the current
        // one.
        if (progress != this.progress) {
            this.progress = progress;
            // persistInt writes only when the preference is persistent. notify is false for
            // changes that come from the bar, because the bar already shows the value.
            persistInt(progress);
            if (notify) {
                notifyChanged();
            }
        }
    }

    /**
     * Read the XML attributes specified by user
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Max is applied before min, and each of their setters notifies only when the value
        // differs from the field default. The info text is null when the attribute is absent,
        // which keeps the info view hidden.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SeekBarPreference, defStyleAttr, defStyleRes);

        setMaxValue(a.getInt(ResourceIds.Styleable.SeekBarPreference_android_max, maxValue));
        setMinValue(a.getInt(ResourceIds.Styleable.SeekBarPreference_asp_min, minValue));
        setInfoText(a.getText(ResourceIds.Styleable.SeekBarPreference_asp_info));
        Log.d(tag, "init: a.getInt(R.styleable.SeekBarPreference_android_max, mPreferredMax)=" + a.getInt(ResourceIds.Styleable.SeekBarPreference_android_max, maxValue));
        a.recycle();

        // onBindView requires a view with id seekbar in this layout; the asp_info view is
        // optional.
        setLayoutResource(R.layout.asp_preference_seekbar);
    }

    /**
     * Apply the SeekBar's progress if the change listener accepts it
     */
    private void applyProgress(SeekBar seek) {
        // Bar positions are zero-based, so the stored value is compared after subtracting
        // minValue. Example: with min 10 and a stored value of 30, moving the bar to 25 proposes
        // 35.
        int progress = seek.getProgress();
        // Ignore if same as existing value
        if (progress != (this.progress - minValue)) {
            // The listener receives the real value, with minValue added. If it rejects the change,
            // the bar snaps back to the stored value. No notify is sent because the bar already
            // shows the value.
            if (callChangeListener(progress + minValue)) {
                setProgressInternal(progress + minValue, false);
            } else {
                seek.setProgress(this.progress - minValue);
            }
        }
    }

    private void updateInfoView(TextView view) {
        // Null or empty text both hides and clears the view, so an unset info line takes no space.
        if (TextUtils.isEmpty(infoText)) {
            view.setVisibility(View.GONE);
            view.setText(null);
        } else {
            view.setText(infoText);
            view.setVisibility(View.VISIBLE);
        }
    }

    public final void setMaxValue(int max) {
        // Only the bound changes here. The stored progress is clamped against it on the next
        // setProgressInternal call, and the bar picks up the new range on the next bind.
        if (max != maxValue) {
            maxValue = max;
            notifyChanged();
        }
    }

    public final void setChangeListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        // The listener receives every bar event with minValue added, in addition to the
        // preference's own handling.
        changeListener = seekBarChangeListener;
        updateInfoViews();
    }

    public final void setInfoText(CharSequence infoText) {
        // Setting null counts only when text was set before, and setting equal text does nothing,
        // so info views are refreshed only on a real change.
        final boolean cleared = (infoText == null && this.infoText != null);
        final boolean changed = (infoText != null && !infoText
                .equals(this.infoText));

        if (cleared || changed) {
            this.infoText = infoText;
            updateInfoViews();
        }
    }

    public final void setMinValue(int min) {
        if (min != minValue) {
            this.minValue = min;
            notifyChanged();
        }
    }

    public final void setProgress(int progress) {
        // Out-of-range values are clamped, and notify is true so the row is redrawn with the new
        // value.
        setProgressInternal(progress, true);
    }

    @Override
    protected void onBindView(View view) {
        Log.d(tag, "onBindView: mProgress - mPreferredMin=" + String.valueOf(progress - minValue));
        Log.d(tag, "onBindView: mPreferredMax - mPreferredMin=" + String.valueOf(maxValue - minValue));
        Log.d(tag, "onBindView: mPreferredMax=" + maxValue);
        Log.d(tag, "onBindView: mProgress=" + progress);
        super.onBindView(view);

        SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        seekbar.setOnSeekBarChangeListener(this);
        // Maps the stored range onto the bar: with min 10, max 60 and progress 35, the bar gets
        // max 50 and position 25. The listener is already set, so this setProgress can reach
        // onProgressChanged, but with fromUser false, so applyProgress is skipped.
        seekbar.setMax(maxValue - minValue);
        seekbar.setProgress(progress - minValue);
        seekbar.setEnabled(isEnabled());
        // The bar's own key step is reused as the step size in onKey.
        this.keyIncrement = seekbar.getKeyProgressIncrement();
        view.setOnKeyListener(this);

        TextView infoView = (TextView) view.findViewById(R.id.asp_info);
        if (infoView != null) {
            // Registering the view lets later setInfoText calls reach it, and the weak keys let
            // discarded views drop out of the map.
            instances.put(infoView, this);
            updateInfoView(infoView);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, 0 when missing, and arrives later in
        // onSetInitialValue.
        return a.getInt(index, 0);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // If seekbar is disable, ignore keys
        if (!isEnabled() || event.getAction() == KeyEvent.ACTION_UP) {
            // Key-up events are also declined, so each press is counted once, on key-down.
            return false;
        }

        // Arrow keys fall through to the RTL check below, while minus, plus and equals step at
        // once without it. Example with increment 5 in an RTL layout: DPAD_RIGHT lowers the value
        // by 5 and DPAD_LEFT raises it by 5. Key steps call setProgressInternal directly, so the
        // change listener is not consulted.
        int increment = this.keyIncrement;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                increment = -increment;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                break;
            case KeyEvent.KEYCODE_MINUS:
                setProgressInternal(this.progress - increment, true);
                return true;
            case KeyEvent.KEYCODE_EQUALS:
            case KeyEvent.KEYCODE_PLUS:
                setProgressInternal(this.progress + increment, true);
                return true;
            default:
                return false;
        }
        // make keys aware of RTL mode
        if (v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            increment = -increment;
        }
        setProgressInternal(this.progress + increment, true);
        return true;
    }

    /**
     * SeekBar.OnSeekBarChangeListener.onProgressChanged()
     */
    @Override
    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
        // While a finger is on the bar, moves are not applied; onStopTrackingTouch applies the
        // final position. The outside listener still sees every move, offset by minValue.
        if (fromUser && !tracking) {
            applyProgress(seek);
        }
        if (changeListener != null) {
            changeListener.onProgressChanged(seek, progress + minValue, fromUser);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        // Only the exact saved-state class carries bounds. Any other state, such as the base state
        // returned for a persistent preference, goes to the base class.
        if (!state.getClass().equals(SeekBarSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SeekBarSavedState myState = (SeekBarSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Bounds are restored before progress so the clamp in setProgressInternal uses the
        // restored range.
        maxValue = myState.max;
        minValue = myState.min;
        setProgressInternal(myState.progress, true);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // current implementation stores the State in the Android framework.
        // Check Preference implementation.
        if (isPersistent()) {
            // A persistent preference already keeps its value in SharedPreferences, so only the
            // base state is saved.
            return superState;
        }

        // Create instance of custom BaseSavedState
        final SeekBarSavedState myState = new SeekBarSavedState(superState);
        // Set the state's value with the class member that holds current setting value
        myState.progress = progress;
        myState.max = maxValue;
        myState.min = minValue;
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Load custom value if available, otherwise read from default
        int value = restoreValue ? getPersistedInt(progress)
                : (Integer) defaultValue;
        // The current progress is the fallback when no persisted value exists, and the default
        // path expects the Integer built by onGetDefaultValue. Notifying here redraws the row with
        // the loaded value.
        setProgressInternal(value, true);
    }

    /**
     * SeekBar.OnSeekBarChangeListener.onStartTrackingTouch()
     */
    @Override
    public void onStartTrackingTouch(SeekBar seek) {
        // The flag is cleared in onStopTrackingTouch, which also applies the final position.
        tracking = true;
        /* User is tracking ... ignore updates until user has stopped */
        if (changeListener != null) {
            changeListener.onStartTrackingTouch(seek);
        }
    }

    /**
     * SeekBar.OnSeekBarChangeListener.onStopTrackingTouch()
     */
    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        tracking = false;
        // The check is in stored units; applyProgress repeats it in bar units and still moves the
        // bar back if the listener refuses.
        int progress = seek.getProgress() + minValue;
        if (progress != this.progress) {
            applyProgress(seek);
        }
        if (changeListener != null) {
            changeListener.onStopTrackingTouch(seek);
        }
    }

    /**
     * Used only when the preference is not persistent, to carry the progress and both bounds
     * through instance-state saving.
     */
    private static class SeekBarSavedState extends BaseSavedState {
        public static final Parcelable.Creator<SeekBarSavedState> CREATOR = new Parcelable.Creator<SeekBarSavedState>() {
            @Override
            public SeekBarSavedState createFromParcel(Parcel in) {
                return new SeekBarSavedState(in);
            }

            @Override
            public SeekBarSavedState[] newArray(int size) {
                return new SeekBarSavedState[size];
            }
        };
        int progress;
        int max;
        int min;

        public SeekBarSavedState(Parcel source) {
            super(source);
            progress = source.readInt();
            max = source.readInt();
            min = source.readInt();
        }

        public SeekBarSavedState(Parcelable parent) {
            super(parent);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in the order progress, max, min, which is the order the Parcel
            // constructor reads them back; the two must stay in step.
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
            dest.writeInt(max);
            dest.writeInt(min);
        }
    }
}
