/*
 * Queries an update server in three steps: it lists the score books, lists the scale entries of
 * one fixed book, and downloads one fixed scale archive to a local file. Both list replies use
 * records of an int id, a modified-UTF name and an int version, ended by an id of zero or less.
 */
package com.jalrevex.ring.test;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TestUpdate
{
	public static void main(String[] args)
	{
		// 获取所有乐谱
		// 获取所有乐谱对应的Scale
		try
		{
			URL bUrl = new URL("http://server.example:8080/smartscale/getupdatebookinfo?appid=YOUR_APP_ID");
			DataInputStream dis = new DataInputStream(bUrl.openStream());
			while(true)
			{
				int bid = dis.readInt();
				// A non-positive id marks the end of the list, so no name or version follows it.
				if(bid<=0)
					break;
				String bn = dis.readUTF();
				int ver = dis.readInt();
				System.out.println(bn + " : " + bid + ", "+ ver);
			}
			dis.close();
			// The book id and app id are fixed in the query string.
			bUrl = new URL("http://server.example:8080/smartscale/getupdatescaleinfo?bookid=1005&appid=YOUR_APP_ID");
			dis = new DataInputStream(bUrl.openStream());
			while(true)
			{
				int sid = dis.readInt();
				if(sid<=0)
					break;
				String bn = dis.readUTF();
				int ver = dis.readInt();
				System.out.println(bn + " : " + sid + ", "+ ver);
			}
			dis.close();
			bUrl = new URL("http://server.example:8080/smartscale/ssdown.zip?appid=YOUR_APP_ID&sid=1228");
			HttpURLConnection hUrl = (HttpURLConnection)bUrl.openConnection();
			InputStream is = hUrl.getInputStream();
			// This prints -1 when the server sends no content length.
			System.out.println(hUrl.getContentLength());
			FileOutputStream fos = new FileOutputStream("c:\\soft\\test.zip");
			byte[] buf = new byte[1024];
			int len = 0;
			// read returns -1 at end of stream, and the loop also stops on a zero-length read.
			while((len = is.read(buf))>0)
			{
				System.out.println(len);
				fos.write(buf, 0, len);
			}
			// After a normal end of stream this prints -1, the final read result.
			System.out.println(len);
			is.close();
			fos.close();
			
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
