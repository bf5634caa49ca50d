package com.velvitra.camera;

import android.view.View;

/**
 * Shows the focus mark centred on a tapped point, shrinking into place, and hides it shortly after.
 */
public class FocusController {

    private static final long SHOW_MS = 1000;

    private final View focusView;

    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            focusView.setVisibility(View.INVISIBLE);
        }
    };

    public FocusController(View focusView) {
        this.focusView = focusView;
    }

    /**
     * x and y are in the coordinates of the mark's parent.
     */
    public void focusAt(float x, float y) {
        focusView.removeCallbacks(hideTask);
        focusView.setX(x - focusView.getWidth() / 2f);
        focusView.setY(y - focusView.getHeight() / 2f);
        focusView.setScaleX(1.5f);
        focusView.setScaleY(1.5f);
        focusView.setVisibility(View.VISIBLE);
        focusView.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        focusView.postDelayed(hideTask, SHOW_MS);
    }
}
