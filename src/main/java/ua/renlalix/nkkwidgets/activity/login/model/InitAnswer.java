/*
 * Mutable holder for four string fields and a list of strings, with plain getters and setters;
 * nothing is parsed or validated, so each field stays null until set.
 */
package ua.renlalix.nkkwidgets.activity.login.model;

import java.util.ArrayList;

public class InitAnswer {
	String	sid;
	String	datREG;
	String	otp;
	String	ses_time;
	ArrayList<String> p;

	public String getDatREG() {
		return datREG;
	}

	public String getOtp() {
		return otp;
	}

	public ArrayList<String> getP() {
		return p;
	}

	public String getSes_time() {
		return ses_time;
	}

	public String getSid() {
		return sid;
	}

	public void setDatREG(String datREG) {
		this.datREG = datREG;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	/**
	 * Stores the given list by reference.
	 */
	public void setP(ArrayList<String> p) {
		this.p = p;
	}
	
	public void setSes_time(String ses_time) {
		this.ses_time = ses_time;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
}
