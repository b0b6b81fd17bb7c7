package com.solvolix.dslrblur;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Photos, waits and drags that the tests share. */
class TestSupport {

    /** Writes a 200x200 PNG of vertical stripes, stripe px wide, red and blue by turns, centred on multiples of stripe. */
    static File photo(File file, int stripe) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, ((x + stripe / 2) / stripe) % 2 == 0 ? Color.RED : Color.BLUE);
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * FileProvider keeps the folders it maps in a static cache, but each Robolectric test has
     * folders of its own: tests that share files through it start from an empty cache.
     */
    static void forgetFileProviderFolders() throws ReflectiveOperationException {
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper, letting background work go on, until the condition holds (20 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the editor on the file as its "imagePath" and runs it until its loading dialog closes. */
    static <T extends Activity> T edit(Class<T> editor, File file) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        T activity = Robolectric.buildActivity(editor, new Intent(app, editor).putExtra("imagePath", file.getPath()))
                .setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil(() -> !loading.isShowing());
        return activity;
    }

    /**
     * A file that is no photo closes the editor, and Done with a file standing where the app's
     * folder goes opens no preview: each says so.
     */
    static void unreadablePhotoAndFailedSaveAreReported(Class<? extends Activity> editor) throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir(), notes = new File(cache, "notes.txt");
        Files.write(notes.toPath(), "no photo".getBytes());
        assertTrue(edit(editor, notes).isFinishing());
        assertEquals("The photo could not be opened", ShadowToast.getTextOfLatestToast());

        Activity activity = edit(editor, photo(new File(cache, "stripes.png"), 20));
        assertTrue(new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)).createNewFile());
        activity.findViewById(R.id.img_done).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        waitUntil(() -> !saving.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("The image could not be saved", ShadowToast.getTextOfLatestToast());
    }

    /** A finger put down at (x0, y0), moved to (x1, y1) in ten steps, then lifted unless up is false. */
    static void drag(View view, float x0, float y0, float x1, float y1, boolean up) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        if (up) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 11, MotionEvent.ACTION_UP, x1, y1, 0));
        }
    }

    /**
     * True when shown has the sharp photo's pixel at (x, y), false when it has the blurred one's;
     * the two must differ there.
     */
    static boolean sharpAt(Bitmap shown, Bitmap photo, Bitmap blurred, int x, int y) {
        int sharp = photo.getPixel(x, y), blur = blurred.getPixel(x, y);
        assertFalse(near(sharp, blur));
        assertTrue(near(shown.getPixel(x, y), sharp) || near(shown.getPixel(x, y), blur));
        return near(shown.getPixel(x, y), sharp);
    }

    /** True when each colour channel of a and b is within 8 of the other's. */
    static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) <= 8 && Math.abs(Color.green(a) - Color.green(b)) <= 8
                && Math.abs(Color.blue(a) - Color.blue(b)) <= 8;
    }
}
