/*
 * Reports whether the device has mobile-data or WiFi connectivity, using the ConnectivityManager
 * looked up once in the constructor, and isConnecting combines the two checks. It can also switch
 * WiFi on or off through a WifiManager fetched on each call.
 */
package com.lz.share;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * 
 * 文件描述：检验设备网络连接是否正常
 * 
 */
public class NetworkChecked {
	Activity activity;
	ConnectivityManager manager;
	public NetworkChecked(Activity activity){
		this.activity=activity;
		 manager=(ConnectivityManager)
				activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/*
	 * 通过检测GPRS和WiFi
	 */
	public boolean isConnecting(){
		// The mobile check runs first; WiFi is checked only when it returns false.
		if(isGPRSConnecting() || isWiFiConnecting() )
			return true;
		else
			return false;
	}
	
	/*
	 * 检测是否连通GPRS，或移动数据是否已开启
	 */
	public boolean isGPRSConnecting() {
		try{
			// If getNetworkInfo returns null, as on a device without that network type, getState
			// throws and the catch returns false.
			NetworkInfo.State gprs = manager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).getState();
			// The mobile-data setting read by reflection counts as connected even when no link is
			// up.
			if ( (gprs != null && (gprs == NetworkInfo.State.CONNECTED
					|| gprs == NetworkInfo.State.CONNECTING)) || gprsIsOpenMethod("getMobileDataEnabled", manager))
				return true;
		}catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/*
	 * 检测是否连通WiFi
	 */
	public boolean isWiFiConnecting(){
		NetworkInfo.State wifi = manager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.CONNECTED
				|| wifi == NetworkInfo.State.CONNECTING)
			return true;
		else
			return false;
	}
	
	/*
	 * 返回是否开启GPRS
	 */
	private boolean gprsIsOpenMethod(String methodName,ConnectivityManager mCM){
		Class cmClass = mCM.getClass();
		Class[] argClasses = null;
		Object[] argObject = null;
		Boolean isOpen = false;
		try
		{
			// A null parameter array selects the no-argument method; a missing method or a failed
			// call leaves isOpen false.
			Method method = cmClass.getMethod(methodName, argClasses);
			isOpen = (Boolean) method.invoke(mCM, argObject);
		}
		catch (Exception e)
		{
		}
		return isOpen;
	}
	
	/*
	 * 开启关闭WiFi网络
	 * true：开启  false：关闭
	 */
	public void connectWiFi(boolean isopen) {
		WifiManager mWifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager == null) {
			return;
		}
		if( isopen ){
			if (!mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(true);
			}
		}else{
			// When connection info is null, network id 0 is disabled instead; the radio is
			// switched off only after disconnecting.
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			// 断开和网络的连接
			mWifiManager.disableNetwork(wifiInfo == null ? 0 : wifiInfo.getNetworkId());
			mWifiManager.disconnect();
			if (mWifiManager.isWifiEnabled()) {
				mWifiManager.setWifiEnabled(false);
			}
		}
	}

}
