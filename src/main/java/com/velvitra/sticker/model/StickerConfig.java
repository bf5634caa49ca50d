package com.velvitra.sticker.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One layer of a sticker package: its image file (a pattern with %d for the frames of an
 * animation), anchor, scale and whether it turns with the head.
 */
public class StickerConfig {

    private final String key;
    private final String filePattern;
    private final Anchor anchor;
    private final float scale;
    private final boolean headPoseEnabled;

    public StickerConfig(String key, String filePattern, Anchor anchor, float scale, boolean headPoseEnabled) {
        this.key = key;
        this.filePattern = filePattern;
        this.anchor = anchor;
        this.scale = scale;
        this.headPoseEnabled = headPoseEnabled;
    }

    /**
     * Reads a layer object of config.json: "frames" (required), "anchor" (default None), "scale"
     * (default 1) and "headPose" (default true).
     */
    public static StickerConfig fromJson(String key, JSONObject json) throws JSONException {
        return new StickerConfig(key, json.getString("frames"),
                Anchor.valueOf(json.optString("anchor", Anchor.None.name())),
                (float) json.optDouble("scale", 1.0), json.optBoolean("headPose", true));
    }

    /**
     * Unique per package and layer; the bitmap loader caches frames under it.
     */
    public String getKey() {
        return key;
    }

    public String getFilePattern() {
        return filePattern;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public float getScale() {
        return scale;
    }

    public boolean isHeadPoseEnabled() {
        return headPoseEnabled;
    }
}
