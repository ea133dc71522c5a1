package com.miromex.cpufloat;

import android.animation.ValueAnimator;
import android.graphics.Color;

final class CpuFloat$2 implements Runnable {

    final ValueAnimator animator;

    final CpuFloat cpuFloat;

    CpuFloat$2(CpuFloat cpufloat, ValueAnimator valueanimator) {
        cpuFloat = cpufloat;
        animator = valueanimator;
    }

    @Override
    public final void run() {
        // This only does something when the status bar is transparent: the black drag background
        // is cleared and the colour animation stops updating.
        if (cpuFloat.transparentStatusBar) {
            CpuFloat.floatingView.setBackgroundColor(Color.TRANSPARENT);
            animator.removeAllUpdateListeners();
        }
    }
}
