package com.velvitra.sticker.transform;

/**
 * 特效控制状态监听类.
 */
public interface StateListener {

    /**
     * 特效状态改变响应事件
     * @param state 状态
     */
    void onStateChanged(final boolean state);

}
