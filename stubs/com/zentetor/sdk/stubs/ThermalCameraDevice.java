/*
 * Stand-in, for tests and the example only (not in the jar): the phone's thermal camera and its
 * Lepton sensor as the system camera service sees them. A write to the COMMAND register runs a
 * Lepton CCI command against an attribute store keyed by command base. One device state serves the
 * service's three protocol versions; registerV3, registerV2 and registerV1 make Robolectric's phone
 * offer it (V2 and V1 through ShadowPhoneServiceManager, which robolectric.properties names).
 */
package com.zentetor.sdk.stubs;

import android.app.Application;
import android.content.Context;

import com.zentetor.sdk.internal.LeptonCameraManager;

import org.robolectric.Shadows;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class ThermalCameraDevice {
    private static final int STATUS = 0x0002, COMMAND = 0x0004, DATA_LENGTH = 0x0006, DATA0 = 0x0008;

    /** open's answer while another client holds the camera. */
    public static final int IN_USE = 2;

    private final int visCamId;
    private final String modelId;
    private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
    private byte[] lastFrame;
    private byte[] calibration = new byte[0];
    private Object holder;
    /** 16-bit registers, indexed by their byte address. */
    private final short[] registers = new short[0x10000];
    private final Map<Integer, short[]> attributes = new HashMap<>();
    private final Map<Integer, Integer> results = new HashMap<>();
    private final Map<Integer, Integer> runs = new HashMap<>();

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

    private void writeRegister(int address, short value) {
        registers[address & 0xFFFF] = value;
        if ((address & 0xFFFF) == COMMAND) runCommand(value & 0xFFFF);
    }

    /** SET keeps DATA_LENGTH words from DATA0, GET puts the kept words (or zeros) there, RUN is counted. */
    private void runCommand(int command) {
        int base = command & ~3;
        int result = results.getOrDefault(base, 0);
        // This stub reports each command as finished the moment it is written, whereas a real
        // Lepton keeps its busy bit set while a command runs, so no busy period is ever seen here.
        registers[STATUS] = (short) (result << 8); // not busy, the result in bits 15..8
        if (result != 0) return;
        int length = registers[DATA_LENGTH];
        switch (command & 3) {
            case 0: {
                // A GET for a command that was never preset or set answers zeros in this stub,
                // whereas a real sensor reports its own values.
                short[] kept = attributes.getOrDefault(base, new short[0]);
                for (int i = 0; i < length; i++) registers[DATA0 + 2 * i] = i < kept.length ? kept[i] : 0;
                break;
            }
            case 1: {
                short[] words = new short[length];
                for (int i = 0; i < length; i++) words[i] = registers[DATA0 + 2 * i];
                attributes.put(base, words);
                break;
            }
            case 2:
                runs.merge(base, 1, Integer::sum);
                break;
        }
    }

    /** Presets the words that the sensor reports for a command, such as its serial number. */
    public synchronized void presetAttribute(int commandBase, short... words) {
        attributes.put(commandBase, words.clone());
    }

    /** The words last set for a command, or null. */
    public synchronized short[] attribute(int commandBase) {
        return attributes.get(commandBase);
    }

    /** How many times a RUN command has run. */
    public synchronized int runCount(int commandBase) {
        return runs.getOrDefault(commandBase, 0);
    }

    /** Makes the sensor answer a command with a LeptonResult code instead of running it. */
    public synchronized void answer(int commandBase, int result) {
        results.put(commandBase, result);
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
