/*
 * Pairs a message with its absolute tick; the reader sums delta times into it, and the writer
 * turns differences between consecutive ticks back into deltas.
 */
package gogo.gogomusic.mid.base;

public class MidiEvent {
    private final long tick;
    private final MidiMessage message;

    public MidiEvent(long tick, MidiMessage message) {
        this.tick = tick;
        this.message = message;
    }

    public long getTick() {
        return tick;
    }

    public MidiMessage getMessage() {
        return message;
    }
}
