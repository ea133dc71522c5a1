/*
 * With a transparent status bar, resets the floating view's background to transparent, undoing the
 * black set during drags, and removes every update listener from the given animator.
 */
package com.miromex.cpufloat;

import android.animation.ValueAnimator;
import android.graphics.Color;

final class ClearDragBackground implements Runnable {

    final ValueAnimator animator;

    final CpuFloat cpuFloat;

    ClearDragBackground(CpuFloat cpuFloat, ValueAnimator animator) {
        this.cpuFloat = cpuFloat;
        this.animator = animator;
    }

    @Override
    public final void run() {
        if (cpuFloat.transparentStatusBar) {
            CpuFloat.floatingView.setBackgroundColor(Color.TRANSPARENT);
            animator.removeAllUpdateListeners();
        }
    }
}
