package com.duapps.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Plain stand-in for the ad SDK's ad-choices badge shown beside a native ad: a small "AdChoices"
 * label. The third argument (expandable) is kept but the label does not expand.
 */
public class b_2 extends TextView {

    public b_2(Context context, DuNativeAd ad, boolean expandable) {
        super(context);
        setText("AdChoices");
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x99000000);
        setPadding(6, 2, 6, 2);
    }
}
