/*
 * Stand-in, for tests and the example only: the phone's oldest thermal camera system service, a
 * raw binder that speaks protocol V1 with hand-built Parcels and transaction codes.
 */
package com.zentetor.sdk.stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class CameraServiceV1 extends Binder {
    private final ThermalCameraDevice device;
    private final String interfaceToken;

    CameraServiceV1(ThermalCameraDevice device, String interfaceToken) {
        this.device = device;
        this.interfaceToken = interfaceToken;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 3 || code > 10) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(interfaceToken);
        try {
            switch (code) {
                case 3: { // i2cWrite: address string, string of 16-bit words, word count
                    int address = data.readString().charAt(0);
                    String words = data.readString();
                    byte[] buf = new byte[2 * data.readInt()];
                    for (int i = 0; i < buf.length / 2; i++) {
                        buf[2 * i] = (byte) words.charAt(i);
                        buf[2 * i + 1] = (byte) (words.charAt(i) >> 8);
                    }
                    reply.writeInt(device.i2cWrite(address, buf));
                    break;
                }
                case 4: { // i2cRead: address string, word count; replies the count, then two words an int
                    int address = data.readString().charAt(0);
                    int count = data.readInt();
                    byte[] buf = device.i2cRead(address, count);
                    if (buf == null) {
                        reply.writeInt(-1);
                        break;
                    }
                    reply.writeInt(count);
                    for (int i = 0; i < buf.length; i += 4) {
                        int low = (buf[i] & 0xFF) | (buf[i + 1] & 0xFF) << 8;
                        int high = i + 2 < buf.length ? (buf[i + 2] & 0xFF) | (buf[i + 3] & 0xFF) << 8 : 0;
                        reply.writeInt(low | high << 16);
                    }
                    break;
                }
                case 5: // save the calibration from the file at the path sent
                    device.writeCalibrationData(Files.readAllBytes(path(data)));
                    reply.writeNoException();
                    break;
                case 6: // copy the calibration to the file at the path sent
                    Files.write(path(data), device.readCalibrationData());
                    reply.writeNoException();
                    break;
                case 7:
                    reply.writeByteArray(device.readFrame());
                    break;
                case 8:
                    reply.writeInt(device.getFrameStatus());
                    break;
                case 9: // power on
                    device.open(this);
                    reply.writeNoException();
                    break;
                case 10: // power off
                    device.release();
                    reply.writeNoException();
                    break;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    private static Path path(Parcel data) {
        return Paths.get(new String(data.createByteArray()));
    }
}
