/*
 * Draws a flag scaled to the view. A 90 x 60 design grid is mapped onto the width and height
 * separately, three horizontal bands fill equal thirds, and three star paths sit over the middle
 * band, all inside a rounded-corner clip.
 */
package com.obvirel.haysh.n;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Flag drawn with Canvas: green, white and black bands with three red
 *  five-pointed stars, clipped to rounded corners. */
public class FlagV extends View {

    /**
     * The paint and clip path are reused on every draw, and the path is reset each time.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path clipPath = new Path();
    public FlagV(Context c) { super(c); }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // Before layout the view has zero size, so nothing is drawn.
        if (w <= 0 || h <= 0) return;
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, w, h), Ui.dp(8f), Ui.dp(8f), Path.Direction.CW);
        // save and restore bracket the clip, so the rounded-corner clip stops applying once this
        // draw ends.
        canvas.save();
        canvas.clipPath(clipPath);
        // the flag is laid out on a 90 x 60 grid
        float sx = w / 90f, sy = h / 60f;
        // green band
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF007A3D);
        canvas.drawRect(0, 0, w, sy * 20f, paint);
        // white band
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(0, sy * 20f, w, sy * 40f, paint);
        // black band
        paint.setColor(0xFF000000);
        canvas.drawRect(0, sy * 40f, w, h, paint);
        // three red stars in the white band
        paint.setColor(0xFFCE1126);
        float[] centers = {25f, 45f, 65f};
        for (float cx : centers) {
            Path star = new Path();
            // Ten vertices alternate between radius 9.5 and radius 3.9 every 36°, starting
            // straight up at -90°. For the first star the top point is at grid (25, 19.9), which
            // is 29.4 minus 9.5. Because sx and sy scale separately, the stars stretch whenever
            // the view is not 3:2.
            for (int i = 0; i < 10; i++) {
                double a = -Math.PI / 2 + i * Math.PI / 5;
                float r = (i % 2 == 0) ? 9.5f : 3.9f;
                float px = (cx + r * (float) Math.cos(a)) * sx;
                float py = (29.4f + r * (float) Math.sin(a)) * sy;
                if (i == 0) star.moveTo(px, py); else star.lineTo(px, py);
            }
            star.close();
            canvas.drawPath(star, paint);
        }
        canvas.restore();
    }

}
