/*
 * Shows the splash layout for five seconds, then opens green_CAMERA_FirstActivity and finishes
 * itself so that Back does not return to the splash. The handler holds the delayed launch, and
 * onDestroy removes it.
 */
package com.solvolix.dslrblur.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.app.AppCompatActivity;

import com.solvolix.dslrblur.R;
import com.solvolix.dslrblur.green_CAMERA_FirstActivity;

public class green_splashscreen extends AppCompatActivity {
    /**
     * Created with the activity on the main thread, so the delayed launch runs there.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen_green);

        // Turns half a turn around its own centre over the same 5000 ms as the delay.
        RotateAnimation anim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(5000);
        anim.setInterpolator(new LinearInterpolator());


        handler.postDelayed(new Runnable() {


            @Override
            public void run() {


                Intent intent=new Intent(green_splashscreen.this, green_CAMERA_FirstActivity.class);
                startActivity(intent);
                // close this activity
                finish();

            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        // A splash left before the 5 s are up opens no home screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
