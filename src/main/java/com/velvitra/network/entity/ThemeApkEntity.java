package com.velvitra.network.entity;

import com.velvitra.utils.INoProGuard;

import java.io.Serializable;
import java.util.List;

/**
 * A theme package of the theme catalogue ("list" items). Serializable because it is handed to
 * the details screen as an intent extra.
 */
public class ThemeApkEntity implements INoProGuard, Serializable {
    private String pkg;
    /** 名称 */
    private String n;
    /** 描述 */
    private String d;
    /** 评分 */
    private float s;
    /** 模特图地址 */
    private String img;
    private boolean defaultImg;
    /** 贴纸图标 */
    private List<StickerIcon> si;

    public String getPkg() {
        return pkg;
    }

    public String getN() {
        return n;
    }

    public String getD() {
        return d;
    }

    public float getS() {
        return s;
    }

    public String getImg() {
        return img;
    }

    public boolean isDefaultImg() {
        return defaultImg;
    }

    public List<StickerIcon> getSi() {
        return si;
    }

    public static class StickerIcon implements INoProGuard, Serializable {
        private String img;
        private String bigImg;
        private boolean lock;

        public String getImg() {
            return img;
        }

        public String getBigImg() {
            return bigImg;
        }

        public boolean isLock() {
            return lock;
        }
    }
}
