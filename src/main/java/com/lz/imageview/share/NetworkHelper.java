/*
 * A process-wide helper that reports whether a network is usable and turns the Wi-Fi radio on or
 * off. getInstance creates the single instance and caches the ConnectivityManager on the first
 * call. Wi-Fi state is checked first, with a fallback to mobile data, and isNetworkUsable adds the
 * app's debug-mode conditions on top.
 */
package com.lz.imageview.share;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lz.EZApplication;

public class NetworkHelper {

	private static NetworkHelper instance = null;
	public static boolean forced = false;
	private static Context context;
	private static ConnectivityManager connectivityManager = null;

	private NetworkHelper() {
	}

	/**
	 * 获取单例
	 * 
	 * @param ctx
	 *            应用上下文
	 * 
	 * @return <code>NetworkHelper</code>
	 */
	public static NetworkHelper getInstance(Context ctx) {
		// The context is replaced on every call, while connectivityManager keeps coming from the
		// first context passed.
		context = ctx;
		if (instance == null) {
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			instance = new NetworkHelper();
		}
		return instance;
	}

	/**
	 * 切换WIFI开关
	 * 
	 * @param b
	 *            <code>true</code>则打开WIFI开关，否则关闭
	 */
	public void switchWifi(boolean b) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null)
			return;
		if (b) {
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
			}
		} else {
			// Turning off first disables the current network (network id 0 when no connection info
			// is returned), then disconnects, and disables the radio last.
			WifiInfo info = wifiManager.getConnectionInfo();
			wifiManager.disableNetwork(info == null ? 0 : info.getNetworkId());
			wifiManager.disconnect();

			if (wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
			}
		}
	}

	/**
	 * 网络是否可用；调试模式下还需满足应用的网络设置。
	 * 
	 * @return <code>boolean</code>
	 */
	public boolean isNetworkUsable() {
		boolean usable = isAnyNetworkConnected();
		// In debug mode (on the device's Wi-Fi), a live connection also needs a pdclient device (mode 1)
		// whose repeater is on, so that it passes the internet through.
		if (usable && EZApplication.debugMode) {
			usable = (EZApplication.shareManager.getConnectionMode() == 1 && EZApplication.shareManager.checkConfigFlag());
		}

		return usable;
	}

	/**
	 * 检测是否有网络连接，如果有返回 <code>true</code>，反之返回 <code>false</code>
	 * 
	 * @return <code>boolean</code>
	 */
	public boolean isAnyNetworkConnected() {
		boolean conn_status = true;

		// Wi-Fi connected or connecting counts as connected without looking at mobile; the other
		// statuses getWifiStatus returns (-1, -2) defer to isMobileConnected.
		if (getWifiStatus() == 0) { // WIFI > TRUE
			;
		} else if (getWifiStatus() == 1) {
			conn_status = false;
		} else { // MOBILE
			conn_status = isMobileConnected();
		}
		return conn_status;
	}

	/**
	 * 检测移动网络是否可用
	 * 
	 * @return <code>boolean</code>
	 */
	public boolean isMobileConnected() {
		boolean ok = false;
		try {
			NetworkInfo netInfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null) {
				// CONNECTING counts as connected; a missing mobile NetworkInfo or any exception
				// gives false.
				ok = netInfo.getState() == NetworkInfo.State.CONNECTED
						|| netInfo.getState() == NetworkInfo.State.CONNECTING;
			}
		} catch (Exception e) {
		}
		return ok;
	}

	/**
	 * 0表示Wifi已连接或正在连接。<br>
	 * -1 表示Wifi打开，但是尚未建立连接。<br>
	 * -2表示Wifi处于关闭状态。
	 * 
	 * @return <code>int</code>
	 */
	public int getWifiStatus() {
		NetworkInfo.State state = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// The radio-off check takes precedence over the network state, so -2 is returned whatever
		// state reads; a null WifiManager skips this check.
		if (wifiManager != null && !wifiManager.isWifiEnabled()) {
			return -2;
		}
		boolean ok = state == NetworkInfo.State.CONNECTED
				|| state == NetworkInfo.State.CONNECTING;
		return ok ? 0 : -1;
	}
}
