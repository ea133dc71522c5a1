/*
 * Holds attribute index constants and attribute arrays for reading styled attributes; each index
 * is its attribute's position in the array, such as asp_info at 2.
 */
package com.miromex.cpufloat;

public final class ResourceIds {
    public static final class Styleable {
        public static final int ProgressBar_max = 0;
        public static final int SeekBarPreference_android_max = 0;
        public static final int SeekBarPreference_asp_info = 2;
        public static final int SeekBarPreference_asp_min = 1;
        public static final int[] ProgressBar = { R.attr.max };
        public static final int[] SeekBarPreference = { android.R.attr.max, R.attr.asp_min, R.attr.asp_info };
    }
}
