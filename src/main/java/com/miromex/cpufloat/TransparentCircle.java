/*
 * Full-size overlay that keeps a dark layer in an offscreen bitmap and clears a circle at centerX,
 * centerY and radius into it on each draw, so content beneath shows through the hole.
 * onSizeChanged builds the bitmap and its canvas, and onDraw uses both, so drawing needs a size
 * change first. Releasing the Back key fades the root view out, drops the buffers and hides the
 * root view.
 */
package com.miromex.cpufloat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

/**
 * 透明圆
 *
 */
public class TransparentCircle extends View {

    public TransparentCircle(Context context) {
        super(context);
        initPaint();
    }

    public TransparentCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public TransparentCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private Paint paint;
    private void initPaint() {
        paint = new Paint();
        // CLEAR mode makes whatever this paint draws fully transparent instead of coloured, which
        // is how the hole is cut.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setAntiAlias(true);
    }

    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * onDraw uses both buffers, so after this call it needs onSizeChanged to build them again
     * before the next draw.
     */
    public final void releaseBuffers() {
        if (bitmap != null) {
            bitmap = null;
        }
        if (canvas != null) {
            canvas = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of Back is consumed here; its down event and other keys go to the
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                final View rootView = getRootView();
                rootView.animate().alpha(0.0f).setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public final void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The listener is removed so later animations on the root view do
                                // not repeat this teardown.
                                rootView.animate().setListener(null);
                                releaseBuffers();
                                rootView.setVisibility(View.GONE);
                            }
                        }
                );

                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    float centerX;
    float centerY;
    float radius;

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is cleared into the kept bitmap, so holes from earlier draws stay until the
        // bitmap is rebuilt.
        this.canvas.drawCircle(centerX, centerY, radius, paint);
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // Buffers are rebuilt only when the size really changes, starting from the dark colour
        // with no holes.
        if (width != oldw || height != oldh) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            bitmap.eraseColor(Color.TRANSPARENT);
            canvas.drawColor(getResources().getColor(R.color.primary_material_dark));
        }

        super.onSizeChanged(width, height, oldw, oldh);
    }

}
