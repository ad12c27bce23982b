/*
 * Holds an error as a code and message pair that can travel between Android components as a
 * Parcelable. Both fields start as empty strings, so toString on a fresh instance yields ": ".
 */
package ua.renlalix.nkkwidgets.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Err implements Parcelable {

    String code;
    String msg;

    public Err() {
        code = "";
        msg = "";
    }

    public Err(String code){
        this.code  = code;
        this.msg = "";
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String toString() {
        return code + ": " + msg;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, code then message. Changing
     * the order on only one side would swap the two values.
     */
    public Err(Parcel src) {
        code = src.readString();
        msg = src.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(msg);
    }

    /**
     * Lets the platform rebuild instances from a Parcel through the Parcel constructor above.
     */
    public static final Creator<Err> CREATOR =
            new Creator<Err>() {
                @Override
                public Err createFromParcel(Parcel source) {
                    return new Err(source);
                }

                @Override
                public Err[] newArray(int size) {
                    return new Err[size];
                }
            };
}
