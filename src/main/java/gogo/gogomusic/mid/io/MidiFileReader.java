/*
 * Parses standard MIDI file bytes into a MidiSequence: getSequence checks the header chunk and
 * maps its division, then reads whole chunks until the header's track count is reached, giving
 * each track chunk to readTrack as its own in-memory stream. readTrack turns delta times into
 * absolute ticks and builds one MidiMessage per event. next, readVarLen and readBytes throw
 * MidiFileException when a track's bytes end mid-event.
 */
package gogo.gogomusic.mid.io;

import gogo.gogomusic.mid.base.MidiEvent;
import gogo.gogomusic.mid.base.MidiMessage;
import gogo.gogomusic.mid.base.MidiSequence;
import gogo.gogomusic.mid.base.MidiTrack;
import gogo.gogomusic.mid.player.MIDIMetaMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a standard MIDI file: the header chunk, then its tracks; chunks of other kinds are
 * skipped, and so is whatever follows the last track.
 */
public class MidiFileReader implements MidiFileHeader {

    public MidiSequence getSequence(InputStream is) throws MidiFileException, IOException {
        DataInputStream dis = new DataInputStream(is);
        if (dis.readInt() != HEADER_MAGIC) {
            throw new MidiFileException("not a MIDI file");
        }
        int length = dis.readInt();
        if (length < HEADER_LENGTH) {
            throw new MidiFileException("header too short");
        }
        // The format word is only skipped; the sequence does not keep it.
        dis.readUnsignedShort();
        int tracks = dis.readUnsignedShort();
        int division = dis.readUnsignedShort();
        dis.skipBytes(length - HEADER_LENGTH);
        // With bit 15 set, the high byte is the negated SMPTE frame rate and the low byte is ticks
        // per frame: for 0xE728 the high byte 0xE7 read as a signed byte is -25, giving division
        // type 25 and resolution 40.
        MidiSequence sequence = (division & 0x8000) == 0 ? new MidiSequence(0, division)
                : new MidiSequence(-(byte) (division >> 8), division & 0xFF);
        // Chunks of other kinds are read and dropped without being counted; a stream that ends
        // first makes readInt or readFully throw EOFException.
        while (sequence.countTracks() < tracks) {
            int magic = dis.readInt();
            int size = dis.readInt();
            // readInt is signed, so a size of 2^31 or more arrives negative.
            if (size < 0) {
                throw new MidiFileException("chunk too long");
            }
            // Reading the whole chunk keeps readTrack inside it, so the outer stream stays aligned
            // on the next chunk even when end-of-track comes early.
            byte[] chunk = new byte[size];
            dis.readFully(chunk);
            if (magic == TRACK_MAGIC) {
                sequence.addTrack(readTrack(new ByteArrayInputStream(chunk)));
            }
        }
        return sequence;
    }

    private MidiTrack readTrack(ByteArrayInputStream in) throws MidiFileException {
        MidiTrack track = new MidiTrack();
        long tick = 0;
        int running = 0;
        while (in.available() > 0) {
            tick += readVarLen(in);
            int status = next(in);
            int first = -1;
            if (status < 0x80) {
                // running status: the byte read is the first data byte of the last channel status
                if (running == 0) {
                    throw new MidiFileException("data byte without a status");
                }
                first = status;
                status = running;
            }
            MidiMessage message;
            if (status == MidiMessage.META) {
                int type = next(in);
                message = new MidiMessage(type, readBytes(in, 0, readVarLen(in)));
            } else if (status == 0xF0 || status == 0xF7) {
                byte[] data = readBytes(in, 1, readVarLen(in));
                data[0] = (byte) status;
                message = new MidiMessage(data);
            } else if (status > 0xF0) {
                throw new MidiFileException("bad status " + status);
            } else {
                running = status;
                // Program change and channel pressure carry one data byte, other channel messages
                // two: 0x90 60 100 gives a 3-byte array, 0xC0 5 a 2-byte one.
                int command = status & 0xF0;
                byte[] data = new byte[command == 0xC0 || command == 0xD0 ? 2 : 3];
                data[0] = (byte) status;
                data[1] = (byte) (first >= 0 ? first : next(in));
                if (data.length > 2) {
                    data[2] = (byte) next(in);
                }
                message = new MidiMessage(data);
            }
            track.add(new MidiEvent(tick, message));
            if (status == MidiMessage.META && message.getCommand() == MIDIMetaMessage.END_OF_TRACK) {
                break;
            }
        }
        return track;
    }

    private static int next(ByteArrayInputStream in) throws MidiFileException {
        int b = in.read();
        if (b < 0) {
            throw new MidiFileException("track ends inside an event");
        }
        return b;
    }

    /**
     * Seven bits per byte, most significant first, while the top bit is set: 0x83 0x60 gives (3 <<
     * 7) | 0x60 = 480.
     */
    private static long readVarLen(ByteArrayInputStream in) throws MidiFileException {
        long value = 0;
        int b;
        do {
            b = next(in);
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Reads length bytes into a new array after offset leading bytes left for the caller. */
    private static byte[] readBytes(ByteArrayInputStream in, int offset, long length) throws MidiFileException {
        // available is exact for a ByteArrayInputStream, so passing this check guarantees the read
        // below fills all length bytes.
        if (length > in.available()) {
            throw new MidiFileException("track ends inside an event");
        }
        byte[] data = new byte[offset + (int) length];
        in.read(data, offset, (int) length);
        return data;
    }
}
