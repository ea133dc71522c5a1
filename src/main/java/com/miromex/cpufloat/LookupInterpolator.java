/*
 * Turns animation progress into a value read from a table of evenly spaced samples, interpolating
 * linearly between neighbours.
 */
package com.miromex.cpufloat;

import android.view.animation.Interpolator;

abstract class LookupInterpolator implements Interpolator{

    LookupInterpolator(float[] values) {
        this.values = values;
        step = 1f / (this.values.length - 1);
    }

    private final float[] values;
    private final float step;

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }

        if (input <= 0.0f) {
            return 0.0f;
        }

        // With 5 samples, input 0.6 gives 2.4, so index 2 and values[2] are blended with values[3]
        // at 0.4; the min keeps index+1 inside the array.
        final int index = Math.min(
                (int) (input * (values.length - 1)), values.length - 2
        );

        final float overallLeft = index * step;

        final float segmentPosition = (input - overallLeft) / step;

        final float minValue = values[index];
        final float maxValue = values[index + 1];

        return minValue + (maxValue - minValue) * segmentPosition;
    }
}
