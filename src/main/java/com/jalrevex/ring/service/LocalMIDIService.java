/*
 * Bridges a socket client to MIDI hardware. process reads one-byte command ids from the socket and
 * either turns them into text commands for doCommand or plays notes, MIDI data, volume or skip
 * requests on a shared USB player itself. MIDI input from the device reaches send and is queued,
 * and the RSV_MIDI command drains the queue back over the socket. process only loops once a
 * MIDI_START command passed to doCommand has set isStarted, and a close command or a closed stream
 * ends it. The device flag and the player are static and shared by every instance.
 */
package com.jalrevex.ring.service;

import com.jalrevex.ring.ss.Player;
import com.jalrevex.ring.ss.Protocol;
import com.jalrevex.ring.ss.SocketMIDIMessage;
import com.jalrevex.ring.ss.SystemLog;

import gogo.gogomusic.dsp.drv.MidiMessage;
import gogo.gogomusic.dsp.drv.MidiSystem;
import gogo.gogomusic.dsp.drv.Receiver;
import gogo.gogomusic.mid.Driver;
import gogo.gogomusic.mid.player.USBMIDIPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class LocalMIDIService implements Receiver {

	/**
	 * Text commands built in process end with this marker, and only texts containing it are passed
	 * to doCommand.
	 */
	private static final String COMMAND_END_STRING = "\r\n\r\n";

	private InputStream socketInputStream;
	private OutputStream socketOutputStream;

	private boolean isStarted;
	public static int MIDI_RCV_COUNT;
	public static boolean MIDI_STATUS;
	/**
	 * Static so the device is probed and the driver installed once for all instances.
	 */
	private static boolean midiStarted=false;
	/**
	 * Created lazily by whichever command first needs it.
	 */
	private static Player devMIDIPlayer;
	/**
	 * Accessed under the lock on this, because send may add messages while doCommand copies and
	 * clears them.
	 */
	private Vector<SocketMIDIMessage> midiQ;
	
	
	/**
	 * Reports a device when /dev/snd holds an entry whose name starts with midiC or equals ssmidi;
	 * otherwise it falls back to whether the fixed USB bus path exists.
	 */
	public static boolean detectUSBDevice(){
		File usbDevFile = new File("/dev/bus/usb/001/084");
		File devDir = new File("/dev/snd");
		
		if(devDir.exists()&&devDir.isDirectory()){
			File[] list = devDir.listFiles();
			for(File f:list){
				if(f.getName().startsWith("midiC")||f.getName().equals("ssmidi")){
					return true;
				}
			}
		}
		return usbDevFile.exists();
	}
	
	public void startMIDIDevice(){
		 // Replaced on every call, so each instance gets its own queue even when the device was
		 // started earlier.
		 midiQ=new Vector<SocketMIDIMessage>();
		 
		 if(!midiStarted)
		 {
			 // Set before probing and cleared again when no device is found, so a later call
			 // probes again.
			 midiStarted=true;

			 if(!detectUSBDevice())
			 {
				 midiStarted=false;
				 SystemLog.appendLog("no input device finded!");
			 }
			 else
			 {
					MidiSystem.setExtMidiDriver(new Driver());
				 SystemLog.appendLog("input device finded!");
			 }
		 }
		 else
		 {
			 SystemLog.appendLog("device opened!");
		 }
	}
	
	
	public LocalMIDIService(InputStream is, OutputStream os) {
		socketInputStream = is;
		socketOutputStream = os;
		isStarted = false;
		MIDI_STATUS=false;
		startMIDIDevice();
	}

	
	private void doCommandMIDIPlay(byte[] data){
		System.out.println("COMMAND_APP_MIDIPLAY_ID");

		if (data != null) 
		{
			if (devMIDIPlayer == null) {
				devMIDIPlayer = new USBMIDIPlayer();
			}
			devMIDIPlayer.play(data);
		}
		
	}
	
	private void doCommandMIDISkip(){
		try{
			DataInputStream dis=new DataInputStream(socketInputStream);
			// The skip request carries an eight-byte offset in milliseconds, then a four-byte
			// length and that many bytes of MIDI data, all read straight from the socket.
			long ms=dis.readLong();
			int len=dis.readInt();
			byte[] data=new byte[len];
			dis.readFully(data);
			
			System.out.println("COMMAND_APP_MIDISKIP_ID");

			if (data != null) 
			{
				if (devMIDIPlayer == null) {
					devMIDIPlayer = new USBMIDIPlayer();
				}
				devMIDIPlayer.skipAndPlay(data, ms);
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	private void doCommandMIDIVol(int v){
		System.out.println("COMMAND_APP_MIDIVOL_ID");

		if (devMIDIPlayer == null) {
			devMIDIPlayer = new USBMIDIPlayer();
		}
		devMIDIPlayer.setVolume(v);
	}
	
	

	public void doCommand(String cmd) {
		Protocol protocol = new Protocol(cmd);
		int c = protocol.getCommand();

		switch (c) {

		// send the queued input messages back over the socket
		case Protocol.RSV_MIDI:
			// Copying and clearing under the lock means messages arriving during the socket write
			// go into the next batch rather than being lost or sent twice.
			Vector<SocketMIDIMessage> tmp=new Vector<SocketMIDIMessage>();
			synchronized(this){
				tmp.addAll(midiQ);
				midiQ.clear();
		 	}
			
			DataOutputStream dos=new DataOutputStream(socketOutputStream);
			try {
				// The count is written even when it is zero, followed by four bytes per message:
				// command, status, data1 and data2, each cut to its low eight bits by write.
				dos.writeInt(tmp.size());
				SystemLog.logMIDIIn(tmp);
				if(!tmp.isEmpty()){
					for(SocketMIDIMessage sm:tmp){
						sm.midiSndMS=System.currentTimeMillis();
						dos.write(sm.message.getCommand());
						dos.write(sm.message.getStatus());
						dos.write(sm.message.getData1());
						dos.write(sm.message.getData2());

					}
					
					dos.flush();
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
			
			break;
			
		// open
		case Protocol.MIDI_START:
			System.out.println("COMMAND_APP_MIDISTART_ID");
			MIDI_RCV_COUNT=0;
			MIDI_STATUS=true;
			// With no parameter the start is for output; the device is opened for input only when
			// the parameter is IN and a device was found earlier.
			String forWhat="OUT";
			if(protocol.getParams()!=null&&protocol.getParams().length>0){
				forWhat=protocol.getParams()[0];
			}
			
			if(midiStarted&&forWhat.equals("IN")){
				if(!MidiSystem.openDevice()){
					// Clearing the flag after a failed open keeps MIDI_CLOSE from removing a
					// receiver that was never added.
					midiStarted=false;
					SystemLog.appendLog("device open fail!");

				}else{
					MidiSystem.addTransmitterReceiver(this);
					SystemLog.appendLog("device opened!");
				}
			}
			
			isStarted = true;
			
			synchronized(this){
				midiQ.clear();
			}
			break;
		// close
		case Protocol.MIDI_CLOSE:
			System.out.println("COMMAND_APP_MIDICLOSE_ID");
			MIDI_STATUS=false;
			isStarted = false;
			synchronized(this){
				midiQ.clear();
			}
			if(midiStarted){
				MidiSystem.removeTransmitterReceiver(this);
			}
			break;
	
		// stop playback
		case Protocol.MIDI_STOP:
			System.out.println("COMMAND_APP_MIDISTOP_ID");
			MIDI_RCV_COUNT = 0;
			if (devMIDIPlayer != null) {
				devMIDIPlayer.stop();
			}
			break;
			
		default:
			break;
		}
	}

	private byte[] rcvMIDIData() throws IOException {
		DataInputStream dis=new DataInputStream(this.socketInputStream);
		// A four-byte big-endian length followed by that many bytes; a negative length throws.
		int len=dis.readInt();
		byte[] data=new byte[len];
		dis.readFully(data);
		
		return data;
	}

	private MidiMessage[] rcvMidiMessages() throws IOException {
		// The message count is one byte, so a batch holds at most 255 messages of four bytes each;
		// a count of zero, or -1 at end of stream, gives null.
		int size=socketInputStream.read();
		if(size>0){
			MidiMessage[] messages=new MidiMessage[size];
			for(int i=0;i<size;i++){
				messages[i]=new MidiMessage();
				messages[i].setCommand(socketInputStream.read());
				messages[i].setStatus(socketInputStream.read());
				messages[i].setData1(socketInputStream.read());
				messages[i].setData2(socketInputStream.read());
			}
			return messages;
		}else{
			return null;
		}
	}


	private void playMIDIMessages(MidiMessage[] messages) {
		if (devMIDIPlayer == null) {
			devMIDIPlayer = new USBMIDIPlayer();
		}
		if(messages!=null){
			for(int i=0;i<messages.length;i++){
				if(devMIDIPlayer!=null){
					// Counts every message handed to the player; MIDI_START and MIDI_STOP reset it
					// to zero.
					MIDI_RCV_COUNT++;
					devMIDIPlayer.playNote(messages[i]);
					
				}
			}
		}
		
	}

	
	/**
	 * Returns at once unless isStarted is already set, and ends when a close command clears it.
	 */
	public void process() {
		while (isStarted) {

			try {
				// A zero byte ends the inner loop without closing, and the outer loop then goes
				// back to reading.
				int ret = 0;

				// each command starts with a single id byte; a close ends the session
				while (isStarted && (ret = this.socketInputStream.read()) > 0) {
					String requestText=null;
					
					// Ids 7, 11, 13 and 14 are handled here with their payloads read from the
					// socket, and they leave an empty text; the other named ids become text
					// commands.
					switch(ret){
					case 7:
						requestText="";
						MidiMessage[] messages=rcvMidiMessages();
						playMIDIMessages(messages);
						break;
					case Protocol.RSV_MIDI:
						requestText="RSV_MIDI"+COMMAND_END_STRING;
						break;
					case Protocol.MIDI_CLOSE:
						requestText="MIDI_CLOSE"+COMMAND_END_STRING;
						break;
					case 11:
						requestText="";
						doCommandMIDIPlay(rcvMIDIData());
						break;
					case Protocol.MIDI_STOP:
						requestText="MIDI_STOP"+COMMAND_END_STRING;
						break;
					case 13:
						requestText="";
						doCommandMIDIVol(socketInputStream.read());
						break;
					case 14:
						requestText="";
						doCommandMIDISkip();
						break;
					default:break;
					}
					
					// Empty texts fail this test, so only named commands reach doCommand.
					if(requestText!=null&&requestText.indexOf(COMMAND_END_STRING)>0)
					doCommand(requestText);

				}
				// the client has gone without closing the session: close it
				if (ret < 0) {
					doCommand("MIDI_CLOSE"+COMMAND_END_STRING);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// An I/O error is handled as a close, which clears isStarted and so ends the outer
				// loop.
				doCommand("MIDI_CLOSE"+COMMAND_END_STRING);
			}
		}
	}

	@Override
	public void send(MidiMessage message, long timeStamp) {
		// The timestamp from the caller is replaced by the time the message arrives here.
		SocketMIDIMessage smMessage=new SocketMIDIMessage(message, System.currentTimeMillis());
		synchronized (this) {
			midiQ.addElement(smMessage);
		}
	}

	@Override
	public void close() {

	}

	public boolean halt() {
		return false;
	}

}
