/*
 * Draws its image clipped to rounded corners and, while selection mode is on, overlays a badge
 * near the bottom centre that shows whether the poster is checked. onSizeChanged rebuilds the clip
 * path for the new size, and selection() stores both flags and requests a redraw.
 */
package com.dalmero.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

final class PosterImageView extends ImageView {
    private final Path corners = new Path();
    private final Path tick = new Path();
    private final Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean selecting, checked;

    PosterImageView(Context context) {
        super(context);
    }

    void selection(boolean on, boolean picked) {
        selecting = on;
        checked = picked;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        corners.reset();
        float radius = StudioUi.dp(getContext(), 12);
        corners.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The saved count lets restoreToCount drop the clip once the image and badge are drawn.
        int clipping = canvas.save();
        canvas.clipPath(corners);
        super.onDraw(canvas);
        if (selecting) {
            float density = getResources().getDisplayMetrics().density;
            // With density 2 and width 100: min(32, 22) = 22.
            float radius = Math.min(16 * density, getWidth() * 0.22f);
            float cx = getWidth() / 2f;
            // With height 150, radius 22 and density 2: cy = 150 - 22 - 20 = 108, so the badge's
            // bottom edge sits 10dp above the view's bottom.
            float cy = getHeight() - radius - 10 * density;
            SelectionBadge.draw(canvas, badge, tick, density, cx, cy, radius, checked);
        }
        canvas.restoreToCount(clipping);
    }
}
