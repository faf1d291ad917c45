/*
 * Checks the code-to-exception rules without any camera: ThermalCameraAccessException has a
 * message only for its four known reasons but keeps any reason, LeptonResult.fromCode maps known
 * codes and rejects others, and LeptonSDKException turns its code into a LeptonResult.
 */
package com.zentetor.sdk.lepton_i2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zentetor.sdk.camera_client.ThermalCameraAccessException;

import org.junit.Test;

public class ErrorRulesTest {
    @Test
    public void errorsCarryTheirReasonsAndResults() {
        assertEquals("Unknown error", new ThermalCameraAccessException(ThermalCameraAccessException.UNKNOWN_ERROR).getMessage());
        assertEquals("Error communicating with the system service",
                new ThermalCameraAccessException(ThermalCameraAccessException.SYSTEM_SERVICE_ERROR).getMessage());
        assertEquals("The device is currently in use", new ThermalCameraAccessException(ThermalCameraAccessException.DEVICE_IN_USE).getMessage());
        assertEquals("The device is currently in error state", new ThermalCameraAccessException(ThermalCameraAccessException.DEVICE_ERROR).getMessage());
        ThermalCameraAccessException unknown = new ThermalCameraAccessException(7);
        // An unknown reason still builds an exception, with only its message null, so callers
        // cannot count on getMessage being set.
        assertNull(unknown.getMessage());
        assertEquals(7, unknown.getReason());

        assertEquals(LeptonResult.OK, LeptonResult.fromCode(0));
        assertEquals(LeptonResult.TIMEOUT_ERROR, LeptonResult.fromCode(-109));
        assertThrows(IllegalArgumentException.class, () -> LeptonResult.fromCode(-12));

        assertEquals(LeptonResult.COMM_ERROR_READING_COMM, new LeptonSDKException(-111).result);
    }
}
