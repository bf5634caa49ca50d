package com.duapps.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * Plain stand-in for the ad SDK's native ad (the SDK itself can't be had). It serves one house ad
 * from the app's data file assets/duad/house_ad.json, or none when told so (setNoFill, or the
 * system property "duad.nofill"). A click opens the ad's link; it never reports an install.
 */
public class DuNativeAd {

    public interface AdListener {
        void onAdLoaded(DuNativeAd ad);

        void onError(DuNativeAd ad, int code, String message);

        void onClick(DuNativeAd ad);
    }

    public static final int ERROR_NO_FILL = 1001;

    private static boolean noFill = Boolean.getBoolean("duad.nofill");

    private final Context context;
    private final int pid;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private JSONObject ad;
    private List<View> registered = Collections.emptyList();

    public DuNativeAd(Context context, int pid) {
        this.context = context;
        this.pid = pid;
    }

    /**
     * With true, every later load fails with ERROR_NO_FILL.
     */
    public static void setNoFill(boolean none) {
        noFill = none;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Answers on the main thread, after the caller's current work, as a network ad would.
     */
    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject loaded = noFill ? null : readHouseAd();
                ad = loaded;
                if (listener == null) {
                    return;
                }
                if (loaded == null) {
                    listener.onError(DuNativeAd.this, ERROR_NO_FILL, "no ad for placement " + pid);
                } else {
                    listener.onAdLoaded(DuNativeAd.this);
                }
            }
        });
    }

    private JSONObject readHouseAd() {
        try (InputStream in = context.getAssets().open("duad/house_ad.json")) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isAdLoaded() {
        return ad != null;
    }

    private String field(String key) {
        return ad == null ? null : ad.optString(key, null);
    }

    public String getTitle() {
        return field("title");
    }

    public String getShortDesc() {
        return field("desc");
    }

    public String getCallToAction() {
        return field("cta");
    }

    public String getIconUrl() {
        return field("icon");
    }

    public String getImageUrl() {
        return field("image");
    }

    /**
     * Registers the view and every view inside it, so a tap anywhere on it is a click.
     */
    public void registerViewForInteraction(View view) {
        List<View> views = new ArrayList<>();
        collect(view, views);
        registerViewForInteraction(view, views);
    }

    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /**
     * A tap on any of the clickable views is a click on the ad.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        registered = new ArrayList<>(clickableViews);
        for (View v : registered) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click();
                }
            });
        }
    }

    private void click() {
        String link = field("url");
        if (link != null) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (listener != null) {
            listener.onClick(this);
        }
    }

    public void unregisterView() {
        for (View v : registered) {
            v.setOnClickListener(null);
        }
        registered = Collections.emptyList();
    }

    public void destroy() {
        unregisterView();
        handler.removeCallbacksAndMessages(null);
        listener = null;
        ad = null;
    }
}
