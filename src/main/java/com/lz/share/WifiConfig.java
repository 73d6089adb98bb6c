package com.lz.share;

/**
 * Wifi settings of the device, filled by WifiConfigHandler. Up to three repeater access points
 * each have a name, password and type.
 */
public class WifiConfig {
	/**
	 * ssid, authType, password and mac stay null until set.
	 */
	private String ssid;
	private String authType;
	private int channel;
	private String password;
	private String mac;
	/**
	 * Repeater mode defaults to 1 when the XML has no repeater tag.
	 */
	private int repeaterMode = 1;
	/**
	 * Repeater strings default to "", so their getters never return null unless null is set.
	 */
	private String repeaterAp1 = "";
	private String repeaterPwd1 = "";
	private String repeaterType1 = "";
	private String repeaterAp2 = "";
	private String repeaterPwd2 = "";
	private String repeaterType2 = "";
	private String repeaterAp3 = "";
	private String repeaterPwd3 = "";
	private String repeaterType3 = "";
	/**
	 * Package-private with a setter only, so code outside the package cannot read it.
	 */
	String wanStatus = "";
	
	public String getSsid() {
		return ssid;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPassword() {
		return password;
	}

	public void setRepeaterMode(int repeaterMode) {
		this.repeaterMode = repeaterMode;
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

	public int getChannel() {
		return channel;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getMac() {
		return mac;
	}
	/* repeaterMode
	 * 获取中继工作模式
	 */	
	public int getRepeaterMode() {
		return repeaterMode;
	}

	/* setRepeaterAp1
	 * 设置第一个中继热点名称
	 * @param repeaterAp1 中继热点名称
	 */
	public void setRepeaterAp1(String repeaterAp1) {
		this.repeaterAp1 = repeaterAp1;
	}

	/* setRepeaterPwd1
	 * 设置第一个中继热点密码
	 * @param repeaterPwd1 中继热点密码
	 */
	public void setRepeaterPwd1(String repeaterPwd1) {
		this.repeaterPwd1 = repeaterPwd1;
	}

	/* getRepeaterAp1
	 * 获取第一个中继热点名称
	 * @return 第一个中继热点名称
	 */
	public String getRepeaterAp1() {
		return repeaterAp1;
	}

	/* setRepeaterType1
	 * 设置第一个中继热点加密类型
	 * @param repeaterType1 中继热点加密类型
	 */
	public void setRepeaterType1(String repeaterType1) {
		this.repeaterType1 = repeaterType1;
	}

	/* getRepeaterPwd1
	 * 获取第一个中继热点密码
	 * @return 第一个中继热点密码
	 */
	public String getRepeaterPwd1() {
		return repeaterPwd1;
	}

	/* setRepeaterAp2
	 * 设置第二个中继热点名称
	 * @param repeaterAp2 中继热点名称
	 */
	public void setRepeaterAp2(String repeaterAp2) {
		this.repeaterAp2 = repeaterAp2;
	}

	/* getRepeaterType1
	 * 获取第一个中继热点加密类型
	 * @return 第一个中继热点加密类型
	 */
	public String getRepeaterType1() {
		return repeaterType1;
	}

	/* setRepeaterPwd2
	 * 设置第二个中继热点密码
	 * @param repeaterPwd2 中继热点密码
	 */
	public void setRepeaterPwd2(String repeaterPwd2) {
		this.repeaterPwd2 = repeaterPwd2;
	}

	/* getRepeaterAp2
	 * 获取第二个中继热点名称
	 * @return 第二个中继热点名称
	 */
	public String getRepeaterAp2() {
		return repeaterAp2;
	}

	/* setRepeaterType2
	 * 设置第二个中继热点加密类型
	 * @param repeaterType2 中继热点加密类型
	 */
	public void setRepeaterType2(String repeaterType2) {
		this.repeaterType2 = repeaterType2;
	}

	/* getRepeaterPwd2
	 * 获取第二个中继热点密码
	 * @return 第二个中继热点密码
	 */
	public String getRepeaterPwd2() {
		return repeaterPwd2;
	}

	/* setRepeaterAp3
	 * 设置第三个中继热点名称
	 * @param repeaterAp3 中继热点名称
	 */
	public void setRepeaterAp3(String repeaterAp3) {
		this.repeaterAp3 = repeaterAp3;
	}

	/* getRepeaterType2
	 * 获取第二个中继热点加密类型
	 * @return 第二个中继热点加密类型
	 */
	public String getRepeaterType2() {
		return repeaterType2;
	}

	/* setRepeaterPwd3
	 * 设置第三个中继热点密码
	 * @param repeaterPwd3 中继热点密码
	 */
	public void setRepeaterPwd3(String repeaterPwd3) {
		this.repeaterPwd3 = repeaterPwd3;
	}

	/* getRepeaterAp3
	 * 获取第三个中继热点名称
	 * @return 第三个中继热点名称
	 */
	public String getRepeaterAp3() {
		return repeaterAp3;
	}

	/* setRepeaterType3
	 * 设置第三个中继热点加密类型
	 * @param repeaterType3 中继热点加密类型
	 */
	public void setRepeaterType3(String repeaterType3) {
		this.repeaterType3 = repeaterType3;
	}

	/* getRepeaterPwd3
	 * 获取第三个中继热点密码
	 * @return 第三个中继热点密码
	 */
	public String getRepeaterPwd3() {
		return repeaterPwd3;
	}
	
	public void setWanStatus(String wanStatus) {
		this.wanStatus = wanStatus;
	}

	/* getRepeaterType3
	 * 获取第三个中继热点加密类型
	 * @return 第三个中继热点加密类型
	 */
	public String getRepeaterType3() {
		return repeaterType3;
	}
}
