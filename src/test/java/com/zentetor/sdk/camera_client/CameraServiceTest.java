/*
 * Runs one set of camera jobs through LeptonCameraServiceManager.getService against a
 * ThermalCameraDevice registered under each of the three service protocols. It also checks which
 * service wins when several are registered, what happens when none is, and that opening a camera
 * that is already held fails.
 */
package com.zentetor.sdk.camera_client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.zentetor.sdk.camera_client.LeptonCameraService.FrameStatus;
import com.zentetor.sdk.lepton_i2c.I2CInterface;
import com.zentetor.sdk.stubs.ShadowPhoneServiceManager;
import com.zentetor.sdk.stubs.ThermalCameraDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void unregisterServices() {
        // Without this, the V2 and V1 binders stay in the static table, and the first assertion of
        // newestVersionServesAndNoneIsNotFound could find one left by an earlier test.
        ShadowPhoneServiceManager.reset();
    }

    /** A frame of 60 rows of 164 bytes whose content depends on seed. */
    public static byte[] frame(int seed) {
        byte[] frame = new byte[60 * 164];
        // Byte i is i * seed cut to 8 bits, so seed 1 gives 0, 1, 2, ... and seed 3 gives 0, 3, 6,
        // ...; frames with different seeds differ from the second byte on.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i * seed);
        return frame;
    }

    /** Every camera job through getService: frames, calibration, visual camera id, I2C, release. */
    private void runCameraJobs(ThermalCameraDevice device, int visCamId) throws Exception {
        LeptonCameraService camera = LeptonCameraServiceManager.getService(context);

        assertEquals(FrameStatus.NotReady, camera.getFrameStatus());
        device.handFrame(frame(1));
        device.handFrame(frame(3));
        // Frames queue in the order they were handed, so status stays Ready after the first read
        // while frame(3) still waits, and it turns NotReady only once both have been read.
        assertEquals(FrameStatus.Ready, camera.getFrameStatus());
        assertArrayEquals(frame(1), camera.readFrame());
        assertEquals(FrameStatus.Ready, camera.getFrameStatus());
        assertArrayEquals(frame(3), camera.readFrame());
        assertEquals(FrameStatus.NotReady, camera.getFrameStatus());

        byte[] calibration = {1, 2, 3, 4, 5};
        assertEquals(0, camera.writeCalibrationData(calibration));
        assertArrayEquals(calibration, camera.readCalibrationData());

        // Over V1 the expected id is 2 rather than the device's 7, because CameraServiceV1 has no
        // transaction that asks the device for it; jobsRunOverV1 sets the model before calling
        // here.
        assertEquals(visCamId, camera.getVisCamId());

        I2CInterface i2c = camera.getI2C();
        // The bytes go low byte first, so these are the words 0x1234, 0xABCD and 0x5678; 0x0008 is
        // not the device's command register, so the write only stores them.
        byte[] words = {0x34, 0x12, (byte) 0xCD, (byte) 0xAB, 0x78, 0x56};
        assertEquals(0, i2c.i2cWrite((short) 0x0008, words));
        assertArrayEquals(words, i2c.i2cRead((short) 0x0008, (short) 3));

        camera.release();
        // After release the device has no holder, so a read through the old I2C object yields
        // null.
        assertNull(i2c.i2cRead((short) 0x0008, (short) 1));
        LeptonCameraServiceManager.getService(context).release();
    }

    @Test
    public void jobsRunOverV3() throws Exception {
        ThermalCameraDevice device = new ThermalCameraDevice(3, "L3");
        device.registerV3(context);
        runCameraJobs(device, 3);
    }

    @Test
    public void jobsRunOverV2() throws Exception {
        ThermalCameraDevice device = new ThermalCameraDevice(5, "L2");
        device.registerV2();
        runCameraJobs(device, 5);
    }

    @Test
    public void jobsRunOverV1() throws Exception {
        ShadowBuild.setModel("BV9800");
        ThermalCameraDevice device = new ThermalCameraDevice(7, null);
        device.registerV1("ThermalCameraService");
        runCameraJobs(device, 2);
    }

    @Test
    public void newestVersionServesAndNoneIsNotFound() throws Exception {
        assertThrows(ServiceNotFoundException.class, () -> LeptonCameraServiceManager.getService(context));

        new ThermalCameraDevice(5, "L2").registerV2();
        new ThermalCameraDevice(3, "L3").registerV3(context);
        // Both V2 (id 5) and V3 (id 3) are registered, and id 3 shows that getService picks V3.
        assertEquals(3, LeptonCameraServiceManager.getService(context).getVisCamId());
    }

    @Test
    public void openingAHeldCameraIsInUse() throws Exception {
        new ThermalCameraDevice(5, "L2").registerV2();
        // This service is never released, so the device still has a holder when the second
        // getService tries to open it.
        LeptonCameraServiceManager.getService(context);

        ThermalCameraAccessException e = assertThrows(ThermalCameraAccessException.class,
                () -> LeptonCameraServiceManager.getService(context));
        assertEquals(ThermalCameraAccessException.DEVICE_IN_USE, e.getReason());
    }
}
