/*
 * Tests the shape blur editor through its activity and view fields, reading rendered pixels to
 * decide whether a spot shows the sharp or the blurred photo. Points are given in units of the
 * 200x200 photo, and scale maps them to view pixels once the view is as wide as the foreground.
 * The main test walks the editor in order: shapes load, the square is chosen, dragged and
 * switched, then the blur seek bar, the border toggle and tint, and the panel swap. A second test
 * pinches both cut-out views past each end of the scale range.
 */
package com.solvolix.dslrblur;

import static com.solvolix.dslrblur.TestSupport.drag;
import static com.solvolix.dslrblur.TestSupport.near;
import static com.solvolix.dslrblur.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.solvolix.dslrblur.activities.green_BitmapUtils;
import com.solvolix.dslrblur.activities.green_ShapeBlurView;
import com.solvolix.dslrblur.activities.green_ShapeEffectActivity;
import com.solvolix.dslrblur.activities.green_TemplateBlurView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Job 4: the shape blur editor, and the pinch scale clamp of both cut-out views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeEffectTest {

    /**
     * Set by the main test before sharpAt is used; sharpAt reads both view and scale.
     */
    private green_ShapeBlurView view;
    private float scale;

    /** True when the view shows the sharp photo at (x, y) of the 200x200 photo, false when the blur. */
    private boolean sharpAt(float x, float y) {
        // Renders the whole view and compares the pixel at the scaled point with the sharp
        // foreground and the blurred background.
        return TestSupport.sharpAt(green_BitmapUtils.getBitmapFromView(view), view.foregroundbitmap,
                view.backgroundImage, Math.round(x * scale), Math.round(y * scale));
    }

    @Test
    public void cutOutFollowsShapeDragSwitchSeekBarAndBorder() throws Exception {
        File photo = TestSupport.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "stripes.png"), 20);
        green_ShapeEffectActivity activity = TestSupport.edit(green_ShapeEffectActivity.class, photo);
        view = activity.shapeBlurView;
        // Both shape thumbnails must be present and the view laid out at the foreground's width
        // before scale is meaningful.
        waitUntil(() -> activity.linear_shapes.getChildCount() == 2 && view.getWidth() == view.foregroundbitmap.getWidth());
        // Photo units times scale give view pixels: with a 400-wide view, scale is 2, so (100,
        // 100) reads pixel (200, 200).
        scale = view.getWidth() / 200f;

        // The first shape, a circle: sharp inside, blurred outside.
        assertTrue(sharpAt(100, 100));
        assertFalse(sharpAt(20, 20));

        // The second, a square, reaches the corner.
        Bitmap circle = view.maskOverlay;
        // The old mask was kept so that the wait below ends once a new mask replaces it.
        activity.linear_shapes.getChildAt(1).performClick();
        waitUntil(() -> view.maskOverlay != circle);
        assertTrue(sharpAt(20, 20));

        // Dragged down by a tenth of the photo.
        assertTrue(sharpAt(100, 25));
        assertFalse(sharpAt(100, 195));
        // Moves 20 photo units down, a tenth of 200, which takes the square's top edge below y 25
        // and its bottom edge past y 195.
        drag(view, 100 * scale, 100 * scale, 100 * scale, 120 * scale, true);
        assertFalse(sharpAt(100, 25));
        assertTrue(sharpAt(100, 195));

        // Switch blurs the cut-out and sharpens the rest.
        activity.img_switch.performClick();
        assertFalse(sharpAt(100, 100));
        assertTrue(sharpAt(100, 25));

        // Adjust brings its panel; the seek bar at 0 then sharpens the part that is blurred now.
        activity.img_adjust.performClick();
        waitUntil(() -> activity.linear_adjust_options.getVisibility() == View.VISIBLE
                && activity.horizontal_shapes.getVisibility() == View.INVISIBLE);
        SeekBar seek = activity.findViewById(R.id.seek_blur);
        Bitmap blurred = view.bottomBitmap;
        seek.setProgress(0);
        // setProgress doesn't fire onStopTrackingTouch, so the listener is called directly, as the
        // end of a real drag would.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // bottomBitmap changes identity once the blur at the new strength is applied.
        waitUntil(() -> view.bottomBitmap != blurred);
        // With the blur at 0, the view's centre matches the sharp foreground within near's
        // tolerance.
        assertTrue(near(green_BitmapUtils.getBitmapFromView(view).getPixel(Math.round(100 * scale),
                Math.round(100 * scale)), view.foregroundbitmap.getPixel(Math.round(100 * scale), Math.round(100 * scale))));

        // The border on the square's left side: off, on again, then tinted.
        int bx = Math.round(15 * scale), by = Math.round(120 * scale);
        // Point (15, 120) in photo units lies on the square's left border after the drag.
        int on = green_BitmapUtils.getBitmapFromView(view).getPixel(bx, by);
        activity.img_enable_border.performClick();
        int off = green_BitmapUtils.getBitmapFromView(view).getPixel(bx, by);
        activity.img_enable_border.performClick();
        // Turning the border back on must restore exactly the first pixel.
        assertEquals(on, green_BitmapUtils.getBitmapFromView(view).getPixel(bx, by));
        // Colour item 2 tints the border, so that pixel must move away from its untinted value.
        activity.linear_colors.getChildAt(2).performClick();
        int tinted = green_BitmapUtils.getBitmapFromView(view).getPixel(bx, by);
        assertFalse(near(on, off));
        assertFalse(near(on, tinted));

        // The shape button swaps the panels back.
        activity.img_shape.performClick();
        waitUntil(() -> activity.horizontal_shapes.getVisibility() == View.VISIBLE
                && activity.linear_adjust_options.getVisibility() == View.INVISIBLE);
    }

    /** Two fingers moving apart from span to span * factor, in ten steps. */
    private static void pinch(View target, float span, float factor) {
        // Pointer 0 stays at x 0 and only pointer 1 moves, so the span is pointer 1's x; it grows
        // geometrically from span to span times factor, for example from 100 to 3000 for a factor
        // of 30.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = 100;
        }
        long down = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 100, 0));
        for (int step = 0; step <= 10; step++) {
            coords[1].x = span * (float) Math.pow(factor, step / 10f);
            // Step 0 adds the second finger, with its pointer index in the action bits; every
            // later step is a move.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            target.dispatchTouchEvent(MotionEvent.obtain(down, down + step, action, 2, properties, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void pinchScaleIsKeptBetweenATenthAndOneAndAHalf() {
        Context app = RuntimeEnvironment.getApplication();
        green_ShapeBlurView shape = new green_ShapeBlurView(app);
        green_TemplateBlurView template = new green_TemplateBlurView(app);

        // Spreading to 30 times the span goes far past the top and must stop at 1.5; shrinking
        // from 3000 to 100 then gives 1.5 / 30 = 0.05, which must stop at 0.1.
        pinch(shape, 100, 30);
        pinch(template, 100, 30);
        assertEquals(1.5f, shape.mScaleFactor, 0.001f);
        assertEquals(1.5f, template.mScaleFactor, 0.001f);

        pinch(shape, 3000, 1 / 30f);
        pinch(template, 3000, 1 / 30f);
        assertEquals(0.1f, shape.mScaleFactor, 0.001f);
        assertEquals(0.1f, template.mScaleFactor, 0.001f);
    }

    @Test
    public void unreadablePhotoAndFailedSaveAreReported() throws Exception {
        // The shared check is given this editor's class.
        TestSupport.unreadablePhotoAndFailedSaveAreReported(green_ShapeEffectActivity.class);
    }
}
