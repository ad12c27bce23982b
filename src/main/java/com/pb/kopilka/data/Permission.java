/*
 * Plain holder of three integer settings, in, out and regular, each read and written through its
 * own getter and setter with no checks.
 */
package com.pb.kopilka.data;

public class Permission {
    private int in;
    private int out;
    private int regular;

    public int getIn() {
        return in;
    }

    public void setIn(int in) {
        this.in = in;
    }

    public int getOut() {
        return out;
    }

    public void setOut(int out) {
        this.out = out;
    }

    public int getRegular() {
        return regular;
    }

    public void setRegular(int regular) {
        this.regular = regular;
    }
}
