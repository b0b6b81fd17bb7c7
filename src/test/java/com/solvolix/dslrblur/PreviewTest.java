/*
 * Checks the preview activity with real image files. Share must hand out a content URI from the
 * app's provider whose bytes match the file. Delete must remove the file and return home with
 * CLEAR_TOP, and back from a creation must only finish. The two ad tests differ only in network
 * state: online, a progress dialog shows and closes between 2.9 and 3.1 s and one banner view is
 * added; with no active network, neither appears.
 */
package com.solvolix.dslrblur;

import static android.os.Looper.getMainLooper;
import static com.solvolix.dslrblur.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.LinearLayout;

import com.facebook.ads.AdView;
import com.solvolix.dslrblur.activities.green_PreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 7 and 9: the preview's show, share, delete and back, and its ads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetFileProviderFolders();
    }

    /**
     * Opens the preview with the same two extras home passes, through the full setup lifecycle.
     */
    private green_PreviewActivity open(File image, boolean fromCreation) {
        Intent intent = new Intent(app, green_PreviewActivity.class)
                .putExtra("imagePath", image.getPath()).putExtra("fromCreation", fromCreation);
        return Robolectric.buildActivity(green_PreviewActivity.class, intent).setup().get();
    }

    @Test
    public void showsSharesDeletesAndGoesBack() throws Exception {
        File image = TestSupport.photo(new File(Environment.getExternalStorageDirectory(),
                app.getString(R.string.app_name) + "/1000.png"), 40);
        green_PreviewActivity activity = open(image, false);
        // Share is tried only once the image is on screen.
        waitUntil(() -> activity.img_preview.getDrawable() != null);

        activity.findViewById(R.id.img_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority must be the app's own provider, so the receiving app reads through a
        // content URI rather than a raw file path.
        assertEquals(app.getPackageName() + ".provider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            // Reading through the resolver proves that the URI maps back to this exact file.
            assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
        }

        activity.findViewById(R.id.img_delete).performClick();
        assertFalse(image.exists());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(green_CAMERA_FirstActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP brings forward the home already in the stack instead of stacking a second one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The file was deleted above, so it is written again before the second preview.
        green_PreviewActivity fromCreations = open(TestSupport.photo(image, 40), true);
        fromCreations.findViewById(R.id.img_back).performClick();
        assertTrue(fromCreations.isFinishing());
        // From creations, back only finishes; no new activity is started.
        assertNull(shadowOf(fromCreations).getNextStartedActivity());
    }

    @Test
    public void onlineTheAdDialogClosesOnTheStandInsErrorAndABannerIsAdded() throws Exception {
        File image = TestSupport.photo(new File(app.getCacheDir(), "image.png"), 40);
        green_PreviewActivity activity = open(image, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // When online, the dialog is already showing right after setup.
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        LinearLayout banner = activity.findViewById(R.id.banner_container);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // It still shows at 2900 ms and has closed by 3100 ms, so it closes around the 3 s mark.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(dialog.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offlineThereIsNoAdDialogAndNoBanner() throws Exception {
        File image = TestSupport.photo(new File(app.getCacheDir(), "image.png"), 40);
        // Clears the active network, so ConnectivityManager reports none.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        green_PreviewActivity activity = open(image, false);
        // Idles past the point where the online dialog closed, so a late dialog would still be
        // caught here.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.banner_container)).getChildCount());
    }
}
