/*
 * Holds device details that DeviceClient fills by passing a new DeviceInfo to VersionHandler for
 * the version and maxtime replies; it has only plain getters and setters.
 */
package com.lz.share;

public class DeviceInfo {
	/**
	 * Starts at 0, and every string field starts as null, so a reply that omits a value leaves
	 * that default in place.
	 */
	private long timestamp = 0;
	private String name = null;
	private String version = null;
	private String model = null;
	private String serialNumber = null;
	private String macAddress = null;
	
    public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
    
    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }
    
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    public void setMacAddress(String mac) {
        this.macAddress = mac;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
