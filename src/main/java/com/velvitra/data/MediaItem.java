package com.velvitra.data;

/**
 * One album entry. Types: 0 the camera tile of an empty album, 1 a video, 2 a photo, 3 an ad.
 */
public class MediaItem {
    private int type;
    private String path;
    /** Last-modified time of the file, in milliseconds. */
    private long date;
    /** Video length in milliseconds. */
    private long duration;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
