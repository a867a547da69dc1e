/*
 * Plays MIDI file bytes from the start or from a millisecond offset, or plays single messages.
 */
package com.jalrevex.ring.ss;

import gogo.gogomusic.dsp.drv.MidiMessage;

public interface Player {
	public void play(byte[] mididata);

	public void stop();

	public void setVolume(int v);

	public void skipAndPlay(byte[] mididata, long ms);

	public void playNote(MidiMessage message);
}
