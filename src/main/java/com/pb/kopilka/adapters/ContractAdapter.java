/*
 * Binds each Contract to a list row that shows up to four of its cards and four rule options:
 * credit, debit, regular and round. getView reuses row views through ViewHolder, clears every
 * switch and listener, then walks the contract's rules to fill in option text and attach
 * listeners, and falls back to default text for any option no rule matched. The last visible card
 * toggles the options panel and records that state on the Contract through setPressed, so a rebind
 * redraws it the same way. Tapping option text, or switching an option on, starts a prefs activity
 * for result. Switching an option off sends a "del" ChangeRule through mainActivity.updateRule,
 * and setDepInfo swaps the list contents and redraws.
 */
package com.pb.kopilka.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pb.kopilka.R;
import com.pb.kopilka.activity.CreditPrefsActivity;
import com.pb.kopilka.activity.DebitPrefsActivity;
import com.pb.kopilka.activity.MainActivity;
import com.pb.kopilka.activity.RegularPrefsActivity;
import com.pb.kopilka.activity.RoundPrefsActivity;
import com.pb.kopilka.data.Card;
import com.pb.kopilka.data.ChangeRule;
import com.pb.kopilka.data.Contract;
import com.pb.kopilka.data.DepInfo;
import com.pb.kopilka.data.Rule;
import com.pb.kopilka.util.KopilkaPref;

import java.util.List;

import ua.renlalix.nkkwidgets.util.PrefManager;

/**
 * The context passed in must be a MainActivity, because the constructor casts it and the listeners
 * call its scrollTo, isOnline, updateRule and getMinimize.
 */
public class ContractAdapter extends ArrayAdapter<Contract> {

    /**
     * This is the same list object handed to the superclass, so the in-place clear and addAll in
     * setDepInfo change what both ArrayAdapter and the getItem/getCount overrides see.
     */
    private final List<Contract> contracts;
    private final MainActivity mainActivity;
    /**
     * Captured by every listener at bind time; its getRefKop value goes into each intent and each
     * delete request.
     */
    private DepInfo depInfo;
    /**
     * Read once in the constructor and used in the option texts, while card balances read
     * KopilkaPref.getCurrency() again on every bind.
     */
    String currency;
    /**
     * Sets the size of the ViewHolder arrays, but getView fills slots 0 to 3 from fixed view ids,
     * so raising it also needs matching ids in the layout and in that lookup code.
     */
    private static int maxCards = 4;

    /**
     * Caches the row's findViewById results and is stored as the view tag, so a recycled row skips
     * the lookups.
     */
    class ViewHolder {
        LinearLayout[] cardLayouts = new LinearLayout[maxCards];
        TextView[] balanceViews = new TextView[maxCards];
        TextView[] nameViews = new TextView[maxCards];
        TextView[] numberViews = new TextView[maxCards];

        RelativeLayout prefsLayout;
        LinearLayout creditLayout;
        LinearLayout debitLayout;
        LinearLayout regularLayout;
        LinearLayout roundLayout;

        TextView creditText;
        TextView debitText;
        TextView regularText;
        TextView roundText;

        SwitchCompat creditSwitch;
        SwitchCompat debitSwitch;
        SwitchCompat regularSwitch;
        SwitchCompat roundSwitch;

    }

    /**
     * Stores the list by reference and casts the context to MainActivity, which throws
     * ClassCastException for any other Activity.
     */
    public ContractAdapter(@NonNull Activity context, @NonNull DepInfo depInfo, @NonNull List<Contract> objects) {
        super(context, R.layout.cards_item, objects);
        this.depInfo = depInfo;
        this.contracts = objects;
        this.mainActivity = (MainActivity)context;
        currency = KopilkaPref.getCurrency();
    }

    /**
     * Builds a row in three passes: reset all four options, apply the contract's rules, then fill
     * defaults for options no rule claimed. After that it lays out the card slots and the expand
     * state.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull final ViewGroup parent) {
        Contract contract = getItem(position);
        // Only the first card's number and commission are used as defaults for every listener in
        // the row, so a contract with an empty pan list throws here.
        String card = contract.getPan().get(0).getCard();
        final String commission = contract.getPan().get(0).getCommission();

        // Inflates and looks up views only when there is no recycled view; otherwise the holder
        // comes from the tag set below.
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.cards_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.cardLayouts[0] = (LinearLayout)convertView.findViewById(R.id.card_1);
            holder.balanceViews[0] = (TextView)convertView.findViewById(R.id.card_1_balance);
            holder.nameViews[0] = (TextView)convertView.findViewById(R.id.card_1_name);
            holder.numberViews[0] = (TextView)convertView.findViewById(R.id.card_1_number);
            holder.cardLayouts[1] = (LinearLayout)convertView.findViewById(R.id.card_2);
            holder.balanceViews[1] = (TextView)convertView.findViewById(R.id.card_2_balance);
            holder.nameViews[1] = (TextView)convertView.findViewById(R.id.card_2_name);
            holder.numberViews[1] = (TextView)convertView.findViewById(R.id.card_2_number);
            holder.cardLayouts[2] = (LinearLayout)convertView.findViewById(R.id.card_3);
            holder.balanceViews[2] = (TextView)convertView.findViewById(R.id.card_3_balance);
            holder.nameViews[2] = (TextView)convertView.findViewById(R.id.card_3_name);
            holder.numberViews[2] = (TextView)convertView.findViewById(R.id.card_3_number);
            holder.cardLayouts[3] = (LinearLayout)convertView.findViewById(R.id.card_4);
            holder.balanceViews[3] = (TextView)convertView.findViewById(R.id.card_4_balance);
            holder.nameViews[3] = (TextView)convertView.findViewById(R.id.card_4_name);
            holder.numberViews[3] = (TextView)convertView.findViewById(R.id.card_4_number);

            holder.prefsLayout = (RelativeLayout)convertView.findViewById(R.id.prefs_lay);
            holder.creditText = (TextView)convertView.findViewById(R.id.credit_text);
            holder.debitText = (TextView)convertView.findViewById(R.id.debit_text);
            holder.regularText = (TextView)convertView.findViewById(R.id.regular_text);
            holder.roundText = (TextView)convertView.findViewById(R.id.round_text);
            holder.creditSwitch = (SwitchCompat)convertView.findViewById(R.id.credit_switch);
            holder.debitSwitch = (SwitchCompat)convertView.findViewById(R.id.debit_switch);
            holder.regularSwitch = (SwitchCompat)convertView.findViewById(R.id.regular_switch);
            holder.roundSwitch = (SwitchCompat)convertView.findViewById(R.id.round_switch);
            holder.creditLayout = (LinearLayout)convertView.findViewById(R.id.credit_lay);
            holder.debitLayout = (LinearLayout)convertView.findViewById(R.id.debit_lay);
            holder.regularLayout = (LinearLayout)convertView.findViewById(R.id.regular_lay);
            holder.roundLayout = (LinearLayout)convertView.findViewById(R.id.round_lay);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();

        // An option row is hidden only when its flag equals "N" in any letter case; any other
        // value shows it, and a null flag throws.
        holder.creditLayout.setVisibility(contract.getRlIn().equalsIgnoreCase("N") ? View.GONE : View.VISIBLE);
        holder.debitLayout.setVisibility(contract.getRlOut().equalsIgnoreCase("N") ? View.GONE : View.VISIBLE);
        holder.regularLayout.setVisibility(contract.getRlReg().equalsIgnoreCase("N") ? View.GONE : View.VISIBLE);
        holder.roundLayout.setVisibility(contract.getRlRoundBal().equalsIgnoreCase("N") ? View.GONE : View.VISIBLE);

        // A recycled row can carry the previous contract's checked state and listener. The
        // listener is cleared before setChecked(false) so that the old RuleSwitchListener does not
        // fire and open an activity or send a delete. Re-enabling here also undoes the disabling
        // done when a rule was switched off.
        holder.creditText.setEnabled(true);
        holder.creditSwitch.setEnabled(true);
        holder.creditSwitch.setOnCheckedChangeListener(null);
        holder.creditSwitch.setChecked(false);

        holder.debitText.setEnabled(true);
        holder.debitSwitch.setEnabled(true);
        holder.debitSwitch.setOnCheckedChangeListener(null);
        holder.debitSwitch.setChecked(false);

        holder.regularText.setEnabled(true);
        holder.regularSwitch.setEnabled(true);
        holder.regularSwitch.setOnCheckedChangeListener(null);
        holder.regularSwitch.setChecked(false);

        holder.roundText.setEnabled(true);
        holder.roundSwitch.setEnabled(true);
        holder.roundSwitch.setOnCheckedChangeListener(null);
        holder.roundSwitch.setChecked(false);

        // These flags record which options a rule claimed, so the default pass below fills in only
        // the rest.
        boolean chDeb = false;
        boolean chCred = false;
        boolean chReg = false;
        boolean chRound = false;
        // Each matching rule overwrites its option's text and listeners, so if two rules map to
        // the same option, the later one in the list is the one shown.
        if(contract.getRules() != null){
            for (Rule rule : contract.getRules()) {
                if(rule.getRlType().equalsIgnoreCase("amt_in")){
                    // The amount string is parsed as a double and truncated to int, for example
                    // "150.75" gives 150. A non-numeric value throws NumberFormatException.
                    holder.creditText.setText(String.format(getContext().getResources().getString(R.string.credit_text_format_amt), (int)Double.parseDouble(rule.getRlAmnt()), currency));
                    holder.creditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_size));
                    // The switch is checked before its listener is attached, so showing an
                    // existing rule does not trigger onCheckedChanged.
                    holder.creditSwitch.setChecked(true);
                    holder.creditText.setOnClickListener(new RuleClickListener(CreditPrefsActivity.class, rule, depInfo, card, commission));
                    holder.creditSwitch.setOnCheckedChangeListener(new RuleSwitchListener(CreditPrefsActivity.class, rule, depInfo, card, holder.creditText, commission));
                    chCred = true;
                }
                else if(rule.getRlType().equalsIgnoreCase("prc_in")){
                    holder.creditText.setText(String.format(getContext().getResources().getString(R.string.credit_text_format_prc), (int)Double.parseDouble(rule.getRlAmnt())));
                    holder.creditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_size));
                    holder.creditSwitch.setChecked(true);
                    holder.creditText.setOnClickListener(new RuleClickListener(CreditPrefsActivity.class, rule, depInfo, card, commission));
                    holder.creditSwitch.setOnCheckedChangeListener(new RuleSwitchListener(CreditPrefsActivity.class, rule, depInfo, card, holder.creditText, commission));
                    chCred = true;
                }
                else if(rule.getRlType().equalsIgnoreCase("amt_out")){
                    holder.debitText.setText(String.format(getContext().getResources().getString(R.string.debit_text_format_amt), (int)Double.parseDouble(rule.getRlAmnt()), currency));
                    holder.debitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_size));
                    holder.debitSwitch.setChecked(true);
                    holder.debitText.setOnClickListener(new RuleClickListener(DebitPrefsActivity.class, rule, depInfo, card, commission));
                    holder.debitSwitch.setOnCheckedChangeListener(new RuleSwitchListener(DebitPrefsActivity.class, rule, depInfo, card, holder.debitText, commission));
                    chDeb = true;
                }
                else if(rule.getRlType().equalsIgnoreCase("prc_out")){
                    holder.debitText.setText(String.format(getContext().getResources().getString(R.string.debit_text_format_prc), (int)Double.parseDouble(rule.getRlAmnt())));
                    holder.debitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_size));
                    holder.debitSwitch.setChecked(true);
                    holder.debitText.setOnClickListener(new RuleClickListener(DebitPrefsActivity.class, rule, depInfo, card, commission));
                    holder.debitSwitch.setOnCheckedChangeListener(new RuleSwitchListener(DebitPrefsActivity.class, rule, depInfo, card, holder.debitText, commission));
                    chDeb = true;
                }
                else if(rule.getRlType().equalsIgnoreCase("round")){
                    holder.debitText.setText(String.format(getContext().getResources().getString(R.string.debit_text_format_round), (int)Double.parseDouble(rule.getRoundScl()), currency));
                    holder.debitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_size));
                    holder.debitSwitch.setChecked(true);
                    holder.debitText.setOnClickListener(new RuleClickListener(DebitPrefsActivity.class, rule, depInfo, card, commission));
                    holder.debitSwitch.setOnCheckedChangeListener(new RuleSwitchListener(DebitPrefsActivity.class, rule, depInfo, card, holder.debitText, commission));
                    chDeb = true;
                }
                else if(rule.getRlType().equalsIgnoreCase("rpay")){
                    // The second number is the first two characters of getDtActv parsed and
                    // truncated, for example a value starting with "07" gives 7. A string shorter
                    // than two characters throws.
                    holder.regularText.setText(String.format(getContext().getResources().getString(R.string.regular_text_format), (int)Double.parseDouble(rule.getRlAmnt()), (int)Double.parseDouble(rule.getDtActv().substring(0, 2)), currency));
                    holder.regularText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_size));
                    holder.regularSwitch.setChecked(true);

                    // Picks the last card in pan order whose getRegular is non-null, and falls
                    // back to the first card. For cards A (none), B (set) and C (set), this gives
                    // C. That card then goes into the intent and any delete request.
                    String regCard = null;
                    for(Card c : contract.getPan()){
                        regCard = (c.getRegular() != null) ? c.getCard() : regCard;
                    }
                    regCard = (regCard != null) ? regCard : card;

                    holder.regularText.setOnClickListener(new RuleClickListener(RegularPrefsActivity.class, rule, depInfo, regCard, commission));
                    holder.regularSwitch.setOnCheckedChangeListener(new RuleSwitchListener(RegularPrefsActivity.class, rule, depInfo, regCard, holder.regularText, commission));
                    chReg = true;
                }
                else if(rule.getRlType().equalsIgnoreCase("balround")){
                    // A "balround" rule with an empty scale is ignored, so the round option keeps
                    // the unchecked default set below.
                    if(!TextUtils.isEmpty(rule.getRoundScl())) {
                        holder.roundText.setText(String.format(getContext().getResources().getString(R.string.round_text_format), (int) Double.parseDouble(rule.getRoundScl()), currency));
                        holder.roundText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_size));
                        holder.roundSwitch.setChecked(true);
                        holder.roundText.setOnClickListener(new RuleClickListener(RoundPrefsActivity.class, rule, depInfo, card, commission));
                        holder.roundSwitch.setOnCheckedChangeListener(new RuleSwitchListener(RoundPrefsActivity.class, rule, depInfo, card, holder.roundText, commission));
                        chRound = true;
                    }
                }
            }
        }

        // Default listeners carry a null rule, so the prefs screen opens without a "rule" extra.
        // The switch listener also gets a null text, which it only uses when the rule is non-null.
        if(!chCred) {
            holder.creditText.setText(R.string.credit_text);
            holder.creditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_normal));
            holder.creditSwitch.setChecked(false);
            holder.creditText.setOnClickListener(new RuleClickListener(CreditPrefsActivity.class, null, depInfo, card, commission));
            holder.creditSwitch.setOnCheckedChangeListener(new RuleSwitchListener(CreditPrefsActivity.class, null, depInfo, card, null, commission));
        }
        if(!chDeb) {
            holder.debitText.setText(R.string.debit_text);
            holder.debitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_normal));
            holder.debitSwitch.setChecked(false);
            holder.debitText.setOnClickListener(new RuleClickListener(DebitPrefsActivity.class, null, depInfo, card, commission));
            holder.debitSwitch.setOnCheckedChangeListener(new RuleSwitchListener(DebitPrefsActivity.class, null, depInfo, card, null, commission));
        }
        if(!chReg) {
            holder.regularText.setText(R.string.regular_text);
            holder.regularText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_normal));
            holder.regularSwitch.setChecked(false);
            holder.regularText.setOnClickListener(new RuleClickListener(RegularPrefsActivity.class, null, depInfo, card, commission));
            holder.regularSwitch.setOnCheckedChangeListener(new RuleSwitchListener(RegularPrefsActivity.class, null, depInfo, card, null, commission));
        }
        if(!chRound) {
            holder.roundText.setText(R.string.round_text);
            holder.roundText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_normal));
            holder.roundSwitch.setChecked(false);
            holder.roundText.setOnClickListener(new RuleClickListener(RoundPrefsActivity.class, null, depInfo, card, commission));
            holder.roundSwitch.setOnCheckedChangeListener(new RuleSwitchListener(RoundPrefsActivity.class, null, depInfo, card, null, commission));
        }

        int paddingSmall = mainActivity.getResources().getDimensionPixelSize(R.dimen.dp_5);
        int paddingBig = mainActivity.getResources().getDimensionPixelSize(R.dimen.dp_10);
        int paddingBottom = mainActivity.getResources().getDimensionPixelSize(R.dimen.card_item_bottom_padding);
        // The card count is capped at maxCards. For example, six cards show only the first four,
        // and the fourth is treated as the last.
        int size = contract.getPan().size();
        size = size > maxCards ? maxCards : size;

        for(int i = 0; i < maxCards; i++){
            if(i < size) {
                holder.cardLayouts[i].setVisibility(View.VISIBLE);
                Card c = contract.getPan().get(i);
                // Shows "**" plus the last two characters of the card number. A number shorter
                // than two characters makes substring throw.
                holder.numberViews[i].setText ("**" + c.getCard().substring(c.getCard().length() - 2, c.getCard().length()));
                holder.balanceViews[i].setText(c.getCardBal() + KopilkaPref.getCurrency());
                if (c.getCardInfo() != null && !c.getCardInfo().isEmpty()) {
                    holder.nameViews[i].setVisibility(View.VISIBLE);
                    holder.nameViews[i].setText(c.getCardInfo());
                } else {
                    holder.nameViews[i].setVisibility(View.GONE);
                }
                // Only the last visible card gets the click listener and can open the options
                // panel. With three cards, that is index 2. Its bottom padding is 0, while the
                // cards above it get card_item_bottom_padding.
                if (i == size - 1) {
                    holder.cardLayouts[i].setPadding(paddingBig, paddingSmall, paddingBig, 0);
                    // The listener receives this slot's own text views, so it can recolor them
                    // directly without a rebind.
                    CardClickListener listener = new CardClickListener(holder.prefsLayout, contract, holder.balanceViews[i], holder.nameViews[i], holder.numberViews[i]);
                    holder.cardLayouts[i].setOnClickListener(listener);
                    // The expand state is read from the Contract, not the view, so a recycled row
                    // shows the panel open or closed to match the item it now displays.
                    if (contract.isPressed()) {
                        holder.prefsLayout.setVisibility(View.VISIBLE);
                        holder.cardLayouts[i].setBackgroundResource(R.drawable.card_light_grey);
                        holder.balanceViews[i].setTextColor(getContext().getResources().getColor(R.color.text_prefs));
                        holder.nameViews[i].setTextColor(getContext().getResources().getColor(R.color.text_prefs));
                        holder.numberViews[i].setTextColor(getContext().getResources().getColor(R.color.text_prefs));
                    } else {
                        holder.prefsLayout.setVisibility(View.GONE);
                        holder.cardLayouts[i].setBackgroundResource(R.drawable.card_gold);
                        holder.balanceViews[i].setTextColor(getContext().getResources().getColor(android.R.color.white));
                        holder.nameViews[i].setTextColor(getContext().getResources().getColor(android.R.color.white));
                        holder.numberViews[i].setTextColor(getContext().getResources().getColor(android.R.color.white));
                    }
                } else {
                    // Earlier cards lose any click listener left from recycling, where this slot
                    // may have been the last card, and get the dark background with white text.
                    holder.cardLayouts[i].setPadding(paddingBig, paddingSmall, paddingBig, paddingBottom);
                    holder.cardLayouts[i].setOnClickListener(null);
                    holder.cardLayouts[i].setBackgroundResource(R.drawable.card_dark_grey);
                    holder.balanceViews[i].setTextColor(getContext().getResources().getColor(android.R.color.white));
                    holder.nameViews[i].setTextColor(getContext().getResources().getColor(android.R.color.white));
                    holder.numberViews[i].setTextColor(getContext().getResources().getColor(android.R.color.white));
                }
            }
            else{
                // Unused slots are hidden but keep their old text and listeners, which are never
                // reachable while hidden.
                holder.cardLayouts[i].setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Reads the list held in this class rather than the superclass's storage; since it is the same
     * list, the results agree.
     */
    @Override
    public Contract getItem(int position) {
        return contracts.get(position);
    }

    @Override
    public int getCount() {
        return contracts.size();
    }

    /**
     * Replaces the contents in place instead of swapping the reference, because the superclass
     * holds the same list. Listeners already attached keep the old DepInfo until
     * notifyDataSetChanged causes the rows to be rebound.
     */
    public void setDepInfo(DepInfo depInfo) {
        this.depInfo = depInfo;
        contracts.clear();
        contracts.addAll(depInfo.getContract());
        notifyDataSetChanged();
    }

    /**
     * Toggles the options panel of one row and mirrors the new state into the Contract's pressed
     * flag, so that getView can restore it after recycling.
     */
    private class CardClickListener implements View.OnClickListener{

        View prefsView;
        Contract contract;
        TextView balanceView;
        TextView nameView;
        TextView numberView;

        public CardClickListener(View prefsView, Contract contract, TextView balanceView, TextView nameView, TextView numberView) {
            this.prefsView = prefsView;
            this.contract = contract;
            this.balanceView = balanceView;
            this.nameView = nameView;
            this.numberView = numberView;
        }

        @Override
        public void onClick(View v) {
            // The branch is chosen by the panel's current visibility, not by the contract flag, so
            // the two stay in step only while getView keeps setting both together.
            if(prefsView.getVisibility() == View.GONE){
                contract.setPressed(true);
                prefsView.setVisibility(View.VISIBLE);
                v.setBackgroundResource(R.drawable.card_light_grey);
                balanceView.setTextColor(getContext().getResources().getColor(R.color.text_prefs));
                nameView.setTextColor(getContext().getResources().getColor(R.color.text_prefs));
                numberView.setTextColor(getContext().getResources().getColor(R.color.text_prefs));
            }
            else{
                contract.setPressed(false);
                prefsView.setVisibility(View.GONE);
                v.setBackgroundResource(R.drawable.card_gold);
                balanceView.setTextColor(getContext().getResources().getColor(android.R.color.white));
                nameView.setTextColor(getContext().getResources().getColor(android.R.color.white));
                numberView.setTextColor(getContext().getResources().getColor(android.R.color.white));
            }
            // getPosition searches the adapter's list, which is contracts, so the scroll targets
            // this contract's row even after a reorder.
            mainActivity.scrollTo(getPosition(contract));
        }
    }

    /**
     * Opens the given prefs activity for one option. The existing rule is passed only when there
     * is one, and the savings ref, chosen card and optional commission are always added.
     */
    private class RuleClickListener implements View.OnClickListener{

        private Class<?> activityClass;
        private Rule rule;
        private String card;
        private String commission;
        private DepInfo depInfo;

        public RuleClickListener(Class<?> activityClass, Rule rule, DepInfo depInfo, String card, String commission) {
            this.activityClass = activityClass;
            this.rule = rule;
            this.depInfo = depInfo;
            this.card = card;
            this.commission = commission;
        }

        @Override
        public void onClick(View v) {
            // The field's declared type is MainActivity, so this check is false only when the
            // field is null.
            if(mainActivity instanceof MainActivity){
                mainActivity.getMinimize().resetMinimize();
            }
            Intent intent = new Intent(getContext(), activityClass);
            if(rule != null) {
                intent.putExtra("rule", rule);
            }
            // "ref", "card", "rule" and "commission_value" are the extra keys this intent
            // provides; the switch listener below uses the same keys.
            intent.putExtra("ref", depInfo.getRefKop());
            intent.putExtra("card", card);
            if(commission != null) {
                intent.putExtra("commission_value", commission);
            }
            ((Activity) getContext()).startActivityForResult(intent, 0);
        }
    }

    /**
     * Handles a switch toggle in one of three ways. When offline, the row is redrawn. When turned
     * on, the prefs screen opens. When turned off with an existing rule, a delete request is sent.
     */
    private class RuleSwitchListener implements CompoundButton.OnCheckedChangeListener{

        private Class<?> activityClass;
        private Rule rule;
        DepInfo depInfo;
        private String card;
        private TextView text;
        private String commission;

        public RuleSwitchListener(Class<?> activityClass, Rule rule, DepInfo depInfo, String card, TextView text, String commission) {
            this.activityClass = activityClass;
            this.rule = rule;
            this.depInfo = depInfo;
            this.card = card;
            this.text = text;
            this.commission = commission;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Offline, notifyDataSetChanged rebinds every row. getView then resets each switch to
            // the state its rules give, which undoes the user's toggle.
            if (! mainActivity.isOnline(true)) {
                notifyDataSetChanged();
            } else if (isChecked){
                if(mainActivity instanceof MainActivity){
                    mainActivity.getMinimize().resetMinimize();
                }
                Intent intent = new Intent(getContext(), activityClass);
                if(rule != null) {
                    intent.putExtra("rule", rule);
                }
                intent.putExtra("ref", depInfo.getRefKop());
                intent.putExtra("card", card);
                if(commission != null) {
                    intent.putExtra("commission_value", commission);
                }
                ((Activity) getContext()).startActivityForResult(intent, 0);
            }
            else if(rule != null){
                // The switch and text stay disabled until the next getView re-enables them, which
                // blocks a second toggle while the delete is in flight.
                buttonView.setEnabled(false);
                text.setEnabled(false);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.option_text_normal));
                // The text goes back to the default label of whichever option owns this rule type,
                // matching the groups used in getView.
                if(rule.getRlType().equalsIgnoreCase("amt_in") || rule.getRlType().equalsIgnoreCase("prc_in")) {
                    text.setText(R.string.credit_text);
                }
                if(rule.getRlType().equalsIgnoreCase("amt_out") || rule.getRlType().equalsIgnoreCase("prc_out") || rule.getRlType().equalsIgnoreCase("round")) {
                    text.setText(R.string.debit_text);
                }
                if(rule.getRlType().equalsIgnoreCase("rpay")) {
                    text.setText(R.string.regular_text);
                }
                if(rule.getRlType().equalsIgnoreCase("balround")) {
                    text.setText(R.string.round_text);
                }
                // The delete request copies the rule's type, amount, scale and both dates, and
                // uses the listener's card as the pan. For "rpay" rules, that is the card chosen
                // by the getRegular search in getView.
                ChangeRule changeRule = new ChangeRule();
                changeRule.setSid(PrefManager.getSID());
                changeRule.setBank(KopilkaPref.getBank());
                changeRule.setAction("del");
                changeRule.setRefKop(depInfo.getRefKop());
                changeRule.setPan(card);
                changeRule.setCur(KopilkaPref.getCurrencyDecimal());
                changeRule.setRlType(rule.getRlType());
                changeRule.setRlAmnt(rule.getRlAmnt());
                changeRule.setRoundScl(rule.getRoundScl());
                changeRule.setDtActv(rule.getDtActv());
                changeRule.setDtDeactv(rule.getDtDeactv());
                // Passing the request to MainActivity ends the adapter's part; the switch stays
                // disabled until some later notifyDataSetChanged or rebind.
                mainActivity.updateRule(changeRule);
            }
        }
    }
}
