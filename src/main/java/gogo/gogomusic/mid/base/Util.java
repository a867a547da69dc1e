/*
 * Byte-level helpers for standard MIDI files held in memory. dataFind is a plain pattern search
 * that maxMIDIVelocity chains to locate track chunks, controller messages and a fixed meta event,
 * then patches the array in place without changing its length. trimMIDISingleTrack works through
 * the parsed model instead: IO parses the bytes into a MidiSequence, note events are filtered out
 * of its first track, and MidiFileWriter writes the result into a new array. main runs that trim
 * on one file and writes the result back over it.
 */
package gogo.gogomusic.mid.base;

import gogo.gogomusic.mid.io.IO;
import gogo.gogomusic.mid.io.MidiFileWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {
    public static final int TRACK_MAGIC = 0x4d54726b;
    /**
     * Written over each matched MIDI_INFO_DATA event by maxMIDIVelocity; at 13 bytes it is shorter
     * than the 15-byte pattern, so the write stays inside the match.
     */
    public static final byte[] SYS_EX_VOL_MAX_DATA;
    public static final byte[] TRACK_MAGIC_DATA = "MTrk".getBytes();
    public static final byte[] TRACK1_DESC_DATA = "Track 1".getBytes();
    public static final byte[] TRACK2_DESC_DATA = "Track 2".getBytes();
    public static final byte[] MIDI_INFO_DATA = new byte[]{-1,4,27,77,105,99,114,111,115,111,102,116,32,71,83};//Microsoft GS
    public static final byte[] MIDI_CONTROL_VOL_DATA = new byte[]{(byte)0xB0, 0x07};
    public static final byte[] MIDI_CONTROL_PAN_DATA = new byte[]{(byte)0xB0, 0x0A};
    static {
        SYS_EX_VOL_MAX_DATA = new byte[]{(byte)0xF0, 0x07, 0x70, 0x70, 0x04, 0x01, 0x70, 0x70, (byte)0xF7, 0x00, (byte)0xFF, 0x04, 0x11};
    }
    
    /**
     * Returns the first start position at or after index where every byte of find matches, or -1.
     * Starts are tried only below data.length - find.length, so no read passes the end, and an
     * empty find returns -1. Example: data {1,2,3,4,5}, find {3,4}, index 0 gives l = 3 and a
     * match at 2.
     */
    public static int dataFind(byte[] data, byte[] find, int index) {
        int fl = find.length;
        int l = data.length - fl;
        for (int i = index; i < l; i++) {
            for (int m = 0; m < fl; m++) {
                if (find[m] == data[i+m]) {
                    if (m == fl - 1) {
                        return i;
                    }
                }else {
                    break;
                }
            }
        }
        return -1;
    }
    
    /**
     * For a single-track file, drops note-on and note-off events not on channel ch from the first
     * track and returns a newly written array. Any other input, a parse failure or a write failure
     * returns data as given.
     */
    public static byte[] trimMIDISingleTrack(byte[] data, int ch) {
        // Byte 9 is the low byte of the header's format field, so zero selects format 0,
        // single-track files.
        if (data!=null && data.length > 9 && data[9] == 0) {
            MidiSequence sequence = IO.getSequenceFromMIDIFile(new ByteArrayInputStream(data));
            if (sequence == null) {
                return data;
            }
            MidiTrack track = sequence.getTrack(0);
            // Walking backwards lets track.remove(i) run without shifting the events not yet
            // visited.
            for (int i = track.size() - 1; i >= 0; i--) {
                MidiEvent event = track.get(i);
                if(event.getMessage() != null) {
                    byte[] mididata = event.getMessage().getData();
                    if (mididata != null && mididata.length > 0) {
                        int command = mididata[0] & 0xFF;
                        int commandID = command&0xF0;
                        int commandCh = command&0xF;
                        // Only the status byte is tested: 0x93 gives commandID 0x90 and channel 3,
                        // so with ch 0 that note-on is dropped, while all other kinds of event
                        // stay.
                        if ( (commandID == 0x80
                                || commandID == 0x90) 
                                && commandCh != ch) {
                            track.remove(i);
                        }
                    }
                }
            }
            MidiFileWriter mfw = new MidiFileWriter();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                mfw.write(sequence, 0, baos);
                data = baos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                return data;
            }
        }
        return data;
    }
    
    public static void maxMIDIVelocity(byte[] data) {
        // set every channel volume controller value to 112
        int pos = dataFind(data, TRACK_MAGIC_DATA, 10);
        // pos0 keeps the first track chunk position for the second pass; if no chunk tag follows
        // offset 10, dataFind gives -1 and nothing is changed.
        int pos0 = pos;
        while (pos > 0) {
            // Each search resumes two bytes after the last match; dataFind keeps pos below
            // data.length - 2, so data[pos+2], the controller value, is in bounds.
            pos = dataFind(data, MIDI_CONTROL_VOL_DATA, pos + 2);
            if (pos > 0) {
                data[pos+2] = 112;
            }
        }
        if (pos0 > 0) {
            // overwrite the info meta event of each track with the volume sysex
            pos0 = dataFind(data, MIDI_INFO_DATA, pos0 + 2);
            if (pos0 > 0) {
                for(int i = 0;i < SYS_EX_VOL_MAX_DATA.length;i++) {
                    data[pos0+i] = SYS_EX_VOL_MAX_DATA[i];
                }
                // Skips 7 bytes past the replaced event and finds the next track chunk, so at most
                // two info events are replaced in all.
                pos0 = dataFind(data, Util.TRACK_MAGIC_DATA, pos0 + Util.TRACK1_DESC_DATA.length);
                if (pos0 > 0) {
                    pos0 = dataFind(data, Util.MIDI_INFO_DATA, pos0 + 2);
                    if (pos0 > 0) {
                        for(int i = 0;i < SYS_EX_VOL_MAX_DATA.length;i++) {
                            data[pos0+i] = SYS_EX_VOL_MAX_DATA[i];
                        }
                    }
                }
            }
        }
    }

    /**
     * Trims the named file to channel 0 notes, prints the first track's event count and writes the
     * result back over the same file. The buffer has a fixed size and is filled by a single read,
     * so at most that many bytes are used.
     */
    public static void main(String[] args) {
        File file;
        try {
            file = new File("P01找朋友.mid");
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[20815];
            fis.read(data);
            fis.close();
            data = Util.trimMIDISingleTrack(data, 0);
            MidiSequence sequence = IO.getSequenceFromMIDIFile(new ByteArrayInputStream(data));
            System.out.println( sequence.getTrack(0).size());
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
}
