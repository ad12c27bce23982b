/*
 * Parcelable holder for one notification's fields, so an item can be passed in an Intent or a
 * Bundle. Items are filled through setters. writeToParcel and the Parcel constructor must keep the
 * same field order, because a Parcel carries no field names. CREATOR is the hook through which
 * Android rebuilds items, singly or as arrays.
 */
package ua.renlalix.gcmclientlib.data;

import android.os.Parcel;
import android.os.Parcelable;

import ua.renlalix.gcmclientlib.Constants;

/**
 * One stored push as the list shows it: the row id, title and text, the template key t, its type
 * and the raw payload values p1..p9 (unused ones stay null).
 */
public class NotificationItem implements Parcelable {

	private String id;
	private String title;
	private String text;
	private String tKey;
	/**
	 * Held as the enum in memory but travels in a Parcel as its name string, or as null.
	 */
	private Constants.NOTIFICATION_TYPE type;
	/**
	 * All nine are written to and read from the Parcel, but only p3Key can be read back through a
	 * getter.
	 */
	private String p1Key, p2Key, p3Key, p4Key, p5Key, p6Key, p7Key, p8Key, p9Key;

	/**
	 * Used when building an item through setters. The Parcel constructor below serves
	 * unparcelling.
	 */
	public NotificationItem() {
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getTKey() { return tKey; }
	public void setTKey(String tKey) { this.tKey = tKey; }
	public void setType(Constants.NOTIFICATION_TYPE type) { this.type = type; }
	public void setP1Key(String p1Key) { this.p1Key = p1Key; }
	public void setP2Key(String p2Key) { this.p2Key = p2Key; }
	public String getP3Key() { return p3Key; }
	public void setP3Key(String p3Key) { this.p3Key = p3Key; }
	public void setP4Key(String p4Key) { this.p4Key = p4Key; }
	public void setP5Key(String p5Key) { this.p5Key = p5Key; }
	public void setP6Key(String p6Key) { this.p6Key = p6Key; }
	public void setP7Key(String p7Key) { this.p7Key = p7Key; }
	public void setP8Key(String p8Key) { this.p8Key = p8Key; }
	public void setP9Key(String p9Key) { this.p9Key = p9Key; }

	/**
	 * Reads the fields in the order writeToParcel writes them; the type travels as its name.
	 */
	public NotificationItem(Parcel src) {
		id = src.readString();
		title = src.readString();
		text = src.readString();
		tKey = src.readString();
		String typeName = src.readString();
		// A null name restores null. A name that matches no constant makes valueOf throw
		// IllegalArgumentException, so both sides must share the same enum constants.
		type = typeName == null ? null : Constants.NOTIFICATION_TYPE.valueOf(typeName);
		p1Key = src.readString();
		p2Key = src.readString();
		p3Key = src.readString();
		p4Key = src.readString();
		p5Key = src.readString();
		p6Key = src.readString();
		p7Key = src.readString();
		p8Key = src.readString();
		p9Key = src.readString();
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(text);
		dest.writeString(tKey);
		// The name is written rather than the ordinal, so reordering the enum constants does not
		// change what is read back.
		dest.writeString(type == null ? null : type.name());
		dest.writeString(p1Key);
		dest.writeString(p2Key);
		dest.writeString(p3Key);
		dest.writeString(p4Key);
		dest.writeString(p5Key);
		dest.writeString(p6Key);
		dest.writeString(p7Key);
		dest.writeString(p8Key);
		dest.writeString(p9Key);
	}

	/**
	 * Android looks up this public static field by its name when it unparcels a NotificationItem.
	 */
	public static final Parcelable.Creator<NotificationItem> CREATOR = new Parcelable.Creator<NotificationItem>() {
		public NotificationItem createFromParcel(Parcel in) {
			return new NotificationItem(in);
		}

		public NotificationItem[] newArray(int size) {
			// Used when an array of items is unparcelled.
			return new NotificationItem[size];
		}
	};
}
