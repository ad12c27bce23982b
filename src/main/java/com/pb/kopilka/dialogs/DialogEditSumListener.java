/*
 * Host callback that receives the amount text confirmed in ChangeSumDialog.
 */
package com.pb.kopilka.dialogs;

public interface DialogEditSumListener {
    void onDialogYesClick(String sum);
}
