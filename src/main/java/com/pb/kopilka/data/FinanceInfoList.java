/*
 * One row of financial detail: a kind taken from the four FinanceInfoType constants, a name and
 * two string values, value1 and value2.
 */
package com.pb.kopilka.data;

public class FinanceInfoList {

    /**
     * There are four kinds, Percent, Days, LostSum and Card; a row whose type was never set
     * returns null from getType.
     */
    public static enum FinanceInfoType {
        Percent,
        Days,
        LostSum,
        Card
    }

    private FinanceInfoType type;
    private String name;
    private String value1;
    private String value2;

    public FinanceInfoType getType() {
        return type;
    }

    public void setType(FinanceInfoType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value1) {
        this.value1 = value1;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }
}
