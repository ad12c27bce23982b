/*
 * Mutable holder for three string fields and a list of InitParametr name/value pairs, exposed
 * through plain getters and setters that do no checks.
 */
package ua.renlalix.nkkwidgets.activity.login.model;

import java.util.ArrayList;

public class Init {
	String	msisdn;
	String	sid_ext;
	String	devID;
	
	ArrayList<InitParametr>	init;
	
	public String getDevID() {
		return devID;
	}
	
	public ArrayList<InitParametr> getInit() {
		return init;
	}
	
	public String getMsisdn() {
		return msisdn;
	}
	
	public String getSid_ext() {
		return sid_ext;
	}
	
	public void setDevID(String deviceID) {
		this.devID = deviceID;
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show through
	 * getInit.
	 */
	public void setInit(ArrayList<InitParametr> init) {
		this.init = init;
	}
	
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	
	public void setSid_ext(String sid_ext) {
		this.sid_ext = sid_ext;
	}
}
