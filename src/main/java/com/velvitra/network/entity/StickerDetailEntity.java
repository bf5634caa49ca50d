/*
 * Mutable data holder for one sticker entry, with string properties, a none flag, a selection flag
 * and a download state kept as one of three byte codes. Its clone gives a copy whose flags and
 * state can change without touching the source.
 */
package com.velvitra.network.entity;

import com.velvitra.utils.INoProGuard;

public class StickerDetailEntity implements INoProGuard, Cloneable {
    /**
     * Values for downStatus; nothing in this class checks that a value passed to setDownStatus is
     * one of these three.
     */
    public static final byte DEFAULT_STATUS = 1;
    public static final byte DOWNLOADING = 2;
    public static final byte DOWNLOADED = 3;

    /** 贴图图标地址 */
    private String ic;

    /** 贴图下载地址 */
    private String dl;

    /** 贴图版本 */
    private String v;

    /** 是否为空贴图 */
    private boolean isNone = false;

    /**
     * A fresh instance starts at DEFAULT_STATUS until setDownStatus is called.
     */
    private byte downStatus = DEFAULT_STATUS;

    /** 贴图名称 */
    private String n;

    /** 下载完成后的贴图包名 */
    private String m;

    private boolean isSelected;

    public String getIc() {
        return ic;
    }

    public void setIc(String ic) {
        this.ic = ic;
    }

    public String getDl() {
        return dl;
    }

    public void setDl(String dl) {
        this.dl = dl;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public boolean isNone() {
        return isNone;
    }

    public void setNone(boolean none) {
        isNone = none;
    }

    public byte getDownStatus() {
        return downStatus;
    }

    public void setDownStatus(byte downStatus) {
        this.downStatus = downStatus;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public StickerDetailEntity clone() throws CloneNotSupportedException {
        // Object.clone copies each field shallowly; the String fields are immutable, so the copy's
        // flags and status change independently. Implementing Cloneable keeps super.clone from
        // throwing.
        return (StickerDetailEntity) super.clone();
    }
}
