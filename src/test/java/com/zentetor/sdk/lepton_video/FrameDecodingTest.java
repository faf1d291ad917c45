/*
 * Checks the two decoding steps the example chains: Lepton2FrameReader.readFrame turning a raw
 * frame into pixel values with their min and max, and LinearAgc.fill mapping that range onto a
 * grey bitmap.
 */
package com.zentetor.sdk.lepton_video;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameDecodingTest {
    @Test
    public void readFramePlacesBigEndianPixelsAfterRowHeader() {
        byte[] frame = new byte[Lepton2FrameReader.HEIGHT * Lepton2FrameReader.LEPTON_ROW_BYTE_LENGTH];
        for (int y = 0; y < Lepton2FrameReader.HEIGHT; y++) {
            int row = y * Lepton2FrameReader.LEPTON_ROW_BYTE_LENGTH;
            frame[row] = (byte) 0xFF; // the 4 leading bytes are not pixels
            for (int x = 0; x < Lepton2FrameReader.WIDTH; x++) {
                // 8000 + 100y + x makes each value name its place; the last pixel, at y = 59 and x
                // = 79, is 13979, so these assertions also pin HEIGHT at 60 and WIDTH at 80.
                int value = 8000 + 100 * y + x;
                frame[row + 4 + 2 * x] = (byte) (value >> 8);
                frame[row + 5 + 2 * x] = (byte) value;
            }
        }

        Lepton2FrameReader reader = new Lepton2FrameReader();
        reader.readFrame(frame);

        assertEquals(8000, reader.array[0]);
        assertEquals(8000 + 100 + 2, reader.array[Lepton2FrameReader.WIDTH + 2]);
        assertEquals(8000 + 5900 + 79, reader.array[reader.array.length - 1]);
        assertEquals(8000, reader.getLastMin());
        assertEquals(8000 + 5900 + 79, reader.getLastMax());
    }

    @Test
    public void fillMapsRangeToGreyAndClamps() {
        LinearAgc agc = new LinearAgc(5, 1);
        // The range is 100 to 356: 228 is its midpoint and gives 0x80, while 50 below the range
        // and 1000 above it clamp to black and white.
        agc.fill((short) 100, (short) 356, new short[] {100, 228, 356, 50, 1000});

        Bitmap out = agc.output;
        assertEquals(0xFF000000, out.getPixel(0, 0));
        assertEquals(0xFF808080, out.getPixel(1, 0));
        assertEquals(0xFFFFFFFF, out.getPixel(2, 0));
        assertEquals(0xFF000000, out.getPixel(3, 0));
        assertEquals(0xFFFFFFFF, out.getPixel(4, 0));
    }
}
