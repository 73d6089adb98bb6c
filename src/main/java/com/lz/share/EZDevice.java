/*
 * Mutable holder for one device's network settings as read from its XML description: its SSID,
 * auth, password, channel, MAC and work mode, three repeater entries of access point, password and
 * type, and the name reported under wanstat. EZDeviceHandler fills it field by field and nothing
 * here validates, so each field keeps whatever the parser last set.
 */
package com.lz.share;

public class EZDevice {
	private String ssid;
	public String getSSID() {
		return ssid;
	}
	public void setSSID(String ssid) {
		this.ssid = ssid;
	}
	private String auth;
	public String getAuth() {
		return auth;
	}
	public void setAuth(String auth) {
		this.auth = auth;
	}
	private String password;
	public String getPass() {
		return password;
	}
	public void setPass(String pass) {
		this.password = pass;
	}
	private int chanel;
	public int getChanel() {
		return chanel;
	}
	public void setChanel(int chanel) {
		this.chanel = chanel;
	}
	private String mac;
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	
	/**
	 * Defaults to 1 when the document has no repeater element; otherwise it holds that element's
	 * text parsed as an int.
	 */
	private int workmode = 1;
	public int getWorkmode() {
		return workmode;
	}
	public void setWorkmode(int workmode) {
		this.workmode = workmode;
	}
	
	/**
	 * The three repeater slots start as empty strings rather than null, so they can be read even
	 * when the XML leaves them out.
	 */
	private String ap1 = "";
	private String pwd1 = "";
	private String type1 = "";
	public String getAp1() {
		return ap1;
	}
	public void setAp1(String ap1) {
		this.ap1 = ap1;
	}
	public String getPwd1() {
		return pwd1;
	}
	public void setPwd1(String pwd1) {
		this.pwd1 = pwd1;
	}
	public String getType1() {
		return type1;
	}
	public void setType1(String type1) {
		this.type1 = type1;
	}
	
	private String ap2 = "";
	private String pwd2 = "";
	private String type2 = "";
	public String getAp2() {
		return ap2;
	}
	public void setAp2(String ap2) {
		this.ap2 = ap2;
	}
	public String getPwd2() {
		return pwd2;
	}
	public void setPwd2(String pwd2) {
		this.pwd2 = pwd2;
	}
	public String getType2() {
		return type2;
	}
	public void setType2(String type2) {
		this.type2 = type2;
	}
	
	private String ap3 = "";
	private String pwd3 = "";
	private String type3 = "";
	public String getAp3() {
		return ap3;
	}
	public void setAp3(String ap3) {
		this.ap3 = ap3;
	}
	public String getPwd3() {
		return pwd3;
	}
	public void setPwd3(String pwd3) {
		this.pwd3 = pwd3;
	}
	public String getType3() {
		return type3;
	}
	public void setType3(String type3) {
		this.type3 = type3;
	}
	/**
	 * Package-private, unlike the other fields; it is filled from the wanstat element, whose name
	 * the handler matches case-insensitively.
	 */
	String connSSID = "";
	
	public String getConnSSID() {
		return connSSID;
	}
	public void setConnSSID(String connSSID) {
		this.connSSID = connSSID;
	}	
	
}
