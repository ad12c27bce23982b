/*
 * Carries a single session identifier string as a Parcelable. The no-argument constructor starts
 * it empty rather than null.
 */
package ua.renlalix.nkkwidgets.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Sid implements Parcelable {

    String sid;

    public Sid() {
        this.sid = "";
    }

    public Sid(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * Rebuilds the value from the one string that writeToParcel writes. Adding a field would mean
     * changing both methods together, in the same order.
     */
    public Sid(Parcel src) {
        sid = src.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sid);
    }

    public static final Creator<Sid> CREATOR =
            new Creator<Sid>() {
                @Override
                public Sid createFromParcel(Parcel source) {
                    return new Sid(source);
                }

                @Override
                public Sid[] newArray(int size) {
                    return new Sid[size];
                }
            };
}
