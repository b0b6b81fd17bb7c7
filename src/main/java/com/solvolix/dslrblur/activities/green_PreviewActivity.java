/*
 * Shows one saved image full-screen and lets the user share it, delete it or go back, alongside
 * Audience Network ads. onCreate reads the path from the "imagePath" extra and the "fromCreation"
 * flag, sizes the header and bottom bar as fractions of the real screen size, and loads the image
 * after the preview view has been laid out. When the device is online, a progress dialog appears
 * and a runnable on the shared handler starts the interstitial load three seconds later. The ad
 * listener closes that dialog on load or error, and onDestroy removes the runnable if it is still
 * pending. A banner is added to banner_container under the same online check.
 */
package com.solvolix.dslrblur.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.solvolix.dslrblur.R;
import com.solvolix.dslrblur.green_CAMERA_FirstActivity;

import java.io.File;

public class green_PreviewActivity extends AppCompatActivity {

    private ImageView img_share, img_delete, img_back;
    private LinearLayout linear_bottom;
    private RelativeLayout relative_header;
    private TextView txt_header;

    private final String TAG = "NativeAdActivity".getClass().getSimpleName();
    public ImageView img_preview;
    private Bitmap original;
    public String originalImagePath;
    /**
     * Read from the "fromCreation" extra, false when absent; onBackPressed uses it to choose
     * between finishing and opening green_CAMERA_FirstActivity.
     */
    private boolean fromCreation;
    private AdView adView;

    /**
     * Created only when onCreate finds the device online; loadInterstitial runs only from the
     * runnable posted in that same branch, so the listener's cancel and dismiss calls always find
     * it set.
     */
    ProgressDialog progressDialog;
    private InterstitialAd interstitialAd;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_green);
        AudienceNetworkAds.initialize(this);

        // Built whether or not the device is online so that onDestroy can destroy it, but asked to
        // load only from the delayed runnable.
        interstitialAd = new InterstitialAd(this, getString(R.string.fbfull));
        if (isOnline()) {
            progressDialog = new ProgressDialog(green_PreviewActivity.this);
            progressDialog.setMessage("Please Wait Ad Loading...");
            progressDialog.setCancelable(true);
            progressDialog.show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Connectivity is checked again after the three-second wait; if the network
                    // dropped, the dialog is closed here because no ad listener will ever be
                    // attached to close it.
                    if (isOnline()) {
                        loadInterstitial();
                    } else {
                        progressDialog.cancel();
                        progressDialog.dismiss();
                    }
                }
            }, 3000);
        }
        if (isOnline()) {
            // Created only when online, so adView stays null otherwise and onDestroy skips it.
            adView = new AdView(this, getString(R.string.banner), AdSize.BANNER_HEIGHT_50);

            // Find the Ad Container
            LinearLayout adContainer = findViewById(R.id.banner_container);

            // Add the ad view to your activity layout
            adContainer.addView(adView);

            // Request an ad
            adView.loadAd();
        }

        txt_header = findViewById(R.id.txt_header);
        linear_bottom = findViewById(R.id.linear_bottom);
        img_share = findViewById(R.id.img_share);
        img_delete = findViewById(R.id.img_delete);
        img_back = findViewById(R.id.img_back);
        relative_header = findViewById(R.id.relative_header);


        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics give the full display size, including the area of the navigation bar that
        // onResume hides.
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        ViewGroup.LayoutParams headerParams = relative_header.getLayoutParams();
        // On a 1920 px tall display the header becomes (int) (1920 × 0.0771875) = 148 px high.
        headerParams.height = (int) (displayMetrics.heightPixels * 0.0771875);
        ViewGroup.LayoutParams backParams = img_back.getLayoutParams();
        backParams.width = (int) (displayMetrics.widthPixels * 0.0601851851851852);
        backParams.height = (int) (displayMetrics.heightPixels * 0.0338541666666667);

        txt_header.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat-Light.ttf"));
        // setLetterSpacing exists only from API 21; older devices get a slight horizontal stretch
        // of the text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            txt_header.setLetterSpacing(0.08f);
        } else
            txt_header.setTextScaleX(1.02f);


        // Text size is a fixed fraction of the header height in pixels, about 148.2 × 0.3508772 ≈
        // 52 px for the 1920 px display above, and COMPLEX_UNIT_PX leaves it unaffected by the
        // user's font scale.
        txt_header.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayMetrics.heightPixels * 0.0771875f * 0.3508772f);
        ViewGroup.LayoutParams bottomParams = linear_bottom.getLayoutParams();
        // The bottom bar height and both button widths follow the screen width: on a 1080 px wide
        // screen the bar is 182 px high and each button 293 px wide.
        bottomParams.height = (int) (displayMetrics.widthPixels * 0.1685185185185185);
        ViewGroup.LayoutParams shareParams = img_share.getLayoutParams();
        shareParams.width = (int) (displayMetrics.widthPixels * 0.272037037037037);
        ViewGroup.LayoutParams deleteParams = img_delete.getLayoutParams();
        deleteParams.width = (int) (displayMetrics.widthPixels * 0.272037037037037);


        img_preview = findViewById(R.id.img_preview);
        // The path is used to build the File that is shown, shared and deleted.
        originalImagePath = getIntent().getStringExtra("imagePath");
        fromCreation = getIntent().getBooleanExtra("fromCreation", false);

        // Deferred through the view's message queue so that getWidth and getHeight, still zero
        // during onCreate, are read after layout and passed as Glide's override size; fitCenter
        // keeps the whole image visible.
        img_preview.postDelayed(new Runnable() {
            @Override
            public void run() {
                Glide.with(getApplicationContext())
                        .load(new File(originalImagePath))
                        .transition(new DrawableTransitionOptions().crossFade())
                        .apply(new RequestOptions().fitCenter().override(img_preview.getWidth(), img_preview.getHeight()))
                        .into(img_preview);
            }
        }, 0);



        img_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri imageUri = Uri.fromFile(new File(originalImagePath));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Below API 24 a plain file URI is sent; from API 24, file URIs passed to other
                // apps raise FileUriExposedException, so a FileProvider content URI under the
                // authority "<package>.provider" is sent instead, and the read grant lets the
                // receiving app open it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                } else {
                    Uri contentUri = FileProvider.getUriForFile(
                            getApplicationContext(),
                            getApplicationContext().getPackageName() + ".provider",
                            new File(originalImagePath));

                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                startActivity(shareIntent);
            }
        });

        img_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result of delete is not checked, so the screen navigates back whether or not
                // the file was removed.
                File file = new File(originalImagePath);
                file.delete();
                onBackPressed();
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
     * Attaches a listener that closes the wait dialog when the interstitial either fails or loads,
     * and shows the ad only once it has loaded.
     */
    private void loadInterstitial() {
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e(TAG, "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                progressDialog.cancel();
                progressDialog.dismiss();
                // Ad error callback
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                // Show the ad
                if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
                    return;
                }
                progressDialog.cancel();
                progressDialog.dismiss();
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        };

        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());

    }

    @Override
    protected void onDestroy() {
        // Drops a pending interstitial request, then releases the interstitial and the banner
        // before the activity is torn down.
        handler.removeCallbacksAndMessages(null);
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // From the creation flow the activity simply finishes; otherwise
        // green_CAMERA_FirstActivity is started with FLAG_ACTIVITY_CLEAR_TOP, which, if that
        // activity is already in the task, removes every activity above it, this one included.
        if (fromCreation) {
            finish();
        } else {
            Intent intent = new Intent(this, green_CAMERA_FirstActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online; with no active network the result
        // is false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        View decorView = getWindow().getDecorView();
        // Hide the navigation bar in sticky immersive mode.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }
}
