package com.velvitra.view;

import android.view.View;
import android.widget.TextView;

/**
 * Shows a filter name in the given text view and fades it out after a moment; a new name
 * restarts the timer.
 */
public class FilterTipsView {

    private static final long SHOW_MILLIS = 1000;
    private static final long FADE_MILLIS = 300;

    private final TextView textView;

    private final Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            textView.animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    textView.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

    public FilterTipsView(TextView textView) {
        this.textView = textView;
    }

    public void show(String tips) {
        textView.removeCallbacks(fadeOut);
        textView.animate().cancel();
        textView.setText(tips);
        textView.setAlpha(1f);
        textView.setVisibility(View.VISIBLE);
        textView.postDelayed(fadeOut, SHOW_MILLIS);
    }
}
