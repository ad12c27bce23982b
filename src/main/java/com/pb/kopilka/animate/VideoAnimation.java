/*
 * Plays short video clips in a VideoView in answer to animation events, and drives a sound on/off
 * button. onStartAnimation plays an intro clip. Until that clip finishes, happy and sad requests
 * are parked in pendingUri instead of played, and the completion listener then plays the last one
 * parked. Every clip goes through playVideo, which does nothing after a playback error or while a
 * clip is playing. The prepared listener turns the sound preference into player volume, and the
 * button toggles that preference through the SoundManager created in onStartAnimation.
 */
package com.pb.kopilka.animate;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.pb.kopilka.R;
import com.pb.kopilka.listeners.AnimateListener;
import com.pb.kopilka.util.KopilkaPref;

import java.util.Random;

public class VideoAnimation implements AnimateListener {

    Uri touchUri;
    Uri shakeUri;
    Uri sadUri;
    Uri happyUri;
    Uri startUri;
    /**
     * Holds at most one deferred happy or sad clip; a second request made before the intro
     * completes overwrites the first.
     */
    Uri pendingUri;
    boolean hasError;

    /**
     * Stays false from onStartAnimation until the intro clip finishes; while it is false,
     * happyAnimation and sadAnimation defer instead of playing.
     */
    boolean completed;

    VideoView videoView;
    SoundManager soundManager;
    Button soundButton;
    Context context;

    public VideoAnimation(Context ctx, VideoView view) {
        context = ctx;
        String uriPrefix = "android.resource://" + ctx.getPackageName() + "/";
        // raw video resource ids
        touchUri = Uri.parse(uriPrefix + 2131099653);
        shakeUri = Uri.parse(uriPrefix + 2131099652);
        sadUri = Uri.parse(uriPrefix + 2131099651);
        happyUri = Uri.parse(uriPrefix + 2131099649);
        startUri = Uri.parse(uriPrefix + 2131099650);

        videoView = view;
        videoView.requestFocus();
        hasError = false;
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true marks the error as handled, so VideoView shows no error dialog.
            // hasError is never reset, so every later play does nothing for this instance, and start
            // and stop only register and unregister the sound manager's settings observer.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("VideoAnimation", "VIDEO ERROR");
                hasError = true;
                videoView.setVisibility(View.GONE);
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d("VideoAnimation", "ON Prepared");
                if (mp != null) {
                    // Volume is set each time a clip is prepared, so a sound toggle takes effect
                    // from the next clip and leaves the one already playing as it was.
                    if (KopilkaPref.hasSound()) {
                        mp.setVolume(1, 1);
                    } else {
                        mp.setVolume(0, 0);
                    }
                }
            }
        });
    }

    @Override
    public void setOnOffSoundButton(Button button) {
         soundButton = button;
         soundButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Log.d("videoanimation", "setOnClickListener:" + KopilkaPref.hasSound());
                 // The click does nothing while soundManager is null, as it is before the first
                 // onStartAnimation.
                 if (soundManager != null)
                     updateSoundButton(soundManager.soundOnOff()); }
         });
    }

    /**
     * The label shows the action the button will take: with sound on, it shows the sound-off text
     * next to the sound-on icon.
     */
    private void  updateSoundButton(boolean onOff) {
        if (onOff) {
            soundButton.setText(context.getResources().getString(R.string.bt_sound_off));
            soundButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_soubd_on, 0, 0, 0);
        } else {
            soundButton.setText(context.getResources().getString(R.string.bt_sound_on));
            soundButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_soubd_off, 0, 0, 0);
        }
    }

    @Override
    public void happyAnimation() {
        if (completed) {
            playVideo(happyUri);
        } else {
            pendingUri = happyUri;
        }
    }

    @Override
    public void sadAnimation() {
        if (completed) {
            playVideo(sadUri);
        } else {
            pendingUri = sadUri;
        }
    }

    @Override
    public void randomAnimation() {
        // nextInt(3) yields 0, 1 or 2, so touch, shake and sad are each picked about a third of
        // the time. Unlike happy and sad, this ignores completed, though playVideo still drops it
        // while the intro is playing.
        Random r = new Random();
        int val = r.nextInt(3);
        if (val == 0) {
            playVideo(touchUri);
        } else if (val == 1) {
            playVideo(shakeUri);
        } else if (val == 2) {
            playVideo(sadUri);
        }
    }

    @Override
    public void shakeAnimation() {
        playVideo(shakeUri);
    }

    @Override
    public void touchAnimation() {
        playVideo(touchUri);
    }

    private void playVideo(Uri videoUri) {
        // A request that arrives while a clip is playing is dropped, not queued; only the pending
        // slot used by happy and sad outlasts the intro.
        if (!hasError && !videoView.isPlaying()) {
            videoView.setVideoURI(videoUri);
            videoView.start();
        }
    }

    @Override
    public void onStartAnimation() {
        if (!hasError) {
            // Reset so that happy and sad requests made during the intro are deferred.
            completed = false;

            // Each start creates a fresh SoundManager; onStopAnimation stops it and clears the
            // reference.
            soundManager = new SoundManager(context);
            soundManager.start();
            updateSoundButton(KopilkaPref.hasSound());
            videoView.setBackgroundResource(R.drawable.piggy);
            // The listener runs only once, because it removes itself; clips that finish later do
            // not run this code again.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    completed = true;
                    videoView.setOnCompletionListener(null);
                    // Clears the drawable background set above, before the intro started.
                    videoView.setBackgroundColor(Color.TRANSPARENT);

                    if (pendingUri != null) {
                        // Plays the last happy or sad request made during the intro, then empties
                        // the slot.
                        playVideo(pendingUri);
                        pendingUri = null;
                    }
                }
            });
            playVideo(startUri);
        } else if (soundManager != null) {
            soundManager.start();
        }
    }

    @Override
    public void onStopAnimation() {
        if (!hasError) {
            soundManager.stop();
            soundManager = null;
            completed = false;
            // completed is set back to false here as well as in onStartAnimation, so after a
            // restart happy and sad are deferred again.
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        } else if (soundManager != null) {
            soundManager.stop();
        }
    }
}
