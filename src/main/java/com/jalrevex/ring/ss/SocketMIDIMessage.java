package com.jalrevex.ring.ss;

import gogo.gogomusic.dsp.drv.MidiMessage;

/**
 * An input message queued for the socket client, with the times it was received and sent.
 */
public class SocketMIDIMessage {
	public MidiMessage message;
	public long midiRcvMS;
	/**
	 * Stays 0 until the message is sent, because the constructor sets only the receive time.
	 */
	public long midiSndMS;

	public SocketMIDIMessage(MidiMessage message, long rcvMS){
		this.message = message;
		midiRcvMS = rcvMS;
	}
}
