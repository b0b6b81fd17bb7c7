/*
 * Loads the photo named by the "imagePath" extra into a green_TouchBlurView, lets the user pick
 * gaussian or mosaic blur and set its strength, then saves what the view draws as a PNG and opens
 * green_PreviewActivity on it. onCreate sizes the header and option bar as fractions of the real
 * screen size, wires the listeners, then posts BackgroundRunner. BackgroundRunner loads the bitmap
 * at the view's size, builds the sharp and blurred layers, and sizes the view and its parent to
 * match. The seek bar and mode buttons rebuild topBitmap or mosaicBlur from foregroundbitmap, so
 * they rely on that load having finished.
 */
package com.solvolix.dslrblur.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.solvolix.dslrblur.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutionException;

public class green_BlurEffectActivity extends AppCompatActivity {

    private LinearLayout linear_blur_options;
    private TextView txt_header, txt_blur;
    private ImageView img_back, img_done;
    private RelativeLayout relative_header;
    public SeekBar seek_blur;
    /**
     * Shared by the listeners and both tasks, which write its bitmap fields (foregroundbitmap,
     * topBitmap, bottomBitmap, backgroundImage, mosaicBlur, overlay) directly and then invalidate
     * it to redraw.
     */
    public green_TouchBlurView touchBlurView;
    /**
     * Static, so these references stay alive until onDestroy clears them; BackgroundRunner brings
     * their parents in front of the blur view after loading.
     */
    public static ImageView img_preview_left, img_preview_right;
    /**
     * A file path: Glide loads it, and its lastModified time keys Glide's cache entry.
     */
    public String imagePath;
    public ImageView img_gaussian, img_mosaic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blur_effect_green);

        seek_blur = findViewById(R.id.seek_blur);
        txt_blur = findViewById(R.id.txt_blur);
        // Only onStopTrackingTouch does work, so a drag recomputes the blur once when released
        // rather than at every progress step.
        seek_blur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // Blurring a full bitmap runs off the main thread; the new layer is stored first,
                // and only then is invalidate posted back to the UI thread, since views must be
                // touched there.
                AsyncTask.execute(new Runnable() {
                    @Override public void run() {
                        if (touchBlurView.isMosaic) {
                            // Progress 0 takes a mutable ARGB_8888 copy of the photo instead of a
                            // mosaic, so that layer shows the image unchanged.
                            if (seekBar.getProgress()>=1) {
                                touchBlurView.mosaicBlur = green_BitmapUtils.getGridMosaic(touchBlurView.foregroundbitmap, seekBar.getProgress());
                            } else {
                                touchBlurView.mosaicBlur = touchBlurView.foregroundbitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                        } else {
                            // Same rule for the gaussian layer: progress 0 gives an unblurred
                            // copy, 1 or more passes the progress as the fastblur strength.
                            if(seekBar.getProgress()>=1) {
                                touchBlurView.topBitmap = green_BitmapUtils.fastblur(touchBlurView.foregroundbitmap, seekBar.getProgress());
                            } else {
                                touchBlurView.topBitmap = touchBlurView.foregroundbitmap.copy(Bitmap.Config.ARGB_8888, true);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                touchBlurView.invalidate();
                            }
                        });
                    }
                });
            }
        });
        linear_blur_options = findViewById(R.id.linear_blur_options);
        txt_header = findViewById(R.id.txt_header);
        img_back = findViewById(R.id.img_back);
        img_done = findViewById(R.id.img_done);
        img_preview_left = findViewById(R.id.img_left);
        img_preview_right = findViewById(R.id.img_right);
        img_gaussian = findViewById(R.id.img_gaussian);
        img_mosaic = findViewById(R.id.img_mosaic);
        relative_header = findViewById(R.id.relative_header);
        // getRealMetrics includes the system bar area, and every size below is a fraction of it;
        // on a 1080 x 1920 screen the header is 1920 * 0.0771875 = 148 px tall and each icon 65 x
        // 65 px.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        relative_header.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.0771875);
        img_back.getLayoutParams().width = (int) (displayMetrics.widthPixels * 0.0601851851851852);
        img_back.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.0338541666666667);
        img_done.getLayoutParams().width = (int) (displayMetrics.widthPixels * 0.0601851851851852);
        img_done.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.0338541666666667);
        txt_header.setTypeface(Typeface.createFromAsset(getAssets(),"Montserrat-Light.ttf"));
        txt_blur.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf"));
        // Text height tracks the header: 1920 * 0.0771875 * 0.3508772 is about 52 px on a 1920 px
        // tall screen.
        txt_header.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMetrics.heightPixels * 0.0771875f * 0.3508772f);
        // setLetterSpacing exists only from API 21; older devices get a 2% horizontal stretch
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            txt_header.setLetterSpacing(0.08f);
        } else {
            txt_header.setTextScaleX(1.02f);
        }
        imagePath = getIntent().getStringExtra("imagePath");
        // On a 1080 x 1920 screen the option bar is 160 px tall and each button 490 px wide, so
        // the pair fills about 980 of 1080 px.
        linear_blur_options.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.0833333333333333);
        img_gaussian.getLayoutParams().width = (int) (displayMetrics.widthPixels * 0.4537037037037037);
        img_mosaic.getLayoutParams().width = (int) (displayMetrics.widthPixels * 0.4537037037037037);
        touchBlurView = findViewById(R.id.myfingertap);
        // Posting moves the load out of onCreate; the Glide override reads touchBlurView's width
        // and height, which stay 0 until the view has been laid out.
        touchBlurView.postDelayed(new Runnable() {
            @Override public void run() {
                new BackgroundRunner().execute();
            }
        }, 0);

        // Rebuilds topBitmap on the main thread at the current progress, without the seek bar's
        // progress-0 copy branch.
        img_gaussian.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                touchBlurView.isMosaic = false;
                touchBlurView.topBitmap = green_BitmapUtils.fastblur(touchBlurView.foregroundbitmap, seek_blur.getProgress());
                touchBlurView.invalidate();
                img_gaussian.setImageResource(R.drawable.gaussian_blur_h);
                img_mosaic.setImageResource(R.drawable.mosaic_blur);
            }
        });

        img_mosaic.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                touchBlurView.isMosaic = true;
                touchBlurView.mosaicBlur = green_BitmapUtils.getGridMosaic(touchBlurView.foregroundbitmap, seek_blur.getProgress());
                // mPaint is static on green_TouchBlurView, so this stroke width applies to every
                // instance of that view.
                green_TouchBlurView.mPaint.setStrokeWidth(50f);
                touchBlurView.invalidate();
                img_mosaic.setImageResource(R.drawable.mosaic_blur_h);
                img_gaussian.setImageResource(R.drawable.gaussian_blur);
            }
        });

        img_done.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new SaveImage().execute();
            }
        });

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The preview views are static: letting them go frees this activity and its bitmaps.
        img_preview_left = null;
        img_preview_right = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Fills touchBlurView's layers in the background; the dialog is not cancelable, so the user
     * cannot touch the view while its layers are unset.
     */
    public class BackgroundRunner extends AsyncTask<String, Void, String> {
        private SweetAlertDialog pDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new SweetAlertDialog(green_BlurEffectActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.BLACK);
            pDialog.setTitleText("Loading..");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        public String doInBackground(String... strings) {

            try {
                // submit().get() blocks this background thread until Glide finishes; fitCenter
                // with override scales the photo to fit inside the view while keeping its aspect
                // ratio.
                touchBlurView.foregroundbitmap = Glide
                        .with(getApplicationContext())
                        .asBitmap()
                        .load(new File(imagePath))
                        .apply(new RequestOptions()
                                .signature(new ObjectKey(new File(imagePath).lastModified()))
                                .fitCenter()
                                .override(touchBlurView.getWidth(), touchBlurView.getHeight())
                        )
                        .submit()
                        .get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // If Glide threw, the exception was only logged and foregroundbitmap keeps its old
            // value, which is null on a first load.
            if (touchBlurView.foregroundbitmap == null) {
                return null;
            }

            // All layers start as the same photo; overlay is a blank ARGB_8888 bitmap of the same
            // size, and backgroundImage is the photo blurred at strength 25.
            touchBlurView.topBitmap = touchBlurView.foregroundbitmap;
            touchBlurView.bottomBitmap = touchBlurView.foregroundbitmap;
            touchBlurView.overlay = Bitmap.createBitmap(touchBlurView.foregroundbitmap.getWidth(), touchBlurView.foregroundbitmap.getHeight(), Bitmap.Config.ARGB_8888);
            touchBlurView.initializePaint(50);
            touchBlurView.backgroundImage = green_BitmapUtils.fastblur(touchBlurView.foregroundbitmap, 25);
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // A photo that could not be loaded leaves foregroundbitmap null: the editor says so and
            // closes.
            if (touchBlurView.foregroundbitmap == null) {
                pDialog.dismiss();
                Toast.makeText(getApplicationContext(), "The photo could not be opened", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // The parent and the view are both resized to the bitmap's pixel size, so a fitted
            // 1080 x 720 photo gives a 1080 x 720 px drawing area.
            ViewGroup.LayoutParams layoutParams = ((View) touchBlurView.getParent()).getLayoutParams();
            layoutParams.width = touchBlurView.foregroundbitmap.getWidth();
            layoutParams.height = touchBlurView.foregroundbitmap.getHeight();
            ((View) touchBlurView.getParent()).setLayoutParams(layoutParams);

            ViewGroup.LayoutParams viewParams = touchBlurView.getLayoutParams();
            viewParams.width = touchBlurView.foregroundbitmap.getWidth();
            viewParams.height = touchBlurView.foregroundbitmap.getHeight();
            touchBlurView.setLayoutParams(viewParams);

            // After loading, the bottom layer is the sharp photo and the top layer the blurred
            // copy.
            touchBlurView.bottomBitmap = touchBlurView.foregroundbitmap;
            touchBlurView.topBitmap = touchBlurView.backgroundImage;
            ((View) img_preview_left.getParent()).bringToFront();
            ((View) img_preview_right.getParent()).bringToFront();

            touchBlurView.invalidate();

            pDialog.dismiss();
            // The immersive flags are set again after the dialog closes, with the same values
            // onResume uses.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Raw AsyncTask: doInBackground returns the saved File or null, and onPostExecute reads the
     * file field set there.
     */
    class SaveImage extends AsyncTask {
        /**
         * The folder sits at the root of external storage, named by the app_name string resource.
         */
        String imageFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name);
        private File file;
        SweetAlertDialog pDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new SweetAlertDialog(green_BlurEffectActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.BLACK);
            pDialog.setTitleText("Saving..");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        public Object doInBackground(Object[] objects) {
            new File(imageFolder).mkdirs();
            // The current time in milliseconds names the file, so separate saves get separate PNGs
            // in one folder.
            file = new File(imageFolder + "/" + System.currentTimeMillis() + ".png");
            try {
                file.createNewFile();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // getBitmapFromView renders touchBlurView as shown; the file is returned only
                    // when compress reports success, and try-with-resources closes the stream
                    // before the return.
                    if (green_BitmapUtils.getBitmapFromView(touchBlurView).compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        return file;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // doInBackground returns null when the save failed: the empty file goes, and no
            // preview opens.
            if (result == null) {
                pDialog.dismiss();
                file.delete();
                Toast.makeText(getApplicationContext(), "The image could not be saved", Toast.LENGTH_SHORT).show();
                return;
            }
            // fromCreation is passed as false and imagePath as the saved file's absolute path.
            Intent intent = new Intent(green_BlurEffectActivity.this, green_PreviewActivity.class);
            intent.putExtra("fromCreation", false);
            intent.putExtra("imagePath", file.getAbsolutePath());
            startActivity(intent);
            // The media scan lists the new PNG in the system media store so other apps can find
            // it; its callback only logs the path and uri.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(final String path, final Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
            pDialog.dismiss();
        }
    }
}
