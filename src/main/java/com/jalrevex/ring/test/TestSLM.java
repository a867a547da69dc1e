/*
 * Sends one GET to the local service on port 8383 asking it to load a score file given as a
 * percent-encoded path with a dp parameter, then prints the first bytes of the reply and its
 * declared length.
 */
package com.jalrevex.ring.test;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class TestSLM
{
	
	public static void main(String[] args)
	{
		URL url;
		try
		{
			url = new URL("http://localhost:8383/LocalLoadSSService?ss=classical%2F%E8%8E%AB%E6%89%8E%E7%89%B9%2F%E9%9B%AA%E4%B9%8B%E6%A2%A6%28%E5%85%A5%E9%97%A8%E7%89%88%29.ss&dp=480");
			URLConnection urlConnection = url.openConnection();
			InputStream is = urlConnection.getInputStream();
			byte[] b = new byte[10];
			// A single read may fill fewer than 10 bytes, and the unfilled zero bytes still go
			// into the string.
			is.read(b);
			String flag = new String(b);
			System.out.println(flag);
			// This prints -1 when the response has no known content length.
			System.out.println(urlConnection.getContentLength());
		}
		catch (MalformedURLException e)
		{
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
