/*
 * Request payload extending Sid, so each instance also takes its sid and bank from preferences
 * when it is constructed. It adds an action (ADD "I" or DEL "D"), a pan, and upper and lower
 * limits, all as strings.
 */
package com.pb.kopilka.data;

public class ShakeEdit extends Sid {
    public static final String ADD = "I";
    public static final String DEL = "D";

    String action;
    String pan;
    String upperLimit;
    String lowerLimit;

    public ShakeEdit(String action, String pan, String upperLimit, String lowerLimit) {
        this.action = action;
        this.pan = pan;
        this.upperLimit = upperLimit;
        this.lowerLimit = lowerLimit;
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

    public String getUpperLimit() {
        return upperLimit;
    }

    public void setUpperLimit(String upperLimit) {
        this.upperLimit = upperLimit;
    }

    public String getLowerLimit() {
        // Integer.valueOf throws NumberFormatException for null or for text like "5.5". A zero
        // lower limit is reported as "0.01", while getLowerLimitNormal returns the stored text
        // unchanged.
        if (Integer.valueOf(lowerLimit) == 0) {
            return "0.01";
        }
        return lowerLimit;
    }

    public String getLowerLimitNormal() {
        return lowerLimit;
    }

    public void setLowerLimit(String lowerLimit) {
        this.lowerLimit = lowerLimit;
    }

}
