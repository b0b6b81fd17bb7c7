/*
 * Applies a template blur effect to a photo and saves the result. A loader task reads the photo
 * named by the "imagePath" extra, the first template and overlay from assets, and a blurred copy
 * of the photo, and stores them in public bitmap fields of green_TemplateBlurView. Later, the seek
 * bar re-blurs the photo into the slot picked by `alternate`, the switch button swaps topBitmap
 * and bottomBitmap, and each thumbnail loads the template and overlay at its own index. The done
 * button renders the view to a PNG on external storage, opens the preview screen and asks the
 * media scanner to index the file.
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
import android.widget.HorizontalScrollView;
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
import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class green_TemplateEffectActivity extends AppCompatActivity {

    public green_TemplateBlurView templateBlurView;
    /**
     * Picks the slot the seek bar writes to: false means topBitmap, true means bottomBitmap. The
     * switch handler flips it each time it swaps the two bitmaps.
     */
    public boolean alternate;
    public ImageView img_switch;
    public String imagePath;
    public HorizontalScrollView horizontal_shapes;
    public LinearLayout linear_shapes;
    private SeekBar seek_blur;
    private TextView txt_header;
    private ImageView img_back, img_done;
    private RelativeLayout relative_header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_effect_green);
        imagePath = getIntent().getStringExtra("imagePath");
        txt_header = findViewById(R.id.txt_header);
        horizontal_shapes = findViewById(R.id.horizontal_shapes);
        linear_shapes = findViewById(R.id.linear_shapes);
        img_back = findViewById(R.id.img_back);
        img_done = findViewById(R.id.img_done);
        img_switch = findViewById(R.id.img_switch);
        relative_header = findViewById(R.id.relative_header);

        DisplayMetrics displayMetrics = new DisplayMetrics();

        templateBlurView = findViewById(R.id.shapeBlurView);

        // Real metrics count the area under the system bars, so the fractions below scale against
        // the full screen, which the immersive mode set in onResume exposes.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        seek_blur = findViewById(R.id.seek_blur);
        // On a 1920 px tall screen the header is (int)(1920 * 0.0771875) = 148 px high.
        relative_header.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.0771875);
        img_switch.getLayoutParams().width = img_switch.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.1286458333333333 * 0.5789473684210527);
        // On a 1080 x 1920 screen the back and done icons both come out 65 x 65 px: 1080 *
        // 0.0601851851851852 and 1920 * 0.0338541666666667 both give 65.
        img_back.getLayoutParams().width = (int) (displayMetrics.widthPixels * 0.0601851851851852);
        img_back.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.0338541666666667);
        img_done.getLayoutParams().width = (int) (displayMetrics.widthPixels * 0.0601851851851852);
        img_done.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.0338541666666667);
        // These sizes replace the square size set just above. On 1080 x 1920 the switch is 250 x
        // 170 px.
        img_switch.getLayoutParams().width = (int) (displayMetrics.widthPixels * 0.2314814814814815);
        img_switch.getLayoutParams().height = (int) (displayMetrics.heightPixels * 0.0885416666666667);
        seek_blur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The blur always starts from the sharp foregroundbitmap, so moving the
                        // bar down does lower the strength instead of blurring an already blurred
                        // image. The progress value is passed as the blur radius.
                        final Bitmap blurred = green_BitmapUtils.fastblur(templateBlurView.foregroundbitmap, seekBar.getProgress());
                        // The slot is picked on the UI thread, so a switch tapped during the blur
                        // is seen.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!alternate) {
                                    templateBlurView.topBitmap = blurred;
                                } else {
                                    templateBlurView.bottomBitmap = blurred;
                                }
                                templateBlurView.invalidate();
                            }
                        });
                    }
                });
            }
        });
        img_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Swaps the two bitmaps through a temporary variable, so the sharp photo and the
                // blurred copy change places in the view.
                Bitmap temp = templateBlurView.bottomBitmap;
                templateBlurView.bottomBitmap = templateBlurView.topBitmap;
                templateBlurView.topBitmap = temp;

                templateBlurView.invalidate();

                // Flipping `alternate` together with the swap keeps the seek bar writing into the
                // blurred slot. After loading, top is blurred and alternate is false; after one
                // switch, bottom is blurred and alternate is true.
                if (!alternate) {
                    alternate = true;
                    img_switch.setImageResource(R.drawable.switch_alternate_press_unpress);
                } else {
                    alternate = false;
                    img_switch.setImageResource(R.drawable.switch_effect_press_unpress);
                }
            }
        });

        // Posting defers the loader until after onCreate returns. The loader reads
        // templateBlurView's width and height as the target size for the photo.
        templateBlurView.postDelayed(new Runnable() {
            @Override
            public void run() {
                new BackgroundRunner().execute();
            }
        }, 0);
        // Builds one clickable thumbnail per file in templatethumbs, after the scroll view has a
        // width to measure.
        horizontal_shapes.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    String[] thumbs = getAssets().list("templatethumbs");
                    // The i-th thumbnail is paired with the i-th entry of the templates and
                    // templateoverlay listings, so those folders must list entries in matching
                    // order and hold at least as many as templatethumbs.
                    for (int i = 0; i < thumbs.length; i++) {
                        final ImageView img = new ImageView(getApplicationContext());
                        // Each thumbnail is a square one seventh of the scroll view's width, for
                        // example 1080 / 7 = 154 px.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(horizontal_shapes.getWidth() / 7,
                                horizontal_shapes.getWidth() / 7);
                        // The first thumbnail gets no left margin and the last gets an extra right
                        // one, so every item has 5 dp on both sides of it and at the ends.
                        if (i > 0) {
                            layoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                                    .getDisplayMetrics());
                        }
                        if (i == thumbs.length - 1) {
                            layoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                                    .getDisplayMetrics());
                        }
                        layoutParams.bottomMargin = layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                                .getDisplayMetrics());
                        img.setLayoutParams(layoutParams);
                        final int index = i;
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Glide's submit().get() blocks until the bitmap is ready, so the
                                // loads run on a worker thread. Only the redraw is posted back to
                                // the UI thread.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String[] templates = getAssets().list("templates");
                                            String[] overlays = getAssets().list("templateoverlay");

                                            // Sized to the view's current bounds. Once
                                            // onPostExecute has resized the view to the photo,
                                            // this equals the size the loader used for the first
                                            // template.
                                            templateBlurView.shapeBitmap = Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("file:///android_asset/templates/"+templates[index])).apply(new RequestOptions().fitCenter().override(templateBlurView.getWidth(), templateBlurView.getHeight())).submit().get();
                                            templateBlurView.maskOverlay = Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("file:///android_asset/templateoverlay/"+overlays[index])).apply(new RequestOptions().fitCenter().override(templateBlurView.getWidth(), templateBlurView.getHeight())).submit().get();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    templateBlurView.invalidate();
                                                }
                                            });

                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                            }
                        });
                        // Glide loads the thumbnail image asynchronously into the view that was
                        // just created.
                        Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("file:///android_asset/templatethumbs/"+thumbs[i])).into(img);
                        linear_shapes.addView(img);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 0);

        txt_header.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        // The text is about 35% of the header height: on a 1920 px screen, 1920 * 0.0771875 *
        // 0.3508772 ≈ 52 px.
        txt_header.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMetrics.heightPixels * 0.0771875f * 0.3508772f);
        // setLetterSpacing exists only from Lollipop, so older releases widen the glyphs slightly
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            txt_header.setLetterSpacing(0.08f);
        } else {
            txt_header.setTextScaleX(1.02f);
        }
        img_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveImage().execute();
            }
        });
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the navigation bar in sticky immersive mode on every resume. The loader sets the
        // same flags again once its dialog closes.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    /**
     * Loads all the bitmaps the editor needs behind a dialog that cannot be cancelled, then sizes
     * the view to the photo and places the sharp and blurred images.
     */
    public class BackgroundRunner extends AsyncTask<String, Void, String> {

        private SweetAlertDialog pDialog;

        @Override
        public void onPostExecute(String result) {
            // A photo that could not be loaded leaves foregroundbitmap null: the editor says so and
            // closes.
            if (templateBlurView.foregroundbitmap == null) {
                pDialog.dismiss();
                Toast.makeText(getApplicationContext(), "The photo could not be opened", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The view takes the loaded photo's pixel size. The photo was fit-centred into the
            // view's earlier bounds, so for example a 3000 x 4000 photo in a 1080 x 1500 view
            // scales by min(0.36, 0.375) to 1080 x 1440.
            ViewGroup.LayoutParams layoutParams = templateBlurView.getLayoutParams();
            layoutParams.width = templateBlurView.foregroundbitmap.getWidth();
            layoutParams.height = templateBlurView.foregroundbitmap.getHeight();
            templateBlurView.setLayoutParams(layoutParams);

            // The sharp photo goes in bottomBitmap and the blurred copy in topBitmap, which
            // matches `alternate` being false, so the seek bar first edits the blurred layer.
            templateBlurView.bottomBitmap = templateBlurView.foregroundbitmap;
            templateBlurView.topBitmap = templateBlurView.backgroundImage;

            templateBlurView.invalidate();
            pDialog.dismiss();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new SweetAlertDialog(green_TemplateEffectActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.BLACK);
            pDialog.setTitleText("Loading..");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        public String doInBackground(String... params) {

            try {
                String[] templates = getAssets().list("templates");
                String[] overlays = getAssets().list("templateoverlay");
                // The file's modification time is the Glide cache signature, so a changed file at
                // the same path is decoded again rather than served from cache.
                templateBlurView.foregroundbitmap = Glide.with(getApplicationContext()).asBitmap().load(new File(imagePath)).apply(new RequestOptions().signature(new ObjectKey(new File(imagePath).lastModified())).fitCenter().override(templateBlurView.getWidth(), templateBlurView.getHeight())).submit().get();
                // The first template and overlay are sized to the loaded photo rather than to the
                // view, so they line up with it before the view is resized.
                templateBlurView.shapeBitmap = Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("file:///android_asset/templates/"+templates[0])).apply(new RequestOptions().fitCenter().override(templateBlurView.foregroundbitmap.getWidth(), templateBlurView.foregroundbitmap.getHeight())).submit().get();
                templateBlurView.maskOverlay = Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("file:///android_asset/templateoverlay/"+overlays[0])).apply(new RequestOptions().fitCenter().override(templateBlurView.foregroundbitmap.getWidth(), templateBlurView.foregroundbitmap.getHeight())).submit().get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed load leaves foregroundbitmap null. Returning here skips every step below
            // that reads its size, and onPostExecute then closes the screen.
            if (templateBlurView.foregroundbitmap == null) {
                return null;
            }

            // Both slots hold the sharp photo until onPostExecute puts the blurred copy into
            // topBitmap.
            templateBlurView.topBitmap = templateBlurView.foregroundbitmap;
            templateBlurView.bottomBitmap = templateBlurView.foregroundbitmap;

            // The overlay canvas matches the photo's size and uses ARGB_8888, so it keeps a full
            // alpha channel.
            templateBlurView.overlay = Bitmap.createBitmap(templateBlurView.foregroundbitmap.getWidth(), templateBlurView.foregroundbitmap.getHeight(), Bitmap.Config.ARGB_8888);
            templateBlurView.initializePaint(50);

            // The first blurred copy uses radius 25, whatever position the seek bar starts in.
            templateBlurView.backgroundImage = green_BitmapUtils.fastblur(templateBlurView.foregroundbitmap, 25);

            return null;
        }
    }

    //Async class for saving file in background

    class SaveImage extends AsyncTask {
        /**
         * The folder is named after the app's name string at the root of external storage. It is
         * built when the task is created, on the UI thread.
         */
        String imageFolder = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name));
        private File file;
        SweetAlertDialog pDialog;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new SweetAlertDialog(green_TemplateEffectActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.BLACK);
            pDialog.setTitleText("Saving..");
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        public Object doInBackground(Object[] params) {
            // mkdirs returns false when the folder already exists. Its result is not checked; a
            // real failure shows up when the file is created below.
            new File(imageFolder).mkdirs();

            // The name is the current time in milliseconds, so saves made in different
            // milliseconds never overwrite each other.
            file = new File(imageFolder + "/" + System.currentTimeMillis() + ".png");

            try {
                file.createNewFile();
                // The saved image is whatever the view draws, at the view's size, which is the
                // photo's size after loading.
                Bitmap bitmap = green_BitmapUtils.getBitmapFromView(templateBlurView);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless and ignores the quality value. The file is returned only
                    // when compress reports success, and try-with-resources closes the stream on
                    // every path.
                    if (bitmap.compress(Bitmap.CompressFormat.PNG,
                            100, out)) {
                        return file;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null return tells onPostExecute that the save failed.
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            // doInBackground returns null when the save failed: the empty file goes, and no
            // preview opens.
            if (o == null) {
                pDialog.dismiss();
                file.delete();
                Toast.makeText(getApplicationContext(), "The image could not be saved", Toast.LENGTH_SHORT).show();
                return;
            }
            pDialog.dismiss();
            //Starting the preview activity with image path for preview
            Intent intent = new Intent(green_TemplateEffectActivity.this, green_PreviewActivity.class);
            // The preview receives the saved file's absolute path and "fromCreation" set to false.
            intent.putExtra("fromCreation", false);
            intent.putExtra("imagePath", file.getAbsolutePath());
            startActivity(intent);

            //Adding file to gallery
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // The scan callback only logs the path and the media URI the scanner
                            // returned.
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
    }
}
