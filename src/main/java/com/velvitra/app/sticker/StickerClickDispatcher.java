package com.velvitra.app.sticker;

import android.view.View;

import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.network.entity.ThemeStickerEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * All of click listeners will be registered to this dispatcher
 *
 */
public class StickerClickDispatcher {

    /**
     * click listener list
     */
    private List<OnStickerClickListener> listeners = new ArrayList<>();

    /**
     * Notify all of register listener and dispatch the event
     *
     * @param v
     * @param entity
     */
    public synchronized void notifyDetailClicked(View v, StickerDetailEntity entity) {
        // Listeners are called in the order they were added, while the dispatcher's lock is held.
        for (OnStickerClickListener listener : listeners) {
            listener.onDetailClick(v, entity);
        }
    }

    /**
     * Notify all of register listener  theme sticker clicked event
     *
     * @param v
     * @param entity
     */
    public synchronized void notifyThemeClicked(View v, ThemeStickerEntity entity) {
        for (OnStickerClickListener listener : listeners) {
            listener.onThemeClick(v, entity);
        }
    }

    /**
     * register listener
     *
     * @param l click listener
     */
    public synchronized void addListener(OnStickerClickListener l) {
        // Null and duplicate listeners are ignored, so each listener is told of an event at most
        // once.
        if (!listeners.contains(l) && l != null) {
            listeners.add(l);
        }
    }

    public synchronized void removeListener(OnStickerClickListener l) {
        listeners.remove(l);
    }

    public interface OnStickerClickListener {
        /**
         * Called when detail sticker entity clicked
         */
        void onDetailClick(View v, StickerDetailEntity entity);

        /**
         * Called when the theme sticker entity clicked
         */
        void onThemeClick(View v, ThemeStickerEntity entity);
    }
}
