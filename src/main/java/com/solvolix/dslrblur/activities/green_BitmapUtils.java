package com.solvolix.dslrblur.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.Arrays;

/**
 * The bitmap work the editors share. Each method leaves src untouched and returns a new mutable
 * ARGB_8888 bitmap.
 */
public class green_BitmapUtils {

    /**
     * Blurs with two passes of a box blur in each direction, which comes close to a Gaussian. A
     * radius below 1 gives an unblurred copy.
     */
    public static Bitmap fastblur(Bitmap src, int radius) {
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, temp, width, height, radius, 1, width);
            boxBlur(temp, pixels, height, width, radius, width, 1);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel with the radius pixels on either side of it along a line, repeating the
     * edge pixel past the ends. Lines start lineStep apart and their pixels lie step apart.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int color = in[start + Math.max(0, Math.min(i, length - 1)) * step];
                a += color >>> 24;
                r += (color >> 16) & 0xff;
                g += (color >> 8) & 0xff;
                b += color & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
                int added = in[start + Math.min(i + radius + 1, length - 1) * step];
                int dropped = in[start + Math.max(i - radius, 0) * step];
                a += (added >>> 24) - (dropped >>> 24);
                r += ((added >> 16) & 0xff) - ((dropped >> 16) & 0xff);
                g += ((added >> 8) & 0xff) - ((dropped >> 8) & 0xff);
                b += (added & 0xff) - (dropped & 0xff);
            }
        }
    }

    /**
     * Fills each blockSize x blockSize cell with the colour of its centre pixel (of the part that
     * lies inside the bitmap). A blockSize below 1 gives an unchanged copy.
     */
    public static Bitmap getGridMosaic(Bitmap src, int blockSize) {
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        if (blockSize < 1) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int top = 0; top < height; top += blockSize) {
            int bottom = Math.min(top + blockSize, height);
            for (int left = 0; left < width; left += blockSize) {
                int right = Math.min(left + blockSize, width);
                int color = pixels[((top + bottom) / 2) * width + (left + right) / 2];
                for (int y = top; y < bottom; y++) {
                    Arrays.fill(pixels, y * width + left, y * width + right, color);
                }
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Draws the view into a bitmap of its own size, so the result holds what the view shows.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
