/*
 * Parcelable value object holding six strings: rlType, roundScl, rlCur, rlAmnt, dtActv and
 * dtDeactv. A Rule can be built empty, copied field by field from another Rule, or rebuilt from a
 * Parcel. writeToParcel and the Parcel constructor must use the same field order for the round
 * trip to work. Android uses CREATOR to recreate single instances and arrays when a Rule travels
 * in a Bundle or Intent.
 */
package com.pb.kopilka.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Rule implements Parcelable {
    String rlType;
    String roundScl;
    String rlCur;
    String rlAmnt;
    String dtActv;
    String dtDeactv;

    public Rule() {
    }

    /**
     * Copy constructor that copies the six string references through the getters; a null rule
     * throws NullPointerException.
     */
    public Rule(Rule rule) {
        this.rlType = rule.getRlType();
        this.rlAmnt = rule.getRlAmnt();
        this.roundScl = rule.getRoundScl();
        this.rlCur = rule.getRlCur();
        this.dtActv = rule.getDtActv();
        this.dtDeactv = rule.getDtDeactv();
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

    public String getRlCur() {
        return rlCur;
    }

    public void setRlCur(String rlCur) {
        this.rlCur = rlCur;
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

    /**
     * Reads the strings in exactly the order writeToParcel writes them, so reordering either side
     * silently swaps field values.
     */
    public Rule(Parcel in) {
        rlType = in.readString();
        roundScl = in.readString();
        rlCur = in.readString();
        rlAmnt = in.readString();
        dtActv = in.readString();
        dtDeactv = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(rlType);
        parcel.writeString(roundScl);
        parcel.writeString(rlCur);
        parcel.writeString(rlAmnt);
        parcel.writeString(dtActv);
        parcel.writeString(dtDeactv);
    }

    /**
     * Raw Creator type, so createFromParcel and newArray return Object and hand the work to the
     * typed helpers below.
     */
    public static final Creator<Rule> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return createRule(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return createArray(i);
        }

        public Rule createRule(Parcel in) {
            return new Rule(in);
        }

        public Rule[] createArray(int size) {
            return new Rule[size];
        }
    };
}
