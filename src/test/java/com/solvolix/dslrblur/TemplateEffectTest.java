/*
 * Drives the template blur editor on a 200x200 striped photo: it picks template shapes, drags the
 * cut-out, swaps which side is sharp and checks the saved PNG. Points are given in photo pixels
 * and turned into view pixels by scale. The sharpAt helpers compare the view's rendering at a
 * point with the sharp foreground and the blurred background there. The test must set view and
 * scale before any sharpAt call.
 */
package com.solvolix.dslrblur;

import static com.solvolix.dslrblur.TestSupport.drag;
import static com.solvolix.dslrblur.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvolix.dslrblur.activities.green_BitmapUtils;
import com.solvolix.dslrblur.activities.green_PreviewActivity;
import com.solvolix.dslrblur.activities.green_TemplateBlurView;
import com.solvolix.dslrblur.activities.green_TemplateEffectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Job 5 and its save: the template blur editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateEffectTest {

    /**
     * Set by the test once the editor has loaded and read by both sharpAt helpers.
     */
    private green_TemplateBlurView view;
    private float scale;

    /** True when the bitmap shows the sharp photo at (x, y) of the 200x200 photo, false when the blur. */
    private boolean sharpAt(Bitmap shown, float x, float y) {
        // Rounds after scaling: with scale 1.5, photo point (60, 175) is read at view pixel (90,
        // 263).
        return TestSupport.sharpAt(shown, view.foregroundbitmap, view.backgroundImage,
                Math.round(x * scale), Math.round(y * scale));
    }

    private boolean sharpAt(float x, float y) {
        // Renders the view as it is now, so each call sees the effect of any earlier click or
        // drag.
        return sharpAt(green_BitmapUtils.getBitmapFromView(view), x, y);
    }

    @Test
    public void templateCutOutFollowsTemplateDragAndSwitchAndIsSaved() throws Exception {
        File photo = TestSupport.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "stripes.png"), 20);
        green_TemplateEffectActivity activity = TestSupport.edit(green_TemplateEffectActivity.class, photo);
        view = activity.templateBlurView;
        // Waits for both template thumbnails and for layout at the foreground bitmap's width, so
        // scale describes the photo as shown.
        waitUntil(() -> activity.linear_shapes.getChildCount() == 2 && view.getWidth() == view.foregroundbitmap.getWidth());
        // The photo is 200 px wide, so 200 photo pixels span the whole view.
        scale = view.getWidth() / 200f;

        // The first template, a diamond.
        assertTrue(sharpAt(100, 100));
        // This lower-left point lies outside the diamond, so it shows the blur.
        assertFalse(sharpAt(60, 175));

        // The second, a triangle, reaches that point.
        Bitmap diamond = view.maskOverlay;
        activity.linear_shapes.getChildAt(1).performClick();
        waitUntil(() -> view.maskOverlay != diamond);
        assertTrue(sharpAt(60, 175));

        // Dragged down by a tenth of the photo.
        assertTrue(sharpAt(40, 133));
        assertFalse(sharpAt(100, 193));
        // Dragging from photo y 100 to y 120 moves the shape 20 px, a tenth of 200, so each
        // point's result now matches the point 20 px above it before the drag.
        drag(view, 100 * scale, 100 * scale, 100 * scale, 120 * scale, true);
        assertFalse(sharpAt(40, 133));
        assertTrue(sharpAt(100, 193));

        // After the swap the shape's inside is blurred and its outside sharp, so both earlier
        // results flip.
        activity.img_switch.performClick();
        assertFalse(sharpAt(100, 100));
        assertTrue(sharpAt(40, 133));

        activity.findViewById(R.id.img_done).performClick();
        // Peeking leaves the intent queued for getNextStartedActivity to take.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(green_PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The default of true means this passes only if the extra was sent as false.
        assertFalse(preview.getBooleanExtra("fromCreation", true));
        Bitmap png = BitmapFactory.decodeFile(preview.getStringExtra("imagePath"));
        assertEquals(view.getWidth(), png.getWidth());
        assertEquals(view.getHeight(), png.getHeight());
        // The saved PNG keeps the swapped state at the view's size.
        assertFalse(sharpAt(png, 100, 100));
        assertTrue(sharpAt(png, 40, 133));
    }

    @Test
    public void unreadablePhotoAndFailedSaveAreReported() throws Exception {
        TestSupport.unreadablePhotoAndFailedSaveAreReported(green_TemplateEffectActivity.class);
    }
}
