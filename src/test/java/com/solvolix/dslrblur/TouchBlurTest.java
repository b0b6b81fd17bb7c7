/*
 * Exercises the touch blur editor on a red, blue and red photo. A finger stroke over a colour edge
 * uncovers the blurred layer only under the stroke. The seek bar changes the blur strength, and
 * the mosaic and gaussian buttons change what the uncovered layer shows. Done saves a PNG that
 * opens in the preview. open() waits until the view is as wide as the foreground bitmap, so view
 * pixels and bitmap pixels line up one to one.
 */
package com.solvolix.dslrblur;

import static com.solvolix.dslrblur.TestSupport.drag;
import static com.solvolix.dslrblur.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.solvolix.dslrblur.activities.green_BitmapUtils;
import com.solvolix.dslrblur.activities.green_BlurEffectActivity;
import com.solvolix.dslrblur.activities.green_PreviewActivity;
import com.solvolix.dslrblur.activities.green_TouchBlurView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Jobs 3 and 6: the touch blur editor and its save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchBlurTest {

    private green_BlurEffectActivity open() throws Exception {
        // A stripe width of 100 gives red for x 0 to 49, blue for 50 to 149 and red for 150 to
        // 199, so a colour edge sits at a quarter of the width.
        File photo = TestSupport.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "halves.png"), 100);
        green_BlurEffectActivity activity = TestSupport.edit(green_BlurEffectActivity.class, photo);
        // The loading dialog stays the latest dialog after it closes, so its title can still be
        // read.
        assertEquals("Loading..", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        green_TouchBlurView view = activity.touchBlurView;
        waitUntil(() -> view.getWidth() == view.foregroundbitmap.getWidth());
        return activity;
    }

    /**
     * A blurred pixel near the edge blends red and blue, so both channels rise above 40.
     */
    private static boolean mixed(int color) {
        return Color.red(color) > 40 && Color.blue(color) > 40;
    }

    /**
     * A sharp pixel is pure red or pure blue, within a margin of 15.
     */
    private static boolean sharp(int color) {
        return Color.red(color) > 240 && Color.blue(color) < 10 || Color.blue(color) > 240 && Color.red(color) < 10;
    }

    @Test
    public void strokeUncoversTheBlurOnlyWhereTheFingerWent() throws Exception {
        green_BlurEffectActivity activity = open();
        green_TouchBlurView view = activity.touchBlurView;
        int w = view.getWidth(), h = view.getHeight(), edge = w / 4;
        assertTrue(w > 260 && h > 260);
        Bitmap shown = green_BitmapUtils.getBitmapFromView(view);
        // Before any stroke, even a pixel beside the colour edge is sharp.
        assertTrue(sharp(shown.getPixel(edge - 3, h / 2)));

        // The finger stays down so the magnifier is still visible when it is inspected.
        drag(view, edge - 30, h / 2, edge + 30, h / 2, false);
        green_BitmapUtils.getBitmapFromView(view);
        ImageView magnifier = activity.findViewById(R.id.img_left);
        assertEquals(View.VISIBLE, ((View) magnifier.getParent()).getVisibility());
        assertEquals(200, magnifier.getDrawable().getIntrinsicWidth());
        // A move of zero length followed by a lift ends the same stroke, which hides the
        // magnifier's parent.
        drag(view, edge + 30, h / 2, edge + 30, h / 2, true);
        assertEquals(View.GONE, ((View) magnifier.getParent()).getVisibility());

        shown = green_BitmapUtils.getBitmapFromView(view);
        // Pixels under the stroke on both sides of the edge are blended, while points near the top
        // and bottom edges, far from the stroke, stay sharp.
        assertTrue(mixed(shown.getPixel(edge - 3, h / 2)));
        assertTrue(mixed(shown.getPixel(edge + 3, h / 2)));
        assertTrue(sharp(shown.getPixel(edge - 3, 10)));
        assertTrue(sharp(shown.getPixel(edge + 3, h - 10)));

        // Released at 0 the uncovered layer is sharp.
        SeekBar seek = activity.seek_blur;
        // The old reference lets the wait detect, by identity, when a new blurred layer is made.
        Bitmap blur25 = view.topBitmap;
        seek.setProgress(0);
        // setProgress alone does not call onStopTrackingTouch, so the test calls the listener
        // directly to release the bar.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitUntil(() -> view.topBitmap != blur25);
        assertTrue(sharp(green_BitmapUtils.getBitmapFromView(view).getPixel(edge - 3, h / 2)));

        // Mosaic at 7: each 7x7 cell under the stroke takes one colour, across the colour edge too.
        Bitmap unblurred = view.topBitmap;
        seek.setProgress(7);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitUntil(() -> view.topBitmap != unblurred);
        activity.img_mosaic.performClick();
        shown = green_BitmapUtils.getBitmapFromView(view);
        // Rounding down to a multiple of 7 finds the mosaic cell that holds the edge: with w 360,
        // edge is 90 and left is 84, so the cell spans x 84 to 90 across the colour change.
        int left = edge / 7 * 7, top = h / 2 / 7 * 7;
        // Confirms that the cell really straddles two colours in the photo, so a single colour
        // across it proves the mosaic.
        assertNotEquals(view.foregroundbitmap.getPixel(left, top), view.foregroundbitmap.getPixel(left + 6, top));
        for (int x = left; x < left + 7; x++) {
            for (int y = top; y < top + 7; y++) {
                assertEquals(shown.getPixel(left, top), shown.getPixel(x, y));
            }
        }

        // Gaussian mode blends again, so the mosaic cell is no longer uniform.
        activity.img_gaussian.performClick();
        shown = green_BitmapUtils.getBitmapFromView(view);
        assertTrue(mixed(shown.getPixel(edge - 1, h / 2)));
        assertNotEquals(shown.getPixel(left, top), shown.getPixel(left + 6, top));
    }

    @Test
    public void doneSavesTheEditedViewAndOpensThePreview() throws Exception {
        green_BlurEffectActivity activity = open();
        green_TouchBlurView view = activity.touchBlurView;
        int w = view.getWidth(), h = view.getHeight();
        drag(view, w / 4 - 30, h / 2, w / 4 + 30, h / 2, true);

        activity.findViewById(R.id.img_done).performClick();
        // Saving runs in the background, so the test waits for the preview intent to appear.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(green_PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertFalse(preview.getBooleanExtra("fromCreation", true));
        File saved = new File(preview.getStringExtra("imagePath"));
        // The PNG is written into a folder named after the app in external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)),
                saved.getParentFile());
        assertTrue(saved.getName().endsWith(".png"));

        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull(png);
        assertEquals(w, png.getWidth());
        assertEquals(h, png.getHeight());
        // The saved image keeps the stroke: blended at the edge mid-height and sharp near the top.
        assertTrue(mixed(png.getPixel(w / 4 - 3, h / 2)));
        assertTrue(sharp(png.getPixel(w / 4 - 3, 10)));
    }

    @Test
    public void unreadablePhotoAndFailedSaveAreReported() throws Exception {
        TestSupport.unreadablePhotoAndFailedSaveAreReported(green_BlurEffectActivity.class);
    }
}
