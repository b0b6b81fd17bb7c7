/*
 * Drives the home activity under Robolectric. Gallery and camera results must end in the editor
 * that the dialog item names, and that editor must be given a file holding the same bytes. The
 * creations grid must list saved images newest first, open the preview on a tap and refresh on
 * resume. choose clicks a dialog item and returns the path the started editor receives, so the
 * tests compare file contents rather than paths.
 */
package com.solvolix.dslrblur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import com.solvolix.dslrblur.activities.green_BlurEffectActivity;
import com.solvolix.dslrblur.activities.green_PreviewActivity;
import com.solvolix.dslrblur.activities.green_ShapeEffectActivity;
import com.solvolix.dslrblur.activities.green_TemplateEffectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/** Jobs 2 and 8: opening a photo in the chosen editor, and My creations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetFileProviderFolders();
    }

    /** Chooses editor number item in the dialog and returns the photo path the editor is given. */
    private String choose(Activity home, int item, Class<?> editor) {
        // Clicks the item in the most recent dialog, which chooseEditor opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent started = shadowOf(home).getNextStartedActivity();
        // The started component must be the expected editor, because the dialog index maps into
        // home's editors array.
        assertEquals(editor.getName(), started.getComponent().getClassName());
        return started.getStringExtra("imagePath");
    }

    @Test
    public void galleryOrCameraPhotoOpensInTheChosenEditor() throws Exception {
        Activity home = Robolectric.buildActivity(green_CAMERA_FirstActivity.class).setup().get();
        // The photo sits under external storage, so it is a different file from the cache copy
        // that home makes.
        File photo = TestSupport.photo(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png"), 40);
        byte[] bytes = Files.readAllBytes(photo.toPath());
        // A content URI for the photo, as a gallery app would return; home reads it through the
        // content resolver.
        Uri picked = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", photo);
        Class<?>[] editors = {green_BlurEffectActivity.class, green_ShapeEffectActivity.class,
                green_TemplateEffectActivity.class};
        // One round per editor, so every dialog index is checked against the class it opens.
        for (int i = 0; i < 3; i++) {
            home.findViewById(R.id.img_gallery).performClick();
            Intent pick = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
            // Byte-for-byte equality shows that the copy into the app's file is complete.
            assertArrayEquals(bytes, Files.readAllBytes(new File(choose(home, i, editors[i])).toPath()));
        }

        // A cancelled pick opens nothing.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog was recorded just before this cancelled pick, so the check below
        // proves that no new dialog appeared.
        home.findViewById(R.id.img_gallery).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        // The pick intent itself was already taken by getNextStartedActivity, so null means
        // nothing else started.
        assertNull(shadowOf(home).getNextStartedActivity());

        // The camera writes into the file behind EXTRA_OUTPUT.
        home.findViewById(R.id.img_camera).performClick();
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes the bytes through the EXTRA_OUTPUT URI as a camera app would, so home must then
        // read them from its capture file.
        try (OutputStream out = app.getContentResolver().openOutputStream(
                capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(bytes);
        }
        // The result data is null here, which home must accept for the camera request.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(bytes, Files.readAllBytes(new File(choose(home, 0, green_BlurEffectActivity.class)).toPath()));
    }

    @Test
    public void myCreationsListsSavedImagesNewestFirstAndOpensThePreview() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        // The names sort in the same order as the times, but the grid must order by lastModified:
        // newer is set to 2 000 000 ms and older to 1 000 000.
        File older = TestSupport.photo(new File(folder, "1000.png"), 40);
        File newer = TestSupport.photo(new File(folder, "2000.png"), 40);
        older.setLastModified(1_000_000);
        newer.setLastModified(2_000_000);
        ActivityController<green_CAMERA_FirstActivity> controller =
                Robolectric.buildActivity(green_CAMERA_FirstActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.grid_creations);
        assertEquals(2, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());
        // Item 0 must be the newer file's path.
        assertEquals(newer.getPath(), grid.getAdapter().getItem(0));

        // A null view works because the listener uses only the parent and the position.
        grid.performItemClick(null, 0, 0);
        Intent preview = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(green_PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(newer.getPath(), preview.getStringExtra("imagePath"));
        assertTrue(preview.getBooleanExtra("fromCreation", false));

        // Deleting the file and then cycling pause and resume checks that onResume rebuilds the
        // grid, not only creation.
        newer.delete();
        controller.pause().resume();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(older.getPath(), grid.getAdapter().getItem(0));
    }
}
