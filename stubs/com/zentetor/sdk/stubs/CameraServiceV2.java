/*
 * Stand-in, for tests and the example only: the phone's thermal camera system service behind the
 * ILeptonCameraService binder interface (protocol V2, and V3 through LeptonCameraManager).
 */
package com.zentetor.sdk.stubs;

import android.os.IBinder;

import com.zentetor.sdk.internal.ILeptonCameraService;

class CameraServiceV2 extends ILeptonCameraService.Stub {
    private final ThermalCameraDevice device;

    CameraServiceV2(ThermalCameraDevice device) {
        this.device = device;
    }

    @Override
    public int open(IBinder token, String bundle) {
        return device.open(token);
    }

    @Override
    public void release() {
        device.release();
    }

    @Override
    public int getFrameStatus() {
        return device.getFrameStatus();
    }

    @Override
    public int i2cWrite(int address, byte[] buf) {
        return device.i2cWrite(address, buf);
    }

    @Override
    public byte[] i2cRead(int address, int wordsToRead) {
        return device.i2cRead(address, wordsToRead);
    }

    @Override
    public byte[] readFrame() {
        return device.readFrame();
    }

    @Override
    public int writeCalibrationData(byte[] buf) {
        return device.writeCalibrationData(buf);
    }

    @Override
    public byte[] readCalibrationData() {
        return device.readCalibrationData();
    }

    @Override
    public int getVisCamId() {
        return device.getVisCamId();
    }

    @Override
    public String getModelId() {
        return device.getModelId();
    }
}
