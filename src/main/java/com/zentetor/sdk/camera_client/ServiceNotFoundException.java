package com.zentetor.sdk.camera_client;

/**
 * This is thrown when the service cannot be found for some reason.
 */
public final class ServiceNotFoundException extends Exception {
    /**
     * This exception is checked, so callers of getService must handle a missing service
     * explicitly.
     */
    public ServiceNotFoundException(String error) {
        super(error);
    }
}
