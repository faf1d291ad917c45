/*
 * Example: the SDK used as an app would use it. It runs under Robolectric, where the stand-in from
 * stubs/ plays the phone's thermal camera. Run it with the README's example command.
 */
package com.zentetor.sdk.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.zentetor.sdk.camera_client.FlirFeatures;
import com.zentetor.sdk.camera_client.LeptonCameraService;
import com.zentetor.sdk.camera_client.LeptonCameraServiceManager;
import com.zentetor.sdk.lepton_i2c.LeptonSDK;
import com.zentetor.sdk.lepton_video.CaptureThread;
import com.zentetor.sdk.lepton_video.Lepton2FrameReader;
import com.zentetor.sdk.lepton_video.LinearAgc;
import com.zentetor.sdk.stubs.ThermalCameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThermalCameraExample {
    /**
     * Sets both how many frames playThePhone queues and the latch count, so the wait ends once
     * every queued frame has passed through the callback.
     */
    private static final int FRAMES = 5;
    private static final int W = Lepton2FrameReader.WIDTH;
    private static final int H = Lepton2FrameReader.HEIGHT;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Must run first: it declares the feature and registers the V3 service that
        // hasThermalCamera and getService look for, and it queues every frame before capture
        // starts; without it the run ends at "No thermal camera".
        playThePhone(context);

        // The app's side
        if (!FlirFeatures.hasThermalCamera(context)) {
            System.out.println("No thermal camera");
            return;
        }
        LeptonCameraService camera = LeptonCameraServiceManager.getService(context);
        LeptonSDK sdk = new LeptonSDK(camera.getI2C());
        try {
            // With the words preset in playThePhone this prints 81985529216486895, which is
            // 0x0123456789ABCDEF built from the four words, low word first.
            System.out.println("Serial number: " + sdk.getSerialNumber());
            // The preset words give the bytes 03 03 26 03 03 00, read low byte first; GPP takes
            // the first three and prints 3.3.38, and DSP takes the next three and prints 3.3.0.
            printVersion("GPP", sdk.getVersion(LeptonSDK.VersionKind.Gpp));
            printVersion("DSP", sdk.getVersion(LeptonSDK.VersionKind.Dsp));
            sdk.setGainMode(LeptonSDK.GainMode.HIGH);
            sdk.setTelemetryEnabled(false);
            sdk.runFfc();

            Lepton2FrameReader reader = new Lepton2FrameReader();
            LinearAgc agc = new LinearAgc(W, H);
            CountDownLatch framesLeft = new CountDownLatch(FRAMES);
            CaptureThread capture = new CaptureThread(camera);
            // Runs on the capture thread, one frame at a time: readFrame overwrites reader.array
            // and the min and max, then fill redraws agc.output from them, so the printout shows
            // the current frame.
            capture.setOnFrameReceived(frame -> {
                reader.readFrame(frame);
                agc.fill(reader.getLastMin(), reader.getLastMax(), reader.array);
                System.out.printf("Frame: min %d, max %d, grey at x=10: %d, x=40: %d, x=70: %d%n",
                        reader.getLastMin(), reader.getLastMax(), grey(agc, 10), grey(agc, 40), grey(agc, 70));
                framesLeft.countDown();
            });
            capture.start();
            framesLeft.await(10, TimeUnit.SECONDS);
            capture.stop();
            // join waits for the thread to end, so no callback can use the camera after the
            // finally block closes the SDK and releases it.
            capture.join();

            System.out.println("Visual camera id: " + camera.getVisCamId());
        } finally {
            sdk.close();
            camera.release();
        }
    }

    private static void printVersion(String name, LeptonSDK.Version v) {
        System.out.println(name + " version: " + v.major + "." + v.minor + "." + v.build);
    }

    /** The grey value on the middle row. */
    private static int grey(LinearAgc agc, int x) {
        // Pixels are opaque with equal red, green and blue, so the low byte is the grey level from
        // 0 to 255.
        return agc.output.getPixel(x, H / 2) & 0xFF;
    }

    /** The host's side: a phone with a thermal camera that sees a warm spot move across a cooler scene. */
    private static void playThePhone(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(FlirFeatures.FEATURE_THERMAL_CAMERA, true);
        ThermalCameraDevice device = new ThermalCameraDevice(1, "L3");
        device.presetAttribute(0x0208, (short) 0xCDEF, (short) 0x89AB, (short) 0x4567, (short) 0x0123);
        device.presetAttribute(0x4820, (short) 0x0303, (short) 0x0326, (short) 0x0003, (short) 0);
        device.registerV3(context);

        for (int i = 0; i < FRAMES; i++) {
            // The spot moves 15 columns per frame along the middle row, through x = 10, 25, 40, 55
            // and 70, which the printout samples at 10, 40 and 70.
            int spotX = 10 + 15 * i;
            byte[] frame = new byte[H * Lepton2FrameReader.LEPTON_ROW_BYTE_LENGTH];
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    int d2 = (x - spotX) * (x - spotX) + (y - H / 2) * (y - H / 2);
                    // The value is a base that drops 10 per frame, plus y as a vertical ramp, plus
                    // a bump of 600 + 20i - d2 where that is positive; frame 0 peaks at 7900 + 30
                    // + 600 = 8530, and its bump ends about 24 pixels from the centre.
                    int value = 7900 - 10 * i + y + Math.max(0, 600 + 20 * i - d2);
                    // Each row starts with 4 non-pixel bytes, then holds pixels as big-endian byte
                    // pairs, which is the layout readFrame decodes.
                    int at = y * Lepton2FrameReader.LEPTON_ROW_BYTE_LENGTH + 4 + 2 * x;
                    frame[at] = (byte) (value >> 8);
                    frame[at + 1] = (byte) value;
                }
            }
            device.handFrame(frame);
        }
    }
}
