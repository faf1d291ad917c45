/*
 * Drives CaptureThread over a V3-registered device. Frames handed to the device must reach the
 * receiver once each, in order, and none may arrive after stop and join; start and stop are
 * checked for calls out of turn.
 */
package com.zentetor.sdk.lepton_video;

import static com.zentetor.sdk.camera_client.CameraServiceTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zentetor.sdk.camera_client.LeptonCameraServiceManager;
import com.zentetor.sdk.stubs.ThermalCameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CaptureThreadTest {
    @Test
    public void framesReachReceiverInOrderUntilStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ThermalCameraDevice device = new ThermalCameraDevice(0, "L3");
        device.registerV3(context);
        CaptureThread capture = new CaptureThread(LeptonCameraServiceManager.getService(context));
        List<byte[]> received = new CopyOnWriteArrayList<>();
        CountDownLatch threeFrames = new CountDownLatch(3);
        capture.setOnFrameReceived(frame -> {
            // Cloned so each list entry is its own copy, even if the thread reuses the array it
            // passes.
            received.add(frame.clone());
            threeFrames.countDown();
        });

        // stop is valid only after start, and start only once; both misuses throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, capture::stop);
        capture.start();
        assertThrows(IllegalStateException.class, capture::start);
        for (int seed = 1; seed <= 3; seed++) device.handFrame(frame(seed));
        assertTrue(threeFrames.await(10, TimeUnit.SECONDS));
        capture.stop();
        capture.join();

        device.handFrame(frame(4));
        Thread.sleep(50);
        // Three entries show that the last frame is not delivered again while none waits, even
        // though the device's readFrame would return it, and that frame(4), handed after join,
        // never arrives.
        assertEquals(3, received.size());
        for (int seed = 1; seed <= 3; seed++) assertArrayEquals(frame(seed), received.get(seed - 1));
    }
}
