/*
 * Base payload that fills sid and bank from stored preferences when it is constructed. ShakeEdit
 * inherits this, and the setters can overwrite both values afterwards.
 */
package com.pb.kopilka.data;

import com.pb.kopilka.util.KopilkaPref;

import ua.renlalix.nkkwidgets.util.PrefManager;

public class Sid {
    String sid;
    String bank;

    public Sid() {
        this.sid = PrefManager.getSID();
        this.bank = KopilkaPref.getBank();
    }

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
}
