/*
 * Runs LeptonSDK over the I2C of a camera opened through getService on a V3-registered
 * ThermalCameraDevice, and checks each command against what the device records: the words kept per
 * command base after a set, the words preset before a get, and how often a RUN command ran. It
 * also checks that commands wait for one already on the bus and how failures surface. JUnit builds
 * a new instance per test, so every test gets an empty device.
 */
package com.zentetor.sdk.lepton_i2c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zentetor.sdk.camera_client.LeptonCameraService;
import com.zentetor.sdk.camera_client.LeptonCameraServiceManager;
import com.zentetor.sdk.lepton_i2c.LeptonSDK.ArbitraryOffsetParams;
import com.zentetor.sdk.lepton_i2c.LeptonSDK.TemperatureCorrection;
import com.zentetor.sdk.lepton_i2c.LeptonSDK.Version;
import com.zentetor.sdk.stubs.ThermalCameraDevice;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeptonSDKTest {
    private final ThermalCameraDevice device = new ThermalCameraDevice(0, "L3");
    private LeptonCameraService camera;
    private LeptonSDK sdk;

    @Before
    public void openCamera() throws Exception {
        device.registerV3(RuntimeEnvironment.getApplication());
        camera = LeptonCameraServiceManager.getService(RuntimeEnvironment.getApplication());
        sdk = new LeptonSDK(camera.getI2C());
    }

    /**
     * This also runs after tests that already closed the SDK and released the camera themselves,
     * so both calls must tolerate being repeated.
     */
    @After
    public void closeCamera() {
        sdk.close();
        camera.release();
    }

    @Test
    public void settersWriteTheirWords() throws Exception {
        sdk.setGainMode(LeptonSDK.GainMode.LOW);
        sdk.setGpioVsyncPhaseDelay(LeptonSDK.VsyncDelay.MINUS_3);
        sdk.setGpioMode(LeptonSDK.GpioMode.VSYNC);
        sdk.setTelemetryEnabled(true);
        sdk.setTelemetryLocation(LeptonSDK.TelemetryLocation.FOOTER);
        sdk.setRadEnabled(true);
        sdk.setTLinearEnabled(true);
        sdk.setTemporalFilterEnabled(true);
        // The word is preset to 1, so the assertion below sees setting false clear it to {0, 0}
        // rather than leave it untouched.
        device.presetAttribute(0x4874, (short) 1, (short) 0);
        sdk.setColumnNoiseEstimateEnabled(false);

        // Each 32-bit value lands as two words, low word first, so LOW and every enabled flag give
        // {1, 0}.
        assertArrayEquals(new short[] {1, 0}, device.attribute(0x0248));
        // MINUS_3 is stored as the 32-bit value -3, whose low word 0xFFFD reads as -3 and whose
        // high word 0xFFFF reads as -1.
        assertArrayEquals(new short[] {-3, -1}, device.attribute(0x4858));
        assertArrayEquals(new short[] {5, 0}, device.attribute(0x4854));
        assertArrayEquals(new short[] {1, 0}, device.attribute(0x0218));
        assertArrayEquals(new short[] {1, 0}, device.attribute(0x021C));
        assertArrayEquals(new short[] {1, 0}, device.attribute(0x4E10));
        assertArrayEquals(new short[] {1, 0}, device.attribute(0x4EC0));
        assertArrayEquals(new short[] {1, 0}, device.attribute(0x4870));
        assertArrayEquals(new short[] {0, 0}, device.attribute(0x4874));

        short[] ffc = new short[16];
        for (int i = 2; i < 16; i++) ffc[i] = (short) (100 + i);
        device.presetAttribute(0x023C, ffc);
        // After the call, words 2 to 15 are unchanged and only word 0 is 1, so setAutoFfc writes
        // back the whole 16-word block it found rather than just the flag.
        sdk.setAutoFfc(true);
        ffc[0] = 1;
        assertArrayEquals(ffc, device.attribute(0x023C));
    }

    @Test
    public void gettersReadTheirWords() throws Exception {
        device.presetAttribute(0x0208, (short) 0x0001, (short) 0, (short) 0, (short) 0x8000);
        // The four words form an unsigned 64-bit number, low word first: 0x8000000000000001 is
        // 2^63 + 1, which as a signed long would print as a negative number.
        assertEquals("9223372036854775809", sdk.getSerialNumber());

        device.presetAttribute(0x020C, (short) 0x5678, (short) 0x1234);
        // Low word first, 0x5678 then 0x1234 make 0x12345678.
        assertEquals(0x12345678, sdk.getUptime());

        device.presetAttribute(0x4820, (short) 0x0201, (short) 0x0403, (short) 0x0605, (short) 0);
        Version gpp = sdk.getVersion(LeptonSDK.VersionKind.Gpp);
        Version dsp = sdk.getVersion(LeptonSDK.VersionKind.Dsp);
        // Both kinds read the same words as six bytes, low byte first: GPP takes bytes 1, 2 and 3,
        // and DSP takes bytes 4, 5 and 6.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, new byte[] {gpp.major, gpp.minor, gpp.build, dsp.major, dsp.minor, dsp.build});

        TemperatureCorrection housing = new TemperatureCorrection();
        housing.offset = -120;
        housing.gainAux = 300;
        housing.gainShutter = -7;
        sdk.setHousingTcp(housing);
        TemperatureCorrection shutter = new TemperatureCorrection();
        shutter.offset = 42;
        shutter.gainAux = -1;
        shutter.gainShutter = 9;
        sdk.setShutterTcp(shutter);
        TemperatureCorrection h = sdk.getHousingTcp();
        TemperatureCorrection s = sdk.getShutterTcp();
        // Housing and shutter corrections are kept as separate attributes, so setting one leaves
        // the other alone, and negative words come back intact.
        assertArrayEquals(new short[] {-120, 300, -7, 42, -1, 9},
                new short[] {h.offset, h.gainAux, h.gainShutter, s.offset, s.gainAux, s.gainShutter});

        ArbitraryOffsetParams params = new ArbitraryOffsetParams();
        params.amplitude = -250;
        params.decay = 1000;
        sdk.setArbitraryOffsetParams(params);
        ArbitraryOffsetParams p = sdk.getArbitraryOffsetParams();
        assertEquals(-250, p.amplitude);
        assertEquals(1000, p.decay);
    }

    @Test
    public void runCommandsReachTheSensor() throws Exception {
        sdk.runFfc();
        sdk.reboot();
        // Each RUN counts once under its own base: 0x4844 for runFfc and 0x4840 for reboot.
        assertEquals(1, device.runCount(0x4844));
        assertEquals(1, device.runCount(0x4840));
    }

    @Test
    public void versionAndRebootWaitForARunningCommand() throws Exception {
        I2CInterface bus = camera.getI2C();
        CompletableFuture<Void> held = new CompletableFuture<>(), release = new CompletableFuture<>();
        AtomicInteger readsWhileHeld = new AtomicInteger();
        LeptonSDK shared = new LeptonSDK(new I2CInterface() {
            @Override
            public int i2cWrite(short address, byte[] data) {
                return bus.i2cWrite(address, data);
            }

            @Override
            public byte[] i2cRead(short address, short wordsToRead) {
                // held.complete returns true only on the very first read, so only getUptime's
                // first read blocks, and any read between it and release is counted.
                if (held.complete(null)) release.join(); // the first command stops on its first read
                else if (!release.isDone()) readsWhileHeld.incrementAndGet();
                return bus.i2cRead(address, wordsToRead);
            }
        });
        // With three threads, all three commands can reach LeptonSDK at once, so any waiting has
        // to come from LeptonSDK itself.
        ExecutorService pool = Executors.newFixedThreadPool(3);
        Future<Integer> uptime = pool.submit(shared::getUptime);
        held.join();
        Future<Version> version = pool.submit(() -> shared.getVersion(LeptonSDK.VersionKind.Gpp));
        Future<Object> reboot = pool.submit(() -> { shared.reboot(); return null; });
        // This gives getVersion and reboot time to reach the bus; a count of zero afterwards shows
        // that neither read while getUptime's command was still in progress.
        Thread.sleep(300);
        release.complete(null);
        uptime.get();
        version.get();
        reboot.get();
        pool.shutdown();
        shared.close();
        assertEquals(0, readsWhileHeld.get());
        assertEquals(1, device.runCount(0x4840));
    }

    @Test
    public void failuresThrowTheirResult() throws Exception {
        // The device then sets STATUS to -2 << 8, so the result byte reads -2, which becomes
        // NOT_READY.
        device.answer(0x0248, -2);
        LeptonSDKException e = assertThrows(LeptonSDKException.class, () -> sdk.setGainMode(LeptonSDK.GainMode.HIGH));
        assertEquals(LeptonResult.NOT_READY, e.result);
        sdk.setTelemetryEnabled(true); // a past failure does not fail the next command

        camera.release();
        e = assertThrows(LeptonSDKException.class, () -> sdk.setGainMode(LeptonSDK.GainMode.HIGH));
        // With the camera released, the device refuses reads with null and writes with -1, and the
        // SDK reports the failure as COMM_ERROR_READING_COMM.
        assertEquals(LeptonResult.COMM_ERROR_READING_COMM, e.result);

        sdk.close();
        // A second close does not throw.
        sdk.close();
    }
}
