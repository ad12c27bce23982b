/*
 * Bean for one contract: its reference and name, the rule strings rlId, rlReg, rlIn, rlRoundBal
 * and rlOut, and lists of Card and Rule. The setters store each list as passed, so the caller and
 * this object share the same list. pressed is the only private field and the only one of a
 * primitive type, and it starts false.
 */
package com.pb.kopilka.data;

import java.util.ArrayList;

public class Contract {
    String refContr;
    String nameContr;
    String rlId;
    String rlReg;
    String rlIn;
    String rlRoundBal;
    String rlOut;
    ArrayList<Card> cards;
    ArrayList<Rule> rules;
    private boolean pressed;

    public String getRefContr() {
        return refContr;
    }

    public void setRefContr(String refContr) {
        this.refContr = refContr;
    }

    public String getRlId() {
        return rlId;
    }

    public void setRlId(String rlId) {
        this.rlId = rlId;
    }

    public String getRlIn() {
        return rlIn;
    }

    public void setRlIn(String rlIn) {
        this.rlIn = rlIn;
    }

    public String getRlOut() {
        return rlOut;
    }

    public void setRlOut(String rlOut) {
        this.rlOut = rlOut;
    }

    public String getRlReg() {
        return rlReg;
    }

    public void setRlReg(String rlReg) {
        this.rlReg = rlReg;
    }

    public String getRlRoundBal() {
        return rlRoundBal;
    }

    public void setRlRoundBal(String rlRoundBal) {
        this.rlRoundBal = rlRoundBal;
    }

    public String getNameContr() {
        return nameContr;
    }

    public void setNameContr(String nameContr) {
        this.nameContr = nameContr;
    }

    /**
     * Returns the whole cards list; setPan likewise replaces the whole list.
     */
    public ArrayList<Card> getPan() {
        return cards;
    }

    public void setPan(ArrayList<Card> cards) {
        this.cards = cards;
    }

    public ArrayList<Rule> getRules(){
        return rules;
    }

    public void setRules(ArrayList<Rule> rules){
        this.rules = rules;
    }

    /**
     * pressed is a boolean here but an int in CardInfo, so the two fields are not interchangeable.
     */
    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
