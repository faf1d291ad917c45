/*
 * Converts a row-major array of 16-bit values into a grayscale ARGB bitmap by scaling the given
 * min–max range linearly onto 0–255. Each fill overwrites the same output bitmap.
 */
package com.zentetor.sdk.lepton_video;

import android.graphics.Bitmap;

@SuppressWarnings({"unused", "WeakerAccess"})
public class LinearAgc {
    public final Bitmap output;

    public LinearAgc(int w, int h) {
        output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    public void fill(short minVal, short maxVal, short[] array) {
        // For min 1000 and max 2000 the scale is 0.256, so a value of 1500 maps to 128. When min
        // equals max, scale becomes infinite: pixels at min end up 0 through NaN, and pixels above
        // min clamp to 255.
        float scale = 256.0f / (maxVal - minVal);

        int w = output.getWidth();
        int h = output.getHeight();

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The array is indexed with the bitmap's width, so it must hold at least width
                // times height values in row-major order.
                float factor = scale * (array[w * y + x] - minVal);
                factor = (factor > 255.0f) ? 255.0f : factor;
                factor = (factor < 0.0f) ? 0.0f : factor;
                int val = 0xFF & (int) factor;
                // The same gray level goes into red, green and blue under full alpha.
                int px = 0xFF_00_00_00
                        | (val << 16)
                        | (val << 8)
                        | (val << 0);
                output.setPixel(x, y, px);
            }
        }
    }
}
