/*
 * Gives the image rounded corners by erasing them. draw renders the normal view into an offscreen
 * ARGB bitmap, paints a corner wedge with a DST_OUT paint at each rounded corner, then copies the
 * bitmap onto the real canvas. The top corners are always rounded; the bottom ones are rounded
 * only when bottomCornerSize is nonzero. Corner radii come from XML attributes, or from 5 dp when
 * no attributes are given. The pressed state toggles a filter through BitmapUtils.
 */
package com.velvitra.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velvitra.utils.BitmapUtils;
import com.widget.library.R;

public class RoundAngleImageView extends ImageView {
    /**
     * Horizontal and vertical corner radii in pixels once initAttributes has run.
     */
    private int  cornerWidth = 5;//圆角的宽与高
    private int  cornerHeight = 5;
    /**
     * Used only as an on/off switch; the bottom corners are drawn with cornerWidth and
     * cornerHeight.
     */
    private int  bottomCornerSize = 5;
    private Paint clipPaint;
    private Paint layerPaint;

    public RoundAngleImageView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * 初始化
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // XML dimensions arrive in pixels; a missing attribute keeps the default 5, unscaled.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.RoundAngleImageView);
            cornerWidth = typedArray.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundWidth,
                    cornerWidth);
            cornerHeight = typedArray.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundHeight,
                    cornerHeight);
            bottomCornerSize = typedArray.getDimensionPixelSize(R.styleable.RoundAngleImageView_bottomRoundSize,
                    bottomCornerSize);
            typedArray.recycle();
        } else {
            // Without attributes, 5 is scaled by density; for example, density 3 gives 15 px.
            // bottomCornerSize stays 5, so the bottom corners are rounded too.
            float density = context.getResources().getDisplayMetrics().density;
            cornerWidth = (int) (cornerWidth * density);
            cornerHeight = (int) (cornerHeight * density);
        }

        clipPaint = new Paint();
        clipPaint.setColor(Color.WHITE);
        clipPaint.setAntiAlias(true);
        // DST_OUT clears the destination wherever the source is opaque, so only the wedge's alpha
        // matters, not its white color.
        clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        layerPaint = new Paint();
        layerPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // In edit mode nothing at all is drawn, not even the image.
        if (!isInEditMode()) {
            Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(),Bitmap.Config.ARGB_8888);
            Canvas temp = new Canvas(bm);
            // Drawing into the offscreen bitmap lets corners be erased from the view's own pixels
            // without clearing what lies behind the view.
            super.draw(temp);
            drawTopLeftCorner(temp);
            drawTopRightCorner(temp);

            if (bottomCornerSize != 0) {
                drawBottomLeftCorner(temp);
                drawBottomRightCorner(temp);
            }

            canvas.drawBitmap(bm, 0, 0, layerPaint);
            bm.recycle();
        }
    }

    private void drawTopLeftCorner(Canvas canvas) {
        Path path = new Path();
        // The wedge runs from (0, cornerHeight) to the corner, over to (cornerWidth, 0), then
        // along the arc from its top point (-90) back to its left point (180). With 15 px corners
        // the arc box spans 0..30.
        path.moveTo(0, cornerHeight);
        path.lineTo(0, 0);
        path.lineTo(cornerWidth, 0);
        path.arcTo(new RectF(0, 0, cornerWidth * 2, cornerHeight * 2),
                -90, -90);
        path.close();
        canvas.drawPath(path, clipPaint);
    }

    private void drawBottomLeftCorner(Canvas canvas) {
        Path path = new Path();
        // The wedge runs from the left edge down to the corner and across the bottom; the arc in
        // the bottom-left 2w×2h box goes from the bottom (90) to the left (180).
        path.moveTo(0, getHeight() - cornerHeight);
        path.lineTo(0, getHeight());
        path.lineTo(cornerWidth, getHeight());
        path.arcTo(new RectF(0, getHeight() - cornerHeight * 2, 0
                + cornerWidth * 2, getHeight()), 90, 90);
        path.close();
        canvas.drawPath(path, clipPaint);
    }

    private void drawBottomRightCorner(Canvas canvas) {
        Path path = new Path();
        // The arc in the bottom-right box goes from the right point (0) to the bottom (90), which
        // closes the wedge with the two edge lines.
        path.moveTo(getWidth() - cornerWidth, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - cornerHeight);
        path.arcTo(new RectF(getWidth() - cornerWidth * 2, getHeight() - cornerHeight * 2,
                getWidth(), getHeight()), 0, 90);
        path.close();
        canvas.drawPath(path, clipPaint);
    }

    private void drawTopRightCorner(Canvas canvas) {
        Path path = new Path();
        // The path ends at (width - cornerWidth, 0), the arc's top point; the arc sweeps from the
        // top (-90) to the right (0).
        path.moveTo(getWidth(), cornerHeight);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - cornerWidth, 0);
        path.arcTo(new RectF(getWidth() - cornerWidth * 2, 0, getWidth(),
                0 + cornerHeight * 2), -90, 90);
        path.close();
        canvas.drawPath(path, clipPaint);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Applies the pressed filter or clears it on every drawable-state change, so it follows
        // press and release.
        if (isPressed()) {
            BitmapUtils.applyPressedFilter(this);
        } else {
            BitmapUtils.clearPressedFilter(this);
        }
    }
}
