/*
 * A map view for one point. Map tiles are not fetched: it draws a plain grid whose lines follow
 * the Web Mercator tile edges of the current zoom, and keeps its centre as lat/lng. With drag,
 * dragging pans the centre under a fixed pin (PinV); with pinch, two fingers zoom. zoomBy steps
 * the zoom between 3 and 19.
 */
package com.obvirel.haysh.n;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class MapV extends View {
    static final int TILE = 256;
    double lat, lng;
    int zoom;
    final boolean drag, pinch;
    float lx, ly;
    final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    ScaleGestureDetector sg;
    float scale = 1;

    MapV(Context c, double lat, double lng, int zoom, boolean drag, boolean pinch) {
        super(c);
        this.lat = lat; this.lng = lng; this.zoom = zoom; this.drag = drag; this.pinch = pinch;
        setBackgroundColor(0xFFE8F0E0);
        line.setColor(0xFFB0C4A8); line.setStrokeWidth(Ui.dp(1));
        if (pinch) sg = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                scale *= d.getScaleFactor();
                if (scale > 1.6f) { zoomBy(1); scale = 1; } else if (scale < 0.6f) { zoomBy(-1); scale = 1; }
                return true;
            }
        });
    }

    /** World pixel coordinates of the centre at the current zoom. */
    double wx() { return (lng + 180) / 360 * TILE * (1 << zoom); }
    double wy() {
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * TILE * (1 << zoom);
    }

    /** Moves the centre by dx, dy screen pixels. */
    void panBy(double dx, double dy) {
        double w = TILE * (double) (1 << zoom), x = wx() + dx, y = Math.max(0, Math.min(w, wy() + dy));
        lng = ((x / w * 360 - 180) % 360 + 540) % 360 - 180;
        lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / w))));
        invalidate();
    }

    void zoomBy(int z) { zoom = Math.max(3, Math.min(19, zoom + z)); invalidate(); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!drag) return false;
        if (sg != null) sg.onTouchEvent(e);
        if (e.getPointerCount() > 1) { lx = -1; return true; }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: lx = e.getX(); ly = e.getY(); getParent().requestDisallowInterceptTouchEvent(true); break;
            case MotionEvent.ACTION_MOVE:
                if (lx >= 0) panBy(lx - e.getX(), ly - e.getY());
                lx = e.getX(); ly = e.getY(); break;
        }
        return true;
    }

    @Override protected void onDraw(Canvas c) {
        double ox = wx() - getWidth() / 2.0, oy = wy() - getHeight() / 2.0;
        for (double x = -(((ox % TILE) + TILE) % TILE); x < getWidth(); x += TILE) c.drawLine((float) x, 0, (float) x, getHeight(), line);
        for (double y = -(((oy % TILE) + TILE) % TILE); y < getHeight(); y += TILE) c.drawLine(0, (float) y, getWidth(), (float) y, line);
    }

    /** The pin fixed at the centre of the map under it. */
    static class PinV extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        PinV(Context c) { super(c); p.setColor(Color.RED); }
        @Override protected void onDraw(Canvas c) {
            float x = getWidth() / 2f, y = getHeight() / 2f, r = Ui.dp(9);
            c.drawCircle(x, y - r * 2, r, p);
            c.drawRect(x - Ui.dp(1.5f), y - r * 2, x + Ui.dp(1.5f), y, p);
        }
    }
}
