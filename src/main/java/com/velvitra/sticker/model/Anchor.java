package com.velvitra.sticker.model;

/**
 * The edge of a sticker layer that is held in place: on a face layer the edge that sits on the
 * face point, on a screen layer the screen edge the layer sticks to. None centres a face layer on
 * its point and stretches a screen layer over the whole screen.
 */
public enum Anchor {
    None, Top, Bottom, Left, Right
}
