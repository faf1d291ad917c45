package com.zentetor.sdk.camera_client;

/**
 * An error to be thrown when a thermal camera cannot be accessed for some reason.
 */
public class ThermalCameraAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * The underlying reason, as an integer. See constants in this class.
     */
    private final int reason;

    /**
     * There was an unknown error.
     */
    public static final int UNKNOWN_ERROR = 0;
    /**
     * There was an error communicating with the system service.
     */
    public static final int SYSTEM_SERVICE_ERROR = 1;
    /**
     * The camera is currently in use.
     */
    public static final int DEVICE_IN_USE = 2;
    /**
     * The camera is currently in an error state.
     */
    public static final int DEVICE_ERROR = 3;

    /**
     * Constructs a new {@link ThermalCameraAccessException} with the specified {@link #reason}. The {@link #getMessage()} will return the {@link #reason} in a human-readable string form.
     * @param reason The {@link #reason} for the exception.
     */
    public ThermalCameraAccessException(int reason) {
        // The message is derived from the reason. A reason outside the four constants gives a null
        // message, but the reason is still stored.
        super(getDefaultMessage(reason));
        this.reason = reason;
    }

    /**
     * Constructs a new {@link ThermalCameraAccessException} with the specified {@link #reason} and cause. The {@link #getMessage()} will return the {@link #reason} in a human-readable string form.
     * @param reason The {@link #reason} for the exception.
     * @param cause The inner exception to wrap.
     */
    public ThermalCameraAccessException(int reason, Throwable cause) {
        // This uses the same message mapping as the single-argument constructor, and keeps the
        // cause for getCause().
        super(getDefaultMessage(reason), cause);
        this.reason = reason;
    }

    /**
     * Gets the underlying reason for the exception, as an integer. These constants are defined in this class, and should always be compared against the definitions provided internally rather than any hardcoded constant.
     * @return The underlying reason for the exception, as an integer.
     */
    public final int getReason() { return reason; }

    /**
     * Maps each reason constant to its fixed text. Any other value yields null rather than a
     * generic string.
     */
    private static String getDefaultMessage(int reason) {
        switch(reason) {
            case UNKNOWN_ERROR:
                return "Unknown error";
            case SYSTEM_SERVICE_ERROR:
                return "Error communicating with the system service";
            case DEVICE_IN_USE:
                return "The device is currently in use";
            case DEVICE_ERROR:
                return "The device is currently in error state";
            // An unmapped reason such as 7 reaches this branch, so getMessage() returns null for
            // it.
            default:
                return null;
        }
    }
}
