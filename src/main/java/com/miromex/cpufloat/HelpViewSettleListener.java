/*
 * When the animation it listens to ends, fades the text view back to full opacity and scales the
 * help overlay back to 1 if the overlay still exists. Each step clears its own listener, so later
 * animations on these views do not run this code again.
 */
package com.miromex.cpufloat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.TextView;

final class HelpViewSettleListener extends AnimatorListenerAdapter {

    final TextView textView;

    final CpuFloat cpuFloat;

    HelpViewSettleListener(CpuFloat cpuFloat, TextView textView) {
        this.cpuFloat = cpuFloat;
        this.textView = textView;
    }

    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        textView.animate().alpha(1.0F).setListener(null);
        // mHelpView is set to null when a touch tears the overlay down, which is why it is checked
        // here and again inside the callback.
        if (cpuFloat.mHelpView != null)
            try {
                cpuFloat.mHelpView.animate().scaleX(1.0F).scaleY(1.0F).setListener(new AnimatorListenerAdapter() {

                    public final void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        if (cpuFloat.mHelpView != null)
                            cpuFloat.mHelpView.animate().setListener(null);
                    }

                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
    }

}
