/*
 * Simple name and value string pair, set and read through plain accessors with no validation.
 */
package com.pb.kopilka.data;

public class StatisticParam {
    String name;
    String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
