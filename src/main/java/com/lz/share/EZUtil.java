/*
 * Plain holder for card status values: the creation time and name of the most recent file, core
 * and resource firmware versions, card speed and one more version string. Nothing is computed
 * here; each getter returns what its setter last stored, and the strings are null until set.
 */
package com.lz.share;

public class EZUtil {
	private long latestFileCTime = 0; // 最近文件的创建时间
	private String latestFileName = null; // 最近文件的名字
	private String coreVersion = null; // 核心固件版本号
	private String resVersion = null; // 资源固件版本号
	private String speed = null; // 卡速
	private String holeVersion = null;
	
	public long getLatestFileCTime() {
		return latestFileCTime;
	}

	public String getCoreVersion() {
		return coreVersion;
	}

	public String getResVersion() {
		return resVersion;
	}
	
	/**
	 * Returns the value stored by setSpeed.
	 */
	public String getCardSpeed() {
		return speed;
	}

	public void setLatestFileCTime(long time) {
		latestFileCTime = time;
	}

	public void setCoreVersion(String coreV) {
		coreVersion = coreV;
	}

	public void setResVersion(String resV) {
		resVersion = resV;
	}
	
	public void setSpeed(String sp) {
		speed = sp;
	}
	
	public String getLatestFileName() {
		return latestFileName;
	}

	public void setLatestFileName(String latestFileName) {
		this.latestFileName = latestFileName;
	}

	public String getHoleVersion() {
		return holeVersion;
	}

	public void setHoleVersion(String holeVersion) {
		this.holeVersion = holeVersion;
	}

}
