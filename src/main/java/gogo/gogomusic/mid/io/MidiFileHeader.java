/*
 * Header and track chunk tags and header length of standard MIDI files.
 */
package gogo.gogomusic.mid.io;

public interface MidiFileHeader {
    int HEADER_MAGIC = 0x4D546864;//4D 54 68 64
    int TRACK_MAGIC = 0x4d54726b;
    int HEADER_LENGTH = 6;
}
