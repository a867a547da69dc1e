package com.jalrevex.ring.ss;

import java.util.Vector;

public class SystemLog {

	public static void appendLog(String line){
		System.out.println(line);
	}

	/**
	 * Logs each input message about to be sent back to the socket client.
	 */
	public static void logMIDIIn(Vector<SocketMIDIMessage> messages){
		for(SocketMIDIMessage sm : messages){
			// One line per message, e.g. 'midi in 144,60,70' for a note-on of key 60.
			appendLog("midi in " + sm.message.getCommand() + "," + sm.message.getData1() + "," + sm.message.getData2());
		}
	}
}
