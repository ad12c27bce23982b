/*
 * Runs the app's main screen: it shows the contract balance and a cards list, and launches the
 * money, shake-pay, graph, pin and notification screens. onCreate builds a sliding menu with the
 * cards layout on the left and the action layout on the right, then loadData asks the
 * KopilkaRequestManager singleton for balance and cards. Results come back through the
 * MainRequests callbacks, which fill the shared state, depInfo, contracts and cards fields.
 * Put-money is enabled by whichever of the balance or cards responses arrives second. Rule edits
 * are posted on a private Volley queue, and pendingUpdates keeps one spinner running while any are
 * in flight. onResume registers the shake sensor, animation timer and content observer, and
 * onPause removes them.
 */
package com.pb.kopilka.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pb.kopilka.R;
import com.pb.kopilka.adapters.ContractAdapter;
import com.pb.kopilka.app.KopilkaTracker;
import com.pb.kopilka.data.Card;
import com.pb.kopilka.data.CardInfo;
import com.pb.kopilka.data.ChangeRule;
import com.pb.kopilka.data.Contract;
import com.pb.kopilka.data.DepInfo;
import com.pb.kopilka.data.Rule;
import com.pb.kopilka.data.State;
import com.pb.kopilka.dialogs.InfoDialog;
import com.pb.kopilka.dialogs.LogOutDialog;
import com.pb.kopilka.listeners.AnimateListener;
import com.pb.kopilka.listeners.ShakeEventListener;
import com.pb.kopilka.net.KopilkaRequestManager;
import com.pb.kopilka.util.KopilkaPref;
import com.pb.kopilka.util.MySlidingMenu;
import com.renlalix.ua.advertisingview.AdvertisingView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import ua.renlalix.gcmclientlib.GCMClient;
import ua.renlalix.gcmclientlib.provider.RestProvider;
import ua.renlalix.nkkwidgets.activity.BaseMinimizeActivity;
import ua.renlalix.nkkwidgets.activity.pin.BasePinActivity;
import ua.renlalix.nkkwidgets.model.Err;
import ua.renlalix.nkkwidgets.model.Result;
import ua.renlalix.nkkwidgets.net.JacksonRequest;
import ua.renlalix.nkkwidgets.pbmsg.MsgParam;
import ua.renlalix.nkkwidgets.pbmsg.PrivatBankMsg;
import ua.renlalix.nkkwidgets.util.PrefManager;

/**
 * Registers itself as the request manager's main listener, so every balance and cards response
 * lands in the on* callbacks below, on whatever thread the manager delivers them.
 */
public class MainActivity extends BaseMinimizeActivity implements KopilkaRequestManager.MainRequests {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide
     * whether to refresh the balance, re-enable put-money or patch rules locally.
     */
    static final public int ACT_PREF = 0;
    static final public int ACT_GET_MONEY = 1;
    static final public int ACT_PUT_MONEY = 2;
    static final public int ACT_SHAKE_PAY = 3;
    static final public int ACT_SHAKE_PAY_SETTINGS = 4;

    /**
     * Milliseconds between random animations. startRandomAnimation first waits 5000 ms and then
     * fires every period, so with 20000 the animations come at 5 s, 25 s, 45 s and so on.
     */
    private static int animationPeriod = 20000;
    SlidingMenu slidingMenu;

    TextView moneyText;
    TextView moneyLabel;
    Button putMoneyButton;
    Button getMoneyButton;
    Button graphButton;
    Button logoutButton;
    Button pinChangeButton;
    Button pinOnOffButton;
    Button gcmButton;
    Button shakePayButton;
    Button updateCardsButton;
    Button infoButton;

    ImageView nakopImage;
    ImageView menuLoadImage;
    ImageView loadBalanceImage;
    ImageView loadPrefsImage;

    ListView cardsList;
    RelativeLayout cardsContainer;
    View emptyView;

    ContractAdapter contractAdapter;
    ArrayList<CardInfo> cards;
    ArrayList<Contract> contracts;
    DepInfo depInfo;
    State state;

    /**
     * Counts rule-update requests still in flight. Each request increments it and each response or
     * error decrements it, and the prefs spinner is hidden only when it gets back to zero.
     */
    AtomicInteger pendingUpdates = new AtomicInteger();

    /**
     * Cleared by onGetBalanceErr. While it is false, onGetCards skips the weekly no-rules
     * reminder, so that dialog does not stack on top of the balance error.
     */
    boolean balanceOk = true;
    /**
     * Set by onStart when the activity is minimized, so that the following onStart reloads balance
     * and cards.
     */
    boolean needsReload = false;

    /**
     * A new timer is created on each onResume and cancelled in onPause, because a cancelled Timer
     * cannot schedule again.
     */
    private Timer animationTimer;
    /**
     * Every use is null-checked. initAnimation, the hook called in onCreate before the first read,
     * assigns nothing in this class, so the animations, the timer and the sound button are all
     * skipped while it stays null.
     */
    AnimateListener animateListener;

    /**
     * Replaced on every onResume and unregistered in onPause, so only one observer is registered
     * at a time.
     */
    NotificationObserver notificationObserver;

    private RequestQueue requestQueue;
    /**
     * Holds only the most recently built rule request; earlier ones remain owned by the queue.
     */
    private JacksonRequest<?> ruleRequest;

    private SensorManager sensorManager;
    private ShakeEventListener shakeListener;

    /**
     * Watches the push-notification rows in RestProvider and refreshes the notification button's
     * visibility and count whenever they change.
     */
    class NotificationObserver extends ContentObserver {

        public NotificationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback is forwarded to the two-argument form, so both platform
            // call paths end in updateGcmButton.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateGcmButton();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_svin);

        // Registers for push messages under the current session id before any other setup.
        GCMClient.registration(this, PrefManager.getSID(), KopilkaRequestManager.URL_GCM, false);

        // Paired with removeMainListener in onDestroy, so the singleton stops calling a destroyed
        // activity.
        KopilkaRequestManager.getInstance().addMainListener(this);

        slidingMenu = new MySlidingMenu(this);

        // LEFT_RIGHT gives two menus: setMenu is the left cards panel, and setSecondaryMenu is the
        // right action panel. Later lookups must use getMenu or getSecondaryMenu to match.
        slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setBehindWidthRes(R.dimen.sliding_menu_offset);
        slidingMenu.setFadeDegree(0.4f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.activity_svin_cards);
        slidingMenu.setSecondaryMenu(R.layout.activity_svin_menu);

        moneyText = (TextView) findViewById(R.id.money);
        moneyLabel = (TextView) findViewById(R.id.money_text);
        nakopImage = (ImageView) findViewById(R.id.nakop);

        //-- cards

        menuLoadImage = (ImageView) slidingMenu.getMenu().findViewById(R.id.load);

        // The balance spinner doubles as a retry control: tapping it calls requestBalance again,
        // and it stays visible after failures.
        loadBalanceImage = (ImageView) findViewById(R.id.load_balance);
        loadBalanceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBalance();
            }
        });

        loadPrefsImage = (ImageView) slidingMenu.getMenu().findViewById(R.id.load_prefs);

        emptyView = slidingMenu.getMenu().findViewById(R.id.emptyView);
        updateCardsButton = (Button) slidingMenu.getMenu().findViewById(R.id.update_cards);
        updateCardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCards();
            }
        });

        // Hidden while a cards request runs, so the menu shows only the spinner, and shown again
        // by every outcome.
        cardsContainer = (RelativeLayout) slidingMenu.getMenu().findViewById(R.id.listView);

        cardsList = (ListView) slidingMenu.getMenu().findViewById(R.id.cardsList);
        // The empty view appears while the adapter has no rows. The blank footer is added before
        // setAdapter, which older Android releases require for footers.
        cardsList.setEmptyView(emptyView);
        View view = new View(this);
        cardsList.addFooterView(view);

        contracts = new ArrayList<Contract>();
        // The adapter starts with an empty DepInfo and list, and onGetCards later swaps in the
        // server's DepInfo through setDepInfo. The contracts field is a separate list until then.
        contractAdapter = new ContractAdapter(this, new DepInfo(), new ArrayList<Contract>());
        cardsList.setAdapter(contractAdapter);

        graphButton = (Button) slidingMenu.getSecondaryMenu().findViewById(R.id.bt_graph);
        graphButton.setOnClickListener(buttonClickListener);

        getMoneyButton = (Button) slidingMenu.getSecondaryMenu().findViewById(R.id.bt_get_money);
        // Withdrawing is offered only when the bank code is "PB". Otherwise the button is hidden,
        // and its later setEnabled calls have no visible effect.
        if (KopilkaPref.getBank().equalsIgnoreCase("PB")) {
            getMoneyButton.setOnClickListener(buttonClickListener);
        } else {
            getMoneyButton.setVisibility(View.GONE);
        }

        shakePayButton = (Button) slidingMenu.getSecondaryMenu().findViewById(R.id.bt_shake_pay);
        shakePayButton.setOnClickListener(buttonClickListener);

        // The pin buttons are looked up on the whole sliding menu rather than one panel, so they
        // are found whichever menu layout holds them.
        pinChangeButton = (Button) slidingMenu.findViewById(R.id.bt_pin_change);
        pinChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasePinActivity.pinChange(MainActivity.this, PinActivity.class);
                closeMenuDelayed();
            }
        });

        pinOnOffButton = (Button) slidingMenu.findViewById(R.id.bt_pin_on_off);
        pinOnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: the pin is switched off when it is in use and on otherwise.
                // onStart then relabels the buttons when this activity returns.
                if (BasePinActivity.usePin(MainActivity.this)) {
                    BasePinActivity.pinOff(MainActivity.this, PinActivity.class);
                } else {
                    BasePinActivity.pinOn(MainActivity.this, PinActivity.class);
                }
                closeMenuDelayed();
            }
        });

        logoutButton = (Button) slidingMenu.findViewById(R.id.bt_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses a dialog already registered under the tag and shows it only when it is
                // not added, so repeated taps never stack two logout dialogs.
                LogOutDialog dfragment = (LogOutDialog) getSupportFragmentManager()
                        .findFragmentByTag("LogOutDialog");
                if (dfragment == null) {
                    dfragment = new LogOutDialog();
                }
                if (!dfragment.isAdded()) {
                    dfragment.show(getSupportFragmentManager(), "LogOutDialog");
                }
            }
        });

        infoButton = (Button) slidingMenu.getSecondaryMenu().findViewById(R.id.bt_info);
        infoButton.setOnClickListener(buttonClickListener);

        gcmButton = (Button) slidingMenu.getSecondaryMenu().findViewById(R.id.bt_gcm);
        gcmButton.setOnClickListener(buttonClickListener);

        putMoneyButton = (Button) findViewById(R.id.put_money);
        putMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cards stays null until onGetCards succeeds, so a tap before then only shows an
                // error toast.
                if (cards == null) {
                    showErrorMessage(R.string.toast_err_cards);
                    return;
                }

                getMinimize().resetMinimize();

                // In shake-pay mode the saved card is matched case-insensitively against the
                // loaded cards. If there is no saved card, or it is no longer among them, the
                // settings screen opens; otherwise shake-pay starts with that card.
                if (KopilkaPref.isShakePayEnable()) {
                    CardInfo mCardInfo = null;

                    String cardStr = KopilkaPref.getShakePayCard();
                    if (!TextUtils.isEmpty(cardStr)) {
                        for (CardInfo card : cards) {
                            if (cardStr.equalsIgnoreCase(card.getCard())) {
                                mCardInfo = card;
                                break;
                            }
                        }
                    }
                    getMinimize().resetMinimize();
                    if (mCardInfo == null) {
                        Intent intent = new Intent(MainActivity.this, ShakePaySettingsActivity.class);
                        intent.putParcelableArrayListExtra("cards", cards);
                        startActivityForResult(intent, ACT_SHAKE_PAY_SETTINGS);
                    } else {
                        Intent intent = new Intent(MainActivity.this, ShakePayActivity.class);
                        // depInfo is non-null here because cards is assigned only in onGetCards,
                        // after depInfo has been set.
                        intent.putExtra("refKop", depInfo.getRefKop());
                        intent.putExtra("panKop", depInfo.getPanKop());
                        intent.putExtra("card", mCardInfo);
                        startActivityForResult(intent, ACT_SHAKE_PAY);
                    }
                } else {
                    Intent intent = new Intent(MainActivity.this, PutMoneyActivity.class);
                    intent.putParcelableArrayListExtra("cards", cards);
                    intent.putExtra("refKop", depInfo.getRefKop());
                    intent.putExtra("panKop", depInfo.getPanKop());
                    // The current balance is passed only once a balance has loaded; otherwise the
                    // extra is left out.
                    if (state != null) {
                        intent.putExtra("balKop", state.getBalContract());
                    }
                    startActivityForResult(intent, ACT_PUT_MONEY);
                }
            }
        });

        // A queue owned by this activity, used only by updateRule and stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        shakeListener = new ShakeEventListener();
        // Each shake plays the shake animation, when one exists, and records a tracker event. The
        // listener only receives events between onResume and onPause.
        shakeListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
            @Override
            public void onShake() {
                if (animateListener != null) {
                    animateListener.shakeAnimation();
                }
                KopilkaTracker.pigShake();
            }
        });

        // Data loading starts before initAnimation, so the first responses may arrive before
        // animateListener is set. Their animation calls are null-checked.
        loadData();

        initAnimation();

        Button mBtnSoundOnOff = (Button) slidingMenu.getSecondaryMenu().findViewById(R.id.bt_sound_on_off);
        // The sound toggle is wired only when initAnimation produced an animateListener.
        if (animateListener != null) {
            animateListener.setOnOffSoundButton(mBtnSoundOnOff);
        }
    }

    @Override
    protected void onStart() {
        // The reload uses the flag left by the previous onStart, and then the flag is recomputed.
        // Example: minimized at start one sets the flag; start two reloads, clears it, and sets it
        // again only if still minimized.
        if (needsReload) {
            loadData();
            needsReload = false;
        }

        if (getMinimize().isMinimize()) {
            needsReload = true;
        }

        super.onStart();

        // Recomputed on every start, because the pin activities launched from the menu may have
        // switched the pin on or off.
        if (BasePinActivity.usePin(this)) {
            pinChangeButton.setVisibility(View.VISIBLE);
            pinOnOffButton.setText(getString(R.string.btn_pin_off));
            pinOnOffButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_losk_on, 0, 0, 0);
        } else {
            pinChangeButton.setVisibility(View.GONE);
            pinOnOffButton.setText(getString(R.string.btn_pin_on));
            pinOnOffButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_losk_off, 0, 0, 0);
        }
    }

    /**
     * Hides both spinners and disables every action first; the balance and cards callbacks
     * re-enable them. When offline, it shows a dialog and leaves the balance retry image and the
     * cards container, with its update button, visible.
     */
    private void loadData() {
        menuLoadImage.setVisibility(View.GONE);
        loadBalanceImage.setVisibility(View.GONE);

        graphButton.setEnabled(false);
        getMoneyButton.setEnabled(false);
        shakePayButton.setEnabled(false);

        setPutMoneyEnabled(false);
        if (!KopilkaPref.isOnline()) {
            showInfoDialog(getResources().getString(R.string.dialog_no_internet), false);
            loadBalanceImage.setVisibility(View.VISIBLE);
            cardsContainer.setVisibility(View.VISIBLE);
        } else {
            requestBalance();
            requestCards();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shake detection runs only while the activity is in the foreground; onPause unregisters
        // this listener.
        sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        startRandomAnimation();

        if (animateListener != null) {
            animateListener.touchAnimation();
        }

        notificationObserver = new NotificationObserver(new Handler());
        // Passing true also reports changes to URIs below the content path, so any update to a
        // notification row refreshes the button.
        getContentResolver().registerContentObserver(RestProvider.getContentUri(RestProvider.CONTENT_PATH),
                true, notificationObserver);
        // Called once directly, because changes made while paused were not observed.
        updateGcmButton();

        // The intro is shown once: the flag is cleared right after launching GuideActivity, and
        // the advertising view is initialised on later resumes instead.
        if (KopilkaPref.getIntro()) {
            getMinimize().resetMinimize();
            startActivity(new Intent(this, GuideActivity.class));
            overridePendingTransition(0, 0);
            KopilkaPref.saveIntro(false);
        } else {
            AdvertisingView advertisingView = (AdvertisingView) findViewById(R.id.advertising_view);
            advertisingView.init(PrefManager.getPhone(), "MAKO", "PB", "ADVERTISING_KEY_PLACEHOLDER");
        }
    }

    /**
     * Shows the notification button only when the provider has rows, and appends the count when
     * there is more than one. A null cursor or an SQLiteException leaves the button as it was.
     */
    private void updateGcmButton() {
        try {
            Cursor mCursor = getContentResolver().query(RestProvider.getContentUri(RestProvider.CONTENT_PATH),
                    RestProvider.PROJECTION, null, null, null);
            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    gcmButton.setVisibility(View.VISIBLE);
                    int count = mCursor.getCount();
                    if (count > 1) {
                        // Example: with 3 rows the label becomes the base string followed by "
                        // (3)". With 1 row it is the plain base string.
                        gcmButton.setText(new StringBuffer(getResources().getString(R.string.bt_gcm)).append(" (").append(count).append(")"));
                    } else {
                        gcmButton.setText(getResources().getString(R.string.bt_gcm));
                    }
                } else {
                    gcmButton.setVisibility(View.GONE);
                }
                mCursor.close();
            }
        } catch (SQLiteException e) {
        }
    }

    @Override
    protected void onPause() {
        // Undoes the three onResume registrations in the same order, before calling super.
        sensorManager.unregisterListener(shakeListener);
        stopRandomAnimation();
        getContentResolver().unregisterContentObserver(notificationObserver);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        KopilkaRequestManager.getInstance().removeMainListener(this);
        // Stopping the queue ends dispatch of pending rule updates, so their callbacks do not run
        // after the activity is destroyed.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first and leaves the activity only when no menu is showing.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle(true);
        } else {
            super.onBackPressed();
        }
    }

    private void closeMenuDelayed() {
        // Closes the menu without animation 200 ms after a menu action, so the menu does not stay
        // open behind the launched screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                slidingMenu.toggle(false);
            }
        }, 200);
    }


    /*
     * balance
     */

    // Contract balance, or 0 while no state has been loaded
    private Double getContractBalance() {
        double money = 0;

        try {
            // The catch swallows any exception from this call, including the one a null state
            // causes, so callers always get a number.
            money = state.getBalContract();
        } catch (Exception e) {
        }

        return money;
    }

    /**
     * Formats with a dot decimal separator and space grouping: 12345.6 shows as "12 345.60" and 0
     * as "0.00". The plural form uses the truncated integer, so 1.99 picks the form for 1, and
     * bank "TG" selects the GEL plural set.
     */
    private void updateBalanceText() {
        Double money = getContractBalance();

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(' ');
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", otherSymbols);
        decimalFormat.setGroupingUsed(true);
        moneyText.setText(decimalFormat.format(money));
        moneyLabel.setText(getResources().getQuantityString(KopilkaPref.getBank().equalsIgnoreCase("TG") ? R.plurals.countOfMoneyGEL :
                R.plurals.countOfMoney, money.intValue()));
    }

    private void setPutMoneyEnabled(boolean enable) {
        // The cube drawables appear only when shake-pay is enabled and the button is being
        // enabled; any disable clears them.
        if (KopilkaPref.isShakePayEnable() && enable) {
            putMoneyButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cube_l, 0, R.drawable.cube_r, 0);
        } else {
            putMoneyButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        putMoneyButton.setEnabled(enable);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled by request code. Balance-changing screens trigger a refresh, and
        // ACT_PREF patches the rule locally instead of reloading the cards.
        switch (requestCode) {
            case ACT_GET_MONEY:
                if (resultCode == Activity.RESULT_OK) {
                    requestBalance();
                }
                break;

            case ACT_PUT_MONEY:
            case ACT_SHAKE_PAY:
                // A successful deposit refreshes the balance and plays the happy animation
                // immediately, before the new balance arrives.
                if (resultCode == Activity.RESULT_OK) {
                    requestBalance();
                    if (animateListener != null) {
                        animateListener.happyAnimation();
                    }
                }
                break;

            case ACT_SHAKE_PAY_SETTINGS:
                if (resultCode == Activity.RESULT_OK) {
                    // A successful shake-pay setup re-enables put-money so the cube drawables
                    // reflect the new setting.
                    setPutMoneyEnabled(true);
                }
                break;

            case ACT_PREF:
                // The adapter is refreshed even when the result is not OK; data is read only on
                // RESULT_OK.
                if (contracts != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        String pan = data.getStringExtra("card");
                        Rule newRule = data.getParcelableExtra("rule");

                        Contract sContract = null;
                        Rule sRule = null;

                        // find the contract owning the card and the existing rule the new one replaces
                        for (Contract contract : contracts) {
                            boolean cardFound = false;
                            for (Card card : contract.getPan()) {
                                if (card.getCard().equalsIgnoreCase(pan)) {
                                    cardFound = true;
                                }
                            }
                            if (cardFound) {
                                if (contract.getRules() != null) {
                                    for (Rule rule : contract.getRules()) {
                                        // A rule is replaced if it has the same type or is in the
                                        // same group: inbound is amt_in and prc_in, and outbound
                                        // is amt_out, prc_out and round. Example: a new prc_in
                                        // replaces an existing amt_in. If several match, the last
                                        // one in the list wins.
                                        if (rule.getRlType().equalsIgnoreCase(newRule.getRlType())) {
                                            sRule = rule;
                                        } else if ((rule.getRlType().equalsIgnoreCase("amt_in") || rule.getRlType().equalsIgnoreCase("prc_in"))
                                                && (newRule.getRlType().equalsIgnoreCase("amt_in") || newRule.getRlType().equalsIgnoreCase("prc_in"))) {
                                            sRule = rule;
                                        } else if ((rule.getRlType().equalsIgnoreCase("amt_out") || rule.getRlType().equalsIgnoreCase("prc_out") || rule.getRlType().equalsIgnoreCase("round"))
                                                && (newRule.getRlType().equalsIgnoreCase("amt_out") || newRule.getRlType().equalsIgnoreCase("prc_out") || newRule.getRlType().equalsIgnoreCase("round"))) {
                                            sRule = rule;
                                        }
                                    }
                                } else {
                                    // An empty list is created so the add below has a list to add
                                    // to.
                                    contract.setRules(new ArrayList<Rule>());
                                }
                                // If the card appears in several contracts, the last such contract
                                // gets the new rule.
                                sContract = contract;
                            }
                        }
                        if (sContract != null) {
                            if (sRule != null) {
                                // The replaced rule is removed before the new one is added, so
                                // each rule group holds at most one entry from this path.
                                sContract.getRules().remove(sRule);
                            }
                            sContract.getRules().add(newRule);
                        }
                    }

                    contractAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private void requestBalance() {
        // Hides the balance views and shows the spinner. When offline, the spinner stays visible
        // and still so it can be tapped to retry.
        moneyText.setVisibility(View.GONE);
        moneyLabel.setVisibility(View.GONE);
        nakopImage.setVisibility(View.GONE);
        loadBalanceImage.setVisibility(View.VISIBLE);
        if (!KopilkaPref.isOnline()) {
            showErrorHttp();
        } else {
            Animation clockwiseRefresh = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
            // Repeats without limit until onGetBalance or onGetBalanceErr calls clearAnimation.
            clockwiseRefresh.setRepeatCount(Animation.INFINITE);
            loadBalanceImage.startAnimation(clockwiseRefresh);
            KopilkaRequestManager.getInstance().getBalance();
        }
    }

    private void requestCards() {
        // When offline, the container stays visible so the update button can be pressed again.
        if (!KopilkaPref.isOnline()) {
            showErrorHttp();
            cardsContainer.setVisibility(View.VISIBLE);
        } else {
            cardsContainer.setVisibility(View.GONE);
            menuLoadImage.setVisibility(View.VISIBLE);
            Animation clockwiseRefresh = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
            menuLoadImage.startAnimation(clockwiseRefresh);
            KopilkaRequestManager.getInstance().getCards();
        }
    }

    /*
     * balance
     */

    @Override
    public void onGetBalance(State state) {
        // Stores the new state and, if cards arrived earlier, copies refKop and panKop into
        // depInfo. Deposit screens read those values from depInfo.
        loadBalanceImage.clearAnimation();
        loadBalanceImage.setVisibility(View.GONE);
        this.state = state;

        if (this.depInfo != null) {
            this.depInfo.setRefKop(state.getRefKop());
            this.depInfo.setPanKop(state.getPanKop());
            setPutMoneyEnabled(true);
        }

        if (animateListener != null) {
            // Compares against the balance saved by the previous load: a rise plays the happy
            // animation, and an equal or lower balance plays the sad one.
            if (KopilkaPref.getBalance() < state.getBalContract()) {
                animateListener.happyAnimation();
            } else {
                animateListener.sadAnimation();
            }
        }

        // Saved after the comparison, so the next load compares against this value.
        KopilkaPref.saveBalance(state.getBalContract());

        if (state.getRuleId() != null) {
            // A non-null rule id turns shake-pay on with limits truncated to int, so a minimum of
            // 10.9 is stored as 10. A null rule id clears the shake-pay data.
            KopilkaPref.setShakePayData(true, (int) state.getMinRuleAmt(), (int) state.getMaxRuleAmt(), state.getRegularPan());
        } else {
            KopilkaPref.removeShakePayData();
        }

        moneyText.setVisibility(View.VISIBLE);
        moneyLabel.setVisibility(View.VISIBLE);
        nakopImage.setVisibility(View.VISIBLE);
        updateBalanceText();
        graphButton.setEnabled(true);

        // Balance and cards may arrive in either order, and whichever arrives second enables
        // put-money. Withdrawing also needs a positive balance.
        if (cards != null && cards.size() > 0) {
            setPutMoneyEnabled(true);
            if (getContractBalance() > 0) {
                getMoneyButton.setEnabled(true);
            }
        }

    }

    @Override
    public void onGetBalanceErr(Err err) {
        // The balance spinner stops but stays visible as a retry control. Every balance-dependent
        // action is disabled.
        loadBalanceImage.clearAnimation();
        balanceOk = false;

        moneyText.setVisibility(View.GONE);
        moneyLabel.setVisibility(View.GONE);
        nakopImage.setVisibility(View.GONE);
        graphButton.setEnabled(false);
        getMoneyButton.setEnabled(false);
        setPutMoneyEnabled(false);

        // Error code "71" gets a dedicated HTML dialog; any other code shows a generic toast.
        if (err.getCode().equalsIgnoreCase("71")) {
            showInfoDialog(getString(R.string.dialog_no_kopilka), true);
        } else {
            showErrorMessage(R.string.toast_err_balance);
        }
    }

    @Override
    public void onGetCards(DepInfo depInfo) {
        // contracts now refers to the DepInfo's own list, so rule edits made in onActivityResult
        // and updateRule change the adapter's data directly. Each card of each contract becomes
        // one CardInfo.
        menuLoadImage.clearAnimation();
        menuLoadImage.setVisibility(View.GONE);
        cardsContainer.setVisibility(View.VISIBLE);

        this.depInfo = depInfo;
        contracts = this.depInfo.getContract();
        contractAdapter.setDepInfo(this.depInfo);

        cards = new ArrayList<CardInfo>();
        for (Contract contract : contracts) {
            for (Card card : contract.getPan()) {
                cards.add(new CardInfo(card));
            }
        }

        if (balanceOk) {
            boolean alertKopi = KopilkaPref.getAlertKopi();
            long alertKopiDay = KopilkaPref.getAlertKopiDay();
            // remind at most once a week while no rules are set up
            if (!alertKopi && !this.depInfo.hasRules && System.currentTimeMillis() - alertKopiDay >= 7 * 24 * 3600000) {
                if (showInfoDialog(getResources().getString(R.string.dialog_alert_kopi), false)) {
                    KopilkaPref.saveAlertKopiDay(System.currentTimeMillis());
                }
            } else if (!alertKopi) {
                KopilkaPref.saveAlertKopi(true);
            }
        }

        // Covers the case where the balance arrived before the cards.
        if (state != null) {
            this.depInfo.setRefKop(state.getRefKop());
            this.depInfo.setPanKop(state.getPanKop());
        }

        if (state != null && cards.size() > 0) {
            setPutMoneyEnabled(true);
        }
        if (getContractBalance() > 0 && cards.size() > 0) {
            getMoneyButton.setEnabled(true);
        }
        // Shake-pay settings need only the cards, not the balance.
        if (cards.size() > 0) {
            shakePayButton.setEnabled(true);
        }
    }

    @Override
    public void onGetCardsErr(Err err) {
        // Installs an empty DepInfo so the list shows its empty view. cards is left unchanged, so
        // on a first load put-money stays blocked.
        menuLoadImage.clearAnimation();
        menuLoadImage.setVisibility(View.GONE);
        cardsContainer.setVisibility(View.VISIBLE);

        depInfo = new DepInfo();
        depInfo.setContract(new ArrayList<Contract>());
        contractAdapter.setDepInfo(depInfo);

        getMoneyButton.setEnabled(false);
    }

    @Override
    public void onHttpErr() {
        showErrorHttp();
    }

    /**
     * Runs only when online. The counter is raised before the request is sent, and the spinner is
     * started only when hidden, so overlapping updates share one animation.
     */
    public void updateRule(ChangeRule changeRule) {
        if (isOnline(true)) {
            pendingUpdates.incrementAndGet();
            if (loadPrefsImage.getVisibility() == View.GONE) {
                loadPrefsImage.setVisibility(View.VISIBLE);
                Animation clockwiseRefresh = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
                clockwiseRefresh.setRepeatCount(Animation.INFINITE);
                loadPrefsImage.startAnimation(clockwiseRefresh);
            }

            ruleRequest = new JacksonRequest<ChangeRule>(Request.Method.POST, KopilkaRequestManager.URL_UPDATE, changeRule,
                    ChangeRule.class, new Response.Listener<Result<ChangeRule>>() {

                @Override
                public void onResponse(Result<ChangeRule> result) {
                    // Decremented before any other work, so the spinner check below and the
                    // success toast both see the updated count.
                    pendingUpdates.decrementAndGet();

                    if (pendingUpdates.get() == 0) {
                        loadPrefsImage.clearAnimation();
                        loadPrefsImage.setVisibility(View.GONE);
                    }

                    if (result.getError() != null) {
                        // A failed update is reported with the rule type and session id, and the
                        // user gets a toast.
                        PrivatBankMsg.getInstance().sendMsg("I7646MI787ABM0", result.getError(),
                                new MsgParam("RULE", changeRule.getRlType()),
                                new MsgParam("SID", PrefManager.getSID()));

                        Toast.makeText(MainActivity.this, R.string.toast_err_update, Toast.LENGTH_LONG).show();
                    } else {
                        ChangeRule resultRule = result.getResult();

                        // Only successful deletions change local data: the rule with the returned
                        // type is removed from a contract that holds the returned pan. Other
                        // successful actions only refresh the adapter.
                        if (resultRule.getAction().equalsIgnoreCase("del")) {
                            Contract tmpContract = null;
                            Card curCard = null;
                            Rule tmpRule = null;
                            for (Contract contract : contracts) {
                                boolean cardFound = false;
                                for (Card card : contract.getPan()) {
                                    if (card.getCard().equalsIgnoreCase(resultRule.getPan())) {
                                        cardFound = true;
                                        curCard = card;
                                    }
                                }
                                if (cardFound && contract.getRules() != null) {
                                    for (Rule rule : contract.getRules()) {
                                        if (rule.getRlType().equalsIgnoreCase(resultRule.getRlType())) {
                                            tmpContract = contract;
                                            tmpRule = rule;
                                        }
                                        // Any rpay rule on a matched contract clears the regular
                                        // setting of curCard, the most recently matched card.
                                        if (rule.getRlType().equalsIgnoreCase("rpay")) {
                                            if (curCard != null && curCard.getRegular() != null) {
                                                curCard.setRegular(null);
                                            }
                                        }
                                    }
                                }
                            }
                            if (tmpContract != null) {
                                tmpContract.getRules().remove(tmpRule);
                            }

                            // The success toast appears only when this was the last update in
                            // flight, so a batch of deletions shows one toast.
                            if (pendingUpdates.get() == 0) {
                                Toast.makeText(MainActivity.this, R.string.toast_update_success, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    contractAdapter.notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A transport failure gets the same counter and spinner bookkeeping as a
                    // response, so the spinner still stops once all requests have finished.
                    volleyError.printStackTrace();
                    showErrorHttp();

                    pendingUpdates.decrementAndGet();

                    if (pendingUpdates.get() == 0) {
                        loadPrefsImage.clearAnimation();
                        loadPrefsImage.setVisibility(View.GONE);
                    }

                    contractAdapter.notifyDataSetChanged();
                }
            }, changeRule.getRlType(), this);

            // The queue's cache is cleared right after each request is added.
            ruleRequest.setExceptionName(getString(R.string.request_change_rule));
            requestQueue.add(ruleRequest);
            requestQueue.getCache().clear();
        }
    }


    /*
     * misc
     */

    public void scrollTo(int pos) {
        // Scrolls the cards list after a 300 ms delay. ScrollThread is posted as a plain Runnable,
        // so its run executes on the main thread and the thread is never started.
        new Handler().postDelayed(new ScrollThread(pos), 300);
    }

    private class ScrollThread extends Thread {
        int pos;

        public ScrollThread(int pos) {
            this.pos = pos;
        }

        @Override
        public void run() {
            cardsList.smoothScrollToPosition(pos);
        }
    }


    /*
     * animation
     */

    private void startRandomAnimation() {
        // Nothing is scheduled while animateListener is null. The timer thread only posts to the
        // UI thread, because animations must touch views there.
        if (animateListener != null) {
            animationTimer = new Timer("AnimationTimer");
            animationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (animateListener != null) {
                                animateListener.randomAnimation();
                            }
                        }
                    });
                }
            }, 5000, animationPeriod);
        }
    }

    private void stopRandomAnimation() {
        if (animationTimer != null) {
            // A cancelled Timer cannot be reused, which is why startRandomAnimation creates a new
            // one on each resume.
            animationTimer.cancel();
        }
    }

    /**
     * Called once from onCreate; in this class it leaves animateListener unset.
     */
    protected void initAnimation() {
    }


    /*
     * listener
     */

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on view id. The graph passes panKop from the loaded state, and the
            // notification entry re-queries the provider and opens the list only when rows exist.
            switch (v.getId()) {
                case R.id.bt_graph:
                    getMinimize().resetMinimize();
                    Intent graphIntent = new Intent(MainActivity.this, GraphActivity.class);
                    graphIntent.putExtra("panKop", state.getPanKop());
                    startActivity(graphIntent);
                    closeMenuDelayed();
                    break;

                case R.id.bt_get_money:
                    if (isOnline(true)) {
                        getMinimize().resetMinimize();
                        Intent getMoneyIntent = new Intent(MainActivity.this, GetMoneyActivity.class);
                        getMoneyIntent.putParcelableArrayListExtra("cards", cards);
                        startActivityForResult(getMoneyIntent, ACT_GET_MONEY);
                        closeMenuDelayed();
                    }
                    break;

                case R.id.bt_shake_pay:
                    getMinimize().resetMinimize();
                    Intent shakeSettingsIntent = new Intent(MainActivity.this, ShakePaySettingsActivity.class);
                    shakeSettingsIntent.putParcelableArrayListExtra("cards", cards);
                    startActivityForResult(shakeSettingsIntent, ACT_SHAKE_PAY_SETTINGS);
                    closeMenuDelayed();
                    break;

                case R.id.bt_info:
                    // Fills the info text with the saved percent and currency, and shows it as
                    // HTML.
                    showInfoDialog(String.format(getString(R.string.info), KopilkaPref.getKopilkaPercent(), KopilkaPref.getCurrency()), true);
                    break;

                case R.id.bt_gcm:
                    Cursor mCursor = getContentResolver().query(RestProvider.getContentUri(RestProvider.CONTENT_PATH),
                            RestProvider.PROJECTION, null, null, null);
                    if (mCursor.getCount() > 0) {
                        getMinimize().resetMinimize();
                        Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                        startActivity(intent);
                    }
                    mCursor.close();
                    closeMenuDelayed();
                    break;
            }
        }
    };

    /**
     * Returns false when showing the dialog throws IllegalStateException. onGetCards relies on
     * this to avoid recording a reminder that never appeared. The "html" flag is put only when
     * true.
     */
    private boolean showInfoDialog(String message, boolean isHtml) {
        boolean result = true;
        Bundle bundle = new Bundle();
        bundle.putString("desc", message);
        if (isHtml) {
            bundle.putBoolean("html", true);
        }
        try {
            showDialog(InfoDialog.class, bundle);
        } catch (IllegalStateException e) {
            result = false;
        }
        return result;
    }
}
