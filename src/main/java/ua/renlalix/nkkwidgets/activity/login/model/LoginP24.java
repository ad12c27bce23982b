/*
 * Mutable holder for a set of string fields, filled by the five-argument constructor or by
 * setters; err is set by neither constructor.
 */
package ua.renlalix.nkkwidgets.activity.login.model;

public class LoginP24 {
	String	otp;
	String	err;
	String	imei;
	String	oper;
	String	phone;
	String	st;
	/**
	 * Starts at the same fixed value for every instance, since neither constructor touches it;
	 * only setAppkey replaces it.
	 */
	String	appkey	= "APP_KEY_PLACEHOLDER";


	/**
	 * Leaves every field null except appkey.
	 */
	public LoginP24(){		
	}

	public LoginP24(String imei, String oper, String phone, String otp, String st){
		this.imei	= imei;
		this.oper	= oper;
		this.phone	= phone;
		this.otp	= otp;
		this.st		= st;
	}


	public String getAppkey() {
		return appkey;
	}

	public String getErr() {
		return err;
	}

	public String getImei() {
		return imei;
	}

	public String getOper() {
		return oper;
	}

	public String getOtp() {
		return otp;
	}

	public String getPhone() {
		return phone;
	}

	public String getSt() {
		return st;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public void setErr(String err) {
		this.err = err;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}
	public void setOtp(String otp) {
		this.otp = otp;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setSt(String st) {
		this.st = st;
	}
}
