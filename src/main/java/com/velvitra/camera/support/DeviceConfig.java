package com.velvitra.camera.support;

import android.view.OrientationEventListener;

import com.velvitra.app.VelviTraApp;

/**
 * What the app knows of the device: how it is held (from the orientation sensor, while enabled)
 * and the camera's horizontal field of view (from the last opened camera, 0 until then).
 */
public class DeviceConfig {

    private static DeviceConfig instance;

    private final OrientationEventListener orientationListener;
    private volatile int orientation;
    private volatile int fov;

    public static synchronized DeviceConfig getInstance() {
        if (instance == null) {
            instance = new DeviceConfig();
        }
        return instance;
    }

    private DeviceConfig() {
        orientationListener = new OrientationEventListener(VelviTraApp.getAppContext()) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) {
                    // Snapped to the nearest quarter turn: 44 is 0, 46 is 90, 350 is 0.
                    orientation = (degrees + 45) / 90 * 90 % 360;
                }
            }
        };
    }

    public void enable() {
        orientationListener.enable();
    }

    public void disable() {
        orientationListener.disable();
    }

    /**
     * Clockwise turn of the device from its natural position: 0, 90, 180 or 270.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Horizontal field of view in degrees.
     */
    public int getFov() {
        return fov;
    }

    public void setFov(int fov) {
        this.fov = fov;
    }
}
