/*
 * Checked exception with a message, which IO catches when MidiFileReader fails.
 */
package gogo.gogomusic.mid.io;

public class MidiFileException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public MidiFileException(String message) {
        super(message);
    }
    
}
