/*
 * Forwards each camera call unchanged to an ILeptonCameraService proxy and turns any
 * RemoteException into an unchecked exception with rethrowFromSystemServer, so none of its methods
 * declare checked exceptions. ServiceV3 obtains an instance as a system service under SERVICE and
 * delegates every interface method here, while ServiceV2 looks up the raw binder under the same
 * name.
 */
package com.zentetor.sdk.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

public final class LeptonCameraManager {
    /**
     * Registration name of the service; ServiceV2 passes it to ServiceManager and ServiceV3 passes
     * it to Context.getSystemService.
     */
    public static final String SERVICE = "flir.lepton_camera_service";

    /**
     * Binder-backed proxy for the remote service; each method below makes exactly one call on it.
     */
    private final ILeptonCameraService mService;

    public LeptonCameraManager(Context context, ILeptonCameraService service) {
        mService = service;
    }

    public int open(IBinder binder, String bundle) {
        try {
            return mService.open(binder, bundle);
        } catch (RemoteException e) {
            // rethrowFromSystemServer returns a RuntimeException rather than throwing it, so the
            // explicit throw is what ends the method without needing a return value.
            throw e.rethrowFromSystemServer();
        }
    }

    public void release() {
        try {
            mService.release();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public int getFrameStatus() {
        try {
            return mService.getFrameStatus();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public int i2cWrite(int address, byte[] buf) {
        try {
            return mService.i2cWrite(address, buf);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public byte[] i2cRead(int address, int wordsToRead) {
        try {
            return mService.i2cRead(address, wordsToRead);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public byte[] readFrame() {
        try {
            return mService.readFrame();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public int writeCalibrationData(byte[] buf) {
        try {
            return mService.writeCalibrationData(buf);
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public byte[] readCalibrationData() {
        try {
            return mService.readCalibrationData();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public int getVisCamId() {
        try {
            return mService.getVisCamId();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }

    public String getModelId() {
        try {
            return mService.getModelId();
        } catch (RemoteException e) {
            throw e.rethrowFromSystemServer();
        }
    }
}
