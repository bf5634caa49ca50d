/*
 * Mutable holder pairing a package name with a sticker name, plus selection and none flags; both
 * flags start false and change only through their setters.
 */
package com.velvitra.network.entity;

import com.velvitra.utils.INoProGuard;

public class ThemeStickerEntity implements INoProGuard {
    private String pkgName;
    private String stickerName;
    private boolean isSelected;
    private boolean isNone;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isNone() {
        return isNone;
    }

    public void setNone(boolean none) {
        isNone = none;
    }
}
