/*
 * Loads a photo into a shape-blur editor, lets the user restyle it, and saves the rendered result
 * as a PNG before opening a preview. On start, BackgroundRunner loads the photo, the first shape
 * mask and its border into shapeBlurView, makes a blurred copy, and sizes the view to the photo.
 * The controls then change the fields of that shared view and call invalidate: the seek bar
 * re-blurs, the switch swaps topBitmap and bottomBitmap, the thumbnails replace shapeBitmap and
 * maskOverlay, and the circles tint maskOverlayPaint. The alternate flag tracks which layer holds
 * the blur, so the seek bar must read it after every switch. Done runs SaveImage, which captures
 * shapeBlurView to a timestamped file.
 */
package com.solvolix.dslrblur.activities;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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

public class green_ShapeEffectActivity extends AppCompatActivity {

    public HorizontalScrollView horizontal_shapes;
    public ImageView img_shape, img_adjust;
    public LinearLayout linear_adjust_options, linear_shapes,
            linear_colors;
    public String imagePath;
    public ImageView img_switch, img_enable_border;
    /**
     * Every control writes straight into this view's public fields, and workers assign its bitmaps
     * off the UI thread. Each change is followed by invalidate on the UI thread.
     */
    public green_ShapeBlurView shapeBlurView;
    /**
     * Starts false, matching the load, which puts the blurred copy in topBitmap. The switch
     * handler flips it on each tap, and the seek bar reads it to choose which field gets the new
     * blur.
     */
    public boolean alternate;
    private ImageView img_back, img_done;
    private TextView txt_header;
    private RelativeLayout relative_header;
    private SeekBar seek_blur;

    /**
     * Each entry becomes one tappable circle in linear_colors, 12 in all. Color.parseColor must
     * accept each entry, both as listed and with an alpha pair added by the click handler.
     */
    public String[] colors = {"#f1a9a0", "#d2527f", "#96281b", "#736598", "#9a12b3", "#81cfe0", "#22313f", "#4daf7c", "#fde3a7", "#bfbfbf", "#4d13d1",
            "#db0a5b"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shape_effect_green);

        // Kept for BackgroundRunner, which loads the photo from this path and uses its
        // lastModified time as the Glide cache signature.
        imagePath = getIntent().getStringExtra("imagePath");
        txt_header = findViewById(R.id.txt_header);
        horizontal_shapes = findViewById(R.id.horizontal_shapes);
        linear_adjust_options = findViewById(R.id.linear_adjust_options);
        linear_shapes = findViewById(R.id.linear_shapes);
        linear_colors = findViewById(R.id.linear_colors);

        // Posting defers this until after onCreate returns, so getHeight is read then. With zero
        // duration, the panel drops by its own height and ends INVISIBLE. The shapes strip is the
        // panel showing at first.
        linear_adjust_options.postDelayed(new Runnable() {
            @Override
            public void run() {
                linear_adjust_options.animate().translationY(linear_adjust_options.getHeight()).setDuration(0)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                linear_adjust_options.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                linear_adjust_options.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        }).start();
            }
        }, 0);

        img_back = findViewById(R.id.img_back);
        img_done = findViewById(R.id.img_done);
        img_switch = findViewById(R.id.img_switch);
        img_shape = findViewById(R.id.img_shape);
        img_adjust = findViewById(R.id.img_adjust);
        img_enable_border = findViewById(R.id.img_enable_border);
        relative_header = findViewById(R.id.relative_header);

        // Real metrics include the area under the system bars, which matches the screen size once
        // onResume hides the navigation bar. All of the size fractions below scale these pixel
        // counts.
        DisplayMetrics metrics = new DisplayMetrics();
        shapeBlurView = findViewById(R.id.shapeBlurView);
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // Builds one circle per entry in colors when the posted runnable runs. Each click tints
        // the mask overlay paint; it does not change any bitmap.
        linear_colors.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (String color : colors) {

                    final View view = new View(getApplicationContext());
                    GradientDrawable drawable;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        drawable =
                                (GradientDrawable) getResources().getDrawable(R.drawable.color_circle_background, null);
                    } else {
                        drawable =
                                (GradientDrawable) getResources().getDrawable(R.drawable.color_circle_background);
                    }

                    // Each circle is a square one sixteenth of the screen width. For example, a
                    // 1080 px wide screen gives 67 px after integer division, with a 15 dp gap to
                    // the left of every circle, including the first (45 px at density 3).
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels / 16,
                            getResources().getDisplayMetrics().widthPixels / 16);

                    layoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                            getResources().getDisplayMetrics());
                    drawable.setColor(Color.parseColor(color));
                    view.setBackground(drawable);
                    view.setLayoutParams(layoutParams);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Gives, for example, "#f1a9a0" → "#20f1a9a0", which parseColor reads
                            // as ARGB with alpha 0x20, that is 32 of 255.
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(color);
                            // Add an alpha component after the '#'
                            stringBuilder.insert(1, "20");
                            // With SRC_IN, every pixel drawn with this paint takes the filter
                            // color, scaled by that pixel's own alpha. The mask overlay therefore
                            // keeps its shape and takes on a faint tint.
                            shapeBlurView.maskOverlayPaint.setColorFilter(new PorterDuffColorFilter(Color.parseColor(stringBuilder.toString()),
                                    PorterDuff.Mode.SRC_IN));
                            shapeBlurView.invalidate();
                        }
                    });
                    linear_colors.addView(view);
                }
            }
        }, 0);

        seek_blur = findViewById(R.id.seek_blur);


        ViewGroup.LayoutParams headerParams = relative_header.getLayoutParams();
        // The header is 0.0771875 of the real screen height, so 148 px on a 1920 px screen. The
        // header text size below is derived from the same product.
        headerParams.height = (int) (0.0771875 * metrics.heightPixels);
        ViewGroup.LayoutParams switchParams = img_switch.getLayoutParams();
        switchParams.width = ((int) (0.5789473684210527 * (0.1286458333333333 * metrics.heightPixels)));
        switchParams.height = ((int) (0.5789473684210527 * (0.1286458333333333 * metrics.heightPixels)));
        ViewGroup.LayoutParams backParams = img_back.getLayoutParams();
        // The back and done icons scale with width and height separately. On a 1080 by 1920 screen
        // both sides come out at 65 px.
        backParams.width = (int) (0.0601851851851852 * metrics.widthPixels);
        backParams.height = (int) (0.0338541666666667 * metrics.heightPixels);
        ViewGroup.LayoutParams doneParams = img_done.getLayoutParams();
        doneParams.width = (int) (0.0601851851851852 * metrics.widthPixels);
        doneParams.height = (int) (0.0338541666666667 * metrics.heightPixels);
        // These are the last values assigned to switchParams. On a 1080 by 1920 screen they give
        // 250 by 180 px, the same as the shape and adjust buttons below.
        switchParams.width = (int) (0.2314814814814815 * metrics.widthPixels);
        switchParams.height = (int) (0.09375 * metrics.heightPixels);
        ViewGroup.LayoutParams shapeParams = img_shape.getLayoutParams();
        shapeParams.width = (int) (0.2314814814814815 * metrics.widthPixels);
        shapeParams.height = (int) (0.09375 * metrics.heightPixels);
        ViewGroup.LayoutParams adjustParams = img_adjust.getLayoutParams();
        adjustParams.width = (int) (0.2314814814814815 * metrics.widthPixels);
        adjustParams.height = (int) (0.09375 * metrics.heightPixels);

        // Only the release of a drag does any work, so one blur runs per drag, not one per
        // progress step.
        seek_blur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The blur always starts from foregroundbitmap, so dragging again replaces
                        // the effect rather than stacking on it.
                        final Bitmap blurred = green_BitmapUtils.fastblur(shapeBlurView.foregroundbitmap, seekBar.getProgress());
                        // invalidate() has to run on the UI thread, while the blur itself runs on
                        // the worker. The field is picked there too, so a switch tapped during the
                        // blur is seen.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Which field gets the blurred copy follows the alternate flag. It
                                // is false while topBitmap holds the blurred layer and true after a
                                // switch has moved it to bottomBitmap.
                                if (!alternate) {
                                    shapeBlurView.topBitmap = blurred;
                                } else {
                                    shapeBlurView.bottomBitmap = blurred;
                                }
                                shapeBlurView.invalidate();
                            }
                        });
                    }
                });
            }
        });

        // Flips the border flag on the view, updates the on/off icon to match, and redraws.
        img_enable_border.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shapeBlurView.border = !shapeBlurView.border;
                img_enable_border.setImageResource(shapeBlurView.border ? R.drawable.on : R.drawable.off);
                shapeBlurView.invalidate();

            }
        });
        // Swapping the two layers moves the blur from top to bottom or back. Flipping alternate in
        // the same tap keeps the seek bar writing into whichever field now holds the blur. For
        // example, after loading, top is blurred and alternate is false; one tap makes bottom the
        // blurred layer and sets alternate to true.
        img_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Bitmap previousBottom = shapeBlurView.bottomBitmap;
                shapeBlurView.bottomBitmap = shapeBlurView.topBitmap;
                shapeBlurView.topBitmap = previousBottom;
                shapeBlurView.invalidate();

                if (!alternate) {
                    alternate = true;
                    img_switch.setImageResource(R.drawable.switch_alternate_press_unpress);
                } else {
                    alternate = false;
                    img_switch.setImageResource(R.drawable.switch_effect_press_unpress);
                }
            }
        });

        // Posting delays the load until after onCreate returns, because the load reads
        // shapeBlurView.getWidth and getHeight as Glide target sizes.
        shapeBlurView.postDelayed(new Runnable() {
            @Override
            public void run() {
                new BackgroundRunner().execute();
            }
        }, 0);


        // Highlights the shape tab. If the shapes strip is hidden, the adjust panel slides out
        // first, and its end listener then slides the strip in, so the switch takes two 500 ms
        // animations.
        img_shape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                img_shape.setImageResource(R.drawable.shape_h);
                img_adjust.setImageResource(R.drawable.adjust);
                if (horizontal_shapes.getVisibility()
                        != View.VISIBLE) {
                    hideAdjustAnimation();
                }

            }
        });

        // Mirror of the shape tab: the strip slides out, then its end listener slides the adjust
        // panel in.
        img_adjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                img_shape.setImageResource(R.drawable.shape);
                img_adjust.setImageResource(R.drawable.adjust_h);
                if (linear_adjust_options
                        .getVisibility() != View.VISIBLE) {
                    hideShapeAnimation();
                }


            }
        });


        // Builds one thumbnail per file in the shapethumbs asset folder. The posted runnable reads
        // horizontal_shapes.getWidth when it runs, and a width of 0 at that moment would give
        // zero-size thumbnails.
        horizontal_shapes.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String shapes[] = getAssets().list("shapethumbs");


                    for (int i = 0; i < shapes.length; i++) {

                        final ImageView imageView = new ImageView(getApplicationContext());

                        // Each thumbnail is a square one eighth of the strip width, for example
                        // 135 px for a 1080 px strip. Only thumbnails after the first get a 5 dp
                        // left gap, and all of them get 5 dp above and below.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(horizontal_shapes.getWidth() / 8,
                                horizontal_shapes.getWidth() / 8);
                        if (i > 0)
                            layoutParams.leftMargin = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                    getResources().getDisplayMetrics()));
                        layoutParams.topMargin = layoutParams.bottomMargin =
                                ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                                        getResources().getDisplayMetrics()));
                        imageView.setLayoutParams(layoutParams);


                        // The loop index is copied into a final local so the click handler can use
                        // it. It picks the matching entry from each of the shapes and shapeborders
                        // folders.
                        final int index = i;
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                // Glide's submit().get() blocks until the bitmap is ready, so both
                                // loads run on a worker thread. Only the invalidate is posted back
                                // to the UI thread.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The same index selects from three separately listed
                                            // folders. Shapethumbs, shapes and shapeborders must
                                            // therefore list the same number of files in matching
                                            // order, or the thumbnail and the mask will not agree.
                                            final String[] shapes = getAssets().list("shapes");
                                            String[] border = getAssets().list("shapeborders");
                                            // The mask and its border are fit-centered into the
                                            // view's current size. After loading, that size equals
                                            // the photo bitmap's size, so the masks line up with
                                            // the photo.
                                            shapeBlurView.shapeBitmap = Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("file:///android_asset/shapes/" + shapes[index])).apply(new RequestOptions().fitCenter()
                                                    .override(shapeBlurView.getWidth(),
                                                            shapeBlurView.getHeight())).submit().get();
                                            shapeBlurView.maskOverlay = Glide.with(getApplicationContext()).asBitmap().load(Uri.parse("file:///android_asset/shapeborders/"
                                                    + border[index])).apply(new RequestOptions().fitCenter()
                                                    .override(shapeBlurView.getWidth(),
                                                            shapeBlurView.getHeight())).submit().get();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    shapeBlurView.invalidate();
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

                        // The thumbnail loads asynchronously into its ImageView, so the strip is
                        // filled without waiting for each image.
                        Glide.with(getApplicationContext()).
                                asBitmap().load(Uri.parse("file:///android_asset/shapethumbs/"+shapes[i])).into(imageView);
                        linear_shapes.addView(imageView);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 0);


        txt_header.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        // The text size is derived from the header height: 1920 × 0.0771875 × 0.3508772 ≈ 52 px on
        // a 1920 px screen.
        txt_header.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.heightPixels * 0.0771875f * 0.3508772f);
        // setLetterSpacing exists only from API 21. Older devices get a slight horizontal text
        // stretch instead.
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

    /**
     * Slides the shapes strip back to its resting place over 500 ms. It is made visible as the
     * animation starts, so it is seen while it moves.
     */
    public void showShapeAnimation() {
        // The view's property animator keeps the last listener set on it, so each animation here
        // installs its own. Otherwise an earlier end callback would run again.
        horizontal_shapes.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                horizontal_shapes.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).setDuration(500).start();
    }

    /**
     * Same as showShapeAnimation, for the adjust panel.
     */
    public void showAdjustAnimation() {
        linear_adjust_options.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                linear_adjust_options.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).setDuration(500).start();
    }

    /**
     * Slides the strip down by its own height. The end callback both hides it and starts
     * showAdjustAnimation, which is how the two panels swap in sequence.
     */
    public void hideShapeAnimation() {
        horizontal_shapes.animate().translationY(horizontal_shapes.getHeight()).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                horizontal_shapes.setVisibility(View.INVISIBLE);
                showAdjustAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * Counterpart of hideShapeAnimation: it hides the adjust panel, then shows the shapes strip.
     */
    public void hideAdjustAnimation() {
        linear_adjust_options.animate().translationY(linear_adjust_options.getHeight()).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                linear_adjust_options.setVisibility(View.INVISIBLE);
                showShapeAnimation();

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sticky immersive mode hides the navigation bar, and it is set again on each resume.
        // BackgroundRunner sets the same flags once loading ends.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }


    /**
     * Raw AsyncTask: its parameters are unused, and the result is the saved File, or null on any
     * failure. A blocking progress dialog covers the save.
     */
    class SaveImage extends AsyncTask {

        /**
         * Built when the task is created on the UI thread: a folder named after the app string,
         * under the external storage root.
         */
        String imageFolder
                = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name);
        SweetAlertDialog pDialog;
        private File file;

        @Override
        public Object doInBackground(Object[] objects) {

            // The result of mkdirs is ignored. If the folder cannot be made, the file writes below
            // throw and the task returns null.
            new File(imageFolder).mkdirs(); // Create folders where write files
            // The current time in milliseconds makes the name, for example 1700000000000.png, so
            // each save gets a new file.
            file = new File(imageFolder + "/" + System.currentTimeMillis() + ".png");
            try {
                file.createNewFile();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The captured view is written as PNG, which is lossless, so the quality
                    // argument of 100 has no effect. The file is returned only when compress
                    // reports success; the stream closes either way.
                    if (green_BitmapUtils.getBitmapFromView(shapeBlurView).compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        return file;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new SweetAlertDialog(green_ShapeEffectActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.BLACK);
            pDialog.setTitleText("Saving..");
            pDialog.setCancelable(false);
            pDialog.show();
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

            // Hands the saved path to the preview screen, with fromCreation set to false.
            Intent i = new Intent(green_ShapeEffectActivity.this, green_PreviewActivity.class);
            i.putExtra("fromCreation", false);
            i.putExtra("imagePath", file.getAbsolutePath());
            startActivity(i);
            // The media scan registers the new file so other apps that read the media store can
            // find it. The callback only logs the path and the uri.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }
            });

        }
    }

    /**
     * Runs the initial load behind a non-cancelable "Loading.." dialog. Its work must finish
     * before any control has bitmaps to act on.
     */
    public class BackgroundRunner extends AsyncTask<String, Void, String> {

        SweetAlertDialog pDialog;

        @Override
        public String doInBackground(String... params) {

            try {
                final String shapes[] = getAssets().list("shapes");
                String[] border = getAssets().list("shapeborders");
                // The photo is fit-centered into the view's current size. Using the file's
                // lastModified time as the Glide signature makes an edited file at the same path
                // load fresh rather than come from cache.
                shapeBlurView.foregroundbitmap = Glide.with(getApplicationContext()).asBitmap().load(new File(imagePath))
                        .apply(new RequestOptions().signature(new ObjectKey(new File(imagePath).lastModified())).fitCenter()
                                .override(shapeBlurView.getWidth(),
                                        shapeBlurView.getHeight())).submit().get();
                // The first shape and the first border are sized to the loaded photo, not to the
                // view. This keeps every mask bitmap the same size as the photo bitmap.
                shapeBlurView.shapeBitmap = Glide.with(getApplicationContext())
                        .asBitmap().load(Uri.parse("file:///android_asset/shapes/" + shapes[0])).apply(new RequestOptions().fitCenter()
                                .override(shapeBlurView.
                                        foregroundbitmap.getWidth(),
                                        shapeBlurView.foregroundbitmap.getHeight()))
                        .submit().get();
                shapeBlurView.maskOverlay = Glide.with(getApplicationContext())
                        .asBitmap().load(Uri.parse("file:///android_asset/shapeborders/" + border[0])).apply(new RequestOptions().fitCenter()
                                .override(shapeBlurView.
                                        foregroundbitmap.getWidth(),
                                        shapeBlurView.foregroundbitmap.getHeight()))
                        .submit().get();

            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The catches above only print, so a photo that did not load stops here and
            // onPostExecute closes the editor.
            if (shapeBlurView.foregroundbitmap == null) {
                return null;
            }
            // For now both layers point at the unblurred photo. onPostExecute then puts the
            // blurred copy on top.
            shapeBlurView.topBitmap = shapeBlurView.foregroundbitmap;
            shapeBlurView.bottomBitmap = shapeBlurView.foregroundbitmap;
            // An empty ARGB_8888 bitmap of the photo's size is given to the view as overlay.
            // initializePaint is called with 50 after this field is set.
            shapeBlurView.overlay = Bitmap.createBitmap(shapeBlurView.foregroundbitmap.getWidth(),
                    shapeBlurView.foregroundbitmap.getHeight(), Bitmap.Config.ARGB_8888);
            shapeBlurView.initializePaint(50);
            // This is the starting blur at radius 25. Later seek bar changes blur foregroundbitmap
            // again, so they never stack on this copy.
            shapeBlurView.backgroundImage = green_BitmapUtils.fastblur(shapeBlurView.foregroundbitmap, 25);
            return null;
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new SweetAlertDialog(green_ShapeEffectActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.BLACK);
            pDialog.setTitleText("Loading..");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        public void onPostExecute(String last) {
            // A photo that could not be loaded leaves foregroundbitmap null: the editor says so and
            // closes.
            if (shapeBlurView.foregroundbitmap == null) {
                pDialog.dismiss();
                Toast.makeText(getApplicationContext(), "The photo could not be opened", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Resizes the view to match the photo bitmap exactly. Thumbnail loads later use the
            // view size, so their masks match this size too.
            ViewGroup.LayoutParams layoutParams = shapeBlurView.getLayoutParams();
            layoutParams.width = shapeBlurView.foregroundbitmap.getWidth();
            layoutParams.height = shapeBlurView.foregroundbitmap.getHeight();
            shapeBlurView.setLayoutParams(layoutParams);
            // Photo below and blurred copy above, the state that alternate = false stands for.
            shapeBlurView.bottomBitmap = shapeBlurView.foregroundbitmap;
            shapeBlurView.topBitmap = shapeBlurView.backgroundImage;
            shapeBlurView.invalidate();
            pDialog.dismiss();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }


}
