/*
 * Confirmation dialog built as a DialogFragment with no title bar, using the dialog_logout layout
 * and its yes and no buttons. The style is set in onCreate, and the buttons are wired in
 * onCreateView, where the layout is inflated.
 */
package com.pb.kopilka.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pb.kopilka.R;

import ua.renlalix.nkkwidgets.receiver.NoSessionReceiver;

/**
 * Asks before logging out. Yes sends the NoSession broadcast, whose receiver clears the session
 * and opens the login screen; no just closes the dialog.
 */
public class LogOutDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has an effect only before the dialog is created, which is why it is called in
        // onCreate rather than in onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_logout, container);

        Button yesButton = (Button) view.findViewById(R.id.yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The broadcast is sent before dismiss, while getActivity() still returns the host
                // activity.
                NoSessionReceiver.sendNoSessionReceive(getActivity());
                dismiss();
            }
        });

        Button noButton = (Button) view.findViewById(R.id.no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }
}
