/*
 * Keeps a sound on/off flag for the app and sets how a screen's volume keys behave. The
 * constructor sends an Activity's hardware volume keys to the music stream. start and stop
 * register and unregister an observer on system settings, and they work as a pair on the same
 * instance, because stop only unregisters the observer that the last start created. soundOnOff
 * flips the value that KopilkaPref.hasSound returns, saves it back and returns the new value.
 */
package com.pb.kopilka.animate;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.pb.kopilka.util.KopilkaPref;

public class SoundManager {

    private Context context;
    private SettingsContentObserver settingsObserver;
    private OnSoundEnableListener listener = null;


    public SoundManager(Context context) {
        this(context, null);
    }

    public SoundManager(Context context, OnSoundEnableListener listener) {
        this.context = context;
        this.listener = listener;
        // Only an Activity has a volume control stream, so with any other Context the volume keys
        // keep their default behaviour.
        if (context instanceof Activity) {
            ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    public void start() {
        settingsObserver = new SettingsContentObserver(new Handler());
        // The true argument also reports changes to URIs that lie below the system settings URI.
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                settingsObserver);
    }

    public void stop() {
        if (settingsObserver != null)
            context.getContentResolver().
                    unregisterContentObserver(settingsObserver);
    }

    /**
     * Example: if the stored flag is true, this saves false and returns false; a second call saves
     * and returns true again.
     */
    public boolean  soundOnOff() {
        boolean s = KopilkaPref.hasSound();
        s = !s;
        KopilkaPref.saveHasSound(s);
        return s;
    }

    public class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }
    }

    public interface OnSoundEnableListener {
        void onSoundEnable(boolean enable);
    }

}
