package com.zentetor.sdk.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Access to the service through the {@link LeptonCameraManager} system service. All underlying methods are defined in {@link ILeptonCameraServiceInternal}.
 * To get the service, see {@link com.zentetor.sdk.camera_client.LeptonCameraServiceManager#getService(Context)}.
 */
public final class ServiceV3 implements ILeptonCameraServiceInternal {
    private final LeptonCameraManager mManager;
    private static final String TAG = "LeptonServiceV3";

    private final int LEPTON_POWER_OFF = 0;
    private final int LEPTON_POWER_ON = 1;

    /**
     * Tries to get the service.
     * @param context Any non-null context.
     * @return The service if it was found.
     */
    public static ILeptonCameraServiceInternal tryGetService(Context context) {
        // getSystemService returns null when no service is registered under this name, so V2 and
        // then V1 are tried next.
        LeptonCameraManager manager = (LeptonCameraManager)context.getSystemService(LeptonCameraManager.SERVICE);
        if(manager != null) return new ServiceV3(manager);
        return null;
    }

    /**
     * This constructor is public, unlike those of the other versions, so an existing manager can
     * be wrapped directly.
     */
    public ServiceV3(LeptonCameraManager manager) {
        mManager = manager;
    }

    @Override
    public int open(IBinder token, String bundle) {
        // All calls forward to the manager, which throws no checked exceptions. Only getModelId
        // declares RemoteException.
        return mManager.open(token, bundle);
    }

    @Override
    public void release() {
        mManager.release();
    }

    @Override
    public int getFrameStatus() {
        return mManager.getFrameStatus();
    }

    @Override
    public byte[] readFrame() {
        return mManager.readFrame();
    }

    @Override
    public int writeCalibrationData(byte[] buf) {
        return mManager.writeCalibrationData(buf);
    }

    @Override
    public byte[] readCalibrationData() {
        return mManager.readCalibrationData();
    }

    @Override
    public int getVisCamId() {
        return mManager.getVisCamId();
    }

    @Override
    public String getModelId() throws RemoteException {
        return mManager.getModelId();
    }

    @Override
    public int i2cWrite(int address, byte[] buf) {
        return mManager.i2cWrite(address, buf);
    }

    @Override
    public byte[] i2cRead(int address, int wordsToRead) {
        return mManager.i2cRead(address, wordsToRead);
    }
}
