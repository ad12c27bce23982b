/*
 * Result bean for a graph: the grafPr value, actualDt, cur, count and a list of GraphItem rows.
 */
package com.pb.kopilka.data;

import java.util.ArrayList;

public class GraphData {
    String grafPr;
    String actualDt;
    String cur;
    /**
     * count is a string and is not derived from totalIncomes, so use the list size when iterating.
     */
    String count;
    ArrayList<GraphItem> totalIncomes;


    public String getGrafPr() {
        return grafPr;
    }

    public void setGrafPr(String grafPr) {
        this.grafPr = grafPr;
    }

    public String getActualDt() {
        return actualDt;
    }

    public void setActualDt(String actualDt) {
        this.actualDt = actualDt;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getCur() {
        return cur;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    public ArrayList<GraphItem> getTotalIncomes() {
        return totalIncomes;
    }

    public void setTotalIncomes(ArrayList<GraphItem> totalIncomes) {
        this.totalIncomes = totalIncomes;
    }
}
