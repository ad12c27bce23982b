/*
 * An Android screen where the user picks one of their cards, builds an amount, and sends it as a
 * top-up of the savings account passed in through the intent extras "refKop", "panKop", "cards"
 * and "balKop". The card list and the amount work together: choosing a card sets cardBalance,
 * which caps every amount the +/- buttons or the edit dialog produce, and every change goes
 * through updateSumText so the button label and the digit display of savings balance plus amount
 * stay in step. Sending goes through PutMoneyDialog, whose confirm callback builds the request,
 * and KopilkaRequestManager answers through the PutMoneyRequests callbacks registered in onCreate
 * and removed in onDestroy. The flags animating and cardListShown keep the card list's open and
 * close animations from overlapping.
 */
package com.pb.kopilka.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.pb.kopilka.R;
import com.pb.kopilka.adapters.CardsAdapter;
import com.pb.kopilka.app.KopilkaTracker;
import com.pb.kopilka.data.CardInfo;
import com.pb.kopilka.data.PutMoney;
import com.pb.kopilka.dialogs.ChangeSumDialog;
import com.pb.kopilka.dialogs.DialogEditSumListener;
import com.pb.kopilka.dialogs.DialogListener;
import com.pb.kopilka.dialogs.PutMoneyDialog;
import com.pb.kopilka.net.KopilkaRequestManager;
import com.pb.kopilka.util.KopilkaPref;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import ua.renlalix.nkkwidgets.activity.BaseMinimizeActivity;
import ua.renlalix.nkkwidgets.util.PrefManager;

public class PutMoneyActivity extends BaseMinimizeActivity implements DialogEditSumListener, DialogListener, KopilkaRequestManager.PutMoneyRequests {

    Button putMoneyButton;

    ArrayList<CardInfo> cards;
    String kopilkaRef;
    String selectedCard;
    String kopilkaPan;

    View shadowView;

    RelativeLayout cardLayout;
    ListView cardList;
    CardsAdapter cardsAdapter;
    CardInfo selectedCardInfo;
    TextView cardNumberView;
    TextView cardSumView;

    /**
     * True only between the end of the list's drop animation and the end of its close sequence;
     * openCardSelector and onBackPressed use it to pick between opening and closing.
     */
    boolean cardListShown = false;
    /**
     * Set when an open or close sequence starts and cleared only in the final animation callback,
     * so clicks and Back are ignored until that callback runs.
     */
    boolean animating = false;

    /**
     * When the top-margin dimension is 0 there is no room to slide the card, so the open and close
     * sequences skip the card animation and only animate the list.
     */
    boolean cardMarginZero = false;

    // input
    ImageButton del10Button;
    ImageButton del100Button;
    ImageButton del1000Button;
    ImageButton add10Button;
    ImageButton add100Button;
    ImageButton add1000Button;
    int defaultStep;
    int delStep;
    int step5;
    int step10;
    Button addSumButton;
    ImageView coinView;

    // data
    double enteredSum = 0;
    /**
     * Stays 0 until a card is picked from the list, so the add, edit-sum and put handlers treat 0
     * as "no usable card" and open the selector instead.
     */
    double cardBalance = 0;
    /**
     * Read with getFloatExtra, so a missing "balKop" extra leaves it at 0 and the digit display
     * then shows only the entered amount.
     */
    double kopilkaBalance = 0;

    // formatters
    DecimalFormat plainFormat;
    DecimalFormat groupedFormat;

    PutMoneyDialog putMoneyDialog;

    View.OnClickListener noOpClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        }
    };

    /**
     * Raises enteredSum by the pressed button's step, never above cardBalance, and plays the coin
     * animation for each accepted press.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        int clickCount = 1;

        public void onClick(View view) {
            // With a balance of 0 no card is chosen yet, so the press opens the list instead of
            // changing the amount.
            if (cardBalance == 0) {
                openCardSelector();
            } else if (enteredSum >= cardBalance) {
                cardSumView.startAnimation(createBalanceAnimation());
            } else {
                switch (view.getId()) {
                    case R.id.add10:
                        enteredSum += 10;
                        break;
                    case R.id.add100:
                        enteredSum += 100;
                        break;
                    case R.id.add1000:
                        enteredSum += 1000;
                        break;
                    default:
                        return;
                }

                // Clamp after adding, e.g. card balance 250 and amount 200: +100 gives 300, which
                // is cut back to 250, so the next press lands in the branch above.
                if (enteredSum > cardBalance) {
                    enteredSum = cardBalance;
                }
                updateSumText();

                coinView.setVisibility(View.VISIBLE);
                Animation coinAnimation = AnimationUtils.loadAnimation(PutMoneyActivity.this, R.anim.coin_anim);
                coinAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // ignore
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        coinView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // ignore
                    }
                });
                coinView.startAnimation(coinAnimation);

                // clickCount starts at 1, so the 5th accepted press passes step5, the 10th passes
                // step10 and resets the count to 0, which the increment below turns back into 1
                // for the next cycle of ten.
                if (clickCount == 5) {
                    applyStep(step5);
                } else if (clickCount == 10) {
                    applyStep(step10);
                    clickCount = 0;
                } else {
                    applyStep(defaultStep);
                }
                clickCount++;
            }
        }
    };

    /**
     * Lowers enteredSum by the pressed button's step and never lets it go below 0.
     */
    View.OnClickListener delClickListener = new View.OnClickListener() {
        int clickCount = 1;

        public void onClick(View view) {
            // Nothing left to remove, so the amount button shakes to show it instead.
            if (enteredSum == 0) {
                addSumButton.startAnimation(createBalanceAnimation());
            } else {
                switch (view.getId()) {
                    case R.id.del10:
                        enteredSum -= 10;
                        break;
                    case R.id.del100:
                        enteredSum -= 100;
                        break;
                    case R.id.del1000:
                        enteredSum -= 1000;
                        break;
                    default:
                        return;
                }

                // E.g. amount 50 with -100 gives -50, which is clamped to 0.
                if (enteredSum < 0) {
                    enteredSum = 0;
                }
                updateSumText();

                // Every 5th accepted press passes delStep and the count restarts from 1 after the
                // increment.
                if (clickCount == 5) {
                    applyStep(delStep);
                    clickCount = 0;
                }
                clickCount++;
            }
        }
    };

    // Текущий балланс
    private ImageView[] digitViews = new ImageView[9];
    private int[] digitDrawables = new int[10];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_put_money);

        initViews();

        // Registered before any request can be sent; onDestroy removes it, so the manager does not
        // keep calling into a finished screen.
        KopilkaRequestManager.getInstance().addPutMoneyListener(this);

        kopilkaRef = getIntent().getStringExtra("refKop");
        kopilkaPan = getIntent().getStringExtra("panKop");
        cards = getIntent().getParcelableArrayListExtra("cards");
        kopilkaBalance = getIntent().getFloatExtra("balKop", 0);

        // Compared once here because the open and close animation sequences branch on it.
        cardMarginZero = getResources().getDimension(R.dimen.put_money_card_margin_top) == 0;

        shadowView = findViewById(R.id.shadow);
        shadowView.setOnClickListener(null);

        cardNumberView = (TextView) findViewById(R.id.card_number);
        cardSumView = (TextView) findViewById(R.id.card_sum);

        cardLayout = (RelativeLayout) findViewById(R.id.card);
        // Tapping the card area reopens the list; openCardSelector ignores the tap while the list
        // is shown or animating.
        cardLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                openCardSelector();
            }
        });
        cardList = (ListView) findViewById(R.id.card_list);
        cardsAdapter = new CardsAdapter(this, cards);
        cardList.setAdapter(cardsAdapter);
        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int num, long l) {
                // Taps during an animation are dropped so the flags and the selected card cannot
                // change midway through a sequence.
                if (!animating) {
                    animating = true;
                    cardsAdapter.setPressed(num);
                    cardList.startAnimation(createListUpAnimation());

                    selectedCardInfo = cards.get(num);
                    selectedCard = selectedCardInfo.getCard();
                    // Shows the first four and last two characters, e.g. "1234567890123456"
                    // becomes "1234 **** **** **56"; a card string shorter than four characters
                    // would make substring throw.
                    cardNumberView.setText(String.format("%s **** **** **%s",
                            selectedCard.substring(0, 4), selectedCard.substring(selectedCard.length() - 2, selectedCard.length())));
                    cardSumView.setText(selectedCardInfo.getCardBalStr() + KopilkaPref.getCurrency());
                    cardBalance = selectedCardInfo.getCardBal();

                    // The amount is reset because the old one was capped by the previous card's
                    // balance and may exceed the new one.
                    enteredSum = 0;
                    updateSumText();
                }
            }
        });

        coinView = (ImageView) findViewById(R.id.coin);

        add10Button = (ImageButton) findViewById(R.id.add10);
        add10Button.setOnClickListener(addClickListener);
        add100Button = (ImageButton) findViewById(R.id.add100);
        add100Button.setOnClickListener(addClickListener);
        add1000Button = (ImageButton) findViewById(R.id.add1000);
        add1000Button.setOnClickListener(addClickListener);

        del10Button = (ImageButton) findViewById(R.id.del10);
        del10Button.setOnClickListener(delClickListener);
        del100Button = (ImageButton) findViewById(R.id.del100);
        del100Button.setOnClickListener(delClickListener);
        del1000Button = (ImageButton) findViewById(R.id.del1000);
        del1000Button.setOnClickListener(delClickListener);

        addSumButton = (Button) findViewById(R.id.addSum);
        addSumButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Without a selected card there is no cap for the edited value, so the list opens
                // first.
                if (cardBalance == 0) {
                    openCardSelector();
                } else {
                    Bundle bundle = new Bundle();
                    // An amount of 0 is passed as an empty string so the dialog opens blank;
                    // otherwise the plain format gives e.g. "1234.50", which
                    // onDialogYesClick(String) can parse back.
                    if (enteredSum == 0) {
                        bundle.putString("sum", "");
                    } else {
                        bundle.putString("sum", plainFormat.format(enteredSum));
                    }
                    // инициализация диалога
                    ChangeSumDialog dialog = new ChangeSumDialog();
                    dialog.setArguments(bundle);
                    dialog.show(getSupportFragmentManager(), "ChangeSumDialog");
                }
            }
        });

        initDigitViews();
        initFormatters();
        updateSumText();

        putMoneyButton = (Button) findViewById(R.id.put_money);
        putMoneyButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Checks run in order card, amount, network; each failed check either opens the
                // selector or shakes the amount button instead of showing the confirmation.
                if (selectedCard == null || selectedCard.length() == 0) {
                    openCardSelector();
                } else {
                    if (enteredSum == 0) {
                        addSumButton.startAnimation(createBalanceAnimation());
                    } else {
                        if (isOnline(true)) {
                            Bundle putBundle = new Bundle();
                            putBundle.putString("commission_argument", selectedCardInfo.getCommission());
                            // The dialog is kept so onPutMoney and onPutMoneyErr can forward the
                            // server's answer to it.
                            putMoneyDialog = (PutMoneyDialog) showDialog(PutMoneyDialog.class, putBundle);
                        }
                    }
                }
            }
        });



        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {

                // After 200 ms the card area is clicked on the user's behalf, so the list opens by
                // itself once the screen is up.
                cardLayout.performClick();

            }
        }, 200);
    }

    private void initViews(){


    }

    private void applyStep(int step) {
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        KopilkaRequestManager.getInstance().removePutMoneyListener();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing mid-animation; with the list open it closes the list through the same
        // up animation as a card pick, and only otherwise leaves the screen.
        if (!animating) {
            if (cardListShown) {
                animating = true;
                cardList.startAnimation(createListUpAnimation());
            } else {
                super.onBackPressed();
            }
        }
    }

    private void initFormatters() {
        // The decimal separator is set explicitly so text is "1234.50" regardless of locale; both
        // the request amount and the edit dialog depend on that dot.
        DecimalFormatSymbols s = new DecimalFormatSymbols();
        s.setDecimalSeparator('.');
        plainFormat = new DecimalFormat("#0.00", s);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        // Used only for the button label, e.g. 1234.5 becomes "1 234.50".
        groupedFormat = new DecimalFormat("#,##0.00", symbols);
        groupedFormat.setGroupingUsed(true);
    }

    /**
     * Opening sequence: the shadow fades in, the card slides down (unless the margin is zero),
     * then the list drops; the flags are finalised in createListDownAnimation's end callback.
     */
    private void openCardSelector() {
        if (!animating && !cardListShown) {
            animating = true;
            this.shadowView.setVisibility(View.VISIBLE);
            this.shadowView.setAnimation(AnimationUtils.loadAnimation(PutMoneyActivity.this, R.anim.card_shadow_alpha_down));
            if (!cardMarginZero) {
                cardLayout.startAnimation(createCardDownAnimation());
            } else {
                cardList.setVisibility(View.VISIBLE);
                cardList.startAnimation(createListDownAnimation());
            }
        }
    }

    private void updateSumText() {
        // Label reads e.g. "+ 1 234.50"; the digit display is refreshed in the same call so both
        // always show the same amount.
        addSumButton.setText(new StringBuffer().append("+ ").append(groupedFormat.format(enteredSum)).toString());
        updateDigitDisplay();
    }

    Animation createCardDownAnimation() {
        Animation cardAnimation = AnimationUtils.loadAnimation(PutMoneyActivity.this, R.anim.card_anim_down);
        cardAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // ignore
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The list is only made visible when the card has finished sliding, so the two
                // movements run one after the other.
                cardList.setVisibility(View.VISIBLE);
                cardList.startAnimation(createListDownAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // ignore
            }
        });
        // Fill-after keeps the card at its slid position after the animation ends; the up
        // animation does the same to bring it back.
        cardAnimation.setFillAfter(true);
        return cardAnimation;
    }

    Animation createCardUpAnimation() {
        Animation cardAnimation = AnimationUtils.loadAnimation(PutMoneyActivity.this, R.anim.card_anim_up);
        cardAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // ignore
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Last step of the closing sequence when the card moves, so the flags are cleared
                // here rather than when the list finishes.
                shadowView.setVisibility(View.GONE);
                cardListShown = false;
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // ignore
            }
        });
        cardAnimation.setFillAfter(true);
        return cardAnimation;
    }

    Animation createListUpAnimation() {
        Animation listAnimation = AnimationUtils.loadAnimation(PutMoneyActivity.this, R.anim.card_list_anim_up);
        listAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // ignore
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Closing sequence: the list hides, the shadow fades out, and the card slides back
                // unless the margin is zero, in which case the flags are cleared here because no
                // further animation follows.
                cardList.setVisibility(View.GONE);
                shadowView.setAnimation(AnimationUtils.loadAnimation(PutMoneyActivity.this, R.anim.card_shadow_alpha_up));
                if (!cardMarginZero) {
                    cardLayout.startAnimation(createCardUpAnimation());
                } else {
                    shadowView.setVisibility(View.GONE);
                    cardListShown = false;
                    animating = false;
                }
                // Refreshes the rows so the pressed state set on item click is redrawn.
                cardsAdapter.notifyDataSetInvalidated();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // ignore
            }
        });
        return listAnimation;
    }

    Animation createListDownAnimation() {
        Animation listAnimation = AnimationUtils.loadAnimation(PutMoneyActivity.this, R.anim.card_list_anim_down);
        listAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // ignore
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cardListShown = true;
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // ignore
            }
        });
        return listAnimation;
    }

    Animation createBalanceAnimation() {
        return AnimationUtils.loadAnimation(PutMoneyActivity.this, R.anim.card_balanse_anim);
    }

    @Override
    public void onDialogYesClick(String input) {
        // Text that fails to parse leaves value at 0, so the amount becomes 0 rather than keeping
        // its old value.
        double value = 0;
        try {
            value = Double.parseDouble(input);
        } catch (NumberFormatException nfe) {
        }

        // Clamped into 0..cardBalance, e.g. "900" with a card balance of 500 sets 500 and "-20"
        // sets 0.
        if (value > cardBalance) {
            enteredSum = cardBalance;
        } else if (value < 0) {
            enteredSum = 0;
        } else {
            enteredSum = value;
        }
        updateSumText();
    }

    @Override
    public void onDialogYesClick(DialogFragment dialog) {
        // Confirmation from PutMoneyDialog; the result comes back later through onPutMoney,
        // onPutMoneyErr or onHttpErr.
        sendPutMoneyRequest();
        KopilkaTracker.rechargeMoney();
    }

    @Override
    public void onDialogNoClick(DialogFragment dialog) {
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onDialogCloseClick(DialogFragment dialog) {
        dialog.dismiss();
        // RESULT_OK lets the caller react to the finished top-up when this screen closes.
        setResult(RESULT_OK);

        finish();
    }

    /**
     * Slots run from the right end of the displayed number: the two fraction digits, the decimal
     * point, then up to six whole-number digits from units upward; digitDrawables is indexed by
     * the digit value 0 to 9.
     */
    private void initDigitViews() {
        digitViews[0] = (ImageView) findViewById(R.id.ap_2);
        digitViews[1] = (ImageView) findViewById(R.id.ap_1);
        digitViews[2] = (ImageView) findViewById(R.id.point);
        digitViews[3] = (ImageView) findViewById(R.id.bp_1);
        digitViews[4] = (ImageView) findViewById(R.id.bp_2);
        digitViews[5] = (ImageView) findViewById(R.id.bp_3);
        digitViews[6] = (ImageView) findViewById(R.id.bp_4);
        digitViews[7] = (ImageView) findViewById(R.id.bp_5);
        digitViews[8] = (ImageView) findViewById(R.id.bp_6);

        digitDrawables[0] = R.drawable.n0;
        digitDrawables[1] = R.drawable.n1;
        digitDrawables[2] = R.drawable.n2;
        digitDrawables[3] = R.drawable.n3;
        digitDrawables[4] = R.drawable.n4;
        digitDrawables[5] = R.drawable.n5;
        digitDrawables[6] = R.drawable.n6;
        digitDrawables[7] = R.drawable.n7;
        digitDrawables[8] = R.drawable.n8;
        digitDrawables[9] = R.drawable.n9;
    }

    private void updateDigitDisplay() {
        // The display shows the savings balance as it would be after this top-up, not the amount
        // alone.
        double currentBalance = kopilkaBalance + enteredSum;
        if (currentBalance < 0) {

            findViewById(R.id.all_sum_lay).setVisibility(View.GONE);

        } else {
            findViewById(R.id.all_sum_lay).setVisibility(View.VISIBLE);
            // Reversing lines characters up with the slots, e.g. 1334.5 gives "1334.50", reversed
            // "05.4331": '0' and '5' fill the fraction slots, '.' the point slot, and "4331" the
            // whole-number slots.
            StringBuffer reversedBalance = new StringBuffer(plainFormat.format(currentBalance)).reverse();
            char[] digits = reversedBalance.toString().toCharArray();

            // Nine characters hold at most six whole-number digits (999999.99); a longer result
            // hides every slot.
            if (digits.length > 0 && digits.length <= 9) {
                // Every slot is toggled here, so slots hidden by an earlier call show again; slots
                // 0 to 3 are always filled, since "0.00" is the shortest text.
                for (int i = 0; i < 9; i++) {
                    if (i < digits.length) {
                        digitViews[i].setVisibility(View.VISIBLE);
                    } else {
                        digitViews[i].setVisibility(View.GONE);
                    }
                }
                for (int i = 0; i < digits.length; i++) {
                    // Slot 2 is the point image, which keeps its own drawable.
                    if (i != 2) {
                        try {
                            // getNumericValue returns -1 for a character with no digit value, such
                            // as a minus sign, which throws here; that slot is then hidden and the
                            // two balances are logged with the exception.
                            digitViews[i].setImageResource(digitDrawables[Character.getNumericValue(digits[i])]);
                        } catch (ArrayIndexOutOfBoundsException aioobe) {
                            digitViews[i].setVisibility(View.GONE);

                            Crashlytics.setDouble("balKop", kopilkaBalance);
                            Crashlytics.setDouble("addSum", enteredSum);
                            Crashlytics.logException(aioobe);
                        }
                    }
                }
            } else {
                for (int i = 0; i < 9; i++) {
                    digitViews[i].setVisibility(View.GONE);
                }
            }
        }
    }

    private void sendPutMoneyRequest() {
        PutMoney putMoney = new PutMoney();
        putMoney.setSid(PrefManager.getSID());
        putMoney.setBank(KopilkaPref.getBank());
        putMoney.setRefKop(kopilkaRef);
        putMoney.setCur(KopilkaPref.getCurrencyDecimal());
        // Sent in the plain format, e.g. 1234.5 as "1234.50", with the card picked from the list
        // as the donor.
        putMoney.setAmnt(plainFormat.format(enteredSum));
        putMoney.setPanDonor(selectedCard);
        KopilkaRequestManager.getInstance().putMoney(putMoney);
    }

    @Override
    public void onPutMoney() {
        // The dialog field is null until the put button has shown it, so an answer without a
        // dialog is dropped.
        if (putMoneyDialog != null) {
            putMoneyDialog.onDataLoad();
        }
    }

    @Override
    public void onPutMoneyErr(String error) {
        if (putMoneyDialog != null) {
            putMoneyDialog.onErrorLoad(error);
        }
    }

    @Override
    public void onHttpErr() {

        // Network failures go to the base activity's handler, not to the dialog.
        showErrorHttp();
    }
}
