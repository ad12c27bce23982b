/*
 * Single name/value string pair, used as an element of the list that Init holds; both fields start
 * null.
 */
package ua.renlalix.nkkwidgets.activity.login.model;

public class InitParametr {
	String	name;
	String	value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
