/*
 * Confirmation dialog that can show a commission warning and ends in either a success state or a
 * failure state. The host activity must implement DialogListener. Yes shows a spinning load icon,
 * hides the buttons, blocks cancelling and calls onDialogYesClick; the host then calls onDataLoad
 * or onErrorLoad with the outcome. The commission text comes from the COMMISSION_ARGUMENT
 * argument, or from saved state after recreation, and whether it is null alone decides if the
 * warning appears. After an error, the failed flag makes the close button dismiss the dialog
 * directly instead of notifying the listener.
 */
package com.pb.kopilka.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pb.kopilka.R;

public class PutMoneyDialog extends DialogFragment {
    /**
     * The same key is used for the incoming argument and for the saved instance state.
     */
    public static final String COMMISSION_ARGUMENT = "commission_argument";

    TextView descText;
    Button yesButton;
    Button noButton;
    Button closeButton;
    ImageView loadIcon;

    DialogListener listener;
    TextView commissionWarningText;
    String commissionArgument;
    /**
     * onErrorLoad sets this and each yes press clears it; it decides what the close button does.
     */
    boolean failed = false;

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
        View view = inflater.inflate(R.layout.dialog_put_money, container);
        descText = (TextView) view.findViewById(R.id.desc);
        commissionWarningText = (TextView) view.findViewById(R.id.commission_warning_text);
        yesButton = (Button) view.findViewById(R.id.yes);
        noButton = (Button) view.findViewById(R.id.no);
        closeButton = (Button) view.findViewById(R.id.close);
        loadIcon = (ImageView) view.findViewById(R.id.load);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failed = false;
                setCancelable(false);
                loadIcon.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
                yesButton.setVisibility(View.GONE);
                noButton.setVisibility(View.GONE);
                descText.setText(R.string.wait_load);
                // The repeat count is left as the animation resource defines it, so whether the
                // spinner keeps turning until a result arrives depends on that resource.
                Animation aniRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise_refresh);
                loadIcon.startAnimation(aniRotate);
                // The warning is hidden only after the listener returns. If the listener calls
                // onErrorLoad synchronously, the warning that onErrorLoad showed is hidden again
                // here.
                listener.onDialogYesClick(PutMoneyDialog.this);
                if (hasCommission()) {
                    setCommissionWarningVisible(false);
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDialogNoClick(PutMoneyDialog.this);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After an error the dialog closes itself; otherwise the listener decides.
                if (failed) {
                    dismiss();
                } else {
                    listener.onDialogCloseClick(PutMoneyDialog.this);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On first creation the value comes from the arguments. On recreation it comes from the
        // saved state that onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                commissionArgument = getArguments().getString(COMMISSION_ARGUMENT);
            }
        } else {
            commissionArgument = savedInstanceState.getString(COMMISSION_ARGUMENT);
        }

        // This runs after onCreateView, so commissionWarningText already exists when the warning
        // is shown.
        if (hasCommission()) {
            setCommissionWarningVisible(true);
            showCommissionWarning(commissionArgument);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(COMMISSION_ARGUMENT, commissionArgument);
    }

    /**
     * This needs the views from onCreateView. The icon is hidden with INVISIBLE, and only the
     * close button reappears; yes and no stay hidden.
     */
    public void onDataLoad() {
        loadIcon.clearAnimation();
        loadIcon.setVisibility(View.INVISIBLE);
        descText.setText(R.string.put_money_complite);
        closeButton.setVisibility(View.VISIBLE);
    }

    public void onErrorLoad(String message) {
        loadIcon.clearAnimation();
        loadIcon.setVisibility(View.INVISIBLE);
        failed = true;
        // A null or empty message falls back to the generic error string.
        String text = TextUtils.isEmpty(message) ? getString(R.string.put_money_error) : message;
        descText.setText(text);
        closeButton.setVisibility(View.VISIBLE);

        // The warning is shown again because the yes handler hid it when the request started.
        if (hasCommission()) {
            setCommissionWarningVisible(true);
            showCommissionWarning(commissionArgument);
        }
    }

    private void showCommissionWarning(String commission) {
        // The commission text is put into a format resource and the result is parsed as HTML.
        // LinkMovementMethod makes any links in it tappable.
        String warningString = String.format(getString(R.string.commission_warning_format_text), commission);
        commissionWarningText.setText(Html.fromHtml(warningString));
        commissionWarningText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setCommissionWarningVisible(boolean visible) {
        commissionWarningText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Any non-null value counts as having a commission; its content is not checked.
     */
    private boolean hasCommission() {
        return commissionArgument != null;
    }

}
