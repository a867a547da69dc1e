/*
 * Checks the MIDI reading, writing and editing code on small files built by Midi. Each file is
 * parsed with IO.getSequenceFromMIDIFile, and every track is rendered as text by events, so one
 * expected string covers ticks, commands and data. Util.maxMIDIVelocity and
 * MIDIMetaMessage.changeMIDITempo change the byte array passed in, so those tests reread that same
 * array afterwards.
 */
package gogo.gogomusic.mid;

import static gogo.gogomusic.mid.Midi.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import gogo.gogomusic.mid.base.MidiSequence;
import gogo.gogomusic.mid.base.MidiTrack;
import gogo.gogomusic.mid.base.Util;
import gogo.gogomusic.mid.io.IO;
import gogo.gogomusic.mid.io.MidiFileWriter;
import gogo.gogomusic.mid.player.MIDIMetaMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class MidiFileTest {

    private static MidiSequence read(byte[] data) {
        return IO.getSequenceFromMIDIFile(new ByteArrayInputStream(data));
    }

    /** Each event of a track as tick:command[data]. */
    private static String events(MidiTrack track) {
        // Data holds the status byte as a signed Java byte for channel messages (0x91 prints as
        // -111) and F0 through F7 for sysex. Meta events show only their value bytes, and their
        // command is the meta type.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < track.size(); i++) {
            sb.append(track.get(i).getTick()).append(':')
                    .append(Integer.toHexString(track.get(i).getMessage().getCommand()))
                    .append(Arrays.toString(track.get(i).getMessage().getData())).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void readsRunningStatus() {
        MidiSequence sequence = read(Midi.song());
        assertEquals(480, sequence.getResolution());
        // Running status: the event at delta 0x83 0x60 (3 × 128 + 96 = 480) has no status byte, so
        // the reader reuses 0x90 and shows it in the data as -112; tempo 0x07A120 is 500000 µs.
        assertEquals("0:51[7, -95, 32] 0:91[-111, 62, 100] 0:90[-112, 60, 100] 480:90[-112, 64, 100] 480:2f[] ",
                events(sequence.getTrack(0)));
    }

    @Test
    public void aFileWrittenReadsBackWithItsTracksTicksAndMessages() throws Exception {
        // Track 0 has a three-byte sysex, then delta 0x81 0x00 = 128 ticks to a program change on
        // channel 2; track 1 has a note on and a note off 0x60 = 96 ticks apart.
        byte[] data = Midi.file(1, bytes(0, 0xF0, 3, 0x7E, 0x7F, 0xF7, 0x81, 0x00, 0xC2, 5, 0, 0xFF, 0x2F, 0),
                bytes(0x60, 0x90, 60, 100, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0));
        MidiSequence sequence = read(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MidiFileWriter().write(sequence, 1, out);
        MidiSequence back = read(out.toByteArray());
        assertEquals(2, back.countTracks());
        assertEquals("0:f0[-16, 126, 127, -9] 128:c2[-62, 5] 128:2f[] ", events(back.getTrack(0)));
        assertEquals(events(sequence.getTrack(1)), events(back.getTrack(1)));
        // Writing must reproduce the input byte for byte, so delta lengths, sysex lengths and the
        // format field come out exactly as they were read.
        assertEquals(Arrays.toString(data), Arrays.toString(out.toByteArray()));
    }

    @Test
    public void whatIsNoMidiFileReadsAsNull() {
        // Three ways to fail: a foreign header, a track whose first event has no status byte to
        // fall back on, and the 45-byte song cut at 30 bytes, inside its first track.
        assertNull(read("RIFF0000WAVE".getBytes()));
        assertNull(read(Midi.file(0, bytes(0, 60, 100))));
        assertNull(read(Arrays.copyOf(Midi.song(), 30)));
    }

    @Test
    public void trimKeepsOnlyTheChannelsNotesOfAFormat0File() throws Exception {
        // Util.main trims P01找朋友.mid of the working folder in place
        File file = new File("P01找朋友.mid");
        Files.write(file.toPath(), Midi.song());
        Util.main(new String[0]);
        // Channel 0 is kept: D4 on channel 1 is dropped, while the tempo, both channel-0 notes and
        // the end event stay.
        assertEquals("0:51[7, -95, 32] 0:90[-112, 60, 100] 480:90[-112, 64, 100] 480:2f[] ",
                events(read(Files.readAllBytes(file.toPath())).getTrack(0)));
        byte[] format1 = Midi.file(1, bytes(0, 0x91, 62, 100, 0, 0xFF, 0x2F, 0));
        // A format 1 file, or one that does not parse, comes back as the very same array,
        // unchanged.
        assertSame(format1, Util.trimMIDISingleTrack(format1, 0));
        byte[] broken = Midi.file(0, bytes(0, 60, 100));
        assertSame(broken, Util.trimMIDISingleTrack(broken, 0));
    }

    @Test
    public void maxVelocitySetsVolumesAndPutsTheVolumeSysexInTheFirstTwoTracks() {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.writeBytes(bytes(0));
        info.writeBytes(Util.MIDI_INFO_DATA);
        info.writeBytes(" Wavetable Synt".getBytes());
        info.writeBytes(bytes(0, 0xB0, 7, 80, 0, 0xFF, 0x2F, 0));
        byte[] data = Midi.file(1, info.toByteArray(), info.toByteArray());
        int length = data.length;
        // The edit happens in place: the array keeps its length and is reread as it is.
        Util.maxMIDIVelocity(data);
        assertEquals(length, data.length);
        MidiSequence sequence = read(data);
        // The sysex, the text meta event and the volume raised from 80 to 112 must appear in both
        // tracks.
        for (int t = 0; t < 2; t++) {
            assertEquals("0:f0[-16, 112, 112, 4, 1, 112, 112, -9] 0:4" + Arrays.toString("GS Wavetable Synt".getBytes())
                    + " 0:b0[-80, 7, 112] 0:2f[] ", events(sequence.getTrack(t)));
        }
    }

    @Test
    public void changeTempoRewritesEverySetTempoEvent() {
        byte[] data = Midi.file(1, bytes(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0x83, 0x60, 0xFF, 0x51, 3, 0x0F, 0x42, 0x40, 0, 0xFF, 0x2F, 0),
                bytes(0, 0xFF, 0x2F, 0));
        // Every set-tempo event is rewritten, both the 500000 µs one at tick 0 and the 1000000 µs
        // one at tick 480; 666666 is 0x0A2C2A, which prints as [10, 44, 42].
        MIDIMetaMessage.changeMIDITempo(data, 90);
        // 60 / 90 beats a minute: 666666 microseconds a quarter note
        assertEquals("0:51[10, 44, 42] 480:51[10, 44, 42] 480:2f[] ", events(read(data).getTrack(0)));
    }
}
