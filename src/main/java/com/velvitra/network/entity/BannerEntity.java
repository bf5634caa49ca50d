/*
 * Plain data holder with two string properties and their accessors; ThemeRepository builds a list
 * of these from the "top" array of its JSON.
 */
package com.velvitra.network.entity;

import com.velvitra.utils.INoProGuard;

public class BannerEntity implements INoProGuard {
    private String ic;//图标地址
    private String pkg;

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
}
