package com.velvitra.network.entity;

import com.velvitra.utils.INoProGuard;

import java.util.List;

/**
 * A sticker category of the "list" JSON. Type 1 is a plain category, 2 an exclusive one shown
 * while its package is installed, 3 a theme plugin package.
 */
public class StickerCategoryEntity implements INoProGuard {
    /** 分类类型 */
    private int t;
    /** 分类名称 */
    private String n;
    /** 分类图标地址 */
    private String ic;
    /** 独家分类对应的组件包名 */
    private String pkg;
    /** 分类下的贴纸 */
    private List<StickerDetailEntity> d;

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getIc() {
        return ic;
    }

    public void setIc(String ic) {
        this.ic = ic;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public List<StickerDetailEntity> getD() {
        return d;
    }

    public void setD(List<StickerDetailEntity> d) {
        this.d = d;
    }
}
