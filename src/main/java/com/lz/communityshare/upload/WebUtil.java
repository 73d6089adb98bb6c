/*
 * Fetches a URL's body with HttpURLConnection's default request and returns it as text decoded as
 * UTF-8, joining the lines with their line breaks removed. Connecting may take up to 3 seconds and
 * each read up to 20. Any exception is printed and yields an empty string, and the connection is
 * disconnected in every case.
 */
package com.lz.communityshare.upload;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebUtil 
{

	
	public static String getContentByUrl(String urlpath)
	{
		URL url = null;
		HttpURLConnection con = null;
		try 
		{
			String content = "";
			url = new URL(urlpath);

			con = (HttpURLConnection) url.openConnection();

			con.setConnectTimeout(3000);

			con.setReadTimeout(20000);

			BufferedReader bReader = new BufferedReader(new InputStreamReader(
					con.getInputStream(), "UTF-8"));

			StringBuffer sb = new StringBuffer("");

			String temp;

			boolean makeFlag = true;

			while (makeFlag) 
			{

				temp = bReader.readLine();

				if (temp != null) 
				{

					sb.append(temp);

				} else 
				{

					makeFlag = false;

				}

			}

			content = sb.toString();

			return content;

		}

		 catch (Exception e) 
		{

			e.printStackTrace();

			return "";

		} 
		finally 
		{
			if(con != null)
			{
			 	con.disconnect();
			}
		}

	}
}
