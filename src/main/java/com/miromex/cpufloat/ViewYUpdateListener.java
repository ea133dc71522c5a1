/*
 * Update listener that passes each integer value of a ValueAnimator to CpuFloat.updateViewY for
 * the given view.
 */
package com.miromex.cpufloat;

import android.animation.ValueAnimator;
import android.view.View;

final class ViewYUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final View view;

    final CpuFloat cpuFloat;

    ViewYUpdateListener(CpuFloat cpuFloat, View view) {
        this.cpuFloat = cpuFloat;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The cast needs Integer values, as ValueAnimator.ofInt produces; float values would throw
        // ClassCastException.
        int y = (Integer) animation.getAnimatedValue();
        // Each frame moves the view to the current animated y.
        cpuFloat.updateViewY(view, y);
    }

}
