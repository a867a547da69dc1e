/*
 * Keeps events in insertion order: add appends without sorting, so callers must keep tick order,
 * which the writer needs when it takes deltas between neighbouring events.
 */
package gogo.gogomusic.mid.base;

import java.util.Vector;

/**
 * A track's events in tick order.
 */
public class MidiTrack {
    private final Vector<MidiEvent> events = new Vector<MidiEvent>();

    public void add(MidiEvent event) {
        events.addElement(event);
    }

    public int size() {
        return events.size();
    }

    public MidiEvent get(int i) {
        return events.elementAt(i);
    }

    public void remove(int i) {
        events.removeElementAt(i);
    }
}
