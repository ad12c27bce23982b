/*
 * Parcelable bean of nine string fields, sid, bank, refKop, panKop, cur, panToPayout, amnt, dfo
 * and action, which passes intact between Android components. The no-argument constructor and the
 * setters build it, writeToParcel flattens it, and CREATOR rebuilds it through the Parcel
 * constructor. amnt is text, so the amount travels exactly as it was set, with no rounding or
 * reformatting.
 */
package com.pb.kopilka.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PayOut implements Parcelable {
    String sid;
    String bank;
    String refKop;
    String panKop;
    String cur;
    String panToPayout;
    String amnt;
    String dfo;
    String action;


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

    public String getPanKop() {
        return panKop;
    }

    public void setPanKop(String panKop) {
        this.panKop = panKop;
    }

    public String getCur() {
        return cur;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    public String getPanToPayout() {
        return panToPayout;
    }

    public void setPanToPayout(String panToPayout) {
        this.panToPayout = panToPayout;
    }

    public String getAmnt() {
        return amnt;
    }

    public void setAmnt(String amnt) {
        this.amnt = amnt;
    }

    public String getDfo() {
        return dfo;
    }

    public void setDfo(String dfo) {
        this.dfo = dfo;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Needed next to the Parcel constructor, because declaring that constructor removes the
     * implicit default one.
     */
    public PayOut() {}

    /**
     * Reads nine strings in exactly the order writeToParcel writes them: sid, bank, refKop,
     * panKop, cur, panToPayout, amnt, dfo, action. A field added to one side must go in at the
     * same position on the other.
     */
    public PayOut(Parcel source) {
        sid = source.readString();
        bank = source.readString();
        refKop = source.readString();
        panKop = source.readString();
        cur = source.readString();
        panToPayout = source.readString();
        amnt = source.readString();
        dfo = source.readString();
        action = source.readString();
    }

    @Override
    public int describeContents() {
        // Returning 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in the order the Parcel constructor reads them; writeString accepts
        // null, so a field that was never set comes back as null.
        dest.writeString(sid);
        dest.writeString(bank);
        dest.writeString(refKop);
        dest.writeString(panKop);
        dest.writeString(cur);
        dest.writeString(panToPayout);
        dest.writeString(amnt);
        dest.writeString(dfo);
        dest.writeString(action);
    }

    /**
     * Android looks up this static CREATOR field to rebuild PayOut objects, and newArray sizes
     * arrays of them, as when a list of them is parcelled.
     */
    public static final Parcelable.Creator<PayOut> CREATOR = new Parcelable.Creator<PayOut>() {

        @Override
        public PayOut createFromParcel(Parcel source) {
            return new PayOut(source);
        }

        @Override
        public PayOut[] newArray(int size) {
            return new PayOut[size];
        }
    };


}
