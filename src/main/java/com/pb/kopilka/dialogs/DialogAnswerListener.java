/*
 * Lets a dialog be told that the data it waited for has arrived.
 */
package com.pb.kopilka.dialogs;

public interface DialogAnswerListener {
    void onDataLoad();
}
