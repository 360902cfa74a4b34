/*
 * An ImageView that fits its drawable inside the view, then lets the user pinch-zoom, double-tap
 * zoom and drag the image, and reports single taps and horizontal swipes through a callback. Every
 * transform goes into one shared matrix. The scale listener, the double-tap listener and the drag
 * code in onTouchEvent each post a change to it and then call fix to center or clamp the image
 * before applying it. base holds the fitted scale and cur the current one, so the zoom limits and
 * the zoomed test are ratios of the two.
 */
package com.obvirel.haysh.n;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomIv extends ImageView {
    final Matrix matrix = new Matrix();
    final ScaleGestureDetector scaleDetector;
    final GestureDetector gestureDetector;
    final float[] matrixValues = new float[9];
    /**
     * base is the fit-to-view scale set by fit(); cur must be updated alongside every postScale so
     * it matches the matrix's real scale.
     */
    float base = 1.f, cur = 1.f;
    /**
     * Count of fingers down; dragging and swipes act only when it is exactly one.
     */
    int ptr = 0;
    float lastX, lastY, downX;
    boolean moved, fitted;
    Cb cb;

    interface Cb {
        void tap();
        void swipe(boolean next);
    }

    public ZoomIv(Context ctx) {
        super(ctx);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // Clamp zoom between the fitted scale and six times it
                float f = d.getScaleFactor(), s = cur * f;
                // Example: base 1, cur 5 and factor 1.5 would give 7.5, so f becomes 6/5 = 1.2 and
                // cur ends at 6.
                if (s > base * 6f) f = base * 6f / cur;
                else if (s < base) f = base / cur;
                matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
                cur *= f;
                fix(); setImageMatrix(matrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) {
                // Above 5% over fit scale, a double tap snaps back to fit; otherwise it zooms to
                // 2.5 times fit around the tapped point.
                float t = (cur > base * 1.05f) ? base : base * 2.5f;
                float f = t / cur;
                matrix.postScale(f, f, e.getX(), e.getY());
                cur = t; fix(); setImageMatrix(matrix);
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (cb != null) cb.tap();
                return true;
            }
        });
    }

    /**
     * A new image or view size resets fitted and refits, dropping any previous zoom and pan.
     */
    @Override public void setImageDrawable(Drawable d) { super.setImageDrawable(d); fitted = false; fit(); }
    @Override public void setImageBitmap(Bitmap b) { super.setImageBitmap(b); fitted = false; fit(); }
    @Override protected void onSizeChanged(int w,int h,int ow,int oh) { super.onSizeChanged(w,h,ow,oh); fitted=false; fit(); }

    void fit() {
        // A width of 0 means the view is not laid out yet; onSizeChanged calls fit again once the
        // size is known.
        Drawable d = getDrawable(); if (d == null || getWidth() == 0) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        if (dw <= 0) return;
        // Example: a 1000x500 image in a 500x500 view gets min(0.5, 1) = 0.5, leaving 125 px of
        // margin above and below.
        base = cur = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.reset(); matrix.postScale(base, base);
        matrix.postTranslate((getWidth() - dw * base) / 2f, (getHeight() - dh * base) / 2f);
        setImageMatrix(matrix); fitted = true;
    }

    // Centers the image when smaller than the view, otherwise keeps its edges from leaving gaps
    void fix() {
        Drawable d = getDrawable(); if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        float dx = 0, dy = 0, W = getWidth(), H = getHeight();
        // Example: an 800 px wide image in a 500 px view with left at 20 shifts by -20; with right
        // at 480 it shifts by 20.
        if (r.width() <= W) dx = (W - r.width()) / 2f - r.left; else if (r.left > 0) dx = -r.left; else if (r.right < W) dx = W - r.right;
        if (r.height() <= H) dy = (H - r.height()) / 2f - r.top; else if (r.top > 0) dy = -r.top; else if (r.bottom < H) dy = H - r.bottom;
        matrix.postTranslate(dx, dy);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        scaleDetector.onTouchEvent(e); gestureDetector.onTouchEvent(e);
        // The 2% slack keeps a small rounding residue after zooming back to fit from counting as
        // zoomed.
        boolean zoomed = cur > base * 1.02f;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: lastX = e.getX(); lastY = e.getY(); downX = lastX; moved = false; ptr = 1; break;
            case MotionEvent.ACTION_POINTER_DOWN: ptr = e.getPointerCount(); lastX = e.getX(); lastY = e.getY(); moved = true; break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && ptr == 1 && zoomed) {
                    matrix.postTranslate(e.getX() - lastX, e.getY() - lastY);
                    fix(); setImageMatrix(matrix); moved = true;
                }
                if (Math.abs(e.getX() - downX) > Ui.dp(10f)) moved = true;
                lastX = e.getX(); lastY = e.getY(); break;
            case MotionEvent.ACTION_POINTER_UP:
                ptr = e.getPointerCount() - 1;
                // Takes the other finger's position as the drag and swipe reference, so the
                // remaining finger neither makes the image jump nor swipes against the first
                // finger's down point.
                int idx = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(idx); lastY = e.getY(idx); downX = lastX; break;
            case MotionEvent.ACTION_UP:
                // Example: at fit scale, a leftward drag of 70 dp gives dx < 0 and calls
                // swipe(true); drags of 60 dp or less do nothing.
                if (!zoomed && ptr == 1 && cb != null) {
                    float dx = e.getX() - downX;
                    if (Math.abs(dx) > Ui.dp(60f)) cb.swipe(dx < 0);
                }
                ptr = 0; break;
            case MotionEvent.ACTION_CANCEL: ptr = 0; break;
        }
        // Consuming every event keeps the whole gesture stream coming to this view.
        return true;
    }
}
