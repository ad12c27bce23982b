/*
 * Runs the payout screen. It takes the card list from the launching intent and asks
 * KopilkaRequestManager for the account figures. When onGetMoneyInfo arrives, it fills the days
 * counter, the accrual boxes and the payable sum, and switches the switcher away from the loading
 * view. The activity registers as the manager's payout listener in onCreate and removes itself in
 * onDestroy, so every network result comes back through the callback methods. The payout button
 * checks the amount and the card, builds a PayOut and opens the confirmation PayOutDialog; a yes
 * answer sends it, and a close answer returns the amount to the caller and finishes. financeInfo,
 * selectedCard and payOut carry state between these steps, and financeInfo is null until the first
 * info response.
 */
package com.pb.kopilka.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nineoldandroids.view.ViewHelper;
import com.pb.kopilka.R;
import com.pb.kopilka.app.KopilkaTracker;
import com.pb.kopilka.data.CardInfo;
import com.pb.kopilka.data.FinanceInfo;
import com.pb.kopilka.data.PayOut;
import com.pb.kopilka.dialogs.CardSelectDialog;
import com.pb.kopilka.dialogs.DialogListener;
import com.pb.kopilka.dialogs.InfoDialog;
import com.pb.kopilka.dialogs.PayOutDialog;
import com.pb.kopilka.net.KopilkaRequestManager;
import com.pb.kopilka.util.KopilkaPref;
import com.pb.kopilka.util.SkyScrollView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import ua.renlalix.nkkwidgets.activity.BaseMinimizeActivity;
import ua.renlalix.nkkwidgets.filter.DecimalInputTextWatcher;
import ua.renlalix.nkkwidgets.model.Err;
import ua.renlalix.nkkwidgets.util.PrefManager;

/**
 * Получение выплаты.
 */
public class GetMoneyActivity extends BaseMinimizeActivity implements DialogListener, KopilkaRequestManager.GetMoneyRequests {

    /**
     * Набор карт для выплат.
     */
    ArrayList<CardInfo> cards;
    /**
     * Выбранная карта для выплат.
     */
    String selectedCard = null;
    /**
     * Информация для выплаты.
     */
    FinanceInfo financeInfo;
    /**
     * Требуемая сумма выплаты.
     */
    EditText amountEdit;
    /**
     * Подключить все поступление.
     */
    CheckBox checkAllMoney;
    /**
     * Надпись сумма нарастет/начисления.
     */
    TextView addSumText;
    /**
     * Кнопка - выбрать карту.
     */
    TextView selectCardText;
    /**
     * Кнопка получения денег.
     */
    Button getMoneyButton;
    /**
     * Количество дней до конца доверительного управления.
     */
    TextView daysText;
    /**
     * Составные цифры до конца доверительного управления (разбиты по идее на картинки).
     */
    TextView[] cardDigitViews;
    /**
     * Начисления, выплачено, остаток начислений.
     */
    TextView allPercentText, lostPercentText, getPercentText;
    /**
     * Размер лэйаута для частей денег.
     */
    LinearLayout partsMoneyLayout, lostPercentLayout, getPercentLayout;
    /**
     * Сумма для поступления и описание.
     */
    TextView moneyText, moneyDescText;

    /**
     * Запрос на выплаты.
     */
    PayOut payOut;
    /**
     * Диалог запроса на выплаты.
     */
    PayOutDialog payOutDialog;
    /**
     * Background layers that the scroll listener shifts by different fractions of the scroll
     * offset, so they move at different speeds.
     */
    View sky1View, sky2View, sky3View;
    SkyScrollView scrollView;
    /**
     * Shows its first child until account data arrives; onGetMoneyInfo then moves to the next
     * child.
     */
    ViewSwitcher switcher;
    View loadImage;
    /**
     * Волей очередь запросов.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the card list the screen cannot pick a payout card, so it reports an error and
        // finishes before any layout, listener or request is set up.
        cards = getIntent().getParcelableArrayListExtra("cards");
        if (cards == null) {
            Toast.makeText(this, R.string.toast_err_fin_info, Toast.LENGTH_LONG).show();
            finish();
        } else {
            setContentView(R.layout.activity_get_money);

            // Registered before requestMoneyInfo at the end of onCreate, so the info response
            // already has a listener to reach.
            KopilkaRequestManager.getInstance().addGetMoneyListener(this);

            sky3View = findViewById(R.id.sky_3);
            sky2View = findViewById(R.id.sky_2);
            sky1View = findViewById(R.id.sky_1);

            switcher = (ViewSwitcher) findViewById(R.id.switcher);

            scrollView = (SkyScrollView) findViewById(R.id.scroll);
            scrollView.setOnScrollListener(new SkyScrollView.Listener() {
                @Override
                public void onScrollChanged(SkyScrollView v, int l, int t, int ol, int ot) {
                    // The layers move by 0.8, 0.6 and 0.4 of the vertical offset t, e.g. at t =
                    // 100 they shift by 80, 60 and 40.
                    ViewHelper.setTranslationY(sky1View, t * 0.8f);
                    ViewHelper.setTranslationY(sky2View, t * 0.6f);
                    ViewHelper.setTranslationY(sky3View, t * 0.4f);
                }
            });

            daysText = (TextView) findViewById(R.id.days_txt);
            // Index 0 is the rightmost view, for the units digit, then 1 for tens and 2 for
            // hundreds; showDaysLeft fills them in that order.
            cardDigitViews = new TextView[3];
            cardDigitViews[0] = (TextView) findViewById(R.id.right_card_txt);
            cardDigitViews[1] = (TextView) findViewById(R.id.center_card_txt);
            cardDigitViews[2] = (TextView) findViewById(R.id.left_card_txt);

            allPercentText = (TextView) findViewById(R.id.all_percent_txt);
            lostPercentText = (TextView) findViewById(R.id.lost_persent_txt);
            getPercentText = (TextView) findViewById(R.id.get_percent_txt);
            //Проставляем валюту
            String currency = KopilkaPref.getCurrency();
            TextView currencyText = (TextView) findViewById(R.id.all_percent_curr);
            currencyText.setText(currency);
            currencyText = (TextView) findViewById(R.id.lost_persent_curr);
            currencyText.setText(currency);
            currencyText = (TextView) findViewById(R.id.get_percent_curr);
            currencyText.setText(currency);

            partsMoneyLayout = (LinearLayout) findViewById(R.id.parts_money_lay);
            lostPercentLayout = (LinearLayout) findViewById(R.id.lost_persent_lay);
            getPercentLayout = (LinearLayout) findViewById(R.id.get_persent_lay);

            moneyText = (TextView) findViewById(R.id.money_text);
            moneyDescText = (TextView) findViewById(R.id.money_desc_text);

            amountEdit = (EditText) findViewById(R.id.amount_edit);
            DecimalInputTextWatcher.setInputFilter(amountEdit, 1000000);
            checkAllMoney = (CheckBox) findViewById(R.id.money_check_all);
            // Before the first info response financeInfo is null, so checking the box then only
            // clears and locks the field.
            checkAllMoney.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    //Если выбрано "все поступление, то подставляем по умолчанию сумму для выплат", если нет - пустое поле.
                    if (isChecked && financeInfo != null) {
                        amountEdit.setText(financeInfo.getAllwSum());
                    } else {
                        amountEdit.setText("");
                    }
                    //Если выбрано все поступление, то поле для ввода затемняем и запрещаем вводить текст. Если нет - разрешаем ввод текста.
                    amountEdit.setEnabled(!isChecked);
                }
            });
            addSumText = (TextView) findViewById(R.id.add_sum_txt);

            selectCardText = (TextView) findViewById(R.id.select_card);
            // With exactly one card, it is selected at once and no chooser listener is attached.
            // The number is masked to its first four and last two characters, e.g.
            // 1234567890123456 shows as 1234 **** **** **56.
            if (cards.size() == 1) {
                //Если карта одна, то сразу выбираем её
                String card = cards.get(0).getCard();
                selectedCard = card;
                selectCardText.setText(String.format("%s **** **** **%s", card.substring(0, 4), card.substring(card.length() - 2, card.length())));
            } else {
                //Если карт больше - запрашиваем
                selectCardText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up a dialog already registered under the same tag, so a second
                        // chooser is not created; isAdded then keeps an on-screen dialog from
                        // being shown twice.
                        CardSelectDialog selectCardDialog = (CardSelectDialog) getSupportFragmentManager().findFragmentByTag("CardSelectDialog");
                        if (selectCardDialog == null) {
                            selectCardDialog = new CardSelectDialog();
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("cards", cards);
                            selectCardDialog.setArguments(bundle);
                            selectCardDialog.setCallback(new CardSelectDialog.Callback() {
                                @Override
                                public void onSelectCard(String card) {
                                    selectedCard = card;
                                    selectCardText.setText(String.format("%s **** **** **%s", card.substring(0, 4), card.substring(card.length() - 2, card.length())));
                                    // Sets the pressed flag to 1 on the chosen card and 0 on every
                                    // other, comparing numbers without regard to letter case.
                                    for (CardInfo cardInfo : cards) {
                                        if (cardInfo.getCard().equalsIgnoreCase(card)) {
                                            cardInfo.setPressed(1);
                                        } else {
                                            cardInfo.setPressed(0);
                                        }
                                    }
                                }
                            });
                        }
                        if (!selectCardDialog.isAdded()) {
                            selectCardDialog.show(getSupportFragmentManager(), "CardSelectDialog");
                        }
                    }
                });
            }

            getMoneyButton = (Button) findViewById(R.id.get_money);
            getMoneyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Amount checks apply only when the field is editable. An empty field, a lone
                    // dot or a zero value is rejected as empty. A value above financeInfo's
                    // allowed sum, e.g. 150 against 100, is rejected as too large. Only one
                    // message is shown per tap.
                    boolean isErr = false;
                    //Проверяем статус чекбокса
                    if (!checkAllMoney.isChecked()) {
                        //Если не все поступление
                        if (amountEdit.getText().length() == 0 || amountEdit.getText().toString().equalsIgnoreCase(".") || Double.parseDouble(amountEdit.getText().toString()) == 0) {
                            showErrorMessage(R.string.sum_empty);
                            isErr = true;
                        } else if (Double.parseDouble(amountEdit.getText().toString()) > Double.parseDouble(financeInfo.getAllwSum())) {
                            showErrorMessage(R.string.toast_err_big_summ);
                            isErr = true;
                        }
                    }
                    if (!isErr) {
                        // The card is checked only after the amount passes, so a missing card is
                        // reported only once the amount is valid.
                        if (selectedCard == null) {
                            //Если выбранная карта не заполнена
                            showErrorMessage(R.string.select_card);
                        } else {
                            // A fresh PayOut is built on every valid tap. It joins the session id
                            // and bank from preferences, the account fields from financeInfo and
                            // the chosen card.
                            payOut = new PayOut();
                            payOut.setSid(PrefManager.getSID());
                            payOut.setBank(KopilkaPref.getBank());
                            payOut.setRefKop(financeInfo.getRefKop());
                            payOut.setPanKop(financeInfo.getPan());
                            payOut.setPanToPayout(selectedCard);
                            payOut.setCur(financeInfo.getCur());
                            payOut.setDfo(financeInfo.getDfo());
                            //Если нажат чекбокс, то снимаем все деньги - Y
                            if (checkAllMoney.isChecked() || Double.parseDouble(amountEdit.getText().toString()) == Double.parseDouble(financeInfo.getAllwSum())) {
                                // Also reached when the typed amount equals the allowed sum, e.g.
                                // typing 100 with 100 allowed sends Y just as the checkbox does.
                                payOut.setAction("Y");
                            } else {
                                //Снимаем не все деньги - N
                                payOut.setAction("N");
                            }
                            // With the checkbox set, the field holds the allowed sum that its
                            // listener put there, so the amount is read from the field in both
                            // modes.
                            payOut.setAmnt(String.valueOf(amountEdit.getText().toString()));

                            //Открываем диалог запроса на выплаты
                            if (!payOutDialog.isAdded()) {
                                // The isAdded guard stops a second confirmation from opening on
                                // quick repeated taps.
                                payOutDialog.show(getSupportFragmentManager(), "PayOutQuestionDialog");
                            }
                        }
                    }
                }
            });
            // Looked up by the tag used in show, so an existing confirmation dialog is reused. The
            // field is assigned while onCreate is still running, before the button listener above
            // can run.
            payOutDialog = (PayOutDialog) getSupportFragmentManager().findFragmentByTag("PayOutQuestionDialog");
            if (payOutDialog == null) {
                payOutDialog = new PayOutDialog();
            }

            loadImage = findViewById(R.id.load);
            loadImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh));

            requestQueue = Volley.newRequestQueue(this);
            // The answer arrives in onGetMoneyInfo, onGetMoneyInfoErr,
            // onGetMoneyInfoErrInheritance or onHttpErr.
            requestMoneyInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters this screen so the request manager stops calling back into a destroyed
        // activity, and stops the screen's own queue, which a screen closed for lack of cards
        // never made.
        KopilkaRequestManager.getInstance().removeGetMoneyListener();
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Keeps finInfo for the later amount check and payout building, then fills the form. Accrued
     * (getPerSum) and paid (getPenaltySum) sums are rounded to whole numbers, and the remainder
     * shown is the difference of the rounded values, e.g. 120.6 and 40.2 show 121, 40 and 81.
     */
    private void showFinanceInfo(FinanceInfo finInfo) {
        this.financeInfo = finInfo;
        //Проставляем данные выплаты
        int allSum, penaltySum;
        //Проставляем количество дней до конца доверительного управления.
        showDaysLeft(financeInfo.getDtc());
        //Получаем значения начслений, выплаченное и сколько нарастет.
        double dAllSum = Double.valueOf(financeInfo.getPerSum());
        double dPenaltySum = Double.valueOf(financeInfo.getPenaltySum());
        allSum = (int) Math.round(dAllSum);
        penaltySum = (int) Math.round(dPenaltySum);
        allPercentText.setText(String.valueOf(allSum));
        lostPercentText.setText(String.valueOf(penaltySum));
        getPercentText.setText(String.valueOf(allSum - penaltySum));
        // The test truncates, so any accrual under 1, e.g. 0.7, counts as none and hides both the
        // paid and the remainder boxes.
        if ((int) dAllSum == 0) {
            //Если начислений не было, то выплаченное и остаток прячем
            lostPercentLayout.setVisibility(View.GONE);
            getPercentLayout.setVisibility(View.GONE);
        } else {
            // The paid share becomes the weight of the upper box and the rest goes to the lower
            // one. The share is clamped to 0.33–0.67, e.g. 10 / 120 ≈ 0.08 becomes 0.33 and the
            // lower box gets 0.67.
            float paidShare = (float) (dPenaltySum / dAllSum);
            if (paidShare < 0.33f) {
                paidShare = 0.33f;
            }
            if (paidShare > 0.67f) {
                paidShare = 0.67f;
            }
            //Заполняем квадратики сверху
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0, paidShare);
            lostPercentLayout.setLayoutParams(params);
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0, 1.0f - paidShare);
            // Adds a 5 px gap above the lower box.
            params.setMargins(0, 5, 0, 0);
            getPercentLayout.setLayoutParams(params);
            // The new weights take effect only after the parent is measured again.
            partsMoneyLayout.requestLayout();
        }

        moneyText.setText(financeInfo.getAllwSum());
        //Обновляем поступление денежное
        int amount = Double.valueOf(financeInfo.getAllwSum()).intValue();
        moneyDescText.setText(getResources().getQuantityString(
                KopilkaPref.getBank().equalsIgnoreCase("TG") ? //Если банк ТГ то выводим в лари
                        R.plurals.countOfMoneyGEL : R.plurals.countOfMoney, amount));
        // Shows the unrounded difference with up to two decimals and a dot separator, e.g. 120.6 −
        // 40.2 formats as 80.4, followed by the currency.
        addSumText.setText("+ " + new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(dAllSum - dPenaltySum)
                + KopilkaPref.getCurrency());

    }

    /**
     * Parsing first ensures the string is a number before its characters are spread over the digit
     * views. One to three characters fill the views from the right and pad the rest with 0, e.g.
     * "45" shows 0 4 5. A longer string leaves the digits and the day label unchanged.
     */
    private void showDaysLeft(String daysLeft) {
        int days;
        try {
            days = Integer.valueOf(daysLeft);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            //если нельзя преобразовать в инт, то ничего не ставим в тексты, просто выходим.
            return;
        }
        char[] digits = daysLeft.toCharArray();
        if (digits.length > 0 && digits.length <= 3) {
            for (int i = 0; i < 3; i++) {
                if (i < digits.length) {
                    cardDigitViews[i].setText(Character.toString(digits[digits.length - 1 - i]));
                } else {
                    cardDigitViews[i].setText("0");
                }
            }
            daysText.setText(getResources().getQuantityString(R.plurals.numberOfDays, days));
        }
    }

    /**
     * The confirmation is not dismissed here; the payout result later reaches it through
     * onGetMoney or onGetMoneyErr.
     */
    @Override
    public void onDialogYesClick(DialogFragment dialog) {
        //После нажатия на "да" выставляем запрос возврата денег

        KopilkaRequestManager.getInstance().getMoney(payOut);
        KopilkaTracker.withdrawMoney();
    }

    @Override
    public void onDialogNoClick(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * Returns the amount from the field to the caller as a float under the key "summ" before
     * finishing.
     */
    @Override
    public void onDialogCloseClick(DialogFragment dialog) {
        dialog.dismiss();
        Intent i = new Intent();
        i.putExtra("summ", Float.valueOf(amountEdit.getText().toString()));
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Запрашиваем данные о состоянии счета и пр. при стартовой инициализации формы.
     */
    private void requestMoneyInfo() {

        KopilkaRequestManager.getInstance().getMoneyInfo();
    }

    @Override
    public void onHttpErr() {
        // Delegates to the base activity's HTTP error display and leaves the screen as it is.
        showErrorHttp();
    }

    /**
     * Without account data the form cannot be validated or submitted, so the screen closes.
     */
    @Override
    public void onGetMoneyInfoErr(Err err) {
        //Если при запросе информации о состоянии счета возникла ошибка - выходим из окна.
        showErrorMessage(R.string.toast_err_fin_info);
        finish();
    }

    /**
     * The screen closes only when the user presses the info dialog's button. The confirmation is
     * dismissed allowing state loss, since this callback is not tied to the activity's visible
     * state.
     */
    @Override
    public void onGetMoneyInfoErrInheritance() {
        Bundle bundle = new Bundle();
        bundle.putString("desc", getString(R.string.error_inheritance));
        InfoDialog infoDialog = (InfoDialog) showDialog(InfoDialog.class, bundle);
        infoDialog.setPressButtonListener(new InfoDialog.OnPressButtonListener() {
            @Override
            public void onPressButton() {
                finish();
            }
        });
        payOutDialog.dismissAllowingStateLoss();
    }

    /**
     * Puts the server text into the limit message; unlike the inheritance case, the screen stays
     * open.
     */
    @Override
    public void onGetMoneyLimit(String text) {
        Bundle bundle = new Bundle();
        bundle.putString("desc", getString(R.string.error_get_money_limit, text));
        showDialog(InfoDialog.class, bundle);
        payOutDialog.dismissAllowingStateLoss();
    }

    @Override
    public void onGetMoneyInfo(FinanceInfo finInfo) {
        //Если запрос о состоянии счета пришел, то заполняем форму
        showFinanceInfo(finInfo);
        // Switches only from the first child, so a repeated info response does not go back to the
        // loading view.
        if (switcher.getDisplayedChild() == 0) {
            switcher.showNext();
        }
    }

    @Override
    public void onGetMoney() {
        // Passes the success to the confirmation dialog through onDataLoad instead of closing the
        // screen here.
        payOutDialog.onDataLoad();
    }

    @Override
    public void onGetMoneyErr(Err err) {
        showErrorMessage(R.string.toast_err_payout);
        // Closes the confirmation so the user can change the amount or card and try again.
        payOutDialog.dismissAllowingStateLoss();
    }

}
