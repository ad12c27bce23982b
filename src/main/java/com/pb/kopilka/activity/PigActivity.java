/*
 * Main screen variant whose animation is a video. The animation is built in initAnimation around
 * the video view, started after each onStart and stopped before each onStop.
 */
package com.pb.kopilka.activity;

import android.view.View;
import android.widget.VideoView;

import com.pb.kopilka.R;
import com.pb.kopilka.animate.VideoAnimation;
import com.pb.kopilka.app.KopilkaTracker;

public class PigActivity extends MainActivity {

    VideoView videoView;

    @Override
    protected void initAnimation() {
        videoView = (VideoView) findViewById(R.id.pig_animate_view);
        animateListener = new VideoAnimation(this, videoView);

        // A tap on the frame is first tracked, then forwarded to the animation's touch handling.
        findViewById(R.id.pig_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KopilkaTracker.pigPress();
                if (animateListener != null) {
                    animateListener.touchAnimation();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        animateListener.onStartAnimation();
    }

    /**
     * The animation is stopped before super.onStop, mirroring onStart, which starts it only after
     * super.onStart.
     */
    @Override
    protected void onStop() {
        animateListener.onStopAnimation();
        super.onStop();
    }
}
