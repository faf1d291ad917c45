/*
 * Stand-in, for tests and the example only (not in the jar): the phone's thermal camera and its
 * Lepton sensor as the system camera service sees them. One device state serves the service's
 * three protocol versions; registerV3, registerV2 and registerV1 make Robolectric's phone offer it
 * (V2 and V1 through ShadowPhoneServiceManager, which robolectric.properties names).
 */
package com.zentetor.sdk.stubs;

import android.app.Application;
import android.content.Context;

import com.zentetor.sdk.internal.LeptonCameraManager;

import org.robolectric.Shadows;

import java.util.ArrayDeque;

public class ThermalCameraDevice {
    /** open's answer while another client holds the camera. */
    public static final int IN_USE = 2;

    private final int visCamId;
    private final String modelId;
    private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
    private byte[] lastFrame;
    private byte[] calibration = new byte[0];
    private Object holder;
    /** 16-bit registers, indexed by their byte address. */
    protected final short[] registers = new short[0x10000];

    public ThermalCameraDevice(int visCamId, String modelId) {
        this.visCamId = visCamId;
        this.modelId = modelId;
    }

    /** The sensor delivers a frame: 60 rows of 164 bytes. Frames are read in the order handed. */
    public synchronized void handFrame(byte[] frame) {
        frames.add(frame.clone());
    }

    public synchronized int open(Object token) {
        if (holder != null && holder != token) return IN_USE;
        holder = token;
        return 0;
    }

    public synchronized void release() {
        holder = null;
    }

    /** 1 while a handed frame has not been read yet, else 0. */
    public synchronized int getFrameStatus() {
        return frames.isEmpty() ? 0 : 1;
    }

    /** The oldest unread frame, or the last one read when none is waiting. */
    public synchronized byte[] readFrame() {
        if (!frames.isEmpty()) lastFrame = frames.poll();
        return lastFrame;
    }

    public synchronized int writeCalibrationData(byte[] buf) {
        calibration = buf.clone();
        return 0;
    }

    public synchronized byte[] readCalibrationData() {
        return calibration.clone();
    }

    public int getVisCamId() {
        return visCamId;
    }

    public String getModelId() {
        return modelId;
    }

    /** Stores the words of buf (byte pairs, low byte first) at address, address + 2, ... */
    public synchronized int i2cWrite(int address, byte[] buf) {
        if (holder == null) return -1;
        for (int i = 0; i + 1 < buf.length; i += 2) {
            writeRegister(address + i, (short) ((buf[i] & 0xFF) | (buf[i + 1] & 0xFF) << 8));
        }
        return 0;
    }

    /** Reads words registers from address on, as byte pairs, low byte first. */
    public synchronized byte[] i2cRead(int address, int words) {
        if (holder == null) return null;
        byte[] buf = new byte[2 * words];
        for (int i = 0; i < words; i++) {
            short value = registers[(address + 2 * i) & 0xFFFF];
            buf[2 * i] = (byte) value;
            buf[2 * i + 1] = (byte) (value >> 8);
        }
        return buf;
    }

    protected void writeRegister(int address, short value) {
        registers[address & 0xFFFF] = value;
    }

    /** V3: the LeptonCameraManager system service that Context.getSystemService returns. */
    public void registerV3(Context context) {
        Shadows.shadowOf((Application) context.getApplicationContext()).setSystemService(
                LeptonCameraManager.SERVICE, new LeptonCameraManager(context, new CameraServiceV2(this)));
    }

    /** V2: the ILeptonCameraService binder in ServiceManager. */
    public void registerV2() {
        ShadowPhoneServiceManager.register(LeptonCameraManager.SERVICE, new CameraServiceV2(this));
    }

    /** V1: a raw binder in ServiceManager under name, "ThermalCameraService" or "LeptonCameraService". */
    public void registerV1(String name) {
        ShadowPhoneServiceManager.register(name, new CameraServiceV1(this, name));
    }
}
