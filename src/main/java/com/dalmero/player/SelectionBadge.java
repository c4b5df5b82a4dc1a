/*
 * Draws a round selection badge: a lime circle with a dark tick when checked, or a muted circle
 * with a thin ring when not. All painting lives in the static draw routine so other views can
 * reuse it with their own Paint and Path. The instance draw only supplies its paint, tick path,
 * density scale, and a centre and radius taken from its bounds. The constructor fixes those bounds
 * to a square of sizeDp in pixels, which the intrinsic size methods then report.
 */
package com.dalmero.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class SelectionBadge extends Drawable {
    static final int UNCHECKED_FILL = Color.rgb(62, 67, 58);
    static final int UNCHECKED_RING = Color.rgb(106, 113, 98);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private final float scale;
    /**
     * Read on every draw, so a change shows on the next redraw of the badge.
     */
    boolean checked;

    SelectionBadge(Context context, int sizeDp, boolean checked) {
        scale = context.getResources().getDisplayMetrics().density;
        this.checked = checked;
        // Converts dp to pixels, e.g. 20 dp at density 2 gives 40 by 40 pixel bounds.
        int size = Math.round(sizeDp * scale);
        setBounds(0, 0, size, size);
    }

    /**
     * Static so other views can draw the same badge with their own Paint and Path. It leaves
     * style, color and stroke settings changed on the paint, and keeps the paint's alpha.
     */
    static void draw(Canvas canvas, Paint paint, Path tick, float scale,
                     float cx, float cy, float radius, boolean checked) {
        // setColor also replaces the alpha, so the alpha set through setAlpha is saved here and
        // put back after each colour change below.
        int alpha = paint.getAlpha();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(checked ? StudioUi.LIME : UNCHECKED_FILL);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        if (!checked) {
            paint.setStrokeWidth(1.5f * scale);
            paint.setColor(UNCHECKED_RING);
            paint.setAlpha(alpha);
            // The ring radius is one dp smaller, so a 1.5 dp stroke centred on it spans from
            // radius minus 1.75 dp to radius minus 0.25 dp and stays inside the fill.
            canvas.drawCircle(cx, cy, radius - scale, paint);
            return;
        }
        paint.setStrokeWidth(2.5f * scale);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(StudioUi.BG);
        paint.setAlpha(alpha);
        tick.reset();
        // Tick points scale with the radius: for radius 10 px it runs from (cx-4, cy) down to
        // (cx-1, cy+3) and up to (cx+4.3, cy-3).
        tick.moveTo(cx - radius * .4f, cy);
        tick.lineTo(cx - radius * .1f, cy + radius * .3f);
        tick.lineTo(cx + radius * .43f, cy - radius * .3f);
        canvas.drawPath(tick, paint);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Half the shorter side is used as the radius, so the circle also fits non-square bounds.
        draw(canvas, paint, tick, scale, bounds.exactCenterX(), bounds.exactCenterY(),
                Math.min(bounds.width(), bounds.height()) / 2f, checked);
    }

    @Override public int getIntrinsicWidth() { return getBounds().width(); }
    @Override public int getIntrinsicHeight() { return getBounds().height(); }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
