/*
 * Talks to the camera service through raw binder transactions on a binder found by reflection on
 * the hidden ServiceManager under one of two names. The name that answered is kept and written as
 * the interface token at the start of every parcel. Each call obtains a data and a reply Parcel,
 * writes the token and its arguments in a fixed layout, transacts with a fixed code, reads the
 * reply and recycles both parcels in finally. Opening and releasing map to power on and power off,
 * and calibration data passes through a zip file in the app's external files directory whose path
 * is sent to the service.
 */
package com.zentetor.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.zentetor.sdk.camera_client.ThermalCameraAccessException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ServiceV1 implements ILeptonCameraServiceInternal {
    /**
     * Used only to find the external files directory that holds the calibration zip.
     */
    private final Context context;
    private final IBinder binder;
    /**
     * Name of the service that answered the lookup; it is sent as the interface token of every
     * transaction.
     */
    private final String interfaceToken;

    /**
     * Power states given to setPower, which picks the transaction code from them; any other value
     * sends no transaction.
     */
    private final int LEPTON_POWER_OFF = 0;
    private final int LEPTON_POWER_ON = 1;
    /**
     * Null until the first readFrame; after that it is filled in place and the same array is
     * returned each time, so a frame held by a caller is overwritten by the next read.
     */
    private byte[] frameBuffer;

    /**
     * Tries to get the service.
     * @param context Any non-null context.
     * @return The service if it was found or null on failure.
     */
    @SuppressLint("PrivateApi")
    public static ServiceV1 tryGetService(Context context) {
        // First name tried; if the lookup returns null the second name is tried, and whichever
        // answers becomes the interface token.
        String token = "ThermalCameraService";
        IBinder binder = null;

        try {
            // ServiceManager is a hidden class, so it is reached by reflection; any reflection
            // failure leaves binder null and null is returned so the caller can try another
            // service version.
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);

            // The target is null because getService is a static method.
            binder = (IBinder)getServiceMethod.invoke(null, token);

            // Fall back to the alternative service name
            if(binder == null) {
                token = "LeptonCameraService";
                binder = (IBinder)getServiceMethod.invoke(null, token);
            }
        } catch(NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException ignored) {}

        if(binder != null) return new ServiceV1(context, binder, token);

        return null;
    }

    /**
     * Constructs a {@link ServiceV1} instance.
     * @param context Any non-null context.
     * @param binder The binder to the service.
     * @param token The interface token of the service.
     */
    private ServiceV1(Context context, IBinder binder, String token) {
        this.context = context;
        this.binder = binder;
        this.interfaceToken = token;
    }

    /**
     * Opens a thermal camera for access by powering it on.
     *
     * @return 0.
     * @throws RemoteException Thrown by the underlying service.
     */
    @Override
    public int open(IBinder token, String bundle) throws RemoteException {
        // The token and bundle are not used; opening only powers the sensor on, and since setPower
        // returns 0 or throws, the result is 0 whenever no exception escapes.
        return setPower(LEPTON_POWER_ON);
    }

    /**
     * Closes the thermal camera for access.
     *
     * @throws RemoteException Thrown by the underlying service.
     */
    @Override
    public void release() throws RemoteException {
        if (setPower(LEPTON_POWER_OFF) != 0)
            throw new ThermalCameraAccessException(ThermalCameraAccessException.SYSTEM_SERVICE_ERROR);
    }

    @Override
    public int getFrameStatus() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            // The token comes first, ahead of any arguments, matching the layout read on the
            // receiving side.
            data.writeInterfaceToken(interfaceToken);

            // The status is the first int of the reply; ServiceWrapper maps 1 to Ready, 0 to
            // NotReady and anything else to Error.
            binder.transact(/*getFrameStatus*/8, data, reply, 0);
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Writes data to the underlying I2C device.
     * If the buffer length is odd, the last byte is not sent.
     */
    @Override
    public int i2cWrite(int address, byte[] buf) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken(interfaceToken);

            // The address is sent as a null-terminated one-character string
            String addressStr = Character.toString((char)address) + '\0';
            data.writeString(addressStr);

            // Pack each pair of bytes into one little-endian 16-bit character
            StringBuilder builder = new StringBuilder();
            // Example: buf {0x34, 0x12, 0x78, 0x56} gives the chars 0x1234 and 0x5678; a 5-byte
            // buffer gives buf.length / 2 = 2 words, so the fifth byte is not sent.
            for(int i = 0; i < buf.length / 2; i++) {
                int val = (buf[i * 2] & 0xFF) | (buf[i * 2 + 1] << 8);
                builder.append((char)val);
            }
            data.writeString(builder.toString());

            // The word count follows the packed string; for a 5-byte buffer it is 2.
            data.writeInt(buf.length / 2); // Number of 16-bit words

            binder.transact(/*i2cWrite*/3, data, reply, 0);
            // The first reply int is the service's result code and is returned as is.
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public byte[] i2cRead(int address, int wordsToRead) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            data.writeInterfaceToken(interfaceToken);

            // The address uses the same one-character string encoding as i2cWrite.
            String addressStr = Character.toString((char)address) + '\0';
            data.writeString(addressStr);

            data.writeInt(wordsToRead);

            binder.transact(/*i2cRead*/4, data, reply, 0);
            // A short or long read is not accepted: if the reported count differs from the
            // requested one, null is returned and no data is read.
            int wordsRead = reply.readInt();

            if(wordsRead != wordsToRead) return null;

            // Two bytes per word, so 3 words give a 6-byte array.
            byte[] rv = new byte[wordsToRead << 1];

            // Each reply int carries up to two 16-bit words, little-endian
            for(int i = 0; i < rv.length; i += 4) {
                // Example with 3 words: the loop reads two ints; the first fills bytes 0 to 3 and
                // the second fills bytes 4 and 5.
                int val = reply.readInt();

                rv[i    ] = (byte)(val & 0xFF);
                rv[i + 1] = (byte)((val >> 8 ) & 0xFF);

                // When the word count is odd the last int carries only one word, so its upper 16
                // bits are not stored and the array bounds hold.
                if(i + 2 < rv.length) {
                    rv[i + 2] = (byte)((val >> 16) & 0xFF);
                    rv[i + 3] = (byte)((val >> 24) & 0xFF);
                }
            }

            return rv;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public byte[] readFrame() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(interfaceToken);

            // The reply carries the frame as a byte array; reading into the existing buffer needs
            // each frame to be as long as the first, since Parcel.readByteArray rejects a length
            // mismatch.
            binder.transact(/*readFrame*/7, data, reply, 0);

            // Reuse the frame buffer after the first read
            if (frameBuffer == null)
                frameBuffer = reply.createByteArray();
            else
                reply.readByteArray(frameBuffer);

            return frameBuffer;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Override
    public int writeCalibrationData(byte[] buf) throws RemoteException, IOException {
        // The bytes are written to the zip, the service is given its path, and the file is deleted
        // in finally whether or not the save succeeds.
        String zipPath = ServiceV1.getCameraFilesPath(this.context) + "cf.zip";

        Files.write(Paths.get(zipPath), buf);

        try {
            this.saveCalibration(zipPath);
            // 0 is returned once saveCalibration completes without an exception.
            return 0;
        } finally {
            new File(zipPath).delete();
        }
    }

    /**
     * Throws IOException for a null context or a missing external files directory, so calibration
     * calls fail before any transaction; the trailing slash lets callers append a file name.
     */
    private static final String getCameraFilesPath(Context context) throws IOException {
        if (context == null || context.getExternalFilesDir(null) == null)
            throw new IOException("External files directory unavailable");

        return context.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    @Override
    public byte[] readCalibrationData() throws RemoteException, IOException {
        // readCalibrationData reads this file right after copyCalibration returns and deletes it
        // in finally, so the service must have written it by then.
        String zipPath = ServiceV1.getCameraFilesPath(this.context) + "cf.zip";

        this.copyCalibration(zipPath);

        try {
            return Files.readAllBytes(Paths.get(zipPath));
        } finally {
            new File(zipPath).delete();
        }
    }

    @Override
    public int getVisCamId() {
        // The ID is chosen from the device model and manufacturer strings alone, without asking
        // the service; matching devices get 2 and all others get 0.
        if(Build.MODEL.contains("BV9") || (Build.MODEL.startsWith("Armor") && Build.MODEL.endsWith("9")) || Build.MANUFACTURER.equals("alps")) return 2;
        return 0;
    }

    /**
     * Not supported by this service version.
     */
    @Override
    public String getModelId() throws RemoteException {
        return null;
    }


    /**
     * Only the two power constants send a transaction; readException rethrows an exception the
     * service wrote into the reply, and otherwise 0 is returned.
     */
    private int setPower(int powerState) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(interfaceToken);

            if (powerState == LEPTON_POWER_ON)
                binder.transact(9, data, reply, 0);

            if (powerState == LEPTON_POWER_OFF)
                binder.transact(10, data, reply, 0);

            reply.readException();

            return 0;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Sends zipPath so the file exists for readCalibrationData to read once this returns.
     */
    private void copyCalibration(String zipPath) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(interfaceToken);

            // The path is sent as a byte array followed by a zero byte; saveCalibration uses the
            // same layout with a different transaction code.
            data.writeByteArray(zipPath.getBytes());
            data.writeByte((byte) 0);

            binder.transact(6, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * The file at zipPath must already hold the calibration bytes; writeCalibrationData writes it
     * before calling this.
     */
    private void saveCalibration(String zipPath) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(interfaceToken);

            data.writeByteArray(zipPath.getBytes());
            data.writeByte((byte) 0);

            binder.transact(5, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * The key is sent as UTF-8 bytes and a zero byte, and the reply byte array is decoded as
     * UTF-8, with a null array giving null.
     */
    private String getProperty(String key) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(interfaceToken);

            data.writeByteArray(key.getBytes(StandardCharsets.UTF_8));
            data.writeByte((byte) 0);

            binder.transact(2, data, reply, 0);
            byte[] res = reply.createByteArray();

            reply.readException();

            return res == null ? null : new String(res, StandardCharsets.UTF_8);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private void setProperty(String key, String value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(interfaceToken);

            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            data.writeByteArray(keyBytes);
            // The extra zero byte after the key is written only when its length is a multiple of
            // 4, e.g. for a 4-byte key but not a 5-byte key; the value always gets one.
            if ((keyBytes.length % 4) == 0)
                data.writeByte((byte) 0);

            byte[] valBytes = value.getBytes(StandardCharsets.UTF_8);
            data.writeByteArray(valBytes);
            data.writeByte((byte) 0);

            binder.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
