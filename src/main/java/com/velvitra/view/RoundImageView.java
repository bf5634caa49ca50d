/*
 * Draws the image through a rounded-rectangle clip rebuilt from the current size at every draw,
 * and, while the view is selected, strokes a white rounded frame over it. The 6dp radius and the
 * 2dp stroke are set once at construction.
 */
package com.velvitra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velvitra.utils.DisplayUtils;

/**
 * An image clipped to a rounded square; a selected view gets a white frame.
 */
public class RoundImageView extends ImageView {

    /**
     * The path, rectangle and paint are reused on every draw, so onDraw allocates nothing.
     */
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;

    public RoundImageView(Context context) {
        super(context);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Every constructor calls init, so views built in code and views inflated from XML share
        // the same radius and paint.
        radius = DisplayUtils.dpToPxFloat(6);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(DisplayUtils.dpToPxFloat(2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on each draw, so a size change needs no separate hook.
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // save and restore limit the clip to the image, so the frame below is drawn unclipped.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        if (isSelected()) {
            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // frame inside the view; a 4px stroke moves each edge in by 2px. bounds is reset at
            // the next draw.
            float inset = framePaint.getStrokeWidth() / 2;
            bounds.inset(inset, inset);
            canvas.drawRoundRect(bounds, radius, radius, framePaint);
        }
    }
}
