/*
 * Starts the photo flow from the home screen and lists the saved creations. A gallery pick or a
 * camera capture each ends in onActivityResult, which turns the result into a file path in the
 * cache directory and hands it to chooseEditor. There the dialog item index picks a class from
 * editors, and the path goes along as the imagePath extra. onResume rebuilds the grid from the
 * .png files in the app-named folder on external storage, newest first, and tapping an item opens
 * the preview with that path. captureFile is set in onCreate and shared by the camera click and
 * its result.
 */
package com.solvolix.dslrblur;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.solvolix.dslrblur.activities.green_BlurEffectActivity;
import com.solvolix.dslrblur.activities.green_PhotoAdapter;
import com.solvolix.dslrblur.activities.green_PreviewActivity;
import com.solvolix.dslrblur.activities.green_ShapeEffectActivity;
import com.solvolix.dslrblur.activities.green_TemplateEffectActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Home screen. Gallery or Camera gives a photo, which opens in the editor the user chooses, and
 * the grid below shows the saved creations, newest first.
 */
public class green_CAMERA_FirstActivity extends AppCompatActivity {

    /**
     * Request codes that tell onActivityResult which flow a result belongs to; they only need to
     * differ.
     */
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;
    /**
     * Indexed by the position of the item clicked in chooseEditor's dialog, so its order must
     * match the labels there: 0 touch blur, 1 shape blur, 2 template blur.
     */
    private final Class[] editors = {green_BlurEffectActivity.class, green_ShapeEffectActivity.class,
            green_TemplateEffectActivity.class};
    private GridView grid_creations;
    /**
     * One fixed cache file for every capture, so each new photo overwrites the last; it is set in
     * onCreate before the camera listener is attached.
     */
    private File captureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_first_green);
        captureFile = new File(getCacheDir(), "capture.jpg");
        grid_creations = findViewById(R.id.grid_creations);

        findViewById(R.id.img_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_GALLERY);
            }
        });

        findViewById(R.id.img_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera app writes the photo into the app's own file, through the provider.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The authority is the package name plus .provider, which must match the
                // FileProvider declared for the app, or getUriForFile throws.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(),
                        getPackageName() + ".provider", captureFile));
                // Without this grant the camera app could not write through the content URI.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        });

        grid_creations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(green_CAMERA_FirstActivity.this, green_PreviewActivity.class);
                // The adapter's items are the absolute path strings built in onResume, so the cast
                // holds.
                intent.putExtra("imagePath", (String) parent.getItemAtPosition(position));
                // Marks the preview as opened from this grid; PreviewTest shows that back then
                // only finishes.
                intent.putExtra("fromCreation", true);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listed again on every resume, so a creation deleted in the preview is gone on return.
        File[] files = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name)).listFiles();
        ArrayList<String> photos = new ArrayList<>();
        // listFiles gives null when the folder is missing or can't be read, for example before
        // anything is saved; the grid is then empty.
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File first, File second) {
                    // Comparing second against first gives descending order: a file modified at 2
                    // 000 000 ms comes before one at 1 000 000 ms.
                    return Long.compare(second.lastModified(), first.lastModified());
                }
            });
            for (File file : files) {
                // Only .png files count as creations; other files in the folder are skipped.
                if (file.getName().endsWith(".png")) {
                    photos.add(file.getAbsolutePath());
                }
            }
        }
        // The adapter is set even when the list is empty, which clears items left over from the
        // last resume.
        grid_creations.setAdapter(new green_PhotoAdapter(photos, this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture returns here, so no editor dialog is shown.
        if (resultCode != RESULT_OK) {
            return;
        }
        // data isn't read for the camera: the photo is expected in captureFile, where EXTRA_OUTPUT
        // asked the camera to write it. A gallery result without a URI matches neither branch and
        // opens nothing.
        if (requestCode == REQUEST_CAMERA) {
            chooseEditor(captureFile.getAbsolutePath());
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            // The editors open a file path, so the picked image is first copied into one of the
            // app's files.
            File picked = new File(getCacheDir(), "picked");
            // try-with-resources closes both streams even when copying fails; the fixed name means
            // each pick overwrites the previous one.
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(picked)) {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KiB chunks and writes only the count read, so a short last chunk
                // isn't padded.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On a failed open or copy the user gets no dialog.
                return;
            }
            chooseEditor(picked.getAbsolutePath());
        }
    }

    /**
     * imagePath is declared final so the anonymous listener can read it; the clicked index selects
     * the editor from editors.
     */
    private void chooseEditor(final String imagePath) {
        new AlertDialog.Builder(this)
                .setItems(new String[]{"Touch blur", "Shape blur", "Template blur"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(green_CAMERA_FirstActivity.this, editors[which]);
                        intent.putExtra("imagePath", imagePath);
                        startActivity(intent);
                    }
                })
                .show();
    }
}
