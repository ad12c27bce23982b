/*
 * Carries the fields of a feedback request body, with type preset to "3" and exposed through the
 * accessors named T.
 */
package ua.renlalix.nkkwidgets.feedback;

public class SetFeedBack {

	/**
	 * Neither constructor sets this field, so only setT changes it.
	 */
	String type = "3";

	String appId;
	String keyId;
	String text;
	String rate;

	/**
	 * Leaves all fields null except type, which keeps its preset value.
	 */
	public SetFeedBack() {
	}

	public SetFeedBack(String appId, String keyId, String text, String rate) {
		this.appId = appId;
		this.keyId = keyId;
		this.text = text;
		this.rate = rate;
	}

	public String getAppId() {
		return appId;
	}

	public String getKeyId() {
		return keyId;
	}

	public String getRate() {
		return rate;
	}

	public String getT() {
		return type;
	}

	public String getText() {
		return text;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public void setT(String type) {
		this.type = type;
	}

	public void setText(String text) {
		this.text = text;
	}


}
