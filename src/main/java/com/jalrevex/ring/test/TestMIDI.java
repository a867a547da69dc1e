/*
 * Opens a TCP socket to a device on port 8383, sends a text start command, and then polls the
 * device for MIDI messages on a background thread, printing each one. The constructor creates that
 * thread. The thread and stop() share socket, started and threadEnded, and doCommand locks the
 * instance so socket commands don't overlap. stop() clears started, waits until the poll loop
 * reports it has exited, sends the one-byte stop command and closes the socket.
 */
package com.jalrevex.ring.test;

import gogo.gogomusic.dsp.drv.MidiMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class TestMIDI
{

	private Socket socket;
	private InputStream socketInputStream;
	private OutputStream socketOutputStream;
	private volatile boolean threadEnded;
	protected volatile boolean started = false;
	
	
	private void sendStringCommand(String command)
	{
		try
		{	
			// The text command is followed by four CRLF pairs.
			socketOutputStream.write((command + "\r\n\r\n\r\n\r\n").getBytes());
		}
		catch (IOException e)
		{	
			e.printStackTrace();
		}
	}
	
	private void sendCommand(int command)
	{
		try
		{	
			// OutputStream.write(int) sends only the low 8 bits, so command 10 goes out as the
			// single byte 10.
			socketOutputStream.write(command);
		}
		catch (IOException e)
		{	
			e.printStackTrace();
		}
	}
	
	private void doCommand(int command, Object data)
	{	
		synchronized(this)
		{
			switch(command)
			{
			// After MIDI_START the thread sleeps 500 ms while still holding the lock, which delays
			// the first poll.
			case 9: // start
				sendStringCommand("MIDI_START");
				try
				{	Thread.sleep(500);	
				}
				catch (InterruptedException e)
				{	e.printStackTrace();	
				}
				break;
			case 10: // stop
				sendCommand(10);
				break;
			case 8: // 获取midi消息
				sendCommand(8);

				// The reply to command 8 is a 4-byte count followed by 4 bytes per message in the
				// order command, status, data1, data2, so a count of 2 means 8 more bytes.
				DataInputStream din = new DataInputStream(socketInputStream);
				try
				{
					int len = din.readInt();
					while(len-- > 0)
					{
						MidiMessage mm = new MidiMessage();
						mm.setCommand(din.read());
						mm.setStatus(din.read());
						mm.setData1(din.read());
						mm.setData2(din.read());
						send(mm, 0);
					}
				}
				catch (IOException e)
				{	e.printStackTrace();
					// the device has gone: polling ends
					started = false;
				}
				break;
			}
		}
	}	
	
	public TestMIDI()
	{
		// getProperty with a default never returns null here, so the thread is always created.
		final String serverName = System.getProperty("ring.host", "192.168.1.103");
		if(serverName != null)
		{	
			// started is set before the thread runs, so the poll loop sees it as true on its first
			// check.
			started = true;
			Thread rt = new Thread(){
				public void run()
				{
					try
					{
						socket = new Socket(serverName, 8383);
						socketInputStream = socket.getInputStream();
						socketOutputStream = socket.getOutputStream();
						doCommand(9, null);
					}
					catch (UnknownHostException e1)
					{
						e1.printStackTrace();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
					// Polls continuously until stop clears started, or not at all without a
					// connection; threadEnded signals that the loop has exited.
					while(started && socket != null)
					{	
						doCommand(8, null);
					}
					threadEnded = true;
				}
			};
			rt.start();
		}
	}
	
	public void start()
	{
		// This only resets threadEnded, because the constructor has already started the connection
		// thread.
		threadEnded = false;
		
	}	
	
	public void stop()
	{
		if(started)
		{
			started = false;
			
			try
			{	while(!threadEnded)
				{
					try
					{	Thread.sleep(100);	
					}
					catch (InterruptedException e)
					{	
						e.printStackTrace();	
					}
				}
				if(socket != null)
				{	doCommand(10,null);
				}
				// close socket
				synchronized(this)
				{	if(socket != null)
					{	socket.close();
						socket = null;
					}
				}
			}
			catch (IOException e)
			{	e.printStackTrace();
			}
		}
	}
	
	public void send(MidiMessage message, long timeStamp)
	{
		// Only the command and data1 are printed, and timeStamp is ignored.
		System.out.println("message " + message.getCommand()+","+message.getData1());
	}
	
	public static void main(String[] args)
	{
		// The constructor starts the polling thread, which is not a daemon thread, so the program
		// keeps running after main returns.
		final TestMIDI tm = new TestMIDI();
		tm.start();
	}
}
