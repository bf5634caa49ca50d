package com.velvitra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that turns translucent while pressed or disabled, so it needs no pressed
 * artwork.
 */
public class LightImageButton extends ImageButton {

    private static final float DIMMED_ALPHA = 0.5f;

    public LightImageButton(Context context) {
        super(context);
    }

    public LightImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setImageAlpha(isPressed() || !isEnabled() ? (int) (255 * DIMMED_ALPHA) : 255);
    }
}
