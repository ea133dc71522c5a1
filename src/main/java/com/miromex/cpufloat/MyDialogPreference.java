/*
 * A DialogPreference that adds nothing of its own: each of its four constructors passes its
 * arguments straight to the matching DialogPreference constructor, so layout and dialog handling
 * come from XML attributes and the base class.
 */
package com.miromex.cpufloat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class MyDialogPreference extends DialogPreference {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyDialogPreference(Context context) {
        super(context);
    }

    public MyDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
