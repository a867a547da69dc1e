package gogo.gogomusic.mid.base;

/**
 * The message of one event of a MIDI file. getCommand is the status byte (0x80 and up) of a
 * channel or system-exclusive event and the type of a meta event; getData holds the status and
 * data bytes of a channel or system-exclusive event and the data bytes alone of a meta event.
 */
public class MidiMessage {
    public static final int META = 0xFF;
    private final int status;
    private final int type;
    private final byte[] data;

    public MidiMessage(byte[] data) {
        // The array must hold the status byte first, so an empty array throws.
        this.status = data[0] & 0xFF;
        // -1 marks a message that is not a meta event, and getCommand then returns the status.
        this.type = -1;
        this.data = data;
    }

    public MidiMessage(int type, byte[] data) {
        // Every meta message has status 0xFF, so only the type tells them apart.
        this.status = META;
        this.type = type;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public int getCommand() {
        return status == META ? type : status;
    }

    public byte[] getData() {
        return data;
    }
}
