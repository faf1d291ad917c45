package com.zentetor.sdk.internal;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

/**
 * This is the actual internal interface used for communicating with the system service.
 * It is generally unnecessary to use directly.
 * Use {@link com.zentetor.sdk.camera_client.LeptonCameraServiceManager#getService(android.content.Context)}.
 * Implementations of this have additional static functions for obtaining an instance of the service.
 * See the implementations.
 */
@SuppressWarnings("UnnecessaryInterfaceModifier")
public interface ILeptonCameraServiceInternal {
    /**
     * Returns 0 on success. ServiceWrapper turns 1 into SecurityException, 2 into DEVICE_IN_USE, 4
     * into DEVICE_ERROR and anything else into UNKNOWN_ERROR.
     */
    public int open(IBinder binder, String bundle) throws RemoteException;
    public void release() throws RemoteException;
    public int getFrameStatus() throws RemoteException;
    public int i2cWrite(int address, byte[] buf) throws RemoteException;
    /**
     * wordsToRead counts 16-bit words, so a complete reply holds twice that many bytes.
     */
    public byte[] i2cRead(int address, int wordsToRead) throws RemoteException;
    public byte[] readFrame() throws RemoteException;
    public int writeCalibrationData(byte[] buf) throws RemoteException, IOException;
    public byte[] readCalibrationData() throws RemoteException, IOException;
    public int getVisCamId() throws RemoteException;

    /**
     * @hide
     */
    public String getModelId() throws RemoteException;
}
