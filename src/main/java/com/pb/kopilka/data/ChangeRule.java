/*
 * Plain request bean of twelve string fields, action, sid, bank, pan, refKop, cur, rlType,
 * roundScl, rlAmnt, dtActv, dtDeactv and accmAim, each with a getter and a setter and no
 * validation or conversion. Every value, amounts and dates included, is kept as a string, so any
 * number or date format is up to whoever fills and reads it.
 */
package com.pb.kopilka.data;

public class ChangeRule {

    /**
     * No field has a default, so any field never set stays null; nothing here checks that the
     * required fields are present.
     */
    String action;
    String sid;
    String bank;
    String pan;
    String refKop;
    String cur;
    String rlType;
    String roundScl;
    String rlAmnt;
    String dtActv;
    String dtDeactv;
    String accmAim;


    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getRefKop() {
        return refKop;
    }

    public void setRefKop(String refKop) {
        this.refKop = refKop;
    }

    public String getCur() {
        return cur;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    public String getRlType() {
        return rlType;
    }

    public void setRlType(String rlType) {
        this.rlType = rlType;
    }

    public String getRoundScl() {
        return roundScl;
    }

    public void setRoundScl(String roundScl) {
        this.roundScl = roundScl;
    }

    public String getRlAmnt() {
        return rlAmnt;
    }

    public void setRlAmnt(String rlAmnt) {
        this.rlAmnt = rlAmnt;
    }

    public String getDtActv() {
        return dtActv;
    }

    public void setDtActv(String dtActv) {
        this.dtActv = dtActv;
    }

    public String getDtDeactv() {
        return dtDeactv;
    }

    public void setDtDeactv(String dtDeactv) {
        this.dtDeactv = dtDeactv;
    }

    public String getAccmAim() {
        return accmAim;
    }

    public void setAccmAim(String accmAim) {
        this.accmAim = accmAim;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }
}
