/*
 * Handles dragging of the floating view and the two drop targets shown while it is held. On press
 * it records the pointer, shows the delete overlay, tears down any help overlay and slides the
 * target holder in, then records where the close and settings icons ended up on screen. Each move
 * shifts the window layout params by the pointer delta and tests the pointer against those icon
 * positions, arming at most one target at a time. On release it saves the position, then stops the
 * service, opens settings, or snaps the view to the top or bottom edge, and slides the holder back
 * out.
 */
package com.miromex.cpufloat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

final class FloatingViewTouchListener implements View.OnTouchListener {

    /**
     * True while the pointer is inside the close zone, so the text, dimming and vibration on entry
     * run once per crossing rather than on every move event.
     */
    private boolean overTopTarget;
    /**
     * Same as overTopTarget, for the settings zone.
     */
    private boolean overSideTarget;
    /**
     * Raw screen coordinates of the previous pointer event; each move adds the difference from
     * these to the layout params, so the view keeps its offset from the finger.
     */
    private int lastRawX;
    private int lastRawY;

    final CpuFloat cpuFloat;

    final Vibrator vibrator;

    FloatingViewTouchListener(CpuFloat cpuFloat, Vibrator vibrator) {
        this.cpuFloat = cpuFloat;
        this.vibrator = vibrator;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Marks the finger as down; ACTION_UP clears it, and the help dismissal only
                // slides the targets in while it is still true, so a tap that lifts before the
                // zoom ends leaves them hidden.
                cpuFloat.animationDone = true;
                lastRawX = (int) motionevent.getRawX();
                lastRawY = (int) motionevent.getRawY();
                // Clears target state left from the previous gesture; helpShown false keeps the
                // detach listener from dropping the floating view and lets ACTION_UP snap to an
                // edge.
                cpuFloat.settingsTargetArmed = false;
                CpuFloat.helpShown = false;
                cpuFloat.showDeleteView();
                if (cpuFloat.mHelpView != null) {
                    // A visible help overlay is zoomed away before the targets appear when
                    // animateOnStart is set; otherwise it is torn down at once.
                    if (CpuFloat.animateOnStart && cpuFloat.mHelpView.getVisibility() == View.VISIBLE) {
                        // The help text fades out in 20 ms first, then the overlay scales
                        // eightfold about centerX, centerY, with the pivot set in
                        // onAnimationStart.
                        cpuFloat.mHelpView.findViewById(R.id.help_1_textView).animate().setDuration(20L).alpha(0.0F).setListener(null);
                        final float scale = 8f;
                        cpuFloat.mHelpView.animate().scaleX(scale).scaleY(scale).setListener(new AnimatorListenerAdapter() {

                            public final void onAnimationEnd(Animator animator) {
                                super.onAnimationEnd(animator);
                                if (cpuFloat.mHelpView != null) {
                                    cpuFloat.mHelpView.animate().setListener(null);
                                    cpuFloat.mHelpView.setVisibility(View.GONE);
                                    // Teardown order: listener cleared, overlay hidden, circle
                                    // buffers released, child background callbacks cleared,
                                    // children removed, root removed from the window manager, and
                                    // only then the reference dropped.
                                    cpuFloat.transparentCircle.releaseBuffers();
                                    cpuFloat.transparentCircle = null;
                                    if (cpuFloat.mHelpView instanceof ViewGroup) {
                                        for (int i = 0; i < ((ViewGroup) cpuFloat.mHelpView).getChildCount(); i++) {
                                            CpuFloat.clearBackgroundCallback(((ViewGroup) cpuFloat.mHelpView).getChildAt(i));
                                        }

                                        ((ViewGroup) cpuFloat.mHelpView).removeAllViews();
                                        cpuFloat.windowManager.removeViewImmediate(cpuFloat.mHelpView.getRootView());
                                    }
                                    cpuFloat.mHelpView = null;
                                }
                                cpuFloat.mHelpTV.setVisibility(View.VISIBLE);
                                // Slides the targets in only if the finger is still down after the
                                // zoom.
                                if (cpuFloat.animationDone)
                                    cpuFloat.mDeleteIconHolder.animate().y(-cpuFloat.thirdScreenHeight).setDuration(400L).setInterpolator(cpuFloat.slideInInterpolator).setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public final void onAnimationEnd(Animator animator) {
                                            // Icon positions are read after the slide ends, when
                                            // the holder has reached its final place; the move
                                            // handler's hit tests rely on these values.
                                            cpuFloat.mDeleteIcon.getLocationOnScreen(cpuFloat.deleteIconLocation);
                                            cpuFloat.deleteIconX = cpuFloat.deleteIconLocation[0];
                                            cpuFloat.deleteIconY = cpuFloat.deleteIconLocation[1];
                                            cpuFloat.mOpenSettingsIcon.getLocationOnScreen(cpuFloat.settingsIconLocation);
                                            cpuFloat.settingsIconX = cpuFloat.settingsIconLocation[0];
                                            cpuFloat.settingsIconY = cpuFloat.settingsIconLocation[1];
                                            cpuFloat.mOpenSettingsIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            cpuFloat.mDeleteIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            // targetMargin is half the delete icon's measured
                                            // width and sizes both hit zones; an 80 px icon gives
                                            // 40.
                                            cpuFloat.targetMargin = cpuFloat.mDeleteIcon.getMeasuredWidth() / 2;
                                            cpuFloat.mDeleteIconHolder.animate().setStartDelay(0L).setListener(null);
                                        }

                                        @Override
                                        public final void onAnimationStart(Animator animator) {
                                            super.onAnimationStart(animator);
                                        }
                                    });
                            }

                            public final void onAnimationStart(Animator animator) {
                                super.onAnimationStart(animator);
                                if (cpuFloat.mHelpView != null) {
                                    cpuFloat.mHelpView.setPivotX(cpuFloat.centerX);
                                    cpuFloat.mHelpView.setPivotY(cpuFloat.centerY);
                                } else {
                                    // If the overlay is already gone when the zoom starts, the
                                    // zoom is cancelled instead of running on a missing view.
                                    animator.cancel();
                                }
                            }
                        });
                    } else {
                        // Without the zoom, the overlay is removed immediately and the targets
                        // slide in straight away, recording icon positions as above.
                        cpuFloat.transparentCircle = null;
                        if (cpuFloat.mHelpView instanceof ViewGroup) {
                            for (int i1 = 0; i1 < ((ViewGroup) cpuFloat.mHelpView).getChildCount(); i1 ++)  {
                                CpuFloat.clearBackgroundCallback(((ViewGroup) cpuFloat.mHelpView).getChildAt(i1));
                            }

                            ((ViewGroup) cpuFloat.mHelpView).removeAllViews();
                            cpuFloat.windowManager.removeViewImmediate(cpuFloat.mHelpView.getRootView());
                            cpuFloat.mHelpView = null;
                        }
                        cpuFloat.mDeleteIconHolder.animate().y(-cpuFloat.thirdScreenHeight).setDuration(400L).setInterpolator(cpuFloat.slideInInterpolator).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public final void onAnimationEnd(Animator animator) {
                                cpuFloat.mDeleteIcon.getLocationOnScreen(cpuFloat.deleteIconLocation);
                                cpuFloat.deleteIconX = cpuFloat.deleteIconLocation[0];
                                cpuFloat.deleteIconY = cpuFloat.deleteIconLocation[1];
                                cpuFloat.mOpenSettingsIcon.getLocationOnScreen(cpuFloat.settingsIconLocation);
                                cpuFloat.settingsIconX = cpuFloat.settingsIconLocation[0];
                                cpuFloat.settingsIconY = cpuFloat.settingsIconLocation[1];
                                cpuFloat.mOpenSettingsIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                cpuFloat.mDeleteIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                cpuFloat.targetMargin = cpuFloat.mDeleteIcon.getMeasuredWidth() / 2;
                                cpuFloat.mDeleteIconHolder.animate().setListener(null);
                            }
                        });
                    }
                } else {
                    // No help overlay: only slide the target holder in and record the icon
                    // positions and margin the hit tests need.
                    cpuFloat.mDeleteIconHolder.animate().y(-cpuFloat.thirdScreenHeight).setDuration(400L).setInterpolator(cpuFloat.slideInInterpolator).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public final void onAnimationEnd(Animator animator) {
                            cpuFloat.mDeleteIcon.getLocationOnScreen(cpuFloat.deleteIconLocation);
                            cpuFloat.deleteIconX = cpuFloat.deleteIconLocation[0];
                            cpuFloat.deleteIconY = cpuFloat.deleteIconLocation[1];
                            cpuFloat.mOpenSettingsIcon.getLocationOnScreen(cpuFloat.settingsIconLocation);
                            cpuFloat.settingsIconX = cpuFloat.settingsIconLocation[0];
                            cpuFloat.settingsIconY = cpuFloat.settingsIconLocation[1];
                            cpuFloat.mOpenSettingsIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            cpuFloat.mDeleteIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            cpuFloat.targetMargin = cpuFloat.mDeleteIcon.getMeasuredWidth() / 2;
                            cpuFloat.mDeleteIconHolder.animate().setListener(null);
                        }
                    });
                }
                break;

            case MotionEvent.ACTION_UP:
                // Tells a help zoom that is still running not to slide the targets in.
                cpuFloat.animationDone = false;
                int loc[] = new int[2];
                CpuFloat.floatingView.getLocationOnScreen(loc);
                // Saves the view's screen position; y is stored relative to the bottom of the
                // status bar by subtracting its height.
                cpuFloat.preferences.edit().putInt("x_coor", loc[0]).apply();
                cpuFloat.preferences.edit().putInt("y_coor", loc[1] - cpuFloat.statusBarHeight).apply();
                // closeTargetArmed means the finger was lifted over the top target: the view
                // shrinks to nothing and the service stops.
                if (cpuFloat.closeTargetArmed) {
                    // helpShown true makes the detach listener release the floating view and makes
                    // this handler skip the edge snap further down.
                    CpuFloat.animateOnStart = false;
                    cpuFloat.closeTargetArmed = false;
                    CpuFloat.helpShown = true;
                    CpuFloat.floatingView.animate().scaleX(0.0F).scaleY(0.0F).setDuration(500L).setListener(new AnimatorListenerAdapter() {

                        public final void onAnimationCancel(Animator animator) {
                            super.onAnimationCancel(animator);
                        }

                        // stopSelf waits for the end of the 500 ms shrink, so the animation
                        // finishes first.
                        public final void onAnimationEnd(Animator animator) {
                            CpuFloat.floatingView.animate().setListener(null);
                            cpuFloat.stopSelf();
                        }

                        public final void onAnimationStart(Animator animator) {
                            // As the shrink starts, asks any open settings screen to close by
                            // broadcast and removes the pending message 0 and updateRunnable from
                            // the handler, so no further periodic updates run.
                            cpuFloat.sendBroadcast(new Intent("com.miromex.cpufloat.close.settings"));
                            cpuFloat.handler.removeMessages(0);
                            cpuFloat.handler.removeCallbacks(cpuFloat.updateRunnable);
                        }

                    });
                } else
                if (cpuFloat.settingsTargetArmed) {
                    // While Settings.settingsVisible is true, the move handler ignores the
                    // settings target.
                    CpuFloat.animateOnStart = false;
                    Settings.settingsVisible = true;
                    Intent preferenceIntent = new Intent(cpuFloat, MainActivity.class);
                    // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP
                    // reuses MainActivity if it is already on top.
                    preferenceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    cpuFloat.startActivity(preferenceIntent);
                    cpuFloat.preferencesText.setVisibility(View.INVISIBLE);
                    // Resets overSideTarget here because no further move event arrives to do it.
                    overSideTarget = false;
                }
                if (CpuFloat.mDeleteView != null) {
                    // Slides the holder back to y 0 over 200 ms, then hides the overlay; after a
                    // settings drop the static overlay reference is also dropped.
                    cpuFloat.mDeleteIconHolder.animate().y(0.0F).setDuration(200L).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                        public final void run() {
                            if (CpuFloat.mDeleteView != null) {
                                CpuFloat.mDeleteView.setVisibility(View.GONE);
                                if (cpuFloat.settingsTargetArmed)
                                    CpuFloat.mDeleteView = null;
                            }
                            cpuFloat.mDeleteIconHolder.animate().setListener(null);
                        }
                    });
                }
                // After a close drop the view is shrinking away, so there is no edge snap.
                if (CpuFloat.helpShown)
                    break;
                double sh = cpuFloat.getScreenHeight();
                if (cpuFloat.statusBarMode) {
                    CpuFloat.floatingView.getLocationOnScreen(loc);
                    // Status bar mode snaps the view to y 0, timed by distance: at y 960 on a 1920
                    // px screen, 700 × 960 / 1920 gives 350 ms.
                    cpuFloat.animateViewY(CpuFloat.floatingView, loc[1], 0, (int)(700d * ((double)loc[1] / sh)));
                }
                if (cpuFloat.bottomScreen) {
                    CpuFloat.floatingView.getLocationOnScreen(loc);
                    // Bottom mode snaps to screen height minus view height, timed by distance from
                    // the bottom: y 480 on 1920 px gives 700 × 1440 / 1920, or 525 ms.
                    cpuFloat.animateViewY(CpuFloat.floatingView, loc[1], cpuFloat.getScreenHeight() - CpuFloat.floatingView.getMeasuredHeight(), (int)(700d * ((sh - (double)loc[1]) / sh)));
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves by the delta since the last event; raw x 300 then 312 moves the window 12
                // px right.
                int previousRawX = lastRawX;
                int previousRawY = lastRawY;
                lastRawX = (int) motionevent.getRawX();
                lastRawY = (int) motionevent.getRawY();
                cpuFloat.floatLayoutParams.x += lastRawX - previousRawX;
                cpuFloat.floatLayoutParams.y += lastRawY - previousRawY;
                // Over the status bar, x is clamped to the range 0 to screenWidth minus viewWidth:
                // a 200 px view on a 1080 px screen stays within 0 to 880. y is not clamped.
                if (CpuFloat.overStatusBar) {
                    if (cpuFloat.floatLayoutParams.x < 0) {
                        cpuFloat.floatLayoutParams.x = 0;
                    } else
                    if (cpuFloat.floatLayoutParams.x > cpuFloat.getScreenWidth() - CpuFloat.floatingView.getWidth()) {
                        cpuFloat.floatLayoutParams.x = cpuFloat.getScreenWidth() - CpuFloat.floatingView.getWidth();
                    }
                    // With a transparent status bar, the view is painted black once the base
                    // layout lies below the status bar height; ClearDragBackground later sets it
                    // back to transparent.
                    if (cpuFloat.transparentStatusBar) {
                        cpuFloat.baseLayout.getLocationOnScreen(cpuFloat.baseLayoutLocation);
                        if (cpuFloat.baseLayoutLocation[1] > cpuFloat.statusBarHeight) {
                            CpuFloat.floatingView.setBackgroundColor(Color.BLACK);
                        }
                    }
                }
                // The layout is updated before the hit tests, which use the raw pointer position
                // rather than the view's.
                cpuFloat.windowManager.updateViewLayout(CpuFloat.floatingView, cpuFloat.floatLayoutParams);
                // Close zone with m as targetMargin: x strictly between iconX − m and iconX + 3m,
                // and y strictly between iconY − m and iconY + 2m + statusBarHeight. For an icon
                // at (500, 100), m 40 and a 24 px status bar, x runs 461 to 619 and y 61 to 203.
                // The zone is skipped while the settings target is armed.
                if (lastRawX > cpuFloat.deleteIconX - cpuFloat.targetMargin && lastRawX < cpuFloat.deleteIconX + cpuFloat.targetMargin * 3 && lastRawY > cpuFloat.deleteIconY - cpuFloat.targetMargin && lastRawY - cpuFloat.statusBarHeight < cpuFloat.deleteIconY + cpuFloat.targetMargin * 2 && !cpuFloat.settingsTargetArmed) {
                    if (!overTopTarget) {
                        cpuFloat.closeText.setVisibility(View.VISIBLE);
                        cpuFloat.closeText.startAnimation(cpuFloat.fadeInAnimation);
                        if (CpuFloat.mDeleteView != null) {
                            // Raises the overlay window's dimAmount from 0.5 to 0.6 while a target
                            // is armed; updateViewLayout applies the change.
                            cpuFloat.mDeleteLayoutParams.dimAmount = 0.6F;
                            cpuFloat.windowManager.updateViewLayout(CpuFloat.mDeleteView, cpuFloat.mDeleteLayoutParams);
                        }
                        if (cpuFloat.vibrate)
                            vibrator.vibrate(25L);
                        overTopTarget = true;
                        cpuFloat.closeTargetArmed = true;
                    }
                    // Inside the close zone, the settings test is skipped for this event.
                    break;
                } else
                if (overTopTarget) {
                    // Leaving the close zone undoes the entry effects and restores dimAmount 0.5.
                    overTopTarget = false;
                    cpuFloat.closeText.startAnimation(cpuFloat.fadeOutAnimation);
                    cpuFloat.closeText.setVisibility(View.INVISIBLE);
                    if (CpuFloat.mDeleteView != null) {
                        cpuFloat.mDeleteLayoutParams.dimAmount = 0.5F;
                        cpuFloat.windowManager.updateViewLayout(CpuFloat.mDeleteView, cpuFloat.mDeleteLayoutParams);
                    }
                    cpuFloat.closeTargetArmed = false;
                }
                // Same zone shape around the settings icon, disabled while settings are visible or
                // the close target is armed.
                if (!Settings.settingsVisible && lastRawX > cpuFloat.settingsIconX - cpuFloat.targetMargin && lastRawX < cpuFloat.settingsIconX + cpuFloat.targetMargin * 3 && lastRawY > cpuFloat.settingsIconY - cpuFloat.targetMargin && lastRawY - cpuFloat.statusBarHeight < cpuFloat.settingsIconY + cpuFloat.targetMargin * 2 && !cpuFloat.closeTargetArmed) {
                    if (!overSideTarget) {
                        cpuFloat.preferencesText.setVisibility(View.VISIBLE);
                        cpuFloat.preferencesText.startAnimation(cpuFloat.fadeInAnimation);
                        overSideTarget = true;
                        if (CpuFloat.mDeleteView != null) {
                            cpuFloat.mDeleteLayoutParams.dimAmount = 0.6F;
                            cpuFloat.windowManager.updateViewLayout(CpuFloat.mDeleteView, cpuFloat.mDeleteLayoutParams);
                        }
                        if (cpuFloat.vibrate)
                            vibrator.vibrate(25L);
                        cpuFloat.settingsTargetArmed = true;
                    }
                    break;
                } else
                if (overSideTarget) {
                    cpuFloat.preferencesText.startAnimation(cpuFloat.fadeOutAnimation);
                    cpuFloat.preferencesText.setVisibility(View.INVISIBLE);
                    overSideTarget = false;
                    if (CpuFloat.mDeleteView != null) {
                        cpuFloat.mDeleteLayoutParams.dimAmount = 0.5F;
                        cpuFloat.windowManager.updateViewLayout(CpuFloat.mDeleteView, cpuFloat.mDeleteLayoutParams);
                    }
                    cpuFloat.settingsTargetArmed = false;
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
