/*
 * Runs a banner pager that reports 100 pages but owns only slotCount image views, which are reused
 * round-robin by position % slotCount. A static list of ids, shuffled in place, picks which
 * "ad/<id>.jpg" bitmap each slot shows. Because that list is static, every adapter instance and
 * the static helpers shuffleIds and firstId share one order. Each built page is sized to the
 * screen width at its bitmap's aspect ratio, and a tap on it opens AdActivity.
 */
package com.velvitra.app.sticker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.velvitra.app.activity.AdActivity;
import com.velvitra.utils.AppUtils;
import com.velvitra.utils.BitmapUtils;
import com.velvitra.utils.DisplayUtils;
import com.velvitra.view.AspectImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdBannerAdapter extends PagerAdapter {

    /**
     * The view list and the id list hold this many slots; instantiateItem and destroyItem map a
     * position to slot position % slotCount.
     */
    private static int slotCount = 4;

    /**
     * The static block fills this once with 0 to slotCount-1; shuffles only reorder it, so the set
     * of ids never changes.
     */
    private static List<Integer> adIds = new ArrayList<>();
    private List<AspectImageView> adViews = new ArrayList<>();
    private int slotWidth;
    /**
     * Stays -1 until setAdSid is called; the click handler reads the field at tap time, so a later
     * setAdSid still reaches pages already built.
     */
    private int adSid = -1;

    static {
        for (int i = 0; i < slotCount; i++) {
            adIds.add(i);
        }
    }

    public AdBannerAdapter(Context context) {
        for (int i = 0; i < slotCount; i++) {
            adViews.add(new AspectImageView(context));
        }
        // Reshuffles the shared static order, so creating an adapter also changes what firstId
        // returns.
        refresh();
        slotWidth = DisplayUtils.getScreenWidth();
    }

    /**
     * The ad slot that the ad screen opened from a page shows.
     */
    public void setAdSid(int adSid) {
        this.adSid = adSid;
    }

    public void refresh() {
        Collections.shuffle(adIds);
        Log.d("ImageAdAdapter", "mImgIds: " + adIds);
        notifyDataSetChanged();
    }

    public static void shuffleIds() {
        Collections.shuffle(adIds);
    }

    public static int firstId() {
        return adIds.get(0);
    }

    @Override
    public int getCount() {
        // A fixed count; positions 0 to 99 all map onto the few slots.
        return 100;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 4 slots, position 6 maps to slot 2 and shows the id at adIds[2]; positions 4 apart
        // share one view.
        int idx = position % slotCount;
        String bmPath = "ad/" + adIds.get(idx) + ".jpg";
        Bitmap bitmap = BitmapUtils.loadBitmap(bmPath);
        // On a null bitmap the slot keeps its previous image and size.
        if (bitmap != null) {
            adViews.get(idx).setImageBitmap(bitmap);

            int w = slotWidth;
            // For a 1080 px wide screen and a 720x360 bitmap, scale is 1.5 and the height is 540.
            float scale = w * 1.0f / bitmap.getWidth();
            int h = (int) (bitmap.getHeight() * scale);

            adViews.get(idx).setAspectSize(w, h);
        }
        // A tap on the page opens the ad screen with its picture and the ad slot beside the pager.
        final int imgId = adIds.get(idx);
        // The listener is replaced each time the slot is rebuilt, so a tap sends the id that was
        // current at the last build.
        adViews.get(idx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = (Activity) v.getContext();
                activity.startActivity(new Intent(activity, AdActivity.class)
                        .putExtra("img_id", imgId).putExtra("ad_sid", adSid));
                AppUtils.startTransition(activity);
            }
        });
        // A slot view may still be attached for a page 4 positions away; adding a child that
        // already has a parent would throw.
        if (container.indexOfChild(adViews.get(idx)) == -1) {
            container.addView(adViews.get(idx));
        }
        return adViews.get(idx);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int idx = position % slotCount;
        // Removal goes by slot, so destroying position p removes the same view object that
        // positions p ± 4 use.
        container.removeView(adViews.get(idx));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes notifyDataSetChanged in refresh rebuild every page, so the reshuffled ids are
        // loaded.
        return POSITION_NONE;
    }
}
