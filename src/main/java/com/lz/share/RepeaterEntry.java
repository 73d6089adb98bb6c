package com.lz.share;

/**
 * One upstream access point of the device's repeater: SSID, password and auth type ("WPA2",
 * "NONE", ...). The strings default to "" like WifiConfig's repeater fields, so an unused slot is
 * sent as empty values.
 */
public class RepeaterEntry {
	private String ssid = "";
	private String password = "";
	private String authType = "";

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}
}
