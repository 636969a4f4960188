/*
 * Shows a waiting screen during a search. The image flies in, and after a 5 second delay a
 * ValueAnimator counts down from 5 to 0 over another 5 seconds. On every step it checks
 * ArchtOneDeviceDB.hasConnected and closes early when that is true; otherwise it closes when the
 * count reaches 0. Back is ignored, so these two checks are the only ways the screen finishes.
 */
package com.renridor.archtone;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.renridor.archtone.data.ArchtOneDeviceDB;

public class RefreshActivity extends BaseActivity {

    private static final int MAX_COUNTER = 5;
    private ImageView imgArchtOne;
    private TextView counter;
    private TextView title;
    private TextView refresh;
    private TextView help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh);

        imgArchtOne = (ImageView) findViewById(R.id.imgArchtOne);

        Animation anim = AnimationUtils.loadAnimation(this, R.animator.refresh_flyin);
        // Keeps the image at the animation's end position instead of letting it snap back.
        anim.setFillAfter(true);
        imgArchtOne.startAnimation(anim);

        counter = (TextView) findViewById(R.id.txtCounter);

        // Declared final so the listener can cancel it; it runs from 0 up to MAX_COUNTER, and the
        // listener displays the remainder.
        final ValueAnimator animVal = ValueAnimator.ofInt(0, MAX_COUNTER);
        animVal.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (ArchtOneDeviceDB.hasConnected()) {
                    animVal.cancel();
                    finish(); /* back to main page */
                } else {
                    // Turns the animated value into the remaining count: a value of 2 gives 5 - 2
                    // = 3, shown as "3...". With the linear interpolator over 5000 ms, the count
                    // drops about once a second.
                    int count = MAX_COUNTER - Integer.parseInt(animation.getAnimatedValue().toString());
                    counter.setText(count + "...");

                    if (count == 0) {
                        animVal.cancel();
                        finish(); /* back to main page */
                    }
                }
            }
        });
        animVal.setInterpolator(new LinearInterpolator());
        animVal.setDuration(5000); /* 5s */
        // No updates, and so no connection checks, happen during this delay.
        animVal.setStartDelay(5000); /* 5s */
        animVal.start();
    }

    @Override
    protected void customActionBar() {
        super.customActionBar();

        // Both side buttons are hidden, so the bar shows only the search title.
        actionLeft.setVisibility(View.GONE);
        actionRight.setVisibility(View.GONE);
        actionTitle.setText(R.string.action_search);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // do nothing when back key pressed
    @Override
    public void onBackPressed() {

    }
}
