/*
 * Parses MIDI data into a MidiSequence with MidiFileReader, either from a stream or from a file
 * read whole into memory.
 */
package gogo.gogomusic.mid.io;

import com.jalrevex.ring.ss.FileUtil;
import gogo.gogomusic.mid.base.MidiSequence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IO {
    
    /**
     * Returns null after printing the stack trace when reading throws MidiFileException or
     * IOException, so callers must check for null.
     */
    public static MidiSequence getSequenceFromMIDIFile(InputStream is) {
        
        try {
            MidiFileReader mfr = new MidiFileReader();
            return mfr.getSequence(is);
        } catch (MidiFileException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static MidiSequence getSequenceFromMIDIFile(File f) {
        return getSequenceFromMIDIFile(new ByteArrayInputStream(FileUtil.readFile(f)));
    }
}
