/*
 * Mutable snapshot of an account state: panKop and refKop, three float balances, a currency,
 * accmAim, ruleId, regularPan, and the minimum and maximum rule amounts. It only stores values
 * through getters and setters. Nothing here relates the balances to each other.
 */
package com.pb.kopilka.data;

public class State {
    String panKop;
    String refKop;
    /**
     * Balances are single-precision floats and read as 0 until they are set.
     */
    float balContract;
    float balDeposit;
    float balProc;
    String cur;
    String accmAim;
    String ruleId;
    String regularPan;
    /**
     * Both limits default to 0 until set, and this class does not check that minRuleAmt is at or
     * below maxRuleAmt.
     */
    float minRuleAmt;
    float maxRuleAmt;

    public String getPanKop() {
        return panKop;
    }

    public void setPanKop(String panKop) {
        this.panKop = panKop;
    }

    public String getRefKop() {
        return refKop;
    }

    public void setRefKop(String refKop) {
        this.refKop = refKop;
    }

    public String getAccmAim() {
        return accmAim;
    }

    public void setAccmAim(String accmAim) {
        this.accmAim = accmAim;
    }

    public String getCur() {
        return cur;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    public float getBalContract() {
        return balContract;
    }

    public void setBalContract(float balContract) {
        this.balContract = balContract;
    }

    public float getBalDeposit() {
        return balDeposit;
    }

    public void setBalDeposit(float balDeposit) {
        this.balDeposit = balDeposit;
    }

    public float getBalProc() {
        return balProc;
    }

    public void setBalProc(float balProc) {
        this.balProc = balProc;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRegularPan() {
        return regularPan;
    }

    public void setRegularPan(String regularPan) {
        this.regularPan = regularPan;
    }

    public float getMinRuleAmt() {
        return minRuleAmt;
    }

    public void setMinRuleAmt(float minRuleAmt) {
        this.minRuleAmt = minRuleAmt;
    }

    public float getMaxRuleAmt() {
        return maxRuleAmt;
    }

    public void setMaxRuleAmt(float maxRuleAmt) {
        this.maxRuleAmt = maxRuleAmt;
    }
}
