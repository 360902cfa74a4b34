/*
 * Draws one of five outline icons, chosen by kind, into a 24-unit square centred in the view, so
 * the icon scales to whatever size the layout gives it. Callers change colour and active state
 * only through set, which also triggers the redraw. In the active state onDraw thickens the stroke
 * and adds a translucent fill of the same path. One Paint is built in the constructor and reused
 * on every draw.
 */
package com.obvirel.haysh.n;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Lightweight stroke icon drawn on a Canvas, no drawables/XML. */
public class NavIcon extends View {
    // 0 home, 1 chat, 2 post, 3 favs(heart), 4 account
    final int kind;
    /**
     * Default grey until set is called; onDraw uses it for both the stroke and the active fill.
     */
    int color = 0xFF888888;
    boolean on;
    /**
     * Reused on every draw: onDraw changes only its colour and width, and the constructor fixes
     * its style, cap and join.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    NavIcon(Context c, int kind) {
        super(c);
        this.kind = kind;
        // Round caps and joins keep line ends and corners soft at the thicker active width.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Stores both values and calls invalidate so onDraw runs again with them.
     */
    void set(int color, boolean on) {
        this.color = color;
        this.on = on;
        invalidate();
    }

    @Override protected void onDraw(Canvas cv) {
        // Example: a 48x36 view gives s = 36/24 = 1.5, so the icon fills a 36 px square.
        float s = Math.min(getWidth(), getHeight()) / 24f; // 24-unit viewbox scale
        cv.save();
        // Centres that square: for 48x36 the offset is ((48-36)/2, (36-36)/2) = (6, 0), so every
        // coordinate below is in 0..24 units.
        cv.translate((getWidth() - 24 * s) / 2f, (getHeight() - 24 * s) / 2f);
        cv.scale(s, s);
        p.setColor(color);
        // The width is in viewbox units, so it scales with s as well; the plus (kind 2) is always
        // drawn thick, active or not.
        p.setStrokeWidth(on || kind == 2 ? 2.4f : 1.9f);
        Path pa = new Path();
        switch (kind) {
            case 0: // home
                pa.moveTo(3.5f, 11f);
                pa.lineTo(12f, 3.8f);
                pa.lineTo(20.5f, 11f);
                // The walls start a new subpath below the roof line, with a doorway from x 10 to
                // 14.
                pa.moveTo(5.5f, 9.5f);
                pa.lineTo(5.5f, 20f);
                pa.lineTo(10f, 20f);
                pa.lineTo(10f, 14f);
                pa.lineTo(14f, 14f);
                pa.lineTo(14f, 20f);
                pa.lineTo(18.5f, 20f);
                pa.lineTo(18.5f, 9.5f);
                break;
            case 1: // chat bubble
                pa.addRoundRect(new RectF(3f, 4f, 21f, 17f), 4f, 4f, Path.Direction.CW);
                // The tail starts on the bubble's bottom edge, so its open ends join the rounded
                // rectangle.
                pa.moveTo(8f, 17f);
                pa.lineTo(7f, 21f);
                pa.lineTo(12.5f, 17f);
                break;
            case 2: // plus
                pa.moveTo(12f, 5f);
                pa.lineTo(12f, 19f);
                pa.moveTo(5f, 12f);
                pa.lineTo(19f, 12f);
                break;
            case 3: // heart
                pa.moveTo(12f, 20f);
                pa.cubicTo(4f, 14.5f, 2.5f, 11f, 2.5f, 8.5f);
                pa.cubicTo(2.5f, 5.8f, 4.6f, 4f, 7f, 4f);
                pa.cubicTo(9f, 4f, 11f, 5.2f, 12f, 7f);
                pa.cubicTo(13f, 5.2f, 15f, 4f, 17f, 4f);
                pa.cubicTo(19.4f, 4f, 21.5f, 5.8f, 21.5f, 8.5f);
                pa.cubicTo(21.5f, 11f, 20f, 14.5f, 12f, 20f);
                break;
            // Any kind outside 0..3 falls here and draws the account figure.
            default: // account
                pa.addCircle(12f, 8f, 4f, Path.Direction.CW);
                pa.moveTo(4.5f, 20f);
                pa.cubicTo(4.5f, 15.5f, 8f, 14f, 12f, 14f);
                pa.cubicTo(16f, 14f, 19.5f, 15.5f, 19.5f, 20f);
                break;
        }
        cv.drawPath(pa, p);
        // The plus is left out, so it never gets a fill; the fill reuses the stroked path, and
        // Android fills open contours as if they were closed.
        if (on && (kind == 3 || kind == 0 || kind == 1 || kind == 4)) { // subtle fill when active
            Paint f = new Paint(Paint.ANTI_ALIAS_FLAG);
            f.setColor(color);
            // Alpha 60 of 255 is about 24% opacity; calling it after setColor overrides the
            // colour's own alpha.
            f.setAlpha(60);
            f.setStyle(Paint.Style.FILL);
            cv.drawPath(pa, f);
        }
        // Undoes the translate and scale so the canvas leaves onDraw in the state it arrived in.
        cv.restore();
    }
}
