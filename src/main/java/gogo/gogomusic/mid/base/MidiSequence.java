package gogo.gogomusic.mid.base;

import java.util.Vector;

/**
 * The tracks of a MIDI file. The division type is 0 where the resolution counts ticks per
 * quarter note, else the SMPTE frames per second, the resolution then counting ticks per frame.
 */
public class MidiSequence {
    /**
     * 0 for ticks per quarter note; otherwise a positive frame rate such as 24, 25 or 30.
     */
    private final int divisionType;
    /**
     * At 24 frames per second with a resolution of 40, one tick is 1/960 second.
     */
    private final int resolution;
    private final Vector<MidiTrack> tracks = new Vector<MidiTrack>();

    public MidiSequence(int divisionType, int resolution) {
        this.divisionType = divisionType;
        this.resolution = resolution;
    }

    public void addTrack(MidiTrack track) {
        tracks.addElement(track);
    }

    public MidiTrack getTrack(int i) {
        return tracks.elementAt(i);
    }

    public int countTracks() {
        return tracks.size();
    }

    public int getDivisionType() {
        return divisionType;
    }

    public int getResolution() {
        return resolution;
    }
}
