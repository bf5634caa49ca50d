/*
 * Keeps a float rating from 0 to 5: setRating clamps, stores and redraws it and tells the
 * listener, onDraw paints five ten-point star paths and fills each one whose index is below the
 * rating, and onTouchEvent turns the touch x into a whole star count. With no size limit from the
 * parent it asks for five 36dp cells in a row.
 */
package com.velvitra.view.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvitra.utils.DisplayUtils;

/**
 * A row of five stars; a touch sets the rating to the touched star, counted from 1.
 */
public class BaseRatingBar extends View {

    private static final int NUM_STARS = 5;
    /**
     * ARGB colours for filled and empty stars.
     */
    private static final int FILLED_COLOR = 0xFFFFC107;
    private static final int EMPTY_COLOR = 0xFFD6D6D6;

    public interface OnRatingChangeListener {
        void onRatingChange(BaseRatingBar ratingBar, float rating);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One path is reused for every star; buildStar resets it before each one.
     */
    private final Path star = new Path();
    private float rating;
    private OnRatingChangeListener listener;

    public BaseRatingBar(Context context) {
        super(context);
    }

    public BaseRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Kept between 0 and 5; the listener hears of every change.
     */
    public void setRating(float rating) {
        // Clamping comes before the equality check, so a value such as 7 when the rating is
        // already 5 changes nothing and fires no callback.
        rating = Math.max(0, Math.min(NUM_STARS, rating));
        if (rating != this.rating) {
            this.rating = rating;
            invalidate();
            if (listener != null) {
                // Fires for changes from code and from touch alike.
                listener.onRatingChange(this, rating);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = DisplayUtils.dpToPx(36);
        // resolveSize follows an exact or at-most spec from the parent; with no limit the bar asks
        // for 180dp by 36dp.
        setMeasuredDimension(resolveSize(size * NUM_STARS, widthMeasureSpec),
                resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) NUM_STARS;
        // Using 0.45 of the smaller of cell width and height leaves a gap between stars, e.g. 360
        // by 72px gives 72px cells and a 32.4px outer radius.
        float radius = Math.min(cell, getHeight()) * 0.45f;
        for (int i = 0; i < NUM_STARS; i++) {
            buildStar(cell * i + cell / 2, getHeight() / 2f, radius);
            // Star i is filled while i is below the rating, so a fractional rating rounds up on
            // screen: 2.5 fills indices 0, 1 and 2, which is three stars.
            paint.setColor(i < rating ? FILLED_COLOR : EMPTY_COLOR);
            canvas.drawPath(star, paint);
        }
    }

    private void buildStar(float cx, float cy, float outer) {
        star.reset();
        float inner = outer * 0.4f;
        // Ten vertices alternate between the outer and the inner radius (0.4 of the outer) every
        // 36 degrees, starting at -90 degrees so that the first point is straight up, since y
        // grows downward.
        for (int k = 0; k < 10; k++) {
            double angle = Math.PI / 5 * k - Math.PI / 2;
            float r = k % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (k == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar declines the event so that it can go elsewhere.
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            float cell = getWidth() / (float) NUM_STARS;
            // ceil of x over the cell width gives the 1-based star touched, e.g. x = 150 with 72px
            // cells gives 3. The max with 1 turns x = 0 or less into one star, and setRating
            // clamps x past the last star to 5.
            setRating(Math.max(1, (int) Math.ceil(event.getX() / cell)));
        }
        // Returning true keeps the moves and the up that follow coming to this view.
        return true;
    }
}
