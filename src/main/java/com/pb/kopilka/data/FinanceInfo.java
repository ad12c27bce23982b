/*
 * Plain bean of ten string fields, refKop, cur, pan, contSum, perSum, penaltySum, allwSum, dfo,
 * dtc and panToPayout, each with a getter and a setter. The sums are kept as text, not numbers, so
 * any arithmetic or display formatting has to parse them first, as CardInfo does for a card
 * balance. Any field never set is null.
 */
package com.pb.kopilka.data;

public class FinanceInfo {
    String refKop;
    String cur;
    String pan;
    String contSum;
    String perSum;
    String penaltySum;
    String allwSum;
    String dfo;
    String dtc;
    /**
     * panToPayout and refKop also appear in PayOut, which carries them through a Parcel.
     */
    String panToPayout;

    public String getRefKop() {
        return refKop;
    }

    public void setRefKop(String refKop) {
        this.refKop = refKop;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCur() {
        return cur;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    public String getContSum() {
        return contSum;
    }

    public void setContSum(String contSum) {
        this.contSum = contSum;
    }

    public String getPerSum() {
        return perSum;
    }

    public void setPerSum(String perSum) {
        this.perSum = perSum;
    }

    public String getPenaltySum() {
        return penaltySum;
    }

    public void setPenaltySum(String penaltySum) {
        this.penaltySum = penaltySum;
    }

    public String getAllwSum() {
        return allwSum;
    }

    public void setAllwSum(String allwSum) {
        this.allwSum = allwSum;
    }

    public String getDfo() {
        return dfo;
    }

    public void setDfo(String dfo) {
        this.dfo = dfo;
    }

    public String getDtc() {
        return dtc;
    }

    public void setDtc(String dtc) {
        this.dtc = dtc;
    }

    public String getPanToPayout() {
        return panToPayout;
    }

    public void setPanToPayout(String panToPayout) {
        this.panToPayout = panToPayout;
    }
}
