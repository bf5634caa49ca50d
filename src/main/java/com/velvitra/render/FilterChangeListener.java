package com.velvitra.render;

/**
 * Told when a swipe on the camera view moves to another entry of the filter list.
 */
public interface FilterChangeListener {

    void onFilterSelected(int index);
}
