/*
 * Static helpers that each send one analytics event through the mTracker field inherited from
 * GATracker, built with the Google Analytics HitBuilders event builder. A preference change puts a
 * current amount in the action and the new setting in the label, under one category for each kind
 * of setting. Money and app events use a fixed action string and no label. Every helper assumes
 * that the inherited mTracker has already been initialised.
 */
package com.pb.kopilka.app;

import com.google.android.gms.analytics.HitBuilders;

import ua.renlalix.nkkwidgets.application.GATracker;

public class KopilkaTracker extends GATracker {


    /**
     * Unlike the other preference events, this one puts the starting balance in the action, not
     * the current sum.
     */
    public static void changeRoundPref(String startBalance, String round) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("RoundEvent")
                .setAction(startBalance)
                .setLabel(round).build());
    }

    public static void changeDebitPref(String curSum, String debit) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("DebitEvent")
                .setAction(curSum)
                .setLabel(debit).build());
    }

    public static void changeCreditPref(String curSum, String credit) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("CreditEvent")
                .setAction(curSum)
                .setLabel(credit).build());
    }

    public static void changeRegularPref(String curSum, String regular) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("RegularEvent")
                .setAction(curSum)
                .setLabel(regular).build());
    }

    /**
     * recharge, recharge by shake and withdraw share the MoneyEvent category and differ only in
     * their action, so reports can tell them apart by action.
     */
    public static void rechargeMoney() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("MoneyEvent")
                .setAction("recharge")
                .build());
    }

    public static void rechargeMoneyByShake() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("MoneyEvent")
                .setAction("recharge by shake")
                .build());
    }

    public static void withdrawMoney() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("MoneyEvent")
                .setAction("withdraw")
                .build());
    }

    public static void pigPress() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AppEvent")
                .setAction("pig_press")
                .build());
    }

    public static void pigShake() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AppEvent")
                .setAction("pig_shake")
                .build());
    }

    /**
     * The order of the setter calls on the builder does not matter; this event has the same
     * category-and-action shape as pigPress.
     */
    public static void pinON(){
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("PinON")
                .setCategory("AppEvent")
                .build());
    }

    public static void pinOFF(){
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("PinOFF")
                .setCategory("AppEvent")
                .build());
    }
}
