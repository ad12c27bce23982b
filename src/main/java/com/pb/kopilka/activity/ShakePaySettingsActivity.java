/*
 * Lets the user set up shake payment: pick a card from the list passed in the launching intent,
 * switch the feature on or off, and choose a minimum and maximum sum. The two sum fields and the
 * range bar mirror each other, with ticks every 50 up to 1000. Starting values come from
 * KopilkaPref. Save validates the input and sends a ShakeEdit through the KopilkaRequestManager
 * singleton, which this activity registers with in onCreate and unregisters from in onDestroy. Its
 * callbacks hide the loading overlay and then either finish with RESULT_OK or show an error.
 */
package com.pb.kopilka.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.pb.kopilka.R;
import com.pb.kopilka.data.CardInfo;
import com.pb.kopilka.data.ShakeEdit;
import com.pb.kopilka.dialogs.CardSelectDialog;
import com.pb.kopilka.net.KopilkaRequestManager;
import com.pb.kopilka.util.KopilkaPref;

import java.util.ArrayList;

import ua.renlalix.nkkwidgets.activity.BaseMinimizeActivity;
import ua.renlalix.nkkwidgets.model.Err;

public class ShakePaySettingsActivity extends BaseMinimizeActivity implements KopilkaRequestManager.ShakeSettingsRequests {

    private final int maxSumLimit = 1000;
    private final int sumStep = 50;
    /**
     * 1000 / 50 + 1 = 21 ticks, indices 0 to 20, where index i stands for the sum i * 50; index 20
     * is therefore 1000.
     */
    private final int tickCount = maxSumLimit/sumStep + 1;
    private RangeBar sumRange;
    EditText minSumEdit;
    EditText maxSumEdit;

    /**
     * On release of Enter it hides the soft keyboard and moves focus to lay_focus, consuming the
     * event; every other key returns false so the field handles it normally.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                findViewById(R.id.lay_focus).requestFocus();
                return true;
            }
            return false;
        }
    };

    private ArrayList<CardInfo> cards;
    TextView cardText;
    CardInfo selectedCard;
    TextView commissionWarningText;
    Button payOnButton;
    Button payOffButton;
    View loadLayout;
    View loadIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake_pay_settings);

        // Registered before any save can be sent, so the save callbacks reach this screen;
        // onDestroy removes the listener again.
        KopilkaRequestManager.getInstance().addShakeSettingsListener(this);

        cards = getIntent().getParcelableArrayListExtra("cards");

        loadLayout = findViewById(R.id.lay_load);
        loadLayout.setVisibility(View.GONE);
        loadIcon = findViewById(R.id.ic_load);

        ((TextView) findViewById(R.id.currency)).setText(KopilkaPref.getCurrency());

        cardText = (TextView) findViewById(R.id.card);
        cardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putParcelableArrayList("cards", cards);
                b.putBoolean("WoodStyle", true);
                // The dialog gets the same card list plus the WoodStyle flag, and reports the
                // chosen card number back through the callback into selectCard.
                CardSelectDialog csd = (CardSelectDialog) showDialog(CardSelectDialog.class, b);
                csd.setCallback(new CardSelectDialog.Callback() {
                    @Override
                    public void onSelectCard(String card) {
                        selectCard(card);
                    }
                });
            }
        });
        commissionWarningText = (TextView) findViewById(R.id.commission_warning_text);

        // Restores the card saved earlier; with no stored number the card row shows the
        // select-card prompt instead.
        String selectedCardNumber = KopilkaPref.getShakePayCard();
        if (TextUtils.isEmpty(selectedCardNumber)) {
            cardText.setText(R.string.select_card);
        } else {
            selectCard(selectedCardNumber);
        }

        ((TextView) findViewById(R.id.range_max)).setText(String.valueOf(maxSumLimit));

        sumRange = (RangeBar) findViewById(R.id.sum_range);
        sumRange.setTickCount(tickCount);
        sumRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int minIndex, int maxIndex) {

                // Indices outside 0..tickCount-1 are pushed back to the nearest end. A field is
                // rewritten only when its value's tick (value / 50, integer division) differs from
                // the thumb index. For example, typed 120 gives 120 / 50 = 2, which matches index
                // 2, so 120 stays rather than being snapped to 100. This also keeps the bar and
                // the text watchers from rewriting each other endlessly.
                if (minIndex < 0) {
                    rangeBar.setThumbIndices(0, maxIndex);
                } else if (maxIndex > tickCount - 1) {
                    rangeBar.setThumbIndices(minIndex, tickCount - 1);
                } else {
                    if (parseAmount(minSumEdit) / sumStep != minIndex) {
                        int minSum = minIndex * sumStep;
                        if (minSum < 0) {
                            minSum *= -1;
                        }
                        minSumEdit.setText(String.valueOf(minSum));
                    }
                    if (parseAmount(maxSumEdit) / sumStep != maxIndex) {
                        int maxSum = maxIndex * sumStep;
                        if (maxSum < 0) {
                            maxSum *= -1;
                        }
                        maxSumEdit.setText(String.valueOf(maxSum));
                    }
                }
            }
        });

        minSumEdit = (EditText) findViewById(R.id.min_sum);
        minSumEdit.setOnKeyListener(keyListener);
        minSumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!isMinSumValid()) {
                    return;
                }

                // Invalid text leaves the thumb where it is. The index is the value divided by 50
                // and truncated, so 275 moves the left thumb to index 5.
                int newMinValueIndex = parseAmount(minSumEdit) / sumStep;
                if (sumRange.getLeftIndex() != newMinValueIndex && newMinValueIndex >= 0) {
                    sumRange.setThumbIndices(newMinValueIndex, sumRange.getRightIndex());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        maxSumEdit = (EditText) findViewById(R.id.max_sum);
        maxSumEdit.setOnKeyListener(keyListener);
        maxSumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!isMaxSumValid()) {
                    return;
                }

                int newMaxValueIndex = parseAmount(maxSumEdit) / sumStep;
                // The upper check keeps the index at most 20; isMaxSumValid has already rejected
                // values above 1000, so 1000 maps to index 20.
                if (sumRange.getRightIndex() != newMaxValueIndex && newMaxValueIndex <= tickCount - 1) {
                    sumRange.setThumbIndices(sumRange.getLeftIndex(), newMaxValueIndex);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The max is filled first, so its watcher validates against an empty min (parsed as 0).
        // The min watcher then checks against the max already loaded.
        maxSumEdit.setText(String.valueOf(KopilkaPref.getMaxShakePaySum()));
        minSumEdit.setText(String.valueOf(KopilkaPref.getMinShakePaySum()));

        payOnButton = (Button) findViewById(R.id.pay_on);
        payOnButton.setOnClickListener(payToggleListener);
        payOffButton = (Button) findViewById(R.id.pay_off);
        payOffButton.setOnClickListener(payToggleListener);
        // The two buttons work as a pair with exactly one selected; save reads only payOnButton's
        // selected state.
        if (KopilkaPref.isShakePayEnable()) {
            payOnButton.setSelected(true);
            payOffButton.setSelected(false);
        } else {
            payOnButton.setSelected(false);
            payOffButton.setSelected(true);
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A card must be chosen first. The && stops after a failed min check, so max is
                // then not checked. The ShakeEdit carries "I" when on is selected and "D"
                // otherwise, the full card number, and the raw max and min text.
                if (selectedCard == null) {
                    showErrorMessage(R.string.select_card);
                    return;
                }
                if (isMinSumValid() && isMaxSumValid()) {
                    showLoading();
                    KopilkaRequestManager.getInstance().saveShakeSettings(new ShakeEdit(payOnButton.isSelected() ? "I" : "D", selectedCard.getCard(), maxSumEdit.getText().toString(), minSumEdit.getText().toString()));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        KopilkaRequestManager.getInstance().removeShakeSettingsListener();
        super.onDestroy();
    }

    /**
     * Empty text gives a no_data error. Otherwise the bound is the max field, with 0 (empty or
     * unparsable) read as 1000, and min must be below it: max 500 with min 500 gives the "more"
     * text plus 499. When min passes, max is rechecked only if it has an error, so a max error
     * caused by an old min clears. That recheck calls back here only while min has an error, which
     * it has just cleared, so the two methods cannot recurse.
     */
    private boolean isMinSumValid() {
        boolean valid = true;

        if (minSumEdit.length() == 0) {
            minSumEdit.setError(getString(R.string.no_data));
            valid = false;
        } else {

            int max = parseAmount(maxSumEdit);

            if (max == 0) {
                max = maxSumLimit;
            }

            if (parseAmount(minSumEdit) >= max) {
                minSumEdit.setError(getString(R.string.more) + (max - 1));
                valid = false;
            } else {
                minSumEdit.setError(null);
                if (maxSumEdit.getError() != null) {
                    isMaxSumValid();
                }
            }
        }

        return valid;
    }

    /**
     * Checks run in order: above 1000, then not above min (min 200 with max 150 shows the "less"
     * text plus 201), then zero. Zero reaches its own branch only when min parses negative,
     * because max <= min already catches it otherwise. On success min is rechecked only if it
     * carries an error.
     */
    private boolean isMaxSumValid() {
        boolean valid = true;

        if (maxSumEdit.length() == 0) {
            maxSumEdit.setError(getString(R.string.no_data));
            valid = false;
        } else {
            int max = parseAmount(maxSumEdit);
            int min = parseAmount(minSumEdit);
            if (max > maxSumLimit) {
                maxSumEdit.setError(getString(R.string.more) + maxSumLimit);
                valid = false;
            } else if (max <= min) {
                maxSumEdit.setError(getString(R.string.less) + (min + 1));
                valid = false;
            } else if (max == 0) {
                maxSumEdit.setError(getString(R.string.less) + "1");
                valid = false;
            } else {
                maxSumEdit.setError(null);
                if (minSumEdit.getError() != null) {
                    isMinSumValid();
                }
            }
        }

        return valid;
    }

    /**
     * Empty text, non-digits and values outside int range all yield 0, which isMinSumValid reads
     * as "no max entered".
     */
    private int parseAmount(EditText editText) {
        try {
            return Integer.valueOf(editText.getText().toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shows the overlay and spins the icon; hideLoading hides it and stops the animation.
     */
    private void showLoading() {
        loadLayout.setVisibility(View.VISIBLE);
        loadIcon.setAnimation(AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh));
    }

    private void hideLoading() {
        loadLayout.setVisibility(View.GONE);
        loadIcon.clearAnimation();
    }

    View.OnClickListener payToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pay_on) {
                payOnButton.setSelected(true);
                payOffButton.setSelected(false);
            } else if (v.getId() == R.id.pay_off) {
                payOnButton.setSelected(false);
                payOffButton.setSelected(true);
            }
        }
    };

    /**
     * Case-insensitive linear match on the full card number. selectedCard is not cleared first, so
     * a number with no match keeps any earlier selection. The commission warning appears only when
     * the chosen card has a commission.
     */
    private void selectCard(String number) {
        for (CardInfo info : cards) {
            if (info.getCard().equalsIgnoreCase(number)) {
                selectedCard = info;
                break;
            }
        }
        if (selectedCard != null) {
            updateCardText();
            if (selectedCard.getCommission() != null) {
                setCommissionVisible(true);
                showCommission(selectedCard.getCommission());
            } else {
                setCommissionVisible(false);
            }
        } else {
            cardText.setText(R.string.select_card);
            setCommissionVisible(false);
        }
    }

    /**
     * Shows the card info, three spaces, then "**" and the last two digits: a number ending in
     * 1234 shows as "**34". The number needs at least two characters.
     */
    private void updateCardText() {
        String number = selectedCard.getCard();
        String text = String.format("%s   **%s", selectedCard.getCardInfo(),
            number.substring(number.length() - 2, number.length()));
        cardText.setText(text);
    }


    @Override
    public void onSaveShakeSettings() {
        // The result is set before finish so the calling screen receives RESULT_OK.
        setResult(RESULT_OK);
        hideLoading();
        finish();
    }

    @Override
    public void onSaveShakeSettingsErr(Err err) {
        hideLoading();
        showErrorMessage(R.string.toast_err_shake_settings);

    }

    @Override
    public void onHttpErr() {
        showErrorHttp();
    }

    /**
     * The resource format string gets the commission inserted and is rendered as HTML;
     * LinkMovementMethod makes any links in it clickable.
     */
    private void showCommission(String commission) {
        String formatText = getString(R.string.commission_warning_format_text);
        String warningText = String.format(formatText, commission);

        commissionWarningText.setText(Html.fromHtml(warningText));
        commissionWarningText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setCommissionVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the warning's space in the layout, so the views around
        // it do not shift.
        commissionWarningText.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }
}
