/*
 * Shows a fixed portrait onboarding pager of training slides with a dot indicator. It leaves for
 * MainActivity when the user taps either the skip area or the mark icon. A page-change callback
 * swaps which of the two is visible: the mark appears only on the last page, where a
 * java.util.Timer pulses its alpha, and skip is shown on every other page. The timer runs on its
 * own thread, so each tick posts the alpha change to the UI thread. The timer is stopped when the
 * user leaves the last page, on exit by click and in onDestroy.
 */
package com.solvolor.babymonitor;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.Timer;
import java.util.TimerTask;

public class TrainingActivity extends AppCompatActivity implements View.OnClickListener {

    // ticks to next animation frame
    private static final int ANIMATION_TIMER_PERIOD = 8;
    private ImageView iconMark;
    private RelativeLayout skip;
    /**
     * Non-null only while the last page is showing; stopAnimationTimer resets it to null so a new
     * timer can be created next time.
     */
    private Timer animationTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_layout);

        // Sticky immersive mode lets the system bars reappear on a swipe and hide again on their
        // own afterwards.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.main_background_color));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        iconMark = findViewById(R.id.trainingMark);
        skip = findViewById(R.id.rlTextSkip);

        iconMark.setOnClickListener(this);
        skip.setOnClickListener(this);

        ViewPager2 pager = findViewById(R.id.viewPagerTraining);
        TrainingAdapter adapter = new TrainingAdapter(this);
        pager.setAdapter(adapter);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            boolean flagEnd = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if (positionOffset == 0 && positionOffsetPixels == 0 && position == adapter.getItemCount() - 1) {
                    flagEnd = true;
                } else
                    flagEnd = false;
            }

            @Override
            public void onPageSelected(int position) {

                super.onPageSelected(position);
                // The last index is getItemCount() - 1, which is 3 with the adapter's four slides.
                if (position == adapter.getItemCount() - 1) {
                    iconMark.setVisibility(View.VISIBLE);
                    skip.setVisibility(View.GONE);
                    // runAnimationTimer cancels any earlier timer first, so selecting the last
                    // page again never leaves two timers changing the same alpha.
                    TrainingActivity.this.runAnimationTimer();
                } else {
                    iconMark.setVisibility(View.GONE);
                    skip.setVisibility(View.VISIBLE);
                    TrainingActivity.this.stopAnimationTimer();
                }
            }
        });

        SpringDotsIndicator springDotsIndicator = findViewById(R.id.spring_dots_indicator);
        springDotsIndicator.setViewPager2(pager);
    }

    // run timer to change  iconMark transparency
    private void runAnimationTimer() {

        // Cancelling before creating keeps at most one timer alive for the icon at any time.
        stopAnimationTimer();

        animationTimer = new Timer();
        animationTimer.schedule(new TimerTask() {
            // Alpha moves one step per tick between 140 and 255: up while trig is true, flipping
            // at 255, then down, flipping back at 140. With the 8 ms period one sweep is 115
            // steps, about 0.92 s, so a full pulse takes about 1.84 s.
            int alpha = 140;
            boolean trig = true;

            @Override
            public void run() {

                // Views may only be touched on the UI thread, while TimerTask.run executes on the
                // timer's own thread.
                TrainingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        iconMark.setImageAlpha(alpha);
                        if (trig) {
                            if (++alpha == 255) trig = false;
                        } else if (--alpha == 140) trig = true;
                    }
                });
            }
        }, 0, ANIMATION_TIMER_PERIOD);
    }

    private void stopAnimationTimer() {
        if (animationTimer != null) {
            // cancel stops future ticks and purge drops the cancelled task from the timer's queue.
            animationTimer.cancel();
            animationTimer.purge();
            animationTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnimationTimer();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.rlTextSkip || v.getId() == R.id.trainingMark) {
            Intent intent = new Intent(v.getContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            // The timer is stopped before finish so no tick keeps changing the icon while the
            // activity closes.
            stopAnimationTimer();
            finish();
        }
    }
}
