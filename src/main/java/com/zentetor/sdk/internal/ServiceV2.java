/*
 * Reaches the camera service through an ILeptonCameraService proxy built from a binder that is
 * looked up by reflection on the hidden ServiceManager under LeptonCameraManager.SERVICE. Each
 * interface method is then forwarded to the proxy unchanged, with RemoteException passed on to the
 * caller. tryGetService returns null when the class, the lookup method or the binder is missing,
 * which lets LeptonCameraServiceManager fall back to ServiceV1.
 */
package com.zentetor.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * Access to the service through the {@link ILeptonCameraService} binder interface.
 * To get the service, see {@link com.zentetor.sdk.camera_client.LeptonCameraServiceManager#getService(Context)}.
 */
public class ServiceV2 implements ILeptonCameraServiceInternal {
    private final ILeptonCameraService service;

    /**
     * Tries to get the service.
     * @param context Any context.
     * @return The service if it was found or null on failure.
     */
    @SuppressLint("PrivateApi")
    public static ILeptonCameraServiceInternal tryGetService(Context context) {
        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");

            Method getServiceMethod;

            // Fall back to getService where getServiceOrThrow is not available.
            try {
                // getServiceOrThrow is preferred where it exists; any exception from invoking
                // either lookup makes tryGetService return null.
                getServiceMethod = serviceManagerClass.getMethod("getServiceOrThrow", String.class);
            } catch(NoSuchMethodException e) {
                getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            }

            IBinder binder;

            try {
                binder = (IBinder)getServiceMethod.invoke(null, LeptonCameraManager.SERVICE);
            } catch(Exception e) {
                return null;
            }

            ILeptonCameraService service = null;

            // asInterface wraps the raw binder in a proxy; a null binder skips this and null is
            // returned.
            if(binder != null) service = ILeptonCameraService.Stub.asInterface(binder);

            if(service != null) return new ServiceV2(service);
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            // Reflection failures are printed and fall through to the null return, so the caller
            // can try the next version.
            e.printStackTrace();
        }

        return null;
    }

    private ServiceV2(ILeptonCameraService service) {
        this.service = service;
    }

    @Override
    public int open(IBinder token, String bundle) throws RemoteException {
        // The client token and bundle pass through unchanged; ServiceWrapper.tryOpen turns a
        // nonzero result into an exception.
        return this.service.open(token, bundle);
    }

    @Override
    public void release() throws RemoteException {
        this.service.release();
    }

    @Override
    public int getFrameStatus() throws RemoteException {
        return this.service.getFrameStatus();
    }

    @Override
    public int i2cWrite(int address, byte[] buf) throws RemoteException {
        return this.service.i2cWrite(address, buf);
    }

    @Override
    public byte[] i2cRead(int address, int wordsToRead) throws RemoteException {
        return this.service.i2cRead(address, wordsToRead);
    }

    @Override
    public byte[] readFrame() throws RemoteException {
        return this.service.readFrame();
    }

    @Override
    public int writeCalibrationData(byte[] buf) throws RemoteException {
        return this.service.writeCalibrationData(buf);
    }

    @Override
    public byte[] readCalibrationData() throws RemoteException {
        return this.service.readCalibrationData();
    }

    /**
     * NoSuchMethodError is declared because ServiceWrapper.getVisCamId catches it and returns -1
     * when the remote method is not present.
     */
    @Override
    public int getVisCamId() throws RemoteException, NoSuchMethodError {
        return this.service.getVisCamId();
    }

    @Override
    public String getModelId() throws RemoteException {
        return this.service.getModelId();
    }
}
