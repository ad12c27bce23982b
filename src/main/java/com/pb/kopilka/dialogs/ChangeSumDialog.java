/*
 * Untitled dialog for editing an amount. The host activity must implement DialogEditSumListener.
 * Pressing the yes button passes the typed text to onDialogYesClick and then closes the dialog.
 * The soft keyboard is toggled when the view is created and toggled again on confirm.
 */
package com.pb.kopilka.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.pb.kopilka.R;

import ua.renlalix.nkkwidgets.filter.DecimalInputTextWatcher;

public class ChangeSumDialog extends DialogFragment {
    EditText editSum;
    Button yesButton;

    DialogEditSumListener listener;
    String sum;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement DialogEditSumListener fails here with
            // ClassCastException.
            listener = (DialogEditSumListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
        // getArguments must be non-null when the dialog attaches, or this line throws.
        sum = getArguments().getString("sum");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_sum, container);
        editSum = (EditText) view.findViewById(R.id.edit_sum);

        // Applies the library's decimal input filter to the field, with 1000000 passed as its
        // limit argument.
        DecimalInputTextWatcher.setInputFilter(editSum, 1000000);
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        yesButton = (Button) view.findViewById(R.id.yes);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                // The raw text goes to the listener unchanged, so an empty field arrives as an
                // empty string.
                listener.onDialogYesClick(editSum.getText().toString());
                dismiss();
            }
        });

        return view;
    }
}
