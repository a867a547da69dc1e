/*
 * Names the standard meta event type numbers and rewrites set-tempo events directly in raw file
 * bytes.
 */
package gogo.gogomusic.mid.player;

public class MIDIMetaMessage {
    public static final int SEQUENCE_NUMBER = 0x00;
    public static final int TEXT_EVENT = 0x01;
    public static final int COPYRIGHT_EVENT = 0x02;
    public static final int TRACK_NAME = 0x03;
    public static final int INSTRUMENT_NAME = 0x04;
    public static final int LYRIC = 0x05;
    public static final int MARKER = 0x06;
    public static final int CUE_POINT = 0x07;
    public static final int CHANNEL_PREFIX = 0x14;
    public static final int PORT_PREFIX = 0x15;
    public static final int END_OF_TRACK = 0x2f;
    public static final int SET_TEMPO = 0x51;
    public static final int SMPTE_OFFSET = 0x54;
    public static final int TIME_SIGNATURE = 0x58;
    public static final int KEY_SIGNATURE = 0x59;
    public static final int SEQUENCER_SPECIFIC_META_EVENT = 0x7f;
    private static final int SECOND_IN_MICROS = 1000000;
    /**
     * Gives the scan limit as two bytes short of the array's end; no track is actually located.
     */
    private static int findFirstTrackEndPos(byte[] mididata) {
        return mididata.length - 2;
    }
    /**
     * Rewrites every FF 51 03 set-tempo event found, not only the first, to tempo beats a minute.
     */
    public static void changeMIDITempo(byte[] mididata, int tempo) {
        int posEnd = findFirstTrackEndPos(mididata);
        if (posEnd > 0) {
            // Microseconds per quarter note: tempo 120 gives 500000, written below as 0x07, 0xA1,
            // 0x20.
            int micros = (int) (60.0 / tempo * SECOND_IN_MICROS);
            // i stays below length - 7, so i + 5 never runs past the array.
            for (int i = 4; i < posEnd - 5; i++) {
                if (mididata[i] == (byte) 0xFF 
                        && mididata[i + 1] == SET_TEMPO
                        && mididata[i + 2] == 3
                        ) {
                    mididata[i + 3] = (byte)(micros >>> 16 & 0xff);
                    mididata[i + 4] = (byte)(micros >>> 8 & 0xff);
                    mididata[i + 5] = (byte)(micros & 0xff);
                }
            }
        }
    }

}
