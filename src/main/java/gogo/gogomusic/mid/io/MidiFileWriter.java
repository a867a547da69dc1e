/*
 * Serializes a MidiSequence into the layout MidiFileReader parses. write emits the header, then
 * for each track a chunk whose length is known because getTrackData builds the body in memory
 * first. Absolute ticks are turned back into deltas from the previous event, so the events of a
 * track must already be in tick order.
 */
package gogo.gogomusic.mid.io;

import gogo.gogomusic.mid.base.MidiEvent;
import gogo.gogomusic.mid.base.MidiMessage;
import gogo.gogomusic.mid.base.MidiSequence;
import gogo.gogomusic.mid.base.MidiTrack;
import gogo.gogomusic.mid.player.MIDIMetaMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a standard MIDI file of the given type, each event with its full status and each
 * track closed by an end-of-track event.
 */
public class MidiFileWriter implements MidiFileHeader {

    public void write(MidiSequence sequence, int type, OutputStream os) throws IOException {
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeInt(HEADER_MAGIC);
        dos.writeInt(HEADER_LENGTH);
        dos.writeShort(type);
        dos.writeShort(sequence.countTracks());
        if (sequence.getDivisionType() == 0) {
            dos.writeShort(sequence.getResolution());
        } else {
            // Negating the frame rate restores the signed high byte the reader decoded: 25 is
            // written as 0xE7.
            dos.writeByte(-sequence.getDivisionType());
            dos.writeByte(sequence.getResolution());
        }
        for (int t = 0; t < sequence.countTracks(); t++) {
            byte[] chunk = getTrackData(sequence.getTrack(t));
            dos.writeInt(TRACK_MAGIC);
            dos.writeInt(chunk.length);
            dos.write(chunk);
        }
        dos.flush();
    }

    private byte[] getTrackData(MidiTrack track) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long tick = 0;
        boolean ended = false;
        for (int i = 0; i < track.size(); i++) {
            MidiEvent event = track.get(i);
            MidiMessage message = event.getMessage();
            byte[] data = message.getData();
            writeVarLen(out, event.getTick() - tick);
            tick = event.getTick();
            // Reset on every event, so an end-of-track that isn't the last event still gets a
            // final one appended.
            ended = false;
            if (message.getStatus() == MidiMessage.META) {
                out.write(MidiMessage.META);
                out.write(message.getCommand());
                writeVarLen(out, data.length);
                out.write(data, 0, data.length);
                ended = message.getCommand() == MIDIMetaMessage.END_OF_TRACK;
            } else if (message.getStatus() >= 0xF0) {
                out.write(data[0]);
                writeVarLen(out, data.length - 1);
                out.write(data, 1, data.length - 1);
            } else {
                // Each channel message is written with its own status; running status is never
                // used.
                out.write(data, 0, data.length);
            }
        }
        if (!ended) {
            out.write(new byte[]{0, (byte) MidiMessage.META, MIDIMetaMessage.END_OF_TRACK, 0}, 0, 4);
        }
        return out.toByteArray();
    }

    private static void writeVarLen(ByteArrayOutputStream out, long value) {
        // Starts at the highest of five 7-bit groups and skips empty leading ones: 480 gives 0x83
        // then 0x60, and 0 gives a single 0x00.
        int shift = 28;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write((int) (value >> shift) & 0x7F | 0x80);
        }
        out.write((int) value & 0x7F);
    }
}
