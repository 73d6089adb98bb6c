/*
 * Runs GET requests against a device reached over Wi-Fi through the HttpClient held by
 * DeviceClient, with one request at a time guarded by lock. httpGet first checks that the Wi-Fi
 * DHCP gateway is DeviceClient.host. It then swaps the placeholder host in the URL for that host
 * and decodes the body with a charset chosen from the connection mode. Failures set
 * DeviceClient.needsReconnect and return null. parseQuery and extractQuery are static helpers that
 * turn a URL's query string into a map.
 */
package com.alvetia.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.lz.share.DeviceClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpRequester {
	DeviceClient shareManager;
	/**
	 * Public so other code can serialize its own work with httpGet by locking the same object.
	 */
	public final byte[] lock = new byte[0];
	boolean cancelled = false;

	public HttpRequester(DeviceClient shareManager) {
		this.shareManager = shareManager;
	}

	private static String longToIp(long ip) {
		int[] octets = new int[4];
		octets[0] = (int) ((ip >> 24) & 0xff);
		octets[1] = (int) ((ip >> 16) & 0xff);
		octets[2] = (int) ((ip >> 8) & 0xff);
		octets[3] = (int) (ip & 0xff);
		StringBuffer sb = new StringBuffer();
		sb.append(Integer.toString(octets[3])).append(".").
		append(Integer.toString(octets[2])).append(".").
		append(Integer.toString(octets[1])).append(".").
		append(Integer.toString(octets[0]));
		return sb.toString();
	}
	
   /**
    * The pattern is a regex, so "." in it matches any character. replaceAll also treats "$" and
    * "\" in the replacement as special. With no match, the input comes back unchanged.
    */
   public static String replaceIfMatches(String regex, String replacement, String input) {
       Pattern p = Pattern.compile(regex);
       Matcher m = p.matcher(input);
       if (m.find())
         input = input.replaceAll(regex, replacement);
       return input;
   }

	/**
	 * Splits the query on "&" and then "=", e.g. "a=1&b&c=2=3" gives {a=1, b="", c=2}. Empty
	 * segments are skipped, later duplicate keys overwrite earlier ones, and values are not
	 * URL-decoded. Keys and values come out lower-cased because extractQuery lower-cases the URL.
	 */
	public static Map<String, String> parseQuery(String url) {
		Map<String, String> queryMap = new HashMap<String, String>();
		String query = extractQuery(url);
		if (query != null) {
			String[] params = query.split("[&]");
			for (String param : params) {
				String[] hash = param.split("[=]");
				if (hash.length > 1) {
					queryMap.put(hash[0], hash[1]);
				} else if (!hash[0].isEmpty()) {
					queryMap.put(hash[0], "");
				}
			}
		}
		return queryMap;
	}

	/**
	 * Returns false while Wi-Fi is disconnected, disconnecting or connecting, or when the
	 * supplicant does not answer a ping. Otherwise the result depends on the DHCP check below.
	 */
	private static boolean isDeviceWifi(Context context, String url) {
		boolean flag = false;

		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = manager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		if (wifi == NetworkInfo.State.DISCONNECTED
				|| wifi == NetworkInfo.State.DISCONNECTING
				|| wifi == NetworkInfo.State.CONNECTING) {
			return false;
		}

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		wifiManager.getConnectionInfo();
		if (wifiManager.pingSupplicant()) {
			DhcpInfo dhcpinfo = wifiManager.getDhcpInfo();
			// Requires the DHCP DNS server and the gateway to be the same address, and that
			// address to equal DeviceClient.host's address (the host may carry a ":port").
			if (dhcpinfo.dns1 == dhcpinfo.gateway
					&& DeviceClient.host.split(":")[0].equals(longToIp(dhcpinfo.gateway))) {
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * Returns only the text between the first and second "?". It returns null when there is no "?"
	 * or nothing follows it, since split drops trailing empty strings, e.g. "a?" yields ["a"].
	 */
	private static String extractQuery(String url) {
		url = url.trim();
		url = url.toLowerCase();
		String[] temps = url.split("[?]");
		if (url.length() > 1 && temps.length > 1 && temps[1] != null) {
			return temps[1];
		}
		return null;
	}

	/**
	 * Returns null when the device Wi-Fi check fails, when there is no client, on a non-200 status
	 * or on any exception. On 200 it returns the body, or "ok" when the body is empty.
	 */
	public String httpGet(String url, boolean isPictureData) {
		synchronized (lock) {
			if (!isDeviceWifi(shareManager.getContext(), url)) {
				return null;
			}

			HttpClient client = shareManager.getHttpClient();
			if (client == null) {
				return null;
			}

			String result = null;
			try {

				// The placeholder host "sdhost.example" in device URLs stands for DeviceClient.host.
				HttpGet httpRequest = new HttpGet(replaceIfMatches("sdhost.example",
						DeviceClient.host, url));

				HttpResponse httpResponse = null;
				httpResponse = client.execute(httpRequest);
				int statusCode = httpResponse.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					result = EntityUtils.toString(httpResponse.getEntity());

					// The body string is turned back into ISO-8859-1 bytes and re-decoded as UTF-8
					// when the connection mode is non-zero and the client has files, and as GB2312
					// otherwise. Picture data is left as received.
					if (!isPictureData) {
						if ((shareManager.getConnectionMode() != 0)
								&& shareManager.hasFiles()) {
							result = new String(
									result.getBytes(HTTP.ISO_8859_1), "UTF-8");
						} else {
							result = new String(
									result.getBytes(HTTP.ISO_8859_1), "GB2312");
						}
					}
					// An empty body becomes "ok", so callers can tell a successful empty reply
					// from the null failure result.
					if (result == null || TextUtils.isEmpty(result)) {
						result = "ok";
					}
				} else {
					// The unread body would keep the client's only connection allocated, and the
					// next request would fail.
					EntityUtils.consume(httpResponse.getEntity());
					result = null;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Each failure flags DeviceClient to reconnect; the three handlers behave the same
				// way.
				DeviceClient.needsReconnect = true;
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				DeviceClient.needsReconnect = true;
				result = null;
			} catch (Exception e) {
				e.printStackTrace();
				DeviceClient.needsReconnect = true;
				result = null;
			} finally {
				// Runs on every path that passes the client check, success or failure; the early
				// returns above skip it.
				DeviceClient.activeClientCount--;

				client.getConnectionManager().closeExpiredConnections();
			}
			return result;
		}
	}
}
