package com.zentetor.sdk.camera_client;

import android.content.Context;

/**
 * A class for detecting the presence of various features in the underlying system.
 */
public class FlirFeatures {
    /**
     * System feature name for the thermal camera.
     * @hide
     */
    public static final String FEATURE_THERMAL_CAMERA = "vendor.flir.thermal_camera";

    /**
     * Returns whether a thermal camera is present.
     * @param context Any non-null context
     * @return Whether a thermal camera is present
     */
    public static boolean hasThermalCamera(Context context) {
        // Reports only whether the device declares this feature. It does not open or probe the
        // camera.
        return context.getPackageManager().hasSystemFeature(FEATURE_THERMAL_CAMERA);
    }

    /**
     * This class holds static helpers only and is never instantiated.
     */
    private FlirFeatures() {}
}
