package gogo.gogomusic.mid;

import java.io.ByteArrayOutputStream;

/** Test helper: standard MIDI files built byte by byte. */
public class Midi {

    public static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** A file of the given format, 480 ticks a quarter note, one track a body. */
    public static byte[] file(int format, byte[]... tracks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("MThd".getBytes());
        // Header length 6, then format, track count and division as two bytes each; 0x01E0 is 480.
        out.writeBytes(bytes(0, 0, 0, 6, 0, format, 0, tracks.length, 0x01, 0xE0));
        for (byte[] track : tracks) {
            out.writeBytes("MTrk".getBytes());
            // Only the low two of the four length bytes carry the length, so a track must stay
            // under 65536 bytes.
            out.writeBytes(bytes(0, 0, track.length >> 8, track.length));
            out.writeBytes(track);
        }
        return out.toByteArray();
    }

    /**
     * One track at 120 beats a minute (500 ms a quarter note): D4 on channel 1 and C4 on
     * channel 0 at tick 0, then E4 on channel 0 at tick 480, written with running status.
     */
    public static byte[] song() {
        return file(0, bytes(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20,
                0, 0x91, 62, 100,
                0, 0x90, 60, 100,
                0x83, 0x60, 64, 100,
                0, 0xFF, 0x2F, 0));
    }
}
