/*
 * Request bean of four strings, sid, bank, panKop and grafPr; GraphData has a grafPr field of the
 * same name alongside its results.
 */
package com.pb.kopilka.data;

public class Graph {
    String sid;
    String bank;
    String panKop;
    String grafPr;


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

    public String getPanKop() {
        return panKop;
    }

    public void setPanKop(String panKop) {
        this.panKop = panKop;
    }

    public String getGrafPr() {
        return grafPr;
    }

    public void setGrafPr(String grafPr) {
        this.grafPr = grafPr;
    }
}
