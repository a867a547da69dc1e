/*
 * Runs MIDI sessions against the server on port 8383. serve swaps System.out for a stream that
 * copies each printed "midi out " line, with its time, into played and playedAt, so the driver's
 * output can be checked for order and timing. Each test opens a socket with a text start line and
 * then sends one-byte commands: 7 notes, 8 poll, 10 close, 11 a file, 12 stop, 13 volume, 14 skip.
 */
package com.jalrevex.ring.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrevex.ring.Box;
import com.jalrevex.ring.test.TestMIDI;

import static gogo.gogomusic.mid.Midi.bytes;

import gogo.gogomusic.dsp.drv.MidiMessage;
import gogo.gogomusic.mid.Midi;
import gogo.gogomusic.mid.player.USBMIDIPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** MIDI sessions over a socket to port 8383, the stand-in driver's output read off its print. */
public class LocalMIDIServiceTest {
    /** The driver's output lines, and when each was printed. */
    private static final List<String> played = new Vector<String>();
    private static final List<Long> playedAt = new Vector<Long>();
    private Socket socket;
    private DataOutputStream out;

    @BeforeClass
    public static void serve() throws Exception {
        PrintStream console = System.out;
        // Every byte still reaches the console; a line is kept only at its newline and only when
        // it has the 9-character prefix, which is cut off. synchronized keeps bytes printed from
        // different threads from mixing in the one builder.
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public synchronized void write(int b) {
                console.write(b);
                if (b != '\n') {
                    line.append((char) b);
                } else if (line.toString().startsWith("midi out ")) {
                    playedAt.add(System.currentTimeMillis());
                    played.add(line.substring(9));
                    line.setLength(0);
                } else {
                    line.setLength(0);
                }
            }
        }, true));
        Box.serve(8383, new File("local"));
    }

    private void start(String command) throws Exception {
        played.clear();
        playedAt.clear();
        socket = new Socket("127.0.0.1", 8383);
        socket.getOutputStream().write(command.getBytes());
        // the server reads the start line on its own: the commands follow it, as TestMIDI waits
        Thread.sleep(500);
        out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * A file is sent as command 11, its length as a 4-byte int, then its bytes.
     */
    private void play(byte[] file) throws Exception {
        out.write(11);
        out.writeInt(file.length);
        out.write(file);
    }

    /** What stop sends: all sound off and reset on each channel, then the close. */
    private static List<String> silenced() {
        List<String> lines = new Vector<String>();
        for (int ch = 0; ch < 16; ch++) {
            lines.add((176 + ch) + " 120 0");
            lines.add((176 + ch) + " 121 0");
        }
        lines.add("closed");
        return lines;
    }

    /**
     * Waits up to 5 seconds (100 × 50 ms) and returns the live list, which may still grow.
     */
    private List<String> awaitPlayed(int count) throws InterruptedException {
        for (int i = 0; i < 100 && played.size() < count; i++) {
            Thread.sleep(50);
        }
        return played;
    }

    @After
    public void close() throws Exception {
        if (socket == null) {
            return;
        }
        out.write(12);
        out.write(10);
        assertEquals(-1, socket.getInputStream().read());
        assertFalse(LocalMIDIService.MIDI_STATUS);
        socket.close();
    }

    @Test
    public void playsAFileInTickOrderAtItsTempoWithTheVolume() throws Exception {
        start("MIDI_START\r\n\r\n");
        out.write(13);
        out.write(50);
        out.write(11);
        out.writeInt(Midi.song().length);
        out.write(Midi.song());
        assertEquals(List.of("145 62 63", "144 60 63", "144 64 63"), awaitPlayed(3));
        // The third note must come at least 400 ms after the second, at the file's own tempo.
        assertTrue(playedAt.get(2) - playedAt.get(1) >= 400);
    }

    @Test
    public void aFileWithoutTempoPlaysAt120BeatsAMinuteAndVelocityZeroEndsANote() throws Exception {
        start("MIDI_START\r\n\r\n");
        out.write(13);
        out.write(50);
        // first a file at 60 beats a minute
        play(Midi.file(0, bytes(0, 0xFF, 0x51, 3, 0x0F, 0x42, 0x40, 0, 0x90, 62, 100, 0, 0xFF, 0x2F, 0)));
        awaitPlayed(1);
        out.write(12);
        Thread.sleep(300);
        played.clear();
        playedAt.clear();
        // Note 60 on, then 480 ticks later (0x83 0x60) note 60 again with velocity 0, which is
        // printed as it is rather than as a note-off.
        play(Midi.file(0, bytes(0, 0x90, 60, 100, 0x83, 0x60, 0x90, 60, 0, 0, 0xFF, 0x2F, 0)));
        assertEquals(List.of("144 60 63", "144 60 0"), awaitPlayed(2));
        long gap = playedAt.get(1) - playedAt.get(0);
        assertTrue(gap >= 400 && gap < 800);
    }

    @Test
    public void stopOrANewFileSilencesEveryChannelAndClosesBeforeTheNextNote() throws Exception {
        start("MIDI_START\r\n\r\n");
        play(Midi.song());
        awaitPlayed(2);
        play(Midi.song());
        // Two notes, the 33 silence lines the new file sets off, then two notes of the new file.
        awaitPlayed(2 + 33 + 2);
        assertEquals(silenced(), played.subList(2, 35));
        assertTrue(played.get(35).startsWith("145 62 "));
        out.write(12);
        Thread.sleep(800);
        // Stop gives one more silence block and nothing after it.
        assertEquals(silenced(), played.subList(37, played.size()));
    }

    @Test
    public void aClientGoneWithoutClosingEndsTheSession() throws Exception {
        start("MIDI_START\r\n\r\n");
        assertTrue(LocalMIDIService.MIDI_STATUS);
        // The socket closes without a close command, so the server must detect the end of stream
        // on its own.
        socket.close();
        socket = null;
        for (int i = 0; i < 100 && LocalMIDIService.MIDI_STATUS; i++) {
            Thread.sleep(50);
        }
        assertFalse(LocalMIDIService.MIDI_STATUS);
    }

    @Test
    public void playsSingleNotes() throws Exception {
        start("MIDI_START\r\n\r\n");
        // Command 7 and a count of 2, then 4 bytes per message; the printed lines show the first,
        // third and fourth byte of each.
        out.write(new byte[]{7, 2, (byte) 0x90, 0, 60, 90, (byte) 0x80, 0, 60, 0});
        assertEquals(List.of("144 60 90", "128 60 0"), awaitPlayed(2));
    }

    @Test
    public void skipPlaysFromThatPointOnly() throws Exception {
        // With volume 100 the velocity shows as 127; skipping 250 ms drops the song's first two
        // notes, and the 300 ms wait shows nothing else follows.
        start("MIDI_START IN\r\n\r\n");
        out.write(13);
        out.write(100);
        out.write(14);
        out.writeLong(250);
        out.writeInt(Midi.song().length);
        out.write(Midi.song());
        assertEquals(List.of("144 64 127"), awaitPlayed(1));
        Thread.sleep(300);
        assertEquals(1, played.size());
        // what is no MIDI file plays nothing
        new USBMIDIPlayer().skipAndPlay("no midi".getBytes(), 250);
    }

    @Test
    public void pollAnswersTheInputQueuedSinceTheLastPoll() throws Exception {
        start("MIDI_START\r\n\r\n");
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // A separate service reads an empty input and writes to memory, so its answers can be read
        // back byte by byte.
        LocalMIDIService service = new LocalMIDIService(new ByteArrayInputStream(new byte[0]), answer);
        MidiMessage key = new MidiMessage();
        key.setCommand(0x90);
        key.setData1(60);
        key.setData2(70);
        // Queued with receive time 0; the first poll answers a count of 1 and eight bytes for the
        // message, and the second poll's answer follows it unread.
        service.send(key, 0);
        service.doCommand("RSV_MIDI\r\n\r\n");
        service.doCommand("RSV_MIDI\r\n\r\n");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
        assertEquals(1, in.readInt());
        assertEquals(List.of(0x90, 0, 60, 70, 0, 0, 0, 0), List.of(in.read(), in.read(), in.read(), in.read(), in.read(), in.read(), in.read(), in.read()));
        // over the socket: nothing queued
        out.write(8);
        assertEquals(0, new DataInputStream(socket.getInputStream()).readInt());
    }

    @Test(timeout = 30000)
    public void testMIDIConnectsStartsAndPolls() throws Exception {
        TestMIDI tool = new TestMIDI();
        tool.start();
        for (int i = 0; i < 100 && !LocalMIDIService.MIDI_STATUS; i++) {
            Thread.sleep(50);
        }
        assertTrue(LocalMIDIService.MIDI_STATUS);
        Thread.sleep(600);
        // stop waits for the polling thread to end, then closes the session
        tool.stop();
        for (int i = 0; i < 100 && LocalMIDIService.MIDI_STATUS; i++) {
            Thread.sleep(50);
        }
        assertFalse(LocalMIDIService.MIDI_STATUS);
        // a box that can't be reached: the tool stops all the same
        String host = System.getProperty("ring.host");
        // A name under the reserved .invalid domain never resolves; finally restores the property
        // for later tests.
        System.setProperty("ring.host", "nobox.invalid");
        try {
            TestMIDI unreachable = new TestMIDI();
            unreachable.start();
            Thread.sleep(300);
            unreachable.stop();
        } finally {
            System.setProperty("ring.host", host);
        }
    }
}
