package com.zentetor.sdk.camera_client;

import com.zentetor.sdk.lepton_i2c.I2CInterface;

/**
 * A low level interface to the underlying camera service.
 *
 * To obtain an instance of this, use {@link LeptonCameraServiceManager#getService(Context)}
 */
public interface LeptonCameraService {
    /**
     * ServiceWrapper maps raw status 1 to Ready, 0 to NotReady and every other value to Error. A
     * null result means the service could not be reached.
     */
    enum FrameStatus {
        Error,
        NotReady,
        Ready
    }

    /**
     * Releases access to the camera. If this is not called, the camera will remain opened and therefore inaccessible for other apps.
     */
    void release();

    /**
     * Gets the frame status.
     * @return The frame status.
     */
    FrameStatus getFrameStatus();

    /**
     * Gets the I2C interface, which can be used to communicate directly with the underlying sensor.
     * @return The I2C interface.
     */
    I2CInterface getI2C();

    /**
     * Reads a frame.
     * @return The frame itself.
     */
    byte[] readFrame();

    /**
     * Writes calibration data to the underlying hardware.
     * @param buf The calibration data.
     * @return 0 on success.
     */
    int writeCalibrationData(byte[] buf);

    /**
     * Reads calibration data from the underlying hardware.
     * @return The calibration data.
     */
    byte[] readCalibrationData();

    /**
     * Detects a visual camera, if supported.
     * @return An integer identifier of the underlying camera. The mapping between integers and camera IDs is defined by the underlying device.
     */
    int getVisCamId();
}
