/*
 * Untitled dialog that shows the "desc" argument with a single close button. The text is parsed as
 * HTML when the "html" argument is true. Links in the text can be tapped because the view uses
 * LinkMovementMethod. If a listener was set through setPressButtonListener, the button calls that
 * listener instead of dismissing, and the listener then decides whether the dialog closes.
 */
package com.pb.kopilka.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pb.kopilka.R;

public class InfoDialog extends DialogFragment {
    private OnPressButtonListener pressButtonListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_dialog, container);

        Button close = (Button) view.findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a listener present, the dialog stays open unless the listener dismisses it.
                if (pressButtonListener != null) {
                    pressButtonListener.onPressButton();
                } else {
                    dismiss();
                }
            }
        });

        TextView desc = (TextView) view.findViewById(R.id.desc);
        desc.setMovementMethod(LinkMovementMethod.getInstance());
        desc.setClickable(true);

        // getArguments must be non-null here. If html is absent, the text is shown literally with
        // any tags visible.
        if (getArguments().getBoolean("html", false)) {
            desc.setText(Html.fromHtml(getArguments().getString("desc")));
        } else {
            desc.setText(getArguments().getString("desc"));
        }

        return view;
    }

    public void setPressButtonListener(OnPressButtonListener listener) {
        this.pressButtonListener = listener;
    }

    public interface OnPressButtonListener {
        void onPressButton();
    }
}
