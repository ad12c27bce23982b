/*
 * Mutable request holder with sid, bank, refKop, panDonor, cur and amnt, all kept as strings. The
 * fields are package-private, so classes in this package can set them directly as well as through
 * the setters.
 */
package com.pb.kopilka.data;

public class PutMoney {
    String sid;
    String bank;
    String refKop;
    String panDonor;
    String cur;
    /**
     * The amount is text here, so no numeric parsing or range check happens in this class.
     */
    String amnt;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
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

    public String getAmnt() {
        return amnt;
    }

    public void setAmnt(String amnt) {
        this.amnt = amnt;
    }

    public String getPanDonor() {
        return panDonor;
    }

    public void setPanDonor(String panDonor) {
        this.panDonor = panDonor;
    }
}
