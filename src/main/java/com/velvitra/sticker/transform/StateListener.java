package com.velvitra.sticker.transform;

/**
 * 特效控制状态监听类.
 */
public interface StateListener {

    /**
     * 特效状态改变响应事件
     * @param released true when no camera sticker is showing, false while one is
     */
    void onStateChanged(final boolean released);

}
