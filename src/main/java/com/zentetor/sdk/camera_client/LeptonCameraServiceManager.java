package com.zentetor.sdk.camera_client;

import android.content.Context;
import android.util.Log;

import com.zentetor.sdk.internal.ILeptonCameraServiceInternal;
import com.zentetor.sdk.internal.ServiceV1;
import com.zentetor.sdk.internal.ServiceV2;
import com.zentetor.sdk.internal.ServiceV3;
import com.zentetor.sdk.internal.ServiceWrapper;

import org.jetbrains.annotations.NotNull;

/**
 * Manages the service. Currently only supports {@link #getService(Context)}
 */
public final class LeptonCameraServiceManager {
    /**
     * Gets the service.
     * @param context Any context.
     * @return The service.
     * @throws ServiceNotFoundException If the service cannot be found.
     */
    @NotNull
    public static LeptonCameraService getService(Context context) throws ServiceNotFoundException {
        Log.d(LeptonCameraServiceManager.class.getName(), "getService");

        ILeptonCameraServiceInternal internalService = null;

        // Versions are tried newest first: V3, then V2, then V1. The first non-null result is
        // used, and the later versions are never queried.
        if(internalService == null) internalService = ServiceV3.tryGetService(context);
        if(internalService == null) internalService = ServiceV2.tryGetService(context);
        if(internalService == null) internalService = ServiceV1.tryGetService(context);

        if(internalService == null) throw new ServiceNotFoundException("Error loading service");

        // The wrapper opens the camera in its constructor, so this can also throw the unchecked
        // ThermalCameraAccessException or SecurityException.
        return new ServiceWrapper(internalService);
    }
}
