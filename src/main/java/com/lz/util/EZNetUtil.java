/*
 * Wraps HTTP access to a host reached over Wi-Fi. doHttp and doHttpPost first require
 * compareDhcpInfo to confirm that the current network's gateway is also its first DNS server and
 * matches AlveTia.shareHost. doHttp then sends a GET through the shared client from alveTia, while
 * doHttpPost sends a POST through a freshly built client. Both serialize on _writeLock, decrement
 * AlveTia.httpClientUseNum in their finally blocks, and set AlveTia.wifiChange on any exception.
 * getImage downloads raw bytes through HttpURLConnection and readInputStream, and URLRequest
 * splits a URL's query string into a map via TruncateUrlPage.
 */
package com.lz.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.lz.share.AlveTia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Network access helpers.
 */
public class EZNetUtil {

	/**
	 * Monitor that both request methods synchronize on, so only one GET or POST through an
	 * instance runs at a time; a zero-length array serves as a distinct lock object.
	 */
	public final byte[] _writeLock = new byte[0];
	AlveTia alveTia;
	/**
	 * alveTia supplies the Context, the shared HTTP client and the card settings that the request
	 * methods read.
	 */
	public EZNetUtil(AlveTia alveTia) {
		this.alveTia = alveTia;
	}

	boolean isPandoraGetFile = false;

	/**
	 * Replaces every match of a regular expression in the source string.
	 *
	 * @param from
	 *            regular expression to look for
	 * @param to
	 *            replacement
	 * @param source
	 *            source string
	 * @return the replaced string, or the source if nothing matched
	 */
	public static String eregi_replace(String from, String to, String source) {
		String strFrom = from;
		String strTarget = source;
		Pattern p = null;
		Matcher m = null;
		p = Pattern.compile(strFrom);
		m = p.matcher(strTarget);
		// find() only decides whether replaceAll runs; with no match the same source reference
		// comes back. Both calls treat from as a regex, so a dot in it matches any character.
		if (m.find()) {
			return strTarget.replaceAll(from, to);
		} else {
			return strTarget;
		}
	}

	/**
	 * Returns the decoded body, "ok" for an empty 200 body, or null when the host check fails, the
	 * client is null, the status is not 200, or any exception is thrown.
	 */
	public String doHttp(String uriAPI,
			boolean isPandoraGetFile) {
		synchronized (_writeLock) {
			if (compareDhcpInfo(alveTia.getContext(), uriAPI) == false) {
				return null;
			}

			String result = null;
			HttpGet httpRequest = null;
			HttpClient client = alveTia.getHttpClient();
			// This return happens before the try, so the finally block below does not run on this
			// path.
			if (client == null) {
				return null;
			}
			try {
				httpRequest = new HttpGet(uriAPI);
				HttpResponse httpResponse = client.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(httpResponse.getEntity());
					// Unless the caller asks for file content, the body's chars are turned back
					// into bytes as ISO-8859-1 and reread as GB2312 when card type is 0 or
					// isNewVersion is false, otherwise as UTF-8.
					if (isPandoraGetFile == false) {
						if (alveTia.getCardType() == 0
								|| !alveTia.isNewVersion()) {
							result = new String(result.getBytes("ISO-8859-1"),
									"GB2312");
						} else {
							result = new String(result.getBytes("ISO-8859-1"),
									"UTF-8");
						}
					}
					// An empty 200 body becomes "ok", so callers can tell success from the null
					// returned on failure.
					if (result == null || TextUtils.isEmpty(result)) {
						result = "ok";
					}

					return result;
				}
				return result;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Every failure flags AlveTia.wifiChange and falls through to return null.
				AlveTia.wifiChange = true;
			} catch (IOException e) {
				e.printStackTrace();
				AlveTia.wifiChange = true;
			} catch (Exception e) {
				e.printStackTrace();
				AlveTia.wifiChange = true;
			} finally {
				// Runs on every path inside the try, including the success returns; the shared
				// client stays open and only its expired connections are released.
				AlveTia.httpClientUseNum--;
				client.getConnectionManager().closeExpiredConnections();
			}
			return null;
		}
	}

	/**
	 * Posts an entity to the server.
	 */

	public String doHttpPost(String uriAPI, HttpEntity httpEntity) {
		// Same host check and lock as doHttp; an early null return here also skips the finally
		// block.
		synchronized (_writeLock) {
			if (compareDhcpInfo(alveTia.getContext(), uriAPI) == false) {
				return null;
			}

			String result = null;
			HttpPost httpRequest = null;
			HttpClient client = null;
			try {
				String param = HTTP.UTF_8;
				HttpParams httpParameters = new BasicHttpParams();
				// Only the connect timeout is set, to 3000 ms; the charset params make UTF-8 the
				// default for header elements and content.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
				HttpProtocolParams.setHttpElementCharset(httpParameters, param);
				HttpProtocolParams.setContentCharset(httpParameters, param);
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// Only the plain http scheme on port 80 is registered with this client.
				schemeRegistry.register(new Scheme("http",
						PlainSocketFactory.getSocketFactory(), 80));

				// Each post builds its own client with a 3000 ms connect timeout instead of using
				// the shared client from alveTia.
				ClientConnectionManager cm = new ThreadSafeClientConnManager(
						httpParameters, schemeRegistry);

				client = new DefaultHttpClient(cm, httpParameters);

				httpRequest = new HttpPost(uriAPI);
				httpRequest.setEntity(httpEntity);
				final HttpResponse httpResponse = client.execute(httpRequest);
				final int statusCode = httpResponse.getStatusLine()
						.getStatusCode();
				// 206 is accepted as well as 200; any other status leaves result null.
				if (statusCode == 200 || statusCode == 206) {
					result = EntityUtils.toString(httpResponse.getEntity());
					if (result == null || TextUtils.isEmpty(result)) {
						result = "ok";
					}
					return result;
				}
			} catch (final ClientProtocolException e) {
				e.printStackTrace();
				AlveTia.wifiChange = true;
			} catch (final IOException e) {
				e.printStackTrace();
				AlveTia.wifiChange = true;
			} catch (final Exception e) {
				e.printStackTrace();
				AlveTia.wifiChange = true;
			} finally {
				AlveTia.httpClientUseNum--;
				// Shutting down the per-call manager releases the connections this client opened;
				// client is null only if building it threw.
				if (client != null)
					client.getConnectionManager().shutdown();
			}
			return result;
		}
	}

	/**
	 * Converts an IPv4 address stored in little-endian order to dotted form.
	 */
	private static String long2ip(long longIP) {
		final int[] octets = new int[4];
		final StringBuffer ip = new StringBuffer();
		// Octets are taken from most to least significant and appended in reverse, so the lowest
		// byte comes first: 0x0101A8C0 gives 192.168.1.1. The & 0xff masks keep the octets right
		// when a negative int is sign-extended to long.
		octets[0] = (int) ((longIP >> 24) & 0xff);
		octets[1] = (int) ((longIP >> 16) & 0xff);
		octets[2] = (int) ((longIP >> 8) & 0xff);
		octets[3] = (int) (longIP & 0xff);
		ip.append(Integer.toString(octets[3])).append(".");
		ip.append(Integer.toString(octets[2])).append(".");
		ip.append(Integer.toString(octets[1])).append(".");
		ip.append(Integer.toString(octets[0]));
		return ip.toString();
	}

	/**
	 * Checks whether the current Wi-Fi connection is the card's own access
	 * point: the gateway must also be the DNS server and equal the share host.
	 */
	private static boolean compareDhcpInfo(Context context, String url) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		// CONNECTED, SUSPENDED and UNKNOWN pass this test; only these three states return false at
		// once.
		if (wifiState == NetworkInfo.State.DISCONNECTED
				|| wifiState == NetworkInfo.State.DISCONNECTING
				|| wifiState == NetworkInfo.State.CONNECTING) {
			return false;
		} else {
			boolean isConnected = false;
			WifiManager wifiMan = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			wifiMan.getConnectionInfo();
			// pingSupplicant must succeed; calc_signal_level is fixed at 4, so the level
			// comparison always passes.
			boolean wifiStrg = (wifiMan.pingSupplicant());
			int calc_signal_level = 4;

			if (wifiStrg && calc_signal_level > 1) {
				DhcpInfo dhcpinfo = wifiMan.getDhcpInfo();
				// The gateway must also be the first DNS server, and its dotted form must equal
				// AlveTia.shareHost.
				if (dhcpinfo.dns1 == dhcpinfo.gateway) {
					if (AlveTia.shareHost.equals(long2ip(dhcpinfo.gateway))) {
						isConnected = true;
						if (url.indexOf("alvetia.card") > 0) {
							eregi_replace("alvetia.card", AlveTia.shareHost,
									url);
						}
					}
				}
			}
			return isConnected;
		}
	}

	/**
	 * Reads a stream fully into a byte array.
	 */
	public static byte[] readInputStream(InputStream inStream) throws Exception {
		// Copies in 1024-byte chunks until read returns -1; inStream is left open for the caller
		// to close.
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * Downloads the data at the given URL.
	 *
	 * @param path
	 *            request URL
	 * @return the downloaded bytes, or null on failure
	 */
	public static byte[] getImage(String path) {
		byte[] b = null;
		HttpURLConnection con = null;
		InputStream inStream = null;
		try {
			// The URL text is encoded as GB2312 and those bytes are reread as ISO-8859-1, one char
			// per byte, before URL parsing.
			path = new String(path.getBytes("gb2312"), "ISO-8859-1");
			URL url = new URL(path);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			// Only a 5000 ms connect timeout is set; no read timeout is configured.
			con.setConnectTimeout(5 * 1000);
			inStream = con.getInputStream();
			b = readInputStream(inStream);
		} catch (Exception e) {
			// Any failure returns null; b is assigned only after the whole stream has been read.
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return b;
	}
	/**
	 * Returns the lower-cased query part of a URL, or null if there is none.
	 */
	private static String TruncateUrlPage(String strURL) {
		String strAllParam = null;
		// The whole URL is lower-cased, so names and values from URLRequest are lower-case too.
		// Only the text between the first and second '?' is kept: "a?X=1" yields "x=1", while "a"
		// and "a?" yield null.
		String lowerUrl = strURL.trim().toLowerCase();
		String[] arrSplit = lowerUrl.split("[?]");
		if (lowerUrl.length() > 1) {
			if (arrSplit.length > 1) {
				if (arrSplit[1] != null) {
					strAllParam = arrSplit[1];
				}
			}
		}

		return strAllParam;
	}

	/**
	 * Parses the query parameters of a URL into a map.
	 */
	public static Map<String, String> URLRequest(String URL) {
		Map<String, String> mapRequest = new HashMap<String, String>();
		String[] arrSplit = null;
		String strUrlParam = TruncateUrlPage(URL);
		if (strUrlParam == null) {
			return mapRequest;
		}
		arrSplit = strUrlParam.split("[&]");
		for (String strSplit : arrSplit) {
			String[] arrSplitEqual = null;
			arrSplitEqual = strSplit.split("[=]");

			if (arrSplitEqual.length > 1) {
				mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);
			} else {
				if (!arrSplitEqual[0].isEmpty()) {
					mapRequest.put(arrSplitEqual[0], "");
				}
			}
		}
		return mapRequest;
	}

}
