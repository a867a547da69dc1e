/*
 * Parses the first line of a socket command into one of four numeric ids and its space-separated
 * params; NAMES and IDS are parallel, so a name's id sits at the same index. For "MIDI_START
 * IN\r\n\r\n", trim drops the trailing CRLFs, split gives two words, command becomes 9 and params
 * holds "IN". An unknown name leaves command 0.
 */
package com.jalrevex.ring.ss;

/**
 * A text command of the MIDI socket: 'NAME [param ...]\r\n\r\n'.
 */
public class Protocol {
	public static final int RSV_MIDI = 8;
	public static final int MIDI_START = 9;
	public static final int MIDI_CLOSE = 10;
	public static final int MIDI_STOP = 12;

	private static final String[] NAMES = {"RSV_MIDI", "MIDI_START", "MIDI_CLOSE", "MIDI_STOP"};
	private static final int[] IDS = {RSV_MIDI, MIDI_START, MIDI_CLOSE, MIDI_STOP};

	private int command;
	private String[] params;

	public Protocol(String text){
		String line = text.trim();
		int end = line.indexOf("\r\n");
		if(end >= 0){
			line = line.substring(0, end);
		}
		String[] words = line.trim().split(" +");
		for(int i = 0; i < NAMES.length; i++){
			if(NAMES[i].equals(words[0])){
				command = IDS[i];
			}
		}
		params = new String[words.length - 1];
		System.arraycopy(words, 1, params, 0, params.length);
	}

	public int getCommand(){
		return command;
	}

	public String[] getParams(){
		return params;
	}
}
