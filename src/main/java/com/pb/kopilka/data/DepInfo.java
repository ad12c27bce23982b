/*
 * Bean holding refKop, panKop and a list of Contract entries; that list is stored and returned as
 * the same object.
 */
package com.pb.kopilka.data;

import java.util.ArrayList;

public class DepInfo {
    String refKop;
    String panKop;
    ArrayList<Contract> contracts;

    /**
     * Public and false by default; nothing here sets it, so only code that writes the field
     * directly changes it.
     */
    public boolean hasRules = false;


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

    public ArrayList<Contract> getContract() {
        return contracts;
    }

    public void setContract(ArrayList<Contract> contracts) {
        this.contracts = contracts;
    }
}
