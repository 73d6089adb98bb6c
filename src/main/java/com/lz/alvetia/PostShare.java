/*
 * Sends a multipart HTTP POST whose text fields come from one JSON object and whose file parts
 * come from local paths in another. Each call builds a new connection manager and client and shuts
 * the manager down in finally. It returns "ok" for status 200 or 206, and "" for any other status
 * or any exception.
 */
package com.lz.alvetia;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class PostShare {

	/**
	 * Reassigned on every call; after a call they hold that call's client and request.
	 */
	HttpClient client;
	HttpPost httppost;
	
	public String shareConfig(String httpurl, JSONObject json, JSONObject paths) {
		ClientConnectionManager cm = null;
		try {
			String charset = HTTP.UTF_8;
			
			HttpParams httpParameters = new BasicHttpParams();
			// Connecting may take up to 10 seconds, and reads may wait up to 120 seconds, which
			// leaves room for slow uploads.
			final int TIMEOUT_MILLISEC = 10000;
			final int TIMEOUT_SOCKET = 120000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLISEC);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
			HttpProtocolParams.setHttpElementCharset(httpParameters, charset);
			HttpProtocolParams.setContentCharset(httpParameters, charset);
				
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only the http scheme on port 80 is registered with this manager.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			cm = new ThreadSafeClientConnManager(
					httpParameters, schemeRegistry);
			
			client = new DefaultHttpClient(cm, httpParameters);
			
			httppost = new HttpPost(httpurl);
			
			// UTF-8 is set for the part headers as well as for each string body below.
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(charset));
			
			if (json!=null){
				Iterator it = json.keys();
				while (it.hasNext()){
					String key = it.next().toString();
					String value = json.getString(key);
					if(value==null) value = "";
					StringBody sbody = new StringBody(value, Charset.forName(charset));
					reqEntity.addPart(key, sbody);
					// Each field name and value is printed to standard output.
					System.out.println(key+": "+value);
				}
			}
			
			if(paths != null) {
				Iterator it = paths.keys();
				while (it.hasNext()){
					String key = it.next().toString();
					String path = paths.getString(key);
					// Values starting with "http" are taken as remote and skipped, and local paths
					// that do not exist are skipped silently. Each file part is named by its JSON
					// key.
					if(path!=null && !path.startsWith("http")) {
						File file = new File(path);
						if(file!=null && file.exists()) {
							FileBody fbody = new FileBody(file);
							reqEntity.addPart(key, fbody);
						}
					}
				}
			}
			
			httppost.setEntity(reqEntity);
			
			HttpResponse response = client.execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			//为200即为链接正常
			if(status==200 || status==206) {
				return "ok";
			}
			return "";
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cm != null) {
				cm.shutdown();
			}
		}
		// Reached only after an exception was caught and printed.
		return "";
	}
}
