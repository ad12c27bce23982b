/*
 * Callbacks a view implements to start, stop or choose mood, touch and shake animations and bind a
 * sound button.
 */
package com.pb.kopilka.listeners;

import android.widget.Button;

public interface AnimateListener {
    void onStartAnimation();

    void onStopAnimation();

    void happyAnimation();

    void sadAnimation();

    void randomAnimation();

    void touchAnimation();

    void shakeAnimation();

    void setOnOffSoundButton(Button buttonSound);
}
