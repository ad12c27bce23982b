/*
 * Holds the guid parsed from a feedback response by FeedBack.
 */
package ua.renlalix.nkkwidgets.feedback;

public class SetFeedBackAnswer {
	String guid;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
}
