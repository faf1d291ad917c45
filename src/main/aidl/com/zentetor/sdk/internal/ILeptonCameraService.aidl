package com.zentetor.sdk.internal;

/**
 * The phone's thermal camera system service, as registered in ServiceManager under
 * LeptonCameraManager.SERVICE. ServiceV2 talks to it directly, and LeptonCameraManager wraps it.
 */
interface ILeptonCameraService {
    int open(IBinder token, String bundle);
    void release();
    int getFrameStatus();
    int i2cWrite(int address, in byte[] buf);
    byte[] i2cRead(int address, int wordsToRead);
    byte[] readFrame();
    int writeCalibrationData(in byte[] buf);
    byte[] readCalibrationData();
    int getVisCamId();
    String getModelId();
}
