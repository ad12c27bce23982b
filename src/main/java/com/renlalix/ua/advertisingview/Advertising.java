/*
 * Holds the fields of one ad and carries them through a Parcel, so an ad can be saved with a
 * view's instance state and rebuilt. The manager sets the package-private fields directly.
 * writeToParcel and the Parcel constructor use the same field order, which is what lets the reader
 * rebuild the object.
 */
package com.renlalix.ua.advertisingview;

import android.os.Parcel;
import android.os.Parcelable;

public class Advertising implements Parcelable{
    String icon;
    String title;
    String text;
    String link;
    /**
     * onload and onclick hold URLs that are requested through feedbackFunction when the ad is
     * shown and when it is clicked.
     */
    String onload;
    String onclick;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in Advertising(Parcel), or the values would land in
        // the wrong fields.
        dest.writeString(icon);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(link);
        dest.writeString(onload);
        dest.writeString(onclick);
    }

    public static final Creator<Advertising> CREATOR = new Creator<Advertising>() {
        @Override
        public Advertising createFromParcel(Parcel source) {
            return new Advertising(source);
        }

        @Override
        public Advertising[] newArray(int size) {
            return new Advertising[size];
        }
    };

    public Advertising() {}

    public Advertising(Parcel source) {
        icon = source.readString();
        title = source.readString();
        text = source.readString();
        link = source.readString();
        onload = source.readString();
        onclick = source.readString();
    }
}
