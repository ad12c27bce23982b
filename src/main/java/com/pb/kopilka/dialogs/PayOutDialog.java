/*
 * Confirmation dialog that moves from a question, to a waiting state, to a completed state. The
 * host activity must implement DialogListener. Yes switches the view to a spinning load icon,
 * hides the buttons, blocks cancelling and then calls onDialogYesClick. The host calls onDataLoad
 * when the work finishes, which stops the spinner, shows the empty image and the completion text,
 * and brings back the close button. No and close only forward to the listener, which decides
 * whether to dismiss.
 */
package com.pb.kopilka.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pb.kopilka.R;

public class PayOutDialog extends DialogFragment implements DialogAnswerListener {
    TextView descText;
    ImageView imageView;
    Button yesButton;
    Button noButton;
    Button closeButton;
    ImageView loadIcon;

    DialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (DialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pay_out, container);
        descText = (TextView)view.findViewById(R.id.desc);
        imageView = (ImageView) view.findViewById(R.id.img);
        yesButton = (Button) view.findViewById(R.id.yes);
        noButton = (Button) view.findViewById(R.id.no);
        closeButton = (Button) view.findViewById(R.id.close);
        loadIcon = (ImageView) view.findViewById(R.id.load);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing in this class re-enables cancelling, so after yes the dialog closes only
                // through whatever the listener does on close.
                setCancelable(false);
                imageView.setVisibility(View.INVISIBLE);
                loadIcon.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the view's space in the layout, and GONE removes it.
                closeButton.setVisibility(View.INVISIBLE);
                yesButton.setVisibility(View.GONE);
                noButton.setVisibility(View.GONE);
                descText.setText("\n" + getString(R.string.wait_load));
                Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_refresh);
                // The spinner runs until onDataLoad clears it.
                aniRotate.setRepeatCount(Animation.INFINITE);
                loadIcon.startAnimation(aniRotate);
                // The listener is called after the view has switched to waiting. If the listener
                // calls onDataLoad synchronously, the dialog therefore still ends in the completed
                // state.
                listener.onDialogYesClick(PayOutDialog.this);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDialogNoClick(PayOutDialog.this);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDialogCloseClick(PayOutDialog.this);
            }
        });
        return view;
    }

    /**
     * This uses the views found in onCreateView, so calling it before the view exists throws
     * NullPointerException. Yes and no stay hidden afterwards.
     */
    @Override
    public void onDataLoad() {
        loadIcon.clearAnimation();
        loadIcon.setVisibility(View.GONE);
        imageView.setImageResource(R.drawable.svin_empty);
        imageView.setVisibility(View.VISIBLE);
        descText.setText(R.string.pay_out_complite);
        closeButton.setVisibility(View.VISIBLE);
    }
}
