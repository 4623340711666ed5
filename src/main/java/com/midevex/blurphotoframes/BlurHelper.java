/*
 * Blurs a bitmap with two one-dimensional box-blur passes. blurLines keeps a sliding window sum
 * over each row and writes it into a scratch array. It then runs over each column of that array,
 * back into the first array. The result is copied into a new ARGB_8888 bitmap, and the input
 * bitmap is only read.
 */
package com.midevex.blurphotoframes;

import android.content.Context;
import android.graphics.Bitmap;

public class BlurHelper {

    // Returns a blurred copy of the bitmap: a box blur of the given radius, run across the rows and
    // then down the columns, with the edge pixels repeated past the borders.
    public static Bitmap fastblur(Context context, Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] rows = new int[pixels.length];
        // Row pass: height lines of width pixels, each line starting width apart, with neighbours
        // 1 apart.
        blurLines(pixels, rows, height, width, width, 1, radius);
        // Column pass: width lines of height pixels, each starting 1 apart, with neighbours width
        // apart. It reads the row results, so the two passes never overwrite their own input.
        blurLines(rows, pixels, width, height, 1, width, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    private static void blurLines(int[] in, int[] out, int lines, int length, int lineStep, int step, int radius) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++) {
                // Seeds the window for pixel 0. Indices below 0 clamp to it, so the edge pixel
                // counts radius + 1 times.
                add(sum, in[start + Math.min(Math.max(i, 0), length - 1) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (sum[0] / window) << 24 | (sum[1] / window) << 16
                        | (sum[2] / window) << 8 | sum[3] / window;
                // Slides the window one step: the pixel entering on the right is added and the one
                // leaving on the left is removed, both clamped into the line.
                add(sum, in[start + Math.min(i + radius + 1, length - 1) * step], 1);
                add(sum, in[start + Math.max(i - radius, 0) * step], -1);
            }
        }
    }

    /**
     * Channel 0 is alpha (bits 24-31) down to channel 3, blue; sign +1 adds a pixel and -1 removes
     * it.
     */
    private static void add(int[] sum, int color, int sign) {
        for (int channel = 0; channel < 4; channel++) {
            sum[channel] += sign * ((color >>> (24 - 8 * channel)) & 0xFF);
        }
    }
}
