/*
 * Checks the pixel rules of green_BitmapUtils and the touch stroke threshold under Robolectric
 * with native graphics, so the bitmaps hold real pixels. halves gives a sharp red–blue edge that
 * fastblur should soften only near the edge. The mosaic test encodes each pixel's own x and y in
 * its red and green, and the stroke test reads the path bounds after small moves.
 */
package com.solvolix.dslrblur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.solvolix.dslrblur.activities.green_BitmapUtils;
import com.solvolix.dslrblur.activities.green_TouchBlurView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the editors rest on: blur, mosaic and the stroke rule. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurRulesTest {

    /** 60x20, red left of x = 30 and blue from it on. */
    private static Bitmap halves() {
        Bitmap bitmap = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 20; y++) {
                // The edge lies between columns 29 and 30, so the blur checks read pixels on
                // either side of it.
                bitmap.setPixel(x, y, x < 30 ? Color.RED : Color.BLUE);
            }
        }
        return bitmap;
    }

    /**
     * What every method of green_BitmapUtils must return when its size argument is below 1: a new,
     * mutable ARGB_8888 bitmap with the same pixels.
     */
    private static void assertUnblurredCopy(Bitmap src, Bitmap copy) {
        assertNotSame(src, copy);
        assertTrue(copy.isMutable());
        assertEquals(Bitmap.Config.ARGB_8888, copy.getConfig());
        assertTrue(src.sameAs(copy));
    }

    @Test
    public void fastblurMixesEdgesKeepsFlatAreasAndLeavesTheSource() {
        Bitmap src = halves();
        Bitmap blurred = green_BitmapUtils.fastblur(src, 5);
        // Comparing against a fresh halves() proves that fastblur left the source untouched.
        assertTrue(src.sameAs(halves()));
        assertTrue(blurred.isMutable());
        int edge = blurred.getPixel(29, 10);
        assertTrue(Color.red(edge) > 60 && Color.blue(edge) > 60);
        // Columns 2 and 57 are more than two passes of radius 5 (10 columns) from the edge, so
        // they stay pure; each column is uniform, so the vertical passes change nothing.
        assertEquals(Color.RED, blurred.getPixel(2, 0));
        assertEquals(Color.BLUE, blurred.getPixel(57, 19));

        // A larger radius reaches further from the edge.
        assertEquals(Color.RED, green_BitmapUtils.fastblur(src, 2).getPixel(24, 10));
        // Two passes of radius 2 reach only 4 columns, short of column 24, which is 6 from column
        // 30; radius 10 reaches 20 columns and brings blue in.
        assertTrue(Color.blue(green_BitmapUtils.fastblur(src, 10).getPixel(24, 10)) > 20);

        assertUnblurredCopy(src, green_BitmapUtils.fastblur(src, 0));
    }

    @Test
    public void gridMosaicGivesEachCellOneColourFromThatCell() {
        Bitmap src = Bitmap.createBitmap(23, 12, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 23; x++) {
            for (int y = 0; y < 12; y++) {
                // Red is 10 times x and green 20 times y, so a colour gives back the pixel it came
                // from: x up to 22 gives red up to 220, and y up to 11 gives green up to 220.
                src.setPixel(x, y, Color.rgb(x * 10, y * 20, 0));
            }
        }
        Bitmap mosaic = green_BitmapUtils.getGridMosaic(src, 5);
        // Cells start every 5 pixels, and the last column of cells is only 20..22 wide and the
        // last row only 10..11 high, so clipped cells are checked too.
        for (int left = 0; left < 23; left += 5) {
            for (int top = 0; top < 12; top += 5) {
                int color = mosaic.getPixel(left, top);
                int x = Color.red(color) / 10, y = Color.green(color) / 20;
                // Decoding the colour proves it came from inside the same cell; for the cell at
                // left 20, the centre x is (20 + 23) / 2 = 21.
                assertTrue(x >= left && x < left + 5 && y >= top && y < top + 5);
                for (int i = left; i < Math.min(left + 5, 23); i++) {
                    for (int j = top; j < Math.min(top + 5, 12); j++) {
                        assertEquals(color, mosaic.getPixel(i, j));
                    }
                }
            }
        }
        assertUnblurredCopy(src, green_BitmapUtils.getGridMosaic(src, 0));
    }

    @Test
    public void strokeDropsMovesUnderFourPixels() {
        green_TouchBlurView view = new green_TouchBlurView(RuntimeEnvironment.getApplication());
        long now = SystemClock.uptimeMillis();
        RectF bounds = new RectF();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 53, 53, 0));
        // The second argument asks for exact bounds, so curve control points don't widen the box.
        view.mPath.computeBounds(bounds, true);
        // A move of 3 on each axis is dropped even though its straight-line length is about 4.2,
        // so the under-four threshold is checked per axis.
        assertEquals(50f, bounds.right, 0.01f);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 54, 50, 0));
        view.mPath.computeBounds(bounds, true);
        // The right bound of 52 is midway between 50 and 54.
        assertEquals(52f, bounds.right, 0.01f);
    }
}
