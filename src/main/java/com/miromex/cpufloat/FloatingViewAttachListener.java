/*
 * Keeps CpuFloat.repositionOnRotate in step with whether the floating view is attached to a
 * window. On detach after a close drop, when helpShown is true, it unregisters itself and clears
 * the static floatingView reference.
 */
package com.miromex.cpufloat;

import android.view.View;

final class FloatingViewAttachListener implements View.OnAttachStateChangeListener {

    final CpuFloat cpuFloat;

    FloatingViewAttachListener(CpuFloat cpuFloat) {
        this.cpuFloat = cpuFloat;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        CpuFloat.repositionOnRotate = true;
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        CpuFloat.repositionOnRotate = false;
        if (CpuFloat.helpShown) {
            CpuFloat.floatingView.removeOnAttachStateChangeListener(this);
            CpuFloat.floatingView = null;
        }
    }
}
