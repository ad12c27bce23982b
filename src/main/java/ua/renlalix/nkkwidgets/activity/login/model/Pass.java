/*
 * Pairs a sid with a pass string; the constructor sets both, and either can be replaced through
 * its setter.
 */
package ua.renlalix.nkkwidgets.activity.login.model;

public class Pass {
	String	sid;
	String	pass;

	public Pass(String sid, String pass){
		super();
		this.sid	= sid;
		this.pass	= pass;
	}

	public String getPass() {
		return pass;
	}
	public String getSid() {
		return sid;
	}
	public void setPass(String pass) {
		this.pass = pass;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
}
