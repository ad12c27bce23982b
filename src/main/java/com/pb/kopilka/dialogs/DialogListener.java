/*
 * Host callbacks for the yes, no and close buttons of PayOutDialog and PutMoneyDialog, each
 * passing the dialog itself.
 */
package com.pb.kopilka.dialogs;

import android.support.v4.app.DialogFragment;

public interface DialogListener {
    void onDialogYesClick(DialogFragment dialog);
    void onDialogNoClick(DialogFragment dialog);
    void onDialogCloseClick(DialogFragment dialog);
}
