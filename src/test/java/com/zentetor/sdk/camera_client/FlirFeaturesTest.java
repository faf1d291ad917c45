/*
 * Checks that hasThermalCamera follows only the package manager's declared system feature: it is
 * false on a fresh Robolectric application and true once the feature string is declared through
 * the shadow.
 */
package com.zentetor.sdk.camera_client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlirFeaturesTest {
    @Test
    public void hasThermalCameraFollowsDeclaredFeature() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(FlirFeatures.hasThermalCamera(context));

        shadowOf(context.getPackageManager()).setSystemFeature("vendor.flir.thermal_camera", true);
        assertTrue(FlirFeatures.hasThermalCamera(context));
    }
}
