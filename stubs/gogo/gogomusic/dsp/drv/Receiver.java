/*
 * Stand-in for the box's MIDI driver layer (gogo.gogomusic.dsp.drv): where messages are sent.
 */
package gogo.gogomusic.dsp.drv;

public interface Receiver {
    public void send(MidiMessage message, long timeStamp);

    public void close();
}
