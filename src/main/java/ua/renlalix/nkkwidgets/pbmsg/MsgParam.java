/*
 * Name and value pair that stays unchanged after construction. Its only behaviour is the XML
 * rendering in toString, and escaping happens there on each call, so the stored strings stay raw.
 */
package ua.renlalix.nkkwidgets.pbmsg;

import android.text.TextUtils;

/**
 * One named value of a MsgGet message. toString gives the element PrivatBankMsg puts inside its
 * <i> element, e.g. <p Name='SID' Value='abc'/>; both are XML-escaped and null becomes empty.
 */
public class MsgParam {
	private String name;
	private String value;

	public MsgParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return String.format("<p Name='%s' Value='%s'/>", escape(name), escape(value));
	}

	private static String escape(String s) {
		// htmlEncode also escapes the apostrophe, which matters because both attributes are quoted
		// with single quotes.
		return s == null ? "" : TextUtils.htmlEncode(s);
	}
}
