package com.velvitra.network.entity;

import com.velvitra.utils.INoProGuard;

/**
 * An app entry of the store list and of the home top list. Fields are filled by JSON mapping, so
 * their names are the JSON keys.
 */
public class ApkEntity implements INoProGuard {
    /** 图标地址 */
    private String ic;
    /** 包名 */
    private String pkg;
    /** 名称 */
    private String n;

    public String getIc() {
        return ic;
    }

    public String getPkg() {
        return pkg;
    }

    public String getN() {
        return n;
    }
}
