/*
 * Unpacks a raw frame of 164-byte rows into an 80 by 60 array of 16-bit pixel values and records
 * the minimum and maximum seen. The caller reuses the public array, which each readFrame
 * overwrites.
 */
package com.zentetor.sdk.lepton_video;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Lepton2FrameReader {
    public static final int LEPTON_ROW_BYTE_LENGTH = 164;

    public static final int WIDTH = 80;

    public static final int HEIGHT = 60;

    public final short[] array;
    private short lastMin;
    private short lastMax;

    public Lepton2FrameReader() {
        array = new short[WIDTH * HEIGHT];
    }

    public short getLastMin() {
        return lastMin;
    }

    public short getLastMax() {
        return lastMax;
    }

    public void readFrame(byte[] frame) {
        // Find max and min value to do the AGC
        lastMin = Short.MAX_VALUE;
        // lastMax starts at 0, so a frame whose every value is negative as a short leaves it at 0.
        lastMax = 0;

        for (int y = 0; y < HEIGHT; ++y) {
            for (int x = 0; x < WIDTH; ++x) {
                // Each row has 4 leading bytes and then 80 two-byte pixels; for y=1, x=2 the
                // offset is 164+4+4 = 172.
                int offset = LEPTON_ROW_BYTE_LENGTH * y + 2 * x + 4;
                int low = 0xFF & frame[offset + 1];
                int high = 0xFF & frame[offset];
                // The high byte comes first: bytes 0x12 then 0x34 give 0x1234, which is 4660.
                short value = (short) (high << 8 | low);
                array[WIDTH * y + x] = value;

                if (value < lastMin) {
                    lastMin = value;
                }
                if (value > lastMax) {
                    lastMax = value;
                }
            }
        }
    }
}
