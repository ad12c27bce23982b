/*
 * Pairs a sid with a valOTP string; the constructor sets both, and either can be replaced through
 * its setter.
 */
package ua.renlalix.nkkwidgets.activity.login.model;

public class Otp {
	
	String sid;
	String valOTP;
	public Otp(String sid, String valOTP){
		super();
		this.sid	=	sid;
		this.valOTP	=	valOTP;
	}
	
	public String getSid() {
		return sid;
	}
	
	public String getValOTP() {
		return valOTP;
	}
	
	public void setSid(String sid) {
		this.sid = sid;
	}
	
	public void setValOTP(String valOTP) {
		this.valOTP = valOTP;
	}
}
