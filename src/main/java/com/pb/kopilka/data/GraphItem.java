/*
 * One graph row holding index, stDt, endDt and totalAmnt, all kept as strings; sorting by index
 * compares text, so "10" comes before "2" unless it is parsed first.
 */
package com.pb.kopilka.data;

public class GraphItem {
    String index;
    String stDt;
    String endDt;
    String totalAmnt;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getStDt() {
        return stDt;
    }

    public void setStDt(String stDt) {
        this.stDt = stDt;
    }

    public String getEndDt() {
        return endDt;
    }

    public void setEndDt(String endDt) {
        this.endDt = endDt;
    }

    public String getTotalAmnt() {
        return totalAmnt;
    }

    public void setTotalAmnt(String totalAmnt) {
        this.totalAmnt = totalAmnt;
    }
}
