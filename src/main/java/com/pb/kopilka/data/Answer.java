/*
 * Plain holder for a single string answer, with a getter and a setter.
 */
package com.pb.kopilka.data;

public class Answer {
    String ans;

    public String getAns() {
        return ans;
    }

    public void setAns(String ans) {
        this.ans = ans;
    }
}
