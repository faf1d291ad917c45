package com.zentetor.sdk.internal;

import android.content.Context;
import android.os.IBinder;

/**
 * ServiceV3 obtains this through Context.getSystemService(SERVICE). Its methods mirror
 * ILeptonCameraServiceInternal one for one, without checked exceptions.
 */
public final class LeptonCameraManager {
    /**
     * The same name is used for getSystemService and for the ServiceManager lookup in ServiceV2.
     */
    public static final String SERVICE = "flir.lepton_camera_service";

    public LeptonCameraManager(Context context, ILeptonCameraService service) { return; }
    public int open(IBinder binder, String bundle) { return 0; }
    public void release() { return; }
    public int getFrameStatus() { return 0; }
    public int i2cWrite(int address, byte[] buf) { return 0; }
    public byte[] i2cRead(int address, int wordsToRead) { return null; }
    public byte[] readFrame() { return null; }
    public int writeCalibrationData(byte[] buf) { return 0; }
    public byte[] readCalibrationData() { return null; }
    public int getVisCamId() { return 0; }
    public String getModelId() { return null; }
}
