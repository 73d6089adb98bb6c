package com.lz.setting.util;

/**
 * A QQ login as ShareAccounts keeps it: access token, open id and expiry, all as the SDK's strings.
 */
public class QQToken {

	private String accessToken;
	private String openId;
	private String expiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}
}
