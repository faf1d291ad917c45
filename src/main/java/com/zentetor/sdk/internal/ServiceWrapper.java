package com.zentetor.sdk.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zentetor.sdk.camera_client.LeptonCameraService;
import com.zentetor.sdk.camera_client.ThermalCameraAccessException;
import com.zentetor.sdk.lepton_i2c.I2CInterface;

import java.io.IOException;

/**
 * This is a wrapper around {@link ILeptonCameraServiceInternal}, the internal interface for the underlying service.
 * This handles the checked exceptions thrown by the service, so callers don't need a try/catch.
 */
public class ServiceWrapper implements LeptonCameraService, I2CInterface {
    final ILeptonCameraServiceInternal service;
    /**
     * One Binder per wrapper identifies this client to the service when opening.
     */
    private final IBinder clientToken = new Binder();
    private static final String TAG = "LeptonServiceWrapper";

    /**
     * These are the raw frame status values from the service. Anything else maps to
     * FrameStatus.Error.
     */
    private static final int FRAME_STATUS_READY = 1;
    private static final int FRAME_STATUS_NOT_READY = 0;

    /**
     * Wraps a {@link ILeptonCameraServiceInternal} interface and opens the camera.
     * @param service An instance of the interface to wrap. Cannot be null.
     */
    public ServiceWrapper(ILeptonCameraServiceInternal service) {
        this.service = service;
        // Because opening happens in the constructor, a failure throws from it and no wrapper is
        // returned for an unopened camera.
        tryOpen("MyFLIR");
    }

    /**
     * Opens the camera. This is called by the constructor.
     * @throws ThermalCameraAccessException If access to the thermal camera failed.
     * @throws SecurityException If a necessary permission to access the camera was missing.
     */
    private void tryOpen(String bundle) {
        // Quotes in the bundle are escaped so the logged argument stays unambiguous.
        Log.v(TAG, "tryOpen(\"" + bundle.replace("\"", "\\\"") + "\")");
        int openErr = 0;

        try {
            openErr = this.service.open(clientToken, bundle);
        } catch(RemoteException e) {
            Log.wtf(TAG, "RemoteException", e);
            // Binder failures during open become SYSTEM_SERVICE_ERROR, with the RemoteException as
            // the cause.
            throw new ThermalCameraAccessException(ThermalCameraAccessException.SYSTEM_SERVICE_ERROR, e);
        }

        if(openErr != 0) {
            // Any code other than 1, 2 and 4, including 3, becomes UNKNOWN_ERROR.
            switch(openErr) {
                case 1:
                    throw new SecurityException("Failed to open thermal camera: missing permission");
                case 2:
                    throw new ThermalCameraAccessException(ThermalCameraAccessException.DEVICE_IN_USE);
                case 4:
                    throw new ThermalCameraAccessException(ThermalCameraAccessException.DEVICE_ERROR);
                default:
                    throw new ThermalCameraAccessException(ThermalCameraAccessException.UNKNOWN_ERROR);
            }
        }
    }

    /**
     * Releases the camera. If this isn't called, the camera stays open and becomes inaccessible to other apps.
     * Errors from the service are logged.
     */
    @Override
    public void release() {
        Log.v(TAG, "release()");

        try {
            // Only RemoteException is swallowed here. A ThermalCameraAccessException from
            // ServiceV1 still propagates.
            this.service.release();
        } catch(RemoteException e) {
            Log.wtf(TAG, "Error releasing", e);
        }
    }

    /**
     * Gets the frame status.
     * @return {@link FrameStatus#Ready} if ready, {@link FrameStatus#NotReady} if it's not ready yet, {@link FrameStatus#Error} otherwise, or null if the service could not be reached.
     */
    @Override
    public LeptonCameraService.FrameStatus getFrameStatus() {
        try {
            int res = this.service.getFrameStatus();

            if(res == FRAME_STATUS_READY) return LeptonCameraService.FrameStatus.Ready;
            if(res == FRAME_STATUS_NOT_READY) return LeptonCameraService.FrameStatus.NotReady;
            return LeptonCameraService.FrameStatus.Error;
        } catch(RemoteException e) {
            Log.wtf(TAG, "Error getting frame status", e);
            return null;
        }
    }

    /**
     * Gets the I2C communication interface, which can be used to directly read and write to the underlying sensor hardware.
     * @return The I2C communication interface.
     */
    @Override
    public I2CInterface getI2C() { return this; }

    @Override
    public int i2cWrite(short address, byte[] buf) {
        Log.v(TAG, "i2cWrite(" + address + ", <BUF>)");

        try {
            // The short address widens to int with sign extension. For example, (short)0x8000
            // arrives as -32768.
            return this.service.i2cWrite(address, buf);
        } catch(RemoteException e) {
            Log.wtf(TAG, "Error writing to I2C", e);
            return -1;
        }
    }

    @Override
    public byte[] i2cRead(short address, short wordsToRead) {
        Log.v(TAG, "i2cRead(" + address + ", " + wordsToRead + ")");

        try {
            // The service's result is returned unchanged, so with ServiceV1 a short read also
            // gives null.
            return this.service.i2cRead(address, wordsToRead);
        } catch(RemoteException e) {
            Log.wtf(TAG, "Error reading from I2C", e);
            return null;
        }
    }

    /**
     * Reads the current thermal frame data.
     * @return The frame data, or an empty array if the service could not be reached.
     */
    @Override
    public byte[] readFrame() {
        Log.v(TAG, "readFrame()");

        try {
            // With ServiceV1, this is the same array on every call.
            return this.service.readFrame();
        } catch(RemoteException e) {
            // Returns an empty array rather than null on failure.
            Log.wtf(TAG, "Error reading frame", e);
            return new byte[0];
        }
    }

    /**
     * Writes calibration data to the camera.
     * @param buf Calibration data to write.
     * @return The service's result, or -1 on error.
     */
    @Override
    public int writeCalibrationData(byte[] buf) {
        Log.v(TAG, "writeCalibrationData(<BUF>)");

        try {
            // ServiceV1 can also fail with an IOException from its temporary file, which likewise
            // maps to -1.
            return this.service.writeCalibrationData(buf);
        } catch(RemoteException | IOException e) {
            Log.wtf(TAG, "Error writing calibration data", e);
            return -1;
        }
    }

    /**
     * Reads the calibration data from the hardware.
     * @return The calibration data, or an empty array on error.
     */
    @Override
    public byte[] readCalibrationData() {
        Log.v(TAG, "readCalibrationData()");

        try {
            return this.service.readCalibrationData();
        } catch(RemoteException | IOException e) {
            Log.wtf(TAG, "Error reading calibration data", e);
            return new byte[0];
        }
    }

    /**
     * Gets the attached device's visual camera ID, if applicable.
     * @return The ID reported by the service, or -1 on error.
     */
    @Override
    public int getVisCamId() {
        Log.v(TAG, "getVisCamId()");

        try {
            return this.service.getVisCamId();
        } catch(NoSuchMethodError | RemoteException e) { // Older services may not implement this method.
            Log.w(TAG, "Error getting the visual camera ID", e);
            return -1;
        }
    }
}
