/*
 * Exposes camera control commands as Java methods backed by a native library. The constructor
 * passes an I2CInterface to native init. Each public method then calls one native method while
 * holding a shared lock, so commands from different threads never interleave. Enum arguments are
 * sent as their explicit int values, and reads come back as fresh holder objects that the native
 * call fills. Failures surface as LeptonSDKException from the native calls, and close, also
 * reached through finalize, calls deinit while the native handle is nonzero.
 */
package com.zentetor.sdk.lepton_i2c;

import android.util.Log;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"WeakerAccess", "SameParameterValue", "RedundantSuppression"})
public class LeptonSDK {
    static {
        // Runs once when the class is loaded, so the library is in place before any native method,
        // init included, can be called.
        System.loadLibrary("lepton_sdk");
    }

    private static final String TAG = "LeptonSDK";

    // Every public command and close synchronize on this object, so at most one native call per
    // instance runs at a time; the constructor's init runs outside it.
    private final Object lock = new Object();

    // Called only from the constructor, with the transport the caller supplied.
    private native void init(I2CInterface i2c);

    private native void deinit();

    private native void nativeSetOemGpioVsyncPhaseDelay(int delay) throws LeptonSDKException;
    private native void nativeSetOemGpioMode(int mode) throws LeptonSDKException;
    private native void nativeSetAutoFfc(boolean enabled) throws LeptonSDKException;
    private native void nativeSetRadEnableState(boolean enabled) throws LeptonSDKException;
    private native void nativeSetSysTelemetryEnableState(boolean enabled) throws LeptonSDKException;
    private native void nativeSetSysTelemetryLocation(int loc) throws LeptonSDKException;
    private native void nativeSetOemTemporalFilterControl(boolean enabled) throws LeptonSDKException;
    private native void nativeSetOemColumnNoiseEstimateControl(boolean enabled) throws LeptonSDKException;
    private native void nativeSetRadTLinearEnableState(boolean enabled) throws LeptonSDKException;
    private native int nativeGetSysCameraUpTime() throws LeptonSDKException;
    private native void nativeSetSysGainMode(int mode) throws LeptonSDKException;

    private native void nativeRunOemFFC() throws LeptonSDKException;
    private native void nativeRunOemReboot() throws LeptonSDKException;

    // Returned as a signed long; getSerialNumber formats it as unsigned.
    private native long nativeGetSysFlirSerialNumber() throws LeptonSDKException;
    // Getters pass a new, zeroed holder whose fields the native call fills; setters pass the
    // caller's object unchanged for the native call to read.
    private native void nativeGetRadHousingTcp(TemperatureCorrection tcp) throws LeptonSDKException;
    private native void nativeGetRadShutterTcp(TemperatureCorrection tcp) throws LeptonSDKException;
    private native void nativeSetRadHousingTcp(TemperatureCorrection tcp) throws LeptonSDKException;
    private native void nativeSetRadShutterTcp(TemperatureCorrection tcp) throws LeptonSDKException;
    private native void nativeSetRadArbitraryOffsetParams(ArbitraryOffsetParams params) throws LeptonSDKException;
    private native void nativeGetRadArbitraryOffsetParams(ArbitraryOffsetParams params) throws LeptonSDKException;
    private native void nativeGetOemSoftwareVersion(Version outGpp, Version outDsp) throws LeptonSDKException;

    // Handle kept by the native side; in Java it is only read, by close, to decide whether deinit
    // should run.
    private long nativePtr;

    // Each constant carries its signed offset, from -3 to +3, and that amount, not the ordinal, is
    // what gets sent.
    public enum VsyncDelay {
        MINUS_3(-3),
        MINUS_2(-2),
        MINUS(-1),
        NONE(0),
        PLUS_1(1),
        PLUS_2(2),
        PLUS_3(3);

        public final int amount;

        VsyncDelay(int amount) {
            this.amount = amount;
        }
    }

    public void setAutoFfc(boolean autoFfc) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetAutoFfc(autoFfc);
        }
    }

    // The native value is stored explicitly, so reordering or inserting constants does not change
    // the numbers sent to the device.
    public enum GpioMode {
        GPIO(0),
        I2C_MASTER(1),
        SPI_MASTER_VLB_DATA(2),
        SPIO_MASTER_REG_DATA(3),
        SPI_SLAVE_VLB_DATA(4),
        VSYNC(5);

        public final int nativeValue;

        GpioMode(int nativeValue) {
            this.nativeValue = nativeValue;
        }
    }

    // A null delay throws NullPointerException when amount is read, before any native call.
    public void setGpioVsyncPhaseDelay(@NotNull VsyncDelay delay) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetOemGpioVsyncPhaseDelay(delay.amount);
        }
    }

    public void setGpioMode(@NotNull GpioMode mode) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetOemGpioMode(mode.nativeValue);
        }
    }

    public void setRadEnabled(boolean enabled) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetRadEnableState(enabled);
        }
    }

    public void setTelemetryEnabled(boolean enabled) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetSysTelemetryEnableState(enabled);
        }
    }

    public enum TelemetryLocation {
        HEADER(0),
        FOOTER(1);

        public final int nativeValue;

        TelemetryLocation(int nativeValue) {
            this.nativeValue = nativeValue;
        }
    }

    public void setTelemetryLocation(@NotNull TelemetryLocation loc) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetSysTelemetryLocation(loc.nativeValue);
        }
    }

    public void setTemporalFilterEnabled(boolean enabled) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetOemTemporalFilterControl(enabled);
        }
    }

    public void setColumnNoiseEstimateEnabled(boolean enabled) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetOemColumnNoiseEstimateControl(enabled);
        }
    }

    public void setTLinearEnabled(boolean enabled) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetRadTLinearEnableState(enabled);
        }
    }

    public enum GainMode {
        HIGH(0),
        LOW(1);

        public final int nativeValue;

        GainMode(int nativeValue) {
            this.nativeValue = nativeValue;
        }
    }

    public void setGainMode(@NotNull GainMode mode) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetSysGainMode(mode.nativeValue);
        }
    }

    public void runFfc() throws LeptonSDKException {
        synchronized (lock) {
            nativeRunOemFFC();
        }
    }

    // Unsigned formatting keeps 64-bit serials positive: a raw value of -1 becomes
    // "18446744073709551615" instead of "-1".
    public @NotNull String getSerialNumber() throws LeptonSDKException {
        synchronized (lock) {
            return Long.toUnsignedString(nativeGetSysFlirSerialNumber());
        }
    }

    public static class TemperatureCorrection {
        public short offset;
        public short gainAux;
        public short gainShutter;
    }

    public @NotNull TemperatureCorrection getHousingTcp() throws LeptonSDKException {
        // Allocation happens outside the lock; only the native fill is serialized, and each call
        // returns a new object the caller owns.
        TemperatureCorrection tcp = new TemperatureCorrection();
        synchronized (lock) {
            nativeGetRadHousingTcp(tcp);
        }
        return tcp;
    }

    public @NotNull TemperatureCorrection getShutterTcp() throws LeptonSDKException {
        TemperatureCorrection tcp = new TemperatureCorrection();
        synchronized (lock) {
            nativeGetRadShutterTcp(tcp);
        }
        return tcp;
    }

    // The caller's object goes to native code as is, so its fields must be set before the call.
    public void setShutterTcp(@NotNull TemperatureCorrection tcp) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetRadShutterTcp(tcp);
        }
    }

    public void setHousingTcp(@NotNull TemperatureCorrection tcp) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetRadHousingTcp(tcp);
        }
    }

    public static class ArbitraryOffsetParams {
        public short amplitude;
        public short decay;
    }

    public void setArbitraryOffsetParams(@NotNull ArbitraryOffsetParams params) throws LeptonSDKException {
        synchronized (lock) {
            nativeSetRadArbitraryOffsetParams(params);
        }
    }

    // Same pattern as the temperature-correction getters: a fresh holder is filled under the lock
    // and then returned.
    public @NotNull ArbitraryOffsetParams getArbitraryOffsetParams() throws LeptonSDKException {
        ArbitraryOffsetParams params = new ArbitraryOffsetParams();
        synchronized (lock) {
            nativeGetRadArbitraryOffsetParams(params);
        }
        return params;
    }

    public enum VersionKind {
        Gpp,
        Dsp
    }

    public static class Version {
        public byte major;
        public byte minor;
        public byte build;
    }

    // Both firmware versions come from one native call, and only the requested one is returned. A
    // null kind throws NullPointerException at the switch, and the default branch is reached by no
    // current constant.
    public @NotNull Version getVersion(VersionKind kind) throws LeptonSDKException {
        Version fwGpp = new Version();
        Version fwDsp = new Version();
        synchronized (lock) {
            nativeGetOemSoftwareVersion(fwGpp, fwDsp);
        }
        switch (kind) {
            case Gpp:
                return fwGpp;
            case Dsp:
                return fwDsp;
            default:
                throw new IllegalArgumentException("Unknown version kind");
        }
    }

    // The native int comes back unchanged, with no unit conversion in Java.
    public int getUptime() throws LeptonSDKException {
        synchronized (lock) {
            return nativeGetSysCameraUpTime();
        }
    }

    public void reboot() throws LeptonSDKException {
        synchronized (lock) {
            nativeRunOemReboot();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void finalize() {
        // A finalizer's exceptions would otherwise be dropped silently, so any failure from close
        // is logged instead.
        try {
            close();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }

    public void close() {
        synchronized (lock) {
            // deinit is skipped while the handle is zero, so close relies on native code to set
            // and clear nativePtr.
            if (nativePtr != 0) deinit();
        }
    }

    public LeptonSDK(I2CInterface i2c) {
        // Runs before the object is published, so it needs no lock; the library is already loaded
        // by the static block.
        init(i2c);
    }
}
